/*
 * Serves location requests for map views by passing most of them to an asynchronous loader, and
 * filters some queries on the device using a cached location list instead. One listener, set
 * through setOnLocationsReadyListener, receives results from the loader and from the LocationCache
 * subclasses built for each request. Set it before calling the floor-and-zoom or query methods.
 * The solution that every cache uses is held statically, so setSolution affects all instances and
 * decides whether a query can be filtered locally.
 */
package com.zendabex.data;

import android.content.Context;

import com.zendabex.data.loader.MPLocationsAsyncLoader;
import com.zendabex.debug.dbglog;
import com.zendabex.models.Location;
import com.zendabex.models.MapExtend;
import com.zendabex.models.Solution;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MPLocationsProvider implements LocationsProvider {
	
	/**
	 * Created once per provider from the constructor's context; all requests and the listener are
	 * routed through it.
	 */
	private MPLocationsAsyncLoader loader;
	/**
	 * Static, so one call to setSolution serves every provider; while it is null, every query
	 * request goes to the web API.
	 */
	private static Solution solution;
	private OnLocationsReadyListener listener;
	
	public static void setSolution(Solution newSolution) {
		dbglog.Assert(newSolution != null, "solution set to null. LocationsProvider may not function optimally");
		solution = newSolution;
	}
	
	public MPLocationsProvider(Context context) {
		loader = new MPLocationsAsyncLoader(context);
	}
	
	@Override
	public void getLocationsAsync(String clientId, Locale language) {
		loader.getLocationsAsync(clientId, language);
	}

	@Override
	public void getLocationsWithinMapExtendAsync(MapExtend mapExtend, String solutionId, Locale locale) {
		loader.getLocationsWithinMapExtendAsync(mapExtend, solutionId, locale);
	}

	@Override
	public void getLocationsWithinMapExtendAsync(int floor, float zoomLevel,
			MapExtend mapExtend, String solutionId, Locale locale) {
		// A new cache is built for each call, and its override forwards the list unchanged to the
		// listener, so the listener must already be set.
		LocationCache cache = new LocationCache(solution, loader) {
			@Override
			public void onLocationsReady(List<Location> data) {
				MPLocationsProvider.this.listener.onLocationsReady(data);
			}
		};
		cache.getLocationListAsync(locale, floor, zoomLevel, mapExtend);			
	}
	
	@Override
	public void getLocationsUsingQueryAsync(final LocationQuery locationQuery, Locale locale) {

		// With no listener set, the assertion logs and the method returns without loading
		// anything.
		dbglog.Assert(listener != null, "getLocationsUsingQueryAsync called before setting a listener. Please use setOnLocationsReadyListener first.");
		if(listener != null) {
			// Filtering is local only when a solution is known, no ordering is asked for, and
			// neither a building nor a search text is (the local filter knows neither). Any other
			// query goes to the web API.
			if(solution != null && (locationQuery.orderBy == null || locationQuery.orderBy.length() < 1) 
					&& (locationQuery.building == null || locationQuery.building.equals("all")) && locationQuery.getQuery() == null) {
				// cache locations and do manual query
				LocationCache cache = new LocationCache(solution, loader) {
					@Override
					public void onLocationsReady(List<Location> data) {
						// A null list from the cache is passed on as null, not as an empty result.
						if(data == null) {
							MPLocationsProvider.this.listener.onLocationsReady(null);
							return;
						}
						List<Location> resultLocations = new ArrayList<Location>();
						for(Location l : data) {
							
							double lat = l.getGLatLng().latitude;
							double lng = l.getGLatLng().longitude;
						
							// Bounds are strict: with west 10 and east 20, a location at longitude
							// 10 or 20 is dropped. A null extent keeps every location.
							if(locationQuery.mapExtend == null || (locationQuery.mapExtend.west < lng &&
									locationQuery.mapExtend.east > lng && 
									locationQuery.mapExtend.south < lat && 
									locationQuery.mapExtend.north > lat)) {
								
								boolean validLocation = true;
								
								// A null type list accepts any type.
								if(locationQuery.types != null && !locationQuery.types.contains(l.getType())) {
									validLocation = false;
								}
								
								// A location passes if any of its categories equals any query
								// category, ignoring case, so an empty query list rejects every
								// location.
								if(validLocation && locationQuery.categories != null) {
									validLocation = false;
									for(String cat1 : l.getCategories()) {
										for(String cat2 : locationQuery.categories) {
											if(cat1.equalsIgnoreCase(cat2)) {
												validLocation = true;
											}
										}
									}
								}
								
								if(validLocation) {
									resultLocations.add(l);
								}
							}
						}
						MPLocationsProvider.this.listener.onLocationsReady(resultLocations);
					}
				};
				// A query's types already follow the map's zoom (MapControl asks only when some show), so the
				// zoom does not limit the cached extent here.
				cache.getLocationListAsync(locale, locationQuery.floor, Float.MAX_VALUE, locationQuery.mapExtend);			
			} else {
				// use web api
				loader.getLocationsUsingQueryAsync(locationQuery, locale);
			}
		}
	}
	
	@Override
	public void setOnLocationsReadyListener(OnLocationsReadyListener listener) {
		this.listener = listener;
		// The same listener is handed to the loader so web-API results reach it too.
		loader.setOnLocationsReadyListener(this.listener);
	}
	
	@Override
	public void getLocationsDetailsAsync(String clientId, String locationId) {
		loader.getLocationsDetailsAsync(clientId, locationId);
	}

	@Override
	public void cancelRequest() {
		loader.cancelRequest();
	}

	@Override
	public List<Location> getLocationsUsingQuery(LocationQuery locationQuery,
			Locale locale) {
		// Returns the loader's list to the caller instead of reporting it through the listener.
		return loader.getLocationsUsingQuery(locationQuery, locale);
	}
}
