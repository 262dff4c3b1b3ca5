package com.zendabex.models;

/**
 * A GeoJSON geometry with a flat coordinate array, longitude first.
 */
public abstract class Geometry {
	protected String type;
	protected double[] coordinates;

	public double[] getCoordinates() {
		return coordinates;
	}

	/**
	 * The array is kept as given, not copied.
	 */
	public void setCoordinates(double[] coordinates) {
		this.coordinates = coordinates;
	}
}
