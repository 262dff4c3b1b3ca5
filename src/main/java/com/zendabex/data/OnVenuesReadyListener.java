/*
 * Receives VenueProvider results: the venue collection, a venue's buildings, the building within a
 * map extent, and one building's details.
 */
package com.zendabex.data;

import com.zendabex.models.Building;
import com.zendabex.models.VenueCollection;

import java.util.List;

/**
 * One callback per VenueProvider request kind.
 */
public interface OnVenuesReadyListener {
	public void onVenuesReady(VenueCollection venues);
	public void onBuildingsReady(List<Building> buildings);
	public void onBuildingWithinBoundsReady(Building building);
	public void onBuildingDetailsReady(Building building);
}
