package com.zendabex.models;

/**
 * The descriptive part of a building's data.
 */
public class BuildingInfo {
	private String name;

	public String getName() {
		return name;
	}
}
