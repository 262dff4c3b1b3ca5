package com.zendabex.data;

import com.zendabex.models.Location;

import java.util.List;

/**
 * Lists arrive in onLocationsReady, a single location's details in onLocationDetailsReady.
 */
public interface OnLocationsReadyListener {
	public void onLocationsReady(List<Location> locations);
	public void onLocationDetailsReady(Location location);
}
