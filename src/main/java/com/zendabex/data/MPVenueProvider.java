/*
 * Serves venue and building requests, each through a new loader that receives the currently stored
 * venues listener before its request starts. Because the listener is copied at request time,
 * setOnVenuesReadyListener must come before the calls it should serve, and all four request kinds
 * report to that same listener.
 */
package com.zendabex.data;

import com.zendabex.data.loader.MPVenueAsyncLoader;
import com.zendabex.models.MapExtend;

import java.util.Locale;

public class MPVenueProvider implements VenueProvider {

	private OnVenuesReadyListener venuesReadyListener;
	
	@Override
	public void getVenuesAsync(String solutionId, Locale language) {
		MPVenueAsyncLoader loader = new MPVenueAsyncLoader();
		loader.setOnVenuesReadyListener(this.venuesReadyListener);
		loader.getVenuesAsync(solutionId, language);
	}

	@Override
	public void setOnVenuesReadyListener(OnVenuesReadyListener listener) {
		this.venuesReadyListener = listener;
	}
	
	/**
	 * Building results also go to the venues listener, since no separate building listener exists
	 * here.
	 */
	@Override
	public void getBuildingWithinMapExtendAsync(MapExtend mapExtend,
			String solutionId, Locale language) {
		MPVenueAsyncLoader loader = new MPVenueAsyncLoader();
		loader.setOnVenuesReadyListener(this.venuesReadyListener);
		loader.getBuildingWithinMapExtendAsync(mapExtend, solutionId, language);
	}

	@Override
	public void getBuildingsAsync(String solutionId, String venueId,
			Locale language) {
		MPVenueAsyncLoader loader = new MPVenueAsyncLoader();
		loader.setOnVenuesReadyListener(this.venuesReadyListener);
		loader.getBuildingsAsync(solutionId, venueId, language);
	}

	@Override
	public void getBuildingDetailsAsync(String solutionId, String buildingId,
			Locale language) {
		MPVenueAsyncLoader loader = new MPVenueAsyncLoader();
		loader.setOnVenuesReadyListener(this.venuesReadyListener);
		loader.getBuildingDetailsAsync(solutionId, buildingId, language);
	}
}
