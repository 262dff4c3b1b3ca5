/*
 * Read-only holder for an icon URL, a label, a visibility flag and a zoom range running from
 * zoomFrom to zoomTo.
 */
package com.zendabex.models;

public class DisplayRule {
	private String label;
	private boolean visible;
	private String icon;
	private float zoomFrom, zoomTo;

	/**
	 * Takes the icon before the label, the reverse of the field order.
	 */
	public DisplayRule(String icon, String label, boolean visible,
			float zoomFrom, float zoomTo) {
		this.icon = icon;
		this.label = label;
		this.visible = visible;
		this.zoomFrom = zoomFrom;
		this.zoomTo = zoomTo;
	}

	public String getIconUrl() {
		return icon;
	}

	public String getLabel() {
		return label;
	}

	public boolean isVisible() {
		return visible;
	}

	public float getZoomFrom() {
		return zoomFrom;
	}

	public float getZoomTo() {
		return zoomTo;
	}
}
