/*
 * Fetches venues, buildings and building details from a remote REST service and reports them to a
 * single registered listener. Each public request fills a URL template, starts an asynchronous
 * UrlLoader and, on a status below 300, passes the body to parseResult with a mode that picks the
 * JSON shape and the listener method to call. A viewport lookup stores the solution id and locale
 * and remembers the last nearest building id. When that id changes, it chains into a details
 * request. Parsed building details are cached by id, so later detail requests for the same id are
 * answered from memory without a network call.
 */
package com.zendabex.data.loader;

import android.annotation.SuppressLint;

import com.google.gson.reflect.TypeToken;
import com.zendabex.data.OnVenuesReadyListener;
import com.zendabex.data.VenueProvider;
import com.zendabex.debug.dbglog;
import com.zendabex.models.Building;
import com.zendabex.models.MapExtend;
import com.zendabex.models.Venue;
import com.zendabex.models.VenueCollection;
import com.zendabex.util.JsonUtil;
import com.zendabex.util.uri.URITemplate;
import com.zendabex.util.uri.UrlLoader;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class MPVenueAsyncLoader implements VenueProvider {
    
    /**
     * Templates are filled through URITemplate; the {clientId} slot always receives the caller's
     * solution or client id.
     */
    private static String VENUE_SERVICE_URL = "https://api.mapsindoors.com/{clientId}/api/venues";
    private static String NEAREST_BUILDING_SERVICE_URL = "https://api.mapsindoors.com/{clientId}/api/buildings?viewport={viewport}";
    private static String BUILDINGS_SERVICE_URL = "https://api.mapsindoors.com/{clientId}/api/buildings?lr={lang}";
    private static String BUILDING_DETAILS_SERVICE_URL = "https://api.mapsindoors.com/{clientId}/api/buildings/details/{building}?lr={lang}";

    private JsonUtil jsonUtil = new JsonUtil();
    /**
     * Only one listener is held; while it is null, responses are still fetched and parsed but
     * nobody is told.
     */
    private OnVenuesReadyListener callback;
    /**
     * Id of the last building found in a viewport lookup; it decides whether details go to
     * onBuildingWithinBoundsReady or onBuildingDetailsReady.
     */
    private String currentNearestBuildingId;
    /**
     * Saved by getBuildingWithinMapExtendAsync so that the details request chained from
     * parseResult can reuse the same solution id and locale.
     */
    private String solutionId;
    private Locale locale;
    /**
     * Details cache keyed by building id, filled only from parsed detail responses and never
     * cleared; the first entry stored for an id is kept.
     */
    private HashMap<String, Building> localBuildingList = new HashMap<>();
    
    @Override
    @SuppressLint("NewApi")
    public void getVenuesAsync(String clientId, final Locale locale) 
    {
        URITemplate t = new URITemplate(VENUE_SERVICE_URL);
        HashMap<String, String> param = new HashMap<>();
        param.put("clientId", clientId);
        String url = t.generate(param);
        
        // Execute network call using the UrlLoader class
        UrlLoader loader = new UrlLoader()
        {
            @Override
            public void onResult(String result, int statusCode)
            {
                // Any status below 300 counts as success. Other responses are dropped without any
                // callback.
                if (statusCode < 300) {
                    parseResult(result, VenueProviderMode.VENUES);
                }
            }
        };
        loader.readUrl(url);
    }

    @Override
    public void setOnVenuesReadyListener(OnVenuesReadyListener callback) {
        this.callback = callback;
    }
    
    /**
     * Decodes a response body according to the mode of the request that produced it and notifies
     * the listener. In nearest-building mode, it may start a further request instead.
     */
    private void parseResult(String result, VenueProviderMode mode) {
        // Bodies shorter than three characters, such as an empty string or "[]", are treated as
        // having no data and fire no callback.
        if (result.length() < 3)
        {
            // No results
            return;
        }
        
        if (mode == VenueProviderMode.VENUES)
        {
            // The anonymous TypeToken subclass captures the generic type ArrayList<Venue> for
            // Gson, which a plain class literal cannot express.
            Type vType = new TypeToken<ArrayList<Venue>>() {}.getType();
            
            long s = System.currentTimeMillis();
            ArrayList<Venue> venues = jsonUtil.deserialize(result, vType); 
            s = System.currentTimeMillis() - s;
            
            VenueCollection vc = new VenueCollection();
            vc.setVenues(venues);
            
            if (callback != null)
            {
                callback.onVenuesReady(vc);
            }
        }
        else if (mode == VenueProviderMode.NEAREST_BUILDING)
        {
            // Stays null when the body has no id key or the substring throws; in either case
            // nothing further happens.
            String buildingId = null;
            try
            {
                // Skips the quoted id key plus the colon and quote before the value.
                // For [{"id":"abc"}] indexOf gives 2, so idStart is 8 and the next quote is at 11,
                // which yields "abc".
                int idKey = result.indexOf("\"id\":\"");
                if (idKey >= 0) {
                    int idStart = idKey + 6;
                    // If no closing quote follows, indexOf returns -1 and substring throws, which
                    // the catch below logs.
                    buildingId = result.substring(idStart, result.indexOf("\"", idStart));
                }
            }
            catch (Exception e)
            {
                dbglog.Log(result);
                e.printStackTrace();
            }
            
            if (buildingId != null)
            {
                
                // Only a changed id triggers a details request, so repeated lookups that find the
                // same building notify the listener just once.
                if (currentNearestBuildingId == null || !buildingId.equals(currentNearestBuildingId)) {
                    // New building encountered
                    currentNearestBuildingId = buildingId;

                    // Request detailed info about the building
                    getBuildingDetailsAsync(solutionId, currentNearestBuildingId, locale);
                }
            }
        }
        else if (mode == VenueProviderMode.BUILDINGS) {
            // The buildings endpoint returns a JSON array, delivered whole to onBuildingsReady.
            Type bType = new TypeToken<ArrayList<Building>>() {}.getType();
            ArrayList<Building> buildings = jsonUtil.deserialize(result, bType); 

            if (callback != null)
            {
                callback.onBuildingsReady(buildings);
            }
        }
        else if (mode == VenueProviderMode.BUILDING_DETAILS) {
            
            long s = System.currentTimeMillis();
            // The details endpoint returns a single object rather than an array.
            Building b = jsonUtil.deserialize(result, Building.class);
            s = System.currentTimeMillis() - s;
            
            // The cache is filled only while a listener is set; without one, the parsed building
            // is discarded.
            if (callback != null && b != null)
            {
               if (!localBuildingList.containsKey(b.getBuildingId()))
               {
                   localBuildingList.put(b.getBuildingId(), b);
               }
               
               // A building matching the remembered nearest id is reported as within bounds; any
               // other building is reported as plain details.
               if (b.getBuildingId().equals(currentNearestBuildingId))
               {
                   callback.onBuildingWithinBoundsReady(b);
               } else {
                   callback.onBuildingDetailsReady(b);                       
               }

            }
            
        }
    }

    @Override
    public void getBuildingWithinMapExtendAsync(MapExtend mapExtend, String solutionId,
            Locale locale) {
        
        // These are stored before the request so that the chained details request in parseResult
        // uses the same solution and language.
        this.solutionId = solutionId;
        this.locale = locale;
        
        URITemplate t = new URITemplate(NEAREST_BUILDING_SERVICE_URL);
        HashMap<String, String> param = new HashMap<>();
        param.put("clientId", solutionId);
        param.put("lang", locale.getLanguage());
        param.put("viewport", mapExtend.toUrlValue());
        String url = t.generate(param);
        
        // Execute network call using the UrlLoader class
        UrlLoader loader = new UrlLoader()
        {
            @Override
            public void onResult(String result, int statusCode)
            {
                if (statusCode < 300) {
                    parseResult(result, VenueProviderMode.NEAREST_BUILDING);
                }
            }
        };
        loader.readUrl(url);
    }

    /**
     * Requests every building for the solution in the locale's language; results arrive as a list
     * through onBuildingsReady.
     */
    @Override
    public void getBuildingsAsync(String solutionId, String venueId, Locale locale) {

        URITemplate t = new URITemplate(BUILDINGS_SERVICE_URL);
        HashMap<String, String> param = new HashMap<>();
        param.put("clientId", solutionId);
        param.put("lang", locale.getLanguage());

        String url = t.generate(param);
        
        // Execute network call using the UrlLoader class
        UrlLoader loader = new UrlLoader()
        {
            @Override
            public void onResult(String result, int statusCode)
            {
                if (statusCode < 300) {
                    parseResult(result, VenueProviderMode.BUILDINGS);
                }
            }
        };
        loader.readUrl(url);
        
    }

    @Override
    public void getBuildingDetailsAsync(String solutionId, String buildingId,
            Locale locale) {
     
        // On a cache hit, the listener is called synchronously before this method returns.
        if (localBuildingList.containsKey(buildingId))
        {
            Building b = localBuildingList.get(buildingId);
            // Uses the same routing rule as parseResult: the nearest building goes to the
            // within-bounds callback, and others go to the details callback.
            if (callback != null && b.getBuildingId().equals(currentNearestBuildingId))
            {
                callback.onBuildingWithinBoundsReady(b);
            } else if (callback != null) {
                callback.onBuildingDetailsReady(b);
            }
            
        }
        else {

            // On a cache miss, the details are downloaded, and parseResult both caches them and
            // notifies the listener.
            URITemplate t = new URITemplate(BUILDING_DETAILS_SERVICE_URL);
            HashMap<String, String> param = new HashMap<>();
            param.put("clientId", solutionId);
            param.put("lang", locale.getLanguage());
            param.put("building", buildingId);

            String url = t.generate(param);

            // Execute network call using the UrlLoader class
            UrlLoader loader = new UrlLoader() {
                @Override
                public void onResult(String result, int statusCode) {
                    if (statusCode < 300) {
                        parseResult(result,
                                VenueProviderMode.BUILDING_DETAILS);
                    }
                }
            };
            loader.readUrl(url);
        }
    }
    
    /**
     * Tells parseResult which JSON shape to expect and which callback or follow-up action applies.
     */
    private enum VenueProviderMode {
        BUILDING_DETAILS, 
        VENUES, 
        BUILDINGS, 
        NEAREST_BUILDING
    }
}
