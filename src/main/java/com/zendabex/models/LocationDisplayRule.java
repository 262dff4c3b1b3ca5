/*
 * Decides how a location is drawn: an icon, whether to show its label, and a zoom window from zOn
 * up to but not including zOff. Icons come from a bitmap, a drawable resource id, or a URL loaded
 * asynchronously and scaled to the shared POI size. Until a load succeeds, the icon stays as set
 * before, often a 1x1 placeholder. A rule created by name before MapControl has a solution defers
 * its URL lookup until solutionLoaded is called.
 */
package com.zendabex.models;

import android.graphics.Bitmap;

import com.zendabex.mapcontrol.MapControl;
import com.zendabex.util.Convert;
import com.zendabex.util.uri.BitmapLoader;

public class LocationDisplayRule {
	private Bitmap icon;
	private String iconPath;
	private Boolean showLabel = false;
	private float zOn = 0f;
	private float zOff = 24f;

	/**
	 * Integer.MIN_VALUE marks that no drawable resource id is set; only the resource-id
	 * constructor sets another value.
	 */
	private int iconResourceId = Integer.MIN_VALUE;

	public LocationDisplayRule() {
		showLabel = false;
		zOn = 0f;
		zOff = 24f;
		
		iconResourceId = Integer.MIN_VALUE;
		name = "";
	}
	
	public LocationDisplayRule(String name, float zOn, boolean showLabel) {
		Solution solution = MapControl.getSolution();
		if (solution == null) {
			// icon URL is resolved later in solutionLoaded()
			this.setIcon(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
			// solutionLoaded acts only when this flag is set.
			this.pendingURLLoad = true;
		} else {
			this.setIconPath(MapControl.getTypeUrl(name));
		}

		this.name = name;
		this.zOn = zOn;
		this.zOff = 24;
		this.iconResourceId = Integer.MIN_VALUE;
		this.setShowLabel(showLabel);
		
	}	
	
	public LocationDisplayRule(String name, int resourceId, float zOn, boolean showLabel) {
		this.name = name;
		this.zOn = zOn;
		this.zOff = 24;
		this.iconResourceId = resourceId;
		this.setShowLabel(showLabel);
	}

	public LocationDisplayRule(String name, Bitmap icon, float zOn) {
		this.showLabel = false;
		this.name = name;
		this.zOn = zOn;
		this.zOff = 24;
		this.setIcon(icon);
	}
	
	/**
	 * Shared by every rule: the size given to Convert.getPixels when scaling loaded icons.
	 * setPOISize affects only loads that finish afterwards.
	 */
	private static int poiSize = 20;

	public LocationDisplayRule(String name, Bitmap icon, float zOn,
			boolean showLabel) {
		this.name = name;
		this.zOn = zOn;
		this.zOff = 24;
		this.setIcon(icon);
		this.setShowLabel(showLabel);
	}
	
	public LocationDisplayRule(String name, String iconUrl, float zOn,
			boolean showLabel) {
		this.setIcon(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
		this.setIconPath(iconUrl);
		this.name = name;
		this.zOn = zOn;
		this.zOff = 24;
		this.iconResourceId = Integer.MIN_VALUE;
		this.setShowLabel(showLabel);
		
	}	

	private String name;
	private boolean pendingURLLoad;

	public void solutionLoaded() {
		Solution solution = MapControl.getSolution();
		// Does nothing unless this rule deferred its lookup and a solution now exists.
		if (solution != null && pendingURLLoad) {
			String url = MapControl.getTypeUrl(this.name);
			setIconPath(url);
		}
	}

	public boolean show(float z) {
		// With zOn 19 and zOff 24, zoom 19 shows and zoom 24 does not.
		return z >= this.zOn && z < this.zOff;
	}

	public Bitmap getIcon() {
		return icon;
	}

	public void setIcon(Bitmap icon) {
		this.icon = icon;
	}

	public boolean isShowLabel() {
		return showLabel;
	}

	public void setShowLabel(boolean showLabel) {
		this.showLabel = showLabel;
	}
	
	public boolean getShowLabel() {
		return showLabel;
	}

	public String getRuleName() {
		return name;
	}

	public void setRuleName(String ruleName) {
		this.name = ruleName;
	}

	public String getIconPath() {
		return this.iconPath;
	}

	public void setIconPath(String iconPath) {
		// A null path is ignored, keeping the current path and icon.
		if (iconPath != null) {
			this.iconPath = iconPath;

			loadIcon(iconPath);
		}
	}

	public String getLabelContent(Location location) {
		return location.getName();
	}
	
	public int getIconResourceId() {
		return iconResourceId;
	}

	public float getZoomLevelOn() {
		return zOn;
	}

	public float getZoomLevelOff() {
		return zOff;
	}

	public void setZoomLevelOn(float zOn) {
		this.zOn = zOn;
	}

	public void setZoomLevelOff(float zOff) {
		this.zOff = zOff;
	}

	public static void setDPI(float newDPI) {
	}

	public static void setPOISize(int dpSize) {
		poiSize = dpSize;
	}

	public void loadIcon(String iconURL) {
		BitmapLoader bitmapLoader = new BitmapLoader() {
			@Override
			public void onResult(Bitmap result, int status) {
				// A null result or a status of 300 or more leaves the current icon in place.
				if (result != null && status < 300) {
					Bitmap bd = Bitmap.createScaledBitmap(
							result, Convert.getPixels(poiSize),
							Convert.getPixels(poiSize), true);

					setIcon(bd);
				}
			}
		};
		bitmapLoader.loadIconAsync(iconURL);
	}
}
