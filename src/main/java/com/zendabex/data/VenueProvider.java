/*
 * Declares venue and building lookups, each keyed by solution id and taking a Locale.
 */
package com.zendabex.data;

import com.zendabex.models.MapExtend;

import java.util.Locale;

/**
 * Results are not returned; they reach the listener set with setOnVenuesReadyListener.
 */
public interface VenueProvider {
	public void getVenuesAsync(String solutionId, Locale language);
	public void setOnVenuesReadyListener(OnVenuesReadyListener listener);
	/**
	 * Answered through onBuildingWithinBoundsReady with a single building, not a list.
	 */
	public void getBuildingWithinMapExtendAsync(MapExtend mapExtend, String solutionId, Locale language);
	public void getBuildingsAsync(String solutionId, String venueId, Locale language);
	public void getBuildingDetailsAsync(String solutionId, String buildingId, Locale language);
}
