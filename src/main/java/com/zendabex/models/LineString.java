package com.zendabex.models;

/**
 * A GeoJSON line string, returned by Building.getPerimeter().
 */
public class LineString {
}
