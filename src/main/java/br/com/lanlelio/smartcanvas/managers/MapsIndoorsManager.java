/*
 * Supplies a list of starting locations, preferring ones fetched asynchronously from a locations
 * provider over three hard-coded defaults. Each new instance registers itself as the provider's
 * listener and starts a query limited to the start-point category in the device locale.
 * onLocationsReady later stores the result. Until that result arrives, or if it is empty,
 * getAvailableInitialLocations and getLocationByHashedCodeId use a freshly built default list.
 */
package br.com.lanlelio.smartcanvas.managers;

import android.support.annotation.NonNull;
import android.util.Log;

import br.com.lanlelio.smartcanvas.R;
import br.com.lanlelio.smartcanvas.application.SmartCanvasApplication;
import br.com.lanlelio.smartcanvas.managers.base.BaseManager;

import com.google.android.gms.maps.model.LatLng;
import com.zendabex.data.LocationQuery;
import com.zendabex.data.MPLocationsProvider;
import com.zendabex.data.OnLocationsReadyListener;
import com.zendabex.models.Location;
import com.zendabex.models.MPLocation;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class MapsIndoorsManager extends BaseManager implements OnLocationsReadyListener {
    private static final String LOG_TAG = MapsIndoorsManager.class.getSimpleName();

    private static MapsIndoorsManager sInstance;

    private List<Location> mInitialLocations;
    private MPLocationsProvider mpLocationsProvider;


    /** Constructor **/

    private MapsIndoorsManager() {
        super(SmartCanvasApplication.getApplication().getApplicationContext());

        // The client identifier comes from string resources and is passed into the query below.
        final String mpClientId = mContext.getString(R.string.mapsindoors_client_id);

        mpLocationsProvider =  new MPLocationsProvider(mContext);
        mpLocationsProvider.setOnLocationsReadyListener(this);

        LocationQuery query = new LocationQuery(mpClientId);
        // Restricts the query to the start-point category, so only those locations reach
        // onLocationsReady.
        query.categories = Arrays.asList(MP_CATEGORY_STARTPOINT);

        // Asynchronous: the constructor returns before results arrive, and until then the getters
        // serve the defaults.
        mpLocationsProvider.getLocationsUsingQueryAsync(query, mContext.getResources().getConfiguration().locale);
    }

    /**
     * Always builds a new instance, replacing any existing one and starting another query.
     * getInstance builds one only when none exists.
     */
    public static void initInstance() {
        sInstance = new MapsIndoorsManager();
    }

    public static MapsIndoorsManager getInstance() {
        if (sInstance == null) {
            sInstance = new MapsIndoorsManager();
        }

        return sInstance;
    }


    /** Location methods **/
    public static final String MP_CATEGORY_STARTPOINT = "STARTPOINT";

    @NonNull
    private static List<Location> getDefaultInitialLocations() {
        // A new list is built on each call, so changes a caller makes to it do not affect later
        // calls.
        List<Location> defaults = new LinkedList<>();
        MPLocation location;

        location = new MPLocation("56bdead8c1843a080491b398");
        location.setLatLng(new LatLng(36.12465953332609, -115.16895956243388));
        location.setName("Palazzo Hotel Front Desk");
        defaults.add(location);

        location = new MPLocation("56bde9dfc1843a080491b397");
        location.setLatLng(new LatLng(36.12267551996096,  -115.16814617207274));
        location.setName("Entrance to Venetian Conference Center");
        defaults.add(location);

        location = new MPLocation("56b0ce5fc1843a0444297479");
        location.setLatLng(new LatLng(36.12117244615149, -115.16986235626973));
        location.setName("Venetian Hotel Front Desk");
        defaults.add(location);

        return defaults;
    }

    public List<Location> getAvailableInitialLocations() {
        List<Location> list = null;

        // A null or empty fetched list counts as unavailable, so the defaults are used in both
        // cases.
        if (mInitialLocations != null && mInitialLocations.size() > 0) {
            Log.d(LOG_TAG, "Using initial locations loaded from Maps People.");
            list = mInitialLocations;
        }
        else {
            Log.d(LOG_TAG, "Using local default initial locations.");
            list = getDefaultInitialLocations();
        }

        return list;
    }

    /**
     * Compares locationId with the hashCode of each location's id, so callers must pass that hash
     * rather than the id itself. Returns the first match, or null when nothing matches.
     */
    public Location getLocationByHashedCodeId(int locationId) {
        List<Location> locationList = getAvailableInitialLocations();

        if (locationList == null || locationList.size() == 0) {
            return null;
        }

        Location location = null;
        Location currentLocation;

        for (int i = 0; i < locationList.size(); i++) {
            currentLocation = locationList.get(i);

            if (locationId == currentLocation.getId().hashCode()) {
                location = currentLocation;
                break;
            }
        }

        return location;
    }

    @Override
    public void onLocationsReady(List<Location> locations) {
        Log.d(LOG_TAG, "Received initial locations from ZendaBex: " + locations);
        // Replaces the stored list wholesale. A later null or empty result puts the getters back
        // onto the defaults.
        mInitialLocations = locations;
    }

    @Override
    public void onLocationDetailsReady(Location details) {

    }
}
