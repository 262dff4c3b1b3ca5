package com.zendabex.models;

import java.util.Map;

/**
 * A GeoJSON feature: type, free-form properties and a geometry.
 */
public interface Feature {
	String getType();

	Map<String, Object> getProperties();

	Geometry getGeometry();
}
