package com.zendabex.ui;

/**
 * Called with the z-index of the floor picked in a FloorSelector.
 */
public interface OnFloorSelectedListener {
	void onFloorSelected(int floor);
}
