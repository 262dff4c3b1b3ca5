/*
 * Holds a building's floors, keyed by the decimal text of each floor's z-index, and tracks which
 * floor is current. Switching floors hides the old floor's tile overlay and shows the new one's.
 * Until switchFloor runs, the initial floor stands in as current: the floor at z-index 0,
 * otherwise any floor. getFloors stamps every floor with this building's id and with the z-index
 * parsed from its key before returning them.
 */
package com.zendabex.models;

import com.google.android.gms.maps.model.Marker;
import com.zendabex.util.JsonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Building {

	private String id;
	private BuildingInfo buildingInfo;
	private Floor currentFloor;
	private PolygonGeometry geometry;

	private Point anchor;
	private String administrativeId;
	private String createdAt;
	private String lastModified;
	/**
	 * Keys must be integer strings such as "-1" or "2": lookups build them with String.valueOf,
	 * and getFloors parses them back.
	 */
	private HashMap<String, Floor> floors;

	private Marker marker;
	private JsonUtil jsonUtil = new JsonUtil();
	private boolean offlineMode = false;

	public boolean isOfflineMode() {
		return offlineMode;
	}

	public void setOfflineMode(boolean offlineMode) {
		this.offlineMode = offlineMode;
	}

	public int getInitFloorZIndex() {
		Floor floor = getInitFloor();
		return floor != null ? floor.getZIndex() : 0;
	}

	public Floor getInitFloor() {
		Floor floor = getFloorByZIndex(0);
		// HashMap order is not defined, so with no floor at 0 the floor picked here is
		// unspecified. The result is null when there are no floors.
		if (floor == null && !floors.isEmpty()) {
			floor = (Floor) floors.values().toArray()[0];
		}
		return floor;
	}

	/**
	 * Unlike getCurrentFloorIndex, this falls back to the initial floor's z-index rather than to
	 * 0.
	 */
	public int getCurrentFloorZIndex() {
		return currentFloor == null ? getInitFloorZIndex() : currentFloor
				.getZIndex();
	}

	/**
	 * Caches the initial floor as current without making its overlay visible.
	 */
	public Floor getCurrentFloor() {
		if (currentFloor == null) {
			currentFloor = getInitFloor();
		}

		return currentFloor;
	}

	/**
	 * Hides the old floor before looking up the new one. An unknown z-index leaves no current
	 * floor and nothing visible, and the next getCurrentFloor call then reselects the initial
	 * floor.
	 */
	public Floor switchFloor(int _floorZIndex) {
		if (this.currentFloor != null) // hide prev floor
		{
			this.currentFloor.setVisible(false);
		}
		this.currentFloor = getFloorByZIndex(_floorZIndex);
		if (this.currentFloor != null) {
			this.currentFloor.setVisible(true);
		}
		return this.currentFloor;
	}

	/**
	 * Identifies the physical location the feature represents
	 * 
	 * @return Building ID
	 */
	public String getBuildingId() {
		return id;
	}

	/**
	 * Gets a human-readable name for the Item, intended for search
	 * presentation to the user.
	 * 
	 * @return Building Name
	 */
	public String getName() {
		return buildingInfo.getName();
	}

	/**
	 * Get floors, each tagged with this building's ID and its z-index key
	 * 
	 * @return floors ArrayList<Floor>
	 */
	public List<Floor> getFloors() {
		for (String key : floors.keySet()) {
			Floor f = floors.get(key);
			f.setBuildingId(this.getBuildingId());
			// Integer.parseInt throws NumberFormatException for a non-numeric key. The returned
			// list is new, but it holds the same Floor objects.
			f.setZIndex(Integer.parseInt(key));
		}
		return new ArrayList<>(floors.values());
	}

	public void setFloors(FloorCollection floors) {
		this.floors = floors;
	}

	public void addFloor(Floor f) {
		// A floor with the same z-index replaces the one already stored.
		floors.put(String.valueOf(f.getZIndex()), f);
	}

	public boolean hasFloorIndex(int index) {
		return floors.containsKey("" + index);
	}

	public Floor getFloorByZIndex(int _floorZIndex) {
		String key = String.valueOf(_floorZIndex);
		return floors.containsKey(key) ? floors.get(key) : null;
	}

	public List<Double> getBoundingBox() {
		return null;
	}

	public LineString getPerimeter() {
		return null;
	}

	public Marker getMarker() {
		return marker;
	}

	public void setMarker(Marker marker) {
		this.marker = marker;
	}

	public int getCurrentFloorIndex() {
		// With no current floor this gives 0. For example, if the only floor has z-index 3, this
		// returns 0 while getCurrentFloorZIndex returns 3.
		return currentFloor == null ? 0 : currentFloor.getZIndex();
	}

	public Point getAnchor() {
		return anchor;
	}

	public void setAnchor(Point anchor) {
		this.anchor = anchor;
	}
}
