package com.zendabex.mapcontrol;

import com.zendabex.models.Building;

/**
 * Called after the map has switched to another floor of the current building.
 */
public interface OnFloorUpdateListener {
	public void onFloorUpdate(Building building, int floor);
}
