/*
 * Serves the locations on one floor in one language. It answers from a memory grid when it can and
 * otherwise fetches through the supplied provider. Results, whether cached or fetched, are handed
 * to the subclass's onLocationsReady. The grid store is static, so all instances share it. The
 * first list fetched for a language and floor pair is kept for the life of the process.
 */
package com.zendabex.data;

import android.util.SparseArray;

import com.zendabex.mapcontrol.MapControl;
import com.zendabex.models.Location;
import com.zendabex.models.MapExtend;
import com.zendabex.models.Solution;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public abstract class LocationCache implements OnLocationsReadyListener
{
    /**
     * A fair lock, static so that every instance shares it, guards storing a newly fetched floor
     * buffer.
     */
    private static final Lock mutex = new ReentrantLock(true); 
	/**
	 * Maps a language code to a sparse array of floor buffers, keyed by floor index.
	 */
	private static HashMap<String, SparseArray<LocationPosBuffer> > locations;
	private LocationsProvider locationsProvider;
	private Solution solution;
	
	public LocationCache(Solution solution, LocationsProvider locationsProvider)
	{
		this.solution = solution;
		this.locationsProvider = locationsProvider;
		
		// Initialize one floor buffer map per available language
		List<String> languages = solution.getAvailableLanguages();
		// The first instance creates the map; every instance adds any of its languages not yet
		// present.
		if (locations == null)
		{
			locations = new HashMap<String, SparseArray<LocationPosBuffer> > (languages.size());
		}
		for (String language : languages)
		{
			if (!locations.containsKey(language))
			{
				locations.put(language, new SparseArray<LocationPosBuffer>());
			}
		}
	}

	/**
	 * A null mapExtend asks for every cached location on the floor, ignoring zoom. An empty grid
	 * answer, for example below the floor's lowest zoom threshold, falls through to a network
	 * fetch.
	 */
	public void getLocationListAsync(final Locale locale, final int floorIndex, final float zoomLevel, final MapExtend mapExtend)
	{
		// An unknown language falls back to the solution's default language, so a locale such as
		// "xx" reads the default language's buffers.
		String languageCode = locale.getLanguage();
		if (!locations.containsKey(languageCode))
		{
			languageCode = solution.getDefaultLanguage();
		}

		final SparseArray<LocationPosBuffer> floorBuffer = locations.get(languageCode);
		final LocationCache cache = this;
		boolean isFound = false;
		if (floorBuffer.indexOfKey(floorIndex) >= 0)
		{
			LocationPosBuffer buffer = floorBuffer.get(floorIndex);
			List<Location> result = buffer.getLocations(mapExtend, zoomLevel);			
			// An empty list counts as a miss rather than a valid answer.
			if (result.size() > 0)
			{
				isFound = true;
				onLocationsReady(result);
			}
		}

		if (!isFound)
        {
			// Replaces any listener already set on the shared provider, so the last caller's
			// listener receives the next provider result.
			locationsProvider.setOnLocationsReadyListener(new OnLocationsReadyListener() {
                @Override
                public void onLocationsReady(List<Location> list) {
                    mutex.lock();
                    // Only the first list fetched for a floor is stored; later lists are still
                    // passed on but never replace it. A failed fetch (null) is passed on only.
                    if (list != null && floorBuffer.get(floorIndex) == null)
                    {
                        LocationCache.LocationPosBuffer posBuffer = new LocationCache.LocationPosBuffer(list);
                        floorBuffer.put(floorIndex, posBuffer);
                    }
                    mutex.unlock();
                    cache.onLocationsReady(list);
                }

                @Override
                public void onLocationDetailsReady(Location location) {

                }
            });

            LocationQuery locationQuery = new LocationQuery(solution.getId());
            locationQuery.floor = floorIndex;
			// Clears the default name ordering so the provider applies none.
			locationQuery.orderBy = null;

            locationsProvider.getLocationsUsingQueryAsync(locationQuery, locale);
        }
	}

	@Override
	public void onLocationDetailsReady(Location location)
	{
	}

	@Override
	public abstract void onLocationsReady(List<Location> locations);

	
	/**
	 * Buckets one floor's locations into a grid of cells about 0.001 degree wide, keyed by rounded
	 * latitude and longitude.
	 */
	class LocationPosBuffer
	{
		private HashMap<String, List<Location> > locationListCache;
		private Solution solution;
		/**
		 * Lowered to the smallest zoom threshold among the floor's locations. Below it, area
		 * queries return nothing.
		 */
		private float globalZoomFrom = 21;
		
		public LocationPosBuffer(List<Location> locationList)
		{
			solution = MapControl.getSolution();
			HashMap<String, List<Location>> locationGrid = new HashMap <String, List<Location>>();

			for (Location loc : locationList)
			{
				String key = getLatLngKey(loc);

				if (!locationGrid.containsKey(key))
				{
					locationGrid.put(key, new ArrayList<Location>());
				}
				List<Location> list = locationGrid.get(key);
				list.add(loc);
				
				float zoomFrom;
				// A location without its own display rule uses its type's rule from the solution.
				if (loc.getDisplayRule() == null){
					zoomFrom = solution.getDisplayRule(loc.getType()).getZoomFrom();
				}else{
					zoomFrom = loc.getDisplayRule().getZoomLevelOn();
				}
				if (zoomFrom < globalZoomFrom)
				{
					globalZoomFrom = zoomFrom;
				}
			}

			locationListCache = locationGrid;
		}

		public List<Location> getLocations(MapExtend mapExtend, float zoomLevel)
		{
			List<Location> result = new ArrayList<Location>();
			if (mapExtend == null)
			{
				for (List<Location> cell : locationListCache.values())
				{
					result.addAll(cell);
				}
			}
			else
			{
				if (zoomLevel >= globalZoomFrom)
				{
					for (int latCount = getLatVal(mapExtend.south); latCount <= getLatVal(mapExtend.north); latCount++)
					{
						for (int lngCount = getLngVal(mapExtend.west); lngCount <= getLngVal(mapExtend.east); lngCount++)
						{
							// Rebuilds the same key format as getLatLngKey, so only cells that
							// hold locations match.
							String keyCode = "" + latCount + lngCount;
							if (locationListCache.containsKey(keyCode))
							{
								result.addAll(locationListCache.get(keyCode));
							}
						}
					}
				}
			}

			return result;
		}

		private String getLatLngKey(Location loc)
		{
			return getLatLngKey(loc.getGLatLng().latitude, loc.getGLatLng().longitude);
		}

		private String getLatLngKey(double lat, double lng)
		{
			return "" + getLatVal(lat) + getLngVal(lng);
		}

		/**
		 * For example, latitude 55.6761 gives (90 + 55.6761) * 1000 = 145676.1, which rounds to
		 * 145676. The offset keeps southern values non-negative.
		 */
		private int getLatVal (double lat)
		{
			return (int)Math.round((90 + lat) * 1000);
		}

		/**
		 * For example, longitude 12.5683 gives 192568.3, which rounds to 192568. The cell key is
		 * then "145676192568".
		 */
		private int getLngVal (double lng)
		{
			return (int)Math.round((180 + lng) * 1000);
		}
	}

}
