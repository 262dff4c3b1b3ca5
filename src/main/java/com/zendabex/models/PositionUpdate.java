/*
 * A read-only snapshot of one position reading: a point, its probability and a heading, all fixed
 * by the constructor.
 */
package com.zendabex.models;

import java.util.Map;

public class PositionUpdate implements Feature {
	private String type = "Feature";
	private Point geometry;
	private double heading;
	private double probability;
	
	public PositionUpdate(Point point, double probability, double heading) {
		this.geometry = point;
		this.setHeading(heading);
		this.setProbability(probability);
	}
	
	@Override
	public String getType() {
		return type;
	}

	@Override
	public Map<String, Object> getProperties() {
		// Has no property map; callers get null rather than an empty map.
		return null;
	}

	@Override
	public Geometry getGeometry() {
		return geometry;
	}
	
	public Point getPoint(){
		return geometry;
	}

	public double getHeading() {
		return heading;
	}

	private void setHeading(double heading) {
		this.heading = heading;
	}

	public double getProbability() {
		return probability;
	}

	private void setProbability(double probability) {
		this.probability = probability;
	}

}
