package com.zendabex.models;

import java.util.ArrayList;
import java.util.List;

/**
 * A GeoJSON polygon: rings of [lng, lat] pairs, the outer ring first.
 */
public class PolygonGeometry {
	private String type = "Polygon";
	private List<List<Double[]>> coordinates = new ArrayList<List<Double[]>>();

	public List<List<Double[]>> getCoordinates() {
		return coordinates;
	}
}
