/*
 * Shows an indoor map centred on a start point taken from the Intent, then routes walking
 * directions from that point to a destination location id. Each resume calls refresh, which checks
 * the network asynchronously and, when a connection exists, lets setUpMapIfNeeded build the
 * MapControl once and wire the directions fragment and listeners to it. When MapControl reports
 * venue data, the destination id is resolved through showLocationById. Its details callback posts
 * showRoute to mRouteHandler, and showRoute keeps polling until MapControl has a floor and graph
 * to route on. Positioning starts on resume and stops on pause, and onDestroy sets mDestroyed and
 * clears the handler so queued retries stop.
 */
package br.com.lanlelio.smartcanvas.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import br.com.lanlelio.smartcanvas.R;
import br.com.lanlelio.smartcanvas.activities.base.BaseActivity;
import br.com.lanlelio.smartcanvas.fragments.DirectionsMenuFragment;
import br.com.lanlelio.smartcanvas.fragments.base.BaseFragment;
import br.com.lanlelio.smartcanvas.helpers.AppHelper;
import br.com.lanlelio.smartcanvas.helpers.behaviors.ScrollingAppBarBehavior;
import br.com.lanlelio.smartcanvas.tracker.Tracker;
import br.com.lanlelio.smartcanvas.utils.NetworkUtils;
import br.com.lanlelio.smartcanvas.views.ToolbarView;

