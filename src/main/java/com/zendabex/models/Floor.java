/*
 * Represents one floor level identified by a z-index. Its visibility on the map rests entirely on
 * an attached tile overlay and the style name recorded with it. Without an overlay, setVisible
 * does nothing and isVisible reports false.
 */
package com.zendabex.models;

import com.google.android.gms.maps.model.TileOverlay;

public class Floor {

	private PolygonGeometry geometry;
	private int zIndex;
	private String name;
	private TileOverlay tileOverlay;
	private String currentStyle;
	private String buildingId;

	public Floor() {
	}

	public Floor(int zLevelIndex, String name, int buildingId) {
		this.name = name;

		// Starts the floor with an empty polygon geometry rather than null.
		this.geometry = new PolygonGeometry();
		this.setZIndex(zLevelIndex);
	}

	public PolygonGeometry getGeometry() {
		return geometry;
	}

	public int getZIndex() {
		return zIndex;
	}

	public String getDisplayName() {
		// Falls back to the z-index as text, e.g. "2", when no name is set.
		return this.name != null ? this.name : (zIndex + "");
	}

	public void setZIndex(int value) {
		this.zIndex = value;
	}

	public void setVisible(boolean value) {
		if (tileOverlay != null)
			tileOverlay.setVisible(value);

	}

	/**
	 * Replaces any earlier overlay reference and records the style it was created with.
	 */
	public void setOverlay(String style, TileOverlay tileOverlay) {
		this.tileOverlay = tileOverlay;
		this.setCurrentStyle(style);
	}

	public TileOverlay getTileOverlay() {
		return tileOverlay;
	}

	public String getCurrentStyle() {
		return currentStyle;
	}

	public void setCurrentStyle(String currentStyle) {
		this.currentStyle = currentStyle;
	}

	public boolean isVisible() {
		return tileOverlay != null ? tileOverlay.isVisible() : false;
	}

	public String getBuildingId() {
		return buildingId;
	}

	public void setBuildingId(String buildingId) {
		this.buildingId = buildingId;
	}

}
