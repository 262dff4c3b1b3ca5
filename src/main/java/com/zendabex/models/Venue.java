package com.zendabex.models;

import java.util.List;

/**
 * A venue: its routing graph, its tiles URL template with the default style, and the buildings
 * attached once they are loaded.
 */
public class Venue {
	private String id;
	private String name;
	private String graphId;
	private String defaultStyle;
	private String tilesUrl;
	private List<Building> buildings;

	public String getVenueId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getGraphId() {
		return graphId;
	}

	public String getDefaultStyle() {
		return defaultStyle;
	}

	/**
	 * A URL template such as "https://host/{venueId}/{style}/{floor}/{z}/{x}/{y}.png".
	 */
	public String getTilesUrl() {
		return tilesUrl;
	}

	public void setBuildings(List<Building> buildings) {
		this.buildings = buildings;
	}
}