import butterknife.Bind;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.zendabex.data.LocationQuery;
import com.zendabex.data.LocationsProvider;
import com.zendabex.data.MPLocationsProvider;
import com.zendabex.data.OnDataReadyListener;
import com.zendabex.data.OnLocationsReadyListener;
import com.zendabex.mapcontrol.MapControl;
import com.zendabex.models.CategoryCollection;
import com.zendabex.models.Location;
import com.zendabex.models.LocationDisplayRule;
import com.zendabex.models.LocationDisplayRules;
import com.zendabex.models.MPLocation;
import com.zendabex.models.Point;
import com.zendabex.models.PushMessageCollection;
import com.zendabex.models.Solution;
import com.zendabex.models.VenueCollection;
import com.zendabex.routing.MPRoutingProvider;
import com.zendabex.routing.OnRouteResultListener;
import com.zendabex.routing.Route;
import com.zendabex.ui.FloorSelector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class MapsIndoorsActivity extends BaseActivity implements OnDataReadyListener, View.OnTouchListener, GoogleMap.OnMarkerClickListener, OnRouteResultListener {
    /**
     * Keys get a fixed package prefix, e.g.
     * "br.com.lanlelio.smartcanvas.teamworkgooglers.mapsindoors.initial_latitude", so senders and
     * readers must both use these constants.
     */
    public static final String EXTRA_INITIAL_LATITUDE = String.format("%s.mapsindoors.initial_latitude", "br.com.lanlelio.smartcanvas.teamworkgooglers");
    public static final String EXTRA_INITIAL_LONGITUDE = String.format("%s.mapsindoors.initial_longitude", "br.com.lanlelio.smartcanvas.teamworkgooglers");
    public static final String EXTRA_DESTINATION_LOCATION_ID = String.format("%s.mapsindoors.destination_location_id", "br.com.lanlelio.smartcanvas.teamworkgooglers");
    private static final String LOG_TAG = MapsIndoorsActivity.class.getSimpleName();
    /**
     * Passed to MapControl.setTileSize when the map is built.
     */
    private static final int TILE_SIZE = 512;
    /**
     * Both ids are read from string resources in onCreate; the client id is also used to fetch
     * destination details in showLocationById.
     */
    private String mNetworkId;
    private String mClientId;
    /**
     * Stays null until setUpMapIfNeeded succeeds, and refresh and setUpMapIfNetworkIsAvailable
     * branch on this null check.
     */
    private MapControl mMapControl;
    private GoogleMap mMap;
    private SupportMapFragment mMapFragment;
    private DirectionsMenuFragment mDirectionsMenuFragment;

    @Bind(R.id.map_loading)
    protected ProgressBar mMapLoading;

    /**
     * Kept so that the next refresh can dismiss the connection error before it checks the network
     * again.
     */
    private Snackbar mConnectionErrorSnackbar;

    /**
     * Created in a field initializer while the activity is constructed, so posted showRoute calls
     * run on that thread's looper; the location callback and the routing retries both use it.
     */
    private final Handler mRouteHandler = new Handler();
    /**
     * Set in onDestroy and checked by showRoute, so that a retry posted after the handler was
     * cleared does nothing.
     */
    private boolean mDestroyed;

    /**
     * initialLocation must not be null, because its coordinates are read here; parentName goes
     * into the extra key that the support library reads as the parent activity name.
     */
    public static Intent newIntent(Context packageContext, Location initialLocation, String destinationLocationId, String parentName) {
        Intent intent = new Intent(packageContext, MapsIndoorsActivity.class);
        intent.putExtra(EXTRA_INITIAL_LATITUDE, initialLocation.getGLatLng().latitude);
        intent.putExtra(EXTRA_INITIAL_LONGITUDE, initialLocation.getGLatLng().longitude);
        intent.putExtra(EXTRA_DESTINATION_LOCATION_ID, destinationLocationId);
        intent.putExtra("android.support.PARENT_ACTIVITY", parentName);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The routing server key is set statically before any MapControl exists.
        MPRoutingProvider.setGoogleServerKey(getString(R.string.google_server_key));
        mNetworkId = getString(R.string.mapsindoors_network_id);
        mClientId = getString(R.string.mapsindoors_client_id);
        setContentView(R.layout.activity_maps_indoors);
        // mMapLoading is dereferenced here, so it must already be bound once setContentView
        // returns; its parent is raised so the spinner draws above the map.
        bringViewToFront((View) mMapLoading.getParent());

        trackMapOpenedEvent();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Once the map exists, refresh only dismisses the snackbar, so the next lines restart the
        // positioning that onPause stopped; on the first resume they are skipped, because the map
        // is still being set up.
        refresh();
        if (mMap != null && mMapControl != null) {
            mMapControl.startPositioning();
            mMapControl.startTrackPosition();
        }
    }

    @Override
    protected void onDestroy() {
        // The flag is set first and pending retries are then removed, so no showRoute runs after
        // this point, whether it was queued already or posted later.
        mDestroyed = true;
        mRouteHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    protected void configToolbar(final ActionBar actionBar, ToolbarView toolbar) {
        toolbar.setPadding(0, 0, 16, 0);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        toolbar.setNavigationIcon(R.drawable.ic_action_back);
        toolbar.setTitle(getString(R.string.title_activity_maps_indoors));
        // A long press on the toolbar retries map setup, and any exception from it is only
        // printed.
        toolbar.configView(new ToolbarView.ToolbarTitleViewCallback() {
            @Override
            public void onToolbarClicked(ToolbarView toolbar) {
            }

            @Override
            public void onToolbarLongClicked(ToolbarView toolbar) {
                try {
                    refresh();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // The toolbar is pinned expanded and never scrolls away from the map.
        setToolbarScrollType(ScrollingAppBarBehavior.ScrollType.NEVER_SCROLL);
        expandToolbar(false);
        lockToolbar();
    }

    @Override
    public void refresh() {
        setUpMapIfNetworkIsAvailable();
    }

    @Override
    public BaseFragment getCurrentFragment() {
        // No BaseFragment is tracked as current on this screen.
        return null;
    }

    @Override
    public void onLocationDataReady() {
        Log.d(LOG_TAG, "onLocationDataReady");
    }

    @Override
    public void onAppDataReady() {
        Log.d(LOG_TAG, "onAppDataReady");
    }

    /**
     * This is where the route flow begins; a missing destination extra is passed on as null.
     */
    @Override
    public void onVenueDataReady(VenueCollection vc) {
        Log.d(LOG_TAG, "onVenueDataReady");

        String destinationLocationId = getIntent().getStringExtra(EXTRA_DESTINATION_LOCATION_ID);
        Log.d(LOG_TAG, String.format("locationId: %s", destinationLocationId));

        showLocationById(destinationLocationId);
    }

    @Override
    public void onSolutionDataReady(Solution solution) {
        Log.d(LOG_TAG, "onSolutionDataReady");
    }

    @Override
    public void onCategoryDataReady(CategoryCollection categoryCollection) {
        Log.d(LOG_TAG, "onCategoryDataReady");
    }

    @Override
    public void onPushMessageDataReady(PushMessageCollection pushMessageCollection) {
        Log.d(LOG_TAG, "onPushMessageDataReady");
    }

    private void setLoadingVisibility(boolean visible) {
        // INVISIBLE, unlike GONE, keeps the spinner's layout space when it is hidden.
        mMapLoading.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    private void setUpMapIfNetworkIsAvailable() {
        // Any earlier error is cleared first, so at most one connection snackbar is shown at a
        // time.
        if (mConnectionErrorSnackbar != null) {
            mConnectionErrorSnackbar.dismiss();
            mConnectionErrorSnackbar = null;
        }
        // When both the map and the control already exist, no network check is made.
        if (mMap == null || mMapControl == null) {
            setLoadingVisibility(true);
            NetworkUtils.getInstance().isInternetAvailable(new NetworkUtils.NetworkAvailabilityListener() {
                @Override
                public void onNetworkAvailabilityChecked(boolean isNetworkAvailable, int resultCode, String testedUrl) {
                    if (isNetworkAvailable) {
                        setLoadingVisibility(true);
                        setUpMapIfNeeded();
                    } else {
                        setLoadingVisibility(false);
                        // The message stays until retry or dismissal.
                        mConnectionErrorSnackbar = showSnackbar(R.string.maps_not_connected_error,
                                Snackbar.LENGTH_INDEFINITE, R.string.general_retry, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        refresh();
                                    }
                                });
                    }
                }
            });
        }
    }

    /**
     * Tracking failures are logged and swallowed, so they cannot interrupt onCreate.
     */
    private void trackMapOpenedEvent() {
        try {
            HashMap<String, String> properties = new HashMap<>();
            properties.put("ID", getIntent().getStringExtra(EXTRA_DESTINATION_LOCATION_ID));
            Tracker.getInstance().track("[TW16] Map Opened", properties);
        } catch (Exception e) {
            AppHelper.logExceptionInCrashlytics(e);
        }
    }

    /**
     * If the map fragment or its GoogleMap is missing, mMap stays null and nothing is built; the
     * next refresh tries again. A control that already exists only has its positioning restarted.
     */
    private void setUpMapIfNeeded() {
        if (mMapControl != null) {
            mMapControl.startPositioning();
            mMapControl.startTrackPosition();
        } else {
            mMapFragment = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map_fragment));
            mMap = mMapFragment != null ? mMapFragment.getMap() : null;

            if (mMap != null) {
                mMapControl = new MapControl(this, mMapFragment);
                mMapControl.setOnDataReadyListener(this);
                mMapControl.initMap(mClientId, mNetworkId);

                mMapControl.setLocationsProvider(createLocationsProvider());
                mMapControl.setTileSize(TILE_SIZE);
                // Centres on the Intent's start point at zoom 19 with no animation, then selects
                // floor 0.
                mMapControl.setMapPosition(getInitialPosition(), 19f, false);
                mMapControl.selectFloor(0);
                mMapControl.showUserPosition(true);
                mMapControl.addDisplayRules(getDisplayRules());
                // These FloorSelector colours are static fields, so setting them affects every
                // FloorSelector in the process.
                FloorSelector.DEFAULT_COLOR = ContextCompat.getColor(this, R.color.white);
                FloorSelector.DEFAULT_COLOR_ACTIVE = getCurrentTheme().getAccentColor().getColor();
                mMapControl.setOnMarkerClickListener(this);

                // The directions fragment must be in the layout, or init throws a
                // NullPointerException; it then takes the route results' listener role and
                // receives floor updates.
                mDirectionsMenuFragment = ((DirectionsMenuFragment) getSupportFragmentManager().findFragmentById(R.id.directions_menu_fragment));
                mDirectionsMenuFragment.init(this, mMap);
                mDirectionsMenuFragment.setOnRouteResultListener(this);
                mMapControl.setOnFloorUpdateListener(mDirectionsMenuFragment);
            }
        }
    }

    /**
     * Both overrides change the caller's query in place: a null category list is replaced with an
     * empty one, and the category is added only when it is absent. For example, a query with
     * ["Dining"] becomes ["Dining", "GOOGLE_EVENT"], and a second pass leaves it unchanged.
     */
    private LocationsProvider createLocationsProvider() {
        // Every location query also includes the Google event category
        return new MPLocationsProvider(this) {

            @Override
            public void getLocationsUsingQueryAsync(LocationQuery locationQuery, Locale locale) {
                if(locationQuery.categories == null) {
                    locationQuery.categories = new ArrayList<>();
                }
                if (!locationQuery.categories.contains("GOOGLE_EVENT")) {
                    locationQuery.categories.add("GOOGLE_EVENT");
                }
                super.getLocationsUsingQueryAsync(locationQuery, locale);
            }

            @Override
            public List<Location> getLocationsUsingQuery(LocationQuery locationQuery, Locale locale) {
                if(locationQuery.categories == null) {
                    locationQuery.categories = new ArrayList<>();
                }
                if (!locationQuery.categories.contains("GOOGLE_EVENT")) {
                    locationQuery.categories.add("GOOGLE_EVENT");
                }
                return super.getLocationsUsingQuery(locationQuery, locale);
            }
        };
    }

    @Override
    public void onPause() {
        super.onPause();

        // Guarded because the map control may never have been built, for example when there was no
        // network.
        if (mMapControl != null) {
            mMapControl.stopPositioning();
            mMapControl.stopTrackPosition();
        }
    }

    /**
     * The coordinate defaults apply when the Intent lacks the extras; the same point is also used
     * as the route's start in showRoute.
     */
    private Point getInitialPosition() {
        double latitude = getIntent().getDoubleExtra(EXTRA_INITIAL_LATITUDE, 36.121173529458290);
        double longitude = getIntent().getDoubleExtra(EXTRA_INITIAL_LONGITUDE, -115.170012968592350);
        return new Point(latitude, longitude, 0);
    }

    /**
     * A new rule set is built on each call, and setUpMapIfNeeded adds it once for each MapControl
     * it creates.
     */
    private LocationDisplayRules getDisplayRules() {
        LocationDisplayRules displayRules = new LocationDisplayRules();
        displayRules.add(new LocationDisplayRule("RestroomLadies", 19f, false));
        displayRules.add(new LocationDisplayRule("RestroomGents", 19f, false));
        displayRules.add(new LocationDisplayRule("Restroom", 19f, false));
        displayRules.add(new LocationDisplayRule("Elevator", 18f, false));
        displayRules.add(new LocationDisplayRule("Stairs", 18f, false));
        displayRules.add(new LocationDisplayRule("Escalator", 18f, false));
        displayRules.add(new LocationDisplayRule("Dining", 20f, false));
        displayRules.add(new LocationDisplayRule("Auditorium", 20f, false));
        displayRules.add(new LocationDisplayRule("Exhibitor", 20f, false));
        displayRules.add(new LocationDisplayRule("AppsZone", 19f, false));
        displayRules.add(new LocationDisplayRule("SearchZone", 19f, false));
        displayRules.add(new LocationDisplayRule("MapsZone", 19f, false));
        displayRules.add(new LocationDisplayRule("CloudZone", 19f, false));
        displayRules.add(new LocationDisplayRule("DevicesZone", 19f, false));
        displayRules.add(new LocationDisplayRule("GWCL", 19f, false));
        displayRules.add(new LocationDisplayRule("Registration", 20f, false));
        displayRules.add(new LocationDisplayRule("EventApp", 20f, false));
        return displayRules;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning false leaves the touch event unconsumed for other handlers.
        return false;
    }

    public void showRoute(final Location location) {
        // Routing waits until MapControl has a current floor and non-empty graph details. Until
        // then it re-checks every 256 ms on the main looper, while the screen exists.
        if (mDestroyed) {
            return;
        }
        // mMapControl must already be set here; on the shown path, showRoute is only reached after
        // MapControl raised onVenueDataReady.
        boolean isMapControlReady = mMapControl.getCurrentBuildingFloor() != null && mMapControl.getGraphDetails() != null && !mMapControl.getGraphDetails().isEmpty();

        if (!isMapControlReady) {
            // Retry until the map control has loaded its floor and graph data
            mRouteHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showRoute(location);
                }
            }, 256);
        } else {
            // The spinner shown during setup is hidden once the route request is made.
            setLoadingVisibility(false);
            Point from = getInitialPosition();
            // The route starts from an MPLocation labelled "Start" at the initial position rather
            // than the user's position, uses the "walking" mode and an empty string array, and
            // passes null for the rest.
            mDirectionsMenuFragment.route(new MPLocation(from, "Start"), location, "walking", new String[0], null, null);
        }
    }

    public void showLocationById(String locationId) {
        // Each call creates its own provider, and only the details callback is used; the list
        // callback is left empty.
        MPLocationsProvider locationsProvider = new MPLocationsProvider(this);
        locationsProvider.setOnLocationsReadyListener(new OnLocationsReadyListener() {
            @Override
            public void onLocationsReady(List<Location> locations) {
            }

            @Override
            public void onLocationDetailsReady(final Location location) {
                // Posting to mRouteHandler runs showRoute on the handler's looper, whatever thread
                // delivered the details.
                mRouteHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        showRoute(location);
                    }
                });
            }
        });
        locationsProvider.getLocationsDetailsAsync(mClientId, locationId);
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        LatLng latLng = marker.getPosition();
        // The map recentres on the marker at zoom 19 with animation; returning true consumes the
        // click, so the map's own marker handling is skipped.
        mMapControl.setMapPosition(new Point(latLng.latitude, latLng.longitude), 19f, true);
        marker.showInfoWindow();
        return true;
    }

    public MapControl getMapControl() {
        return mMapControl;
    }

    @Override
    public void onRouteResult(Route route) {
        // The map view must be a FrameLayout inside a LinearLayout, or these casts throw. A weight
        // of 1 makes it share the row with the directions view once a route arrives.
        if (mMapFragment != null) {
            FrameLayout mapLayout = ((FrameLayout) mMapFragment.getView());
            LinearLayout.LayoutParams linearLayoutParams = ((LinearLayout.LayoutParams) mapLayout.getLayoutParams());
            linearLayoutParams.weight = 1;
            mapLayout.setLayoutParams(linearLayoutParams);
        }
    }

    @Override
    public void onRoutingInfoResult(Object o) {
    }
}
