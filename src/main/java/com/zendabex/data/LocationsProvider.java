/*
 * Declares location lookups: for a whole solution, within a map extent, by a LocationQuery, or one
 * location's details by id.
 */
package com.zendabex.data;

import com.zendabex.models.Location;
import com.zendabex.models.MapExtend;

import java.util.List;
import java.util.Locale;

/**
 * Async methods return nothing; results reach the listener set with setOnLocationsReadyListener.
 */
public interface LocationsProvider {
	public void getLocationsAsync(String solutionId, Locale locale);
	public void getLocationsWithinMapExtendAsync(MapExtend mapExtend, String solutionId, Locale locale);
	/**
	 * Adds a floor and a zoom level to the extent query.
	 */
	public void getLocationsWithinMapExtendAsync(int floor, float zoomLevel, MapExtend mapExtend, String solutionId, Locale locale);
	public void getLocationsUsingQueryAsync(LocationQuery locationQuery, Locale locale);
	public void setOnLocationsReadyListener(OnLocationsReadyListener listener);
	public void getLocationsDetailsAsync(String solutionId, String locationId);
	public void cancelRequest();
	/**
	 * Returns its list directly instead of through the listener.
	 */
	public List<Location> getLocationsUsingQuery(LocationQuery locationQuery, Locale locale);
}
