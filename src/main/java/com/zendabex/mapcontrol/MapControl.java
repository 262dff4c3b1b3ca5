/*
 * Wraps a Google map with an indoor layer: it loads solution, venue, category and push-message
 * data through asynchronous providers, then draws per-floor tile overlays, location markers
 * filtered by display rules and zoom, search results, routes and the user's position. One
 * anonymous MapControlListener receives the map, provider, floor-selector and routing callbacks.
 * Data usually flows from a provider request into that listener and then onto the main thread
 * through a Handler before any marker or view changes. The client id, solution, venues, graph
 * details, categories, push messages and marker callbacks are static, so every instance shares
 * them. A constructor or build must attach the map and its view before initMap, and location
 * queries only run once a camera change has supplied the visible extent.
 */
package com.zendabex.mapcontrol;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.zendabex.data.AppDataProvider;
import com.zendabex.data.CategoryProvider;
import com.zendabex.data.LocationQuery;
import com.zendabex.data.LocationsProvider;
import com.zendabex.data.MPAppDataProvider;
import com.zendabex.data.MPGraphDetailProvider;
import com.zendabex.data.MPLocationsProvider;
import com.zendabex.data.OnAppDataReadyListener;
import com.zendabex.data.OnCategoryReadyListener;
import com.zendabex.data.OnDataReadyListener;
import com.zendabex.data.OnGraphDetailsReadyListener;
import com.zendabex.data.OnLocationsReadyListener;
import com.zendabex.data.OnPushMessageReadyListener;
import com.zendabex.data.OnSolutionReadyListener;
import com.zendabex.data.OnVenuesReadyListener;
import com.zendabex.data.PushMessageProvider;
import com.zendabex.data.SolutionProvider;
import com.zendabex.data.VenueProvider;
import com.zendabex.data.loader.MPCategoryAsyncLoader;
import com.zendabex.data.loader.MPPushMessageAsyncLoader;
import com.zendabex.data.loader.MPSolutionAsyncLoader;
import com.zendabex.data.loader.MPVenueAsyncLoader;
import com.zendabex.debug.dbglog;
import com.zendabex.maps.FloorTileProvider;
import com.zendabex.mapssdk.R;
import com.zendabex.models.AppData;
import com.zendabex.models.Building;
import com.zendabex.models.CategoryCollection;
import com.zendabex.models.DisplayRule;
import com.zendabex.models.Floor;
import com.zendabex.models.GraphDetail;
import com.zendabex.models.Location;
import com.zendabex.models.LocationDisplayRule;
import com.zendabex.models.LocationDisplayRules;
import com.zendabex.models.LocationDisplayRuleset;
import com.zendabex.models.MPLocation;
import com.zendabex.models.MapExtend;
import com.zendabex.models.POIType;
import com.zendabex.models.Point;
import com.zendabex.models.PositionIndicator;
import com.zendabex.models.PushMessageCollection;
import com.zendabex.models.Site;
import com.zendabex.models.Solution;
import com.zendabex.models.Venue;
import com.zendabex.models.VenueCollection;
import com.zendabex.position.IndoorPositionProvider;
import com.zendabex.position.OnPositionUpdateListener;
import com.zendabex.position.PositionProvider;
import com.zendabex.position.PositionResult;
import com.zendabex.routing.MPRoutingProvider;
import com.zendabex.routing.OnRouteResultListener;
import com.zendabex.routing.Route;
import com.zendabex.routing.RouteDisplayStyle;
import com.zendabex.routing.RouteLeg;
import com.zendabex.routing.RouteRenderer;
import com.zendabex.routing.RouteStep;
import com.zendabex.routing.RoutingProvider;
import com.zendabex.ui.DownloadNotificationHelper;
import com.zendabex.ui.FloorSelector;
import com.zendabex.ui.InfoSnippetView;
import com.zendabex.ui.OnFloorSelectedListener;
import com.zendabex.ui.OnSnippetTappedListener;
import com.zendabex.ui.RoutingControl;
import com.zendabex.util.BitmapLabel;
import com.zendabex.util.Convert;
import com.zendabex.util.ThreadUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Central controller that owns the map reference, the map view group, the floor selector, the info
 * snippet and the routing control, and moves between MAP_STATE, SEARCH_STATE and NAVIGATION_STATE
 * as searches and routes are shown and closed.
 */
public class MapControl {

	/**
	 * Static, so calling initMap on any instance changes the id used by every instance's loaders,
	 * location queries and positioning.
	 */
	private static String clientId;
	/**
	 * Stays null until onSolutionReady stores a result; while it is null, addDisplayRules only
	 * records rules as pending.
	 */
	private static Solution solution = null;
	private static VenueCollection venueCollection;
	/**
	 * Rebuilt by loadGraphDetailData each time venues arrive, then filled one entry per venue as
	 * each asynchronous reply comes in, so its order follows arrival order.
	 */
	private static List<GraphDetail> graphDetails = null;
	private static CategoryCollection categories = null;

	private Context appContext;
	private MapControlListener mapControlListener;
	private GoogleMap map;
	private GoogleMap.OnMarkerClickListener markerClickListener;
	private GoogleMap.OnMapClickListener mapClickListener;
	private LocationDisplayRuleset displayRuleset;
	/**
	 * Locations whose markers are currently drawn. After mapLocations runs, this is the very list
	 * object that the provider delivered, so clearMarkers empties that object too.
	 */
	private List<Location> locations;
	private boolean showUserPosition;
	private PositionIndicator currentPosition;
	private String defaultTravelMode;
	private LocationQuery currentLocationQuery;
	/**
	 * 0 selects turn-by-turn, 2 selects the route overview, and any other value selects realtime
	 * navigation in onRouteResult; build starts it at 2.
	 */
	private int navigationMode;
	/**
	 * When true, each position update in setCurrentPosition also animates the camera onto the
	 * user's marker.
	 */
	private boolean isTracking = false;
	/**
	 * Locations shown as search results, each holding its own marker added by displaySearchResults
	 * and removed by the next search or by clearMap.
	 */
	private List<Location> searchResults;
	private InfoSnippetView infoSnippetView;
	private RoutingControl routingControl;
	private Building currentBuilding;
	private Polygon currentBuildingPolygon;
	private List<Marker> buildingMarkers;
	/**
	 * One of MAP_STATE, NAVIGATION_STATE or SEARCH_STATE. mapLocations skips drawing while it is
	 * SEARCH_STATE, and onBackPressed closes routing while it is NAVIGATION_STATE.
	 */
	private int currentState;
	private Route currentRoute;
	private RouteDisplayStyle routeStyle;
	/**
	 * Destination handed to the routing control. Both route and showInfoSnippet overwrite it, so
	 * the most recent of those calls decides it.
	 */
	private Location currentRouteDestination;
	/**
	 * Static map from marker to click handler, shared by all instances. onMarkerClick looks here
	 * first and skips the normal marker handling when a marker is found.
	 */
	private static HashMap<Marker, View.OnClickListener> markerButtons = new HashMap<Marker, View.OnClickListener>();

	public Route getRoute() {
		return currentRoute;
	}

	private LocationsProvider locationsProvider;
	private VenueProvider venueProvider;
	private CategoryProvider categoryProvider;
	private PushMessageProvider pushMessageProvider;
	private static PushMessageCollection pushMessageCollection;
	private RoutingProvider routingProvider;
	private AppDataProvider appDataProvider;
	private SolutionProvider solutionProvider;
	private OnDataReadyListener dataReadyCallback;

	private ViewGroup googleMapView;
	private FloorSelector floorSelector;
	private DownloadNotificationHelper downloadNotificationHelper;
	private Site site;
	private GoogleMap.OnCameraChangeListener cameraChangeListener;
	private OnFloorUpdateListener floorUpdateCallback;

	/**
	 * Last floor z index asked for. getCurrentFloorIndex falls back to it when no building floor
	 * is known.
	 */
	private int currentFloorIndex = 0;

	/**
	 * One tile overlay per floor, keyed by the floor index as a string, for example "2". Overlays
	 * are created on first selection and then only hidden or shown again.
	 */
	private Map<String, TileOverlay> tileOverlays;
	private Map<String, TileOverlay> offlineTileOverlays;
	private TileOverlay currentTileOverlay;

	/**
	 * Passed to FloorTileProvider only when a floor's overlay is first created, so a later change
	 * affects only floors not yet cached.
	 */
	private int tileSize = 256;

    /**
     * Providers known to be running. They are added when a provider reports it has started, or in
     * addPositionProvider when the provider is already running. stopPositioning iterates this
     * list.
     */
    private List<PositionProvider> runningPositionProviders;
    /**
     * Every registered provider. startPositioning iterates this list, and onRouteResult attaches
     * the routing control to each one as a position listener.
     */
    private List<PositionProvider> positionProviders;

	private RouteRenderer routeRenderer;

	/**
	 * Stays false until addPositionProvider is called. Until then, startPositioning,
	 * stopPositioning and the floor hand-off in onFloorSelected do nothing.
	 */
	private boolean doPositioning;

	public static final int MAP_STATE = 1;
	public static final int NAVIGATION_STATE = 0;
	public static final int SEARCH_STATE = 2;

	public static final int TILE_CACHESCHEME_NONE = 0;
	public static final int TILE_CACHESCHEME_TEMPORARY = 1;
	public static final int TILE_CACHESCHEME_PERSISTENT = 2;

    /**
     * Client ids for which insertWatermark returns without adding the watermark button; the match
     * ignores case.
     */
    private String[] disableWatermarkClientList = { "54bcf9a83d4e4103ec0840ca", "5511547964617400ae260000" };

	/**
	 * Base constructor: initialises Convert with the context, resets all state through build and
	 * creates a default route style. It attaches no map, so the caller must supply one through a
	 * fragment or view constructor or through build(context, fragment).
	 */
	public MapControl(Context context) {
		Convert.init(context);
		build(context);
		routeStyle = new RouteDisplayStyle();
	}

	/**
	 * The context is cast to Activity, so this constructor requires an Activity context.
	 * MapsInitializer runs before the fragment's map is taken and wired up.
	 */
	public MapControl(Context context, SupportMapFragment supportMapFragment) {
		this(context);
		DisplayMetrics dm = new DisplayMetrics();
		((Activity) context).getWindowManager().getDefaultDisplay()
				.getMetrics(dm);

		MapsInitializer.initialize(context);
		setMap(supportMapFragment.getMap());
		setMapView((ViewGroup) supportMapFragment.getView());
	}

	/**
	 * Resets every per-instance collection and default and installs the listener. Calling it a
	 * second time discards markers tracked in earlier lists and replaces the listener object.
	 */
	private void build(Context context) {
		dbglog.Assert(context != null, "context is null!");
		this.appContext = context;
		currentState = MAP_STATE;
		locations = new ArrayList<Location>();
		searchResults = new ArrayList<Location>();
		currentPosition = new PositionIndicator();
		tileOverlays = new HashMap<String, TileOverlay>();
		offlineTileOverlays = new HashMap<String, TileOverlay>();
        this.doPositioning = false;

		// Default navigation mode 2 makes a new route open in overview mode.
		this.navigationMode = 2;
		this.defaultTravelMode = "walking";

        this.runningPositionProviders = new ArrayList<PositionProvider>();
        this.positionProviders = new ArrayList<PositionProvider>();

		// Add my location to display rules
		if (this.displayRuleset == null) {
			// Seeds the ruleset with a "my-location" rule so that setCurrentPosition can look up
			// an icon for the user's marker.
			this.displayRuleset = new LocationDisplayRuleset();
            this.displayRuleset.getDisplayRules()
					.add(new LocationDisplayRule("my-location",
							R.drawable.ic_maps_indicator_current_position,
                            0.0f, false));

		}

		// Single callback object for the map, every data provider, the floor selector and the
		// routing control. Its methods share this instance's fields, so any of them can change
		// floor, markers or state.
		this.mapControlListener = new MapControlListener() {
			// Runs once the map has loaded, when googleMapView is expected to be set: it adds the
			// watermark and attaches the info snippet, creating the default snippet first if none
			// was supplied.
			@Override
			public void onMapLoaded() {
				insertWatermark();
                if (infoSnippetView == null)
                    setDefaultInfoSnippet();
                infoSnippetView.addToView(googleMapView);

			}

			// A null collection is treated as a failed load and retried after 2000 ms on a
			// one-shot Timer. The task cancels its own timer so the timer's thread ends after the
			// single run, and each failure schedules the next attempt.
			@Override
			public void onPushMessageReady(PushMessageCollection nPushMessageCollection)
			{
				if(nPushMessageCollection== null)
				{
					final Timer timer = new Timer();
					timer.schedule(new TimerTask() {

						@Override
						public void run()
						{
							timer.cancel();
							loadPushMessagesData();
						}
					}, 2000);
				} else {
					pushMessageCollection = nPushMessageCollection;
					if (dataReadyCallback != null)
						dataReadyCallback.onPushMessageDataReady(nPushMessageCollection);
				}
			}

			// Same retry rule as push messages: null triggers a reload after 2000 ms, and a result
			// is stored in the static categories field and forwarded to the data-ready listener.
			@Override
			public void onCategoryReady(CategoryCollection nCategories)
			{
				if(nCategories== null)
				{
					final Timer timer = new Timer();
					timer.schedule(new TimerTask() {

						@Override
						public void run()
						{
							timer.cancel();
							loadCategoriesData();
						}
					}, 2000);
				} else {
					categories = nCategories;
					if (dataReadyCallback != null)
						dataReadyCallback.onCategoryDataReady(categories);
				}
			}

			// Stores the solution statically and hands it to MPLocationsProvider. When the
			// solution has POI types, it then builds display rules on the main thread, because
			// those rules trigger map marker updates.
			@Override
			public void onSolutionReady(Solution nSolution) {
				if (nSolution == null) // handle Error
				{
					final Timer timer = new Timer();
					timer.schedule(new TimerTask() {

						@Override
						public void run() {
							timer.cancel();
							loadSolutionData();
						}
					}, 2000);
				} else {
					solution = nSolution;
					MPLocationsProvider.setSolution(solution);
					if (dataReadyCallback != null)
						dataReadyCallback.onSolutionDataReady(solution);
					// build display rules from the solution's POI types
					if (solution != null && solution.getTypes() != null
							&& solution.getTypes().size() > 0) {
						Handler uiHandler = new Handler(
								appContext.getMainLooper());
						uiHandler.post(new Runnable() {
							@Override
							public void run() {
								// add pending rules
								if (pendingDisplayRules != null) {
									// Now that solution is set, addDisplayRules merges the rules
									// stored earlier instead of storing them as pending again.
									addDisplayRules(pendingDisplayRules);
									for (LocationDisplayRule appSetRule : pendingDisplayRules) {
										appSetRule.solutionLoaded();
									}
									new ThreadUtil().sleep(500);
								}
								LocationDisplayRules displayRules = new LocationDisplayRules();
								String typeName, displayLabel, iconUrl;
                                DisplayRule rule;
								for (POIType poiType : solution.getTypes()) {
                                    rule = poiType.displayRule;
                                    if (rule == null)
                                        continue;

									// A rule that already exists for the type, whether from the
									// app or from the pending set, wins; only types without a rule
									// get one generated from the solution.
									if (getLocationRule(poiType.name) == null) {
										// A label is shown only when the type's rule has a
										// non-empty label; the icon comes from the rule's icon URL
										// and falls back to the POI type's own icon.
										boolean showLabel = rule.getLabel() != null && rule.getLabel().length() > 0;
										displayLabel = showLabel	? rule.getLabel() : poiType.name;
										iconUrl = rule.getIconUrl() == null	? poiType.icon	: rule.getIconUrl();
										typeName = poiType.name;
										displayLabel = displayLabel.replaceAll("\\{\\{[nN]ame\\}\\}", typeName == null ? "" : typeName);
										displayRules.add(new LocationDisplayRule(typeName, iconUrl, rule.getZoomFrom(), showLabel));
									}
								}
								// add the new rules to the control
								if (displayRules.size() > 0) {
									new ThreadUtil().sleep(500);
									addDisplayRules(displayRules);
								}
								// refresh the map locations
								updateMapLocations();
							}
						});
					}
				}
			}

			// A missing collection or venue list is retried after 2000 ms. On success it stores
			// the venues, starts graph-detail loading, sets up floors on the main thread and then
			// asks for buildings, which arrive in onBuildingsReady.
			@Override
			public void onVenuesReady(VenueCollection venues) {
				if (venues == null || venues.getVenues() == null) {
					// handle Error
					final Timer timer = new Timer();
					timer.schedule(new TimerTask() {

						@Override
						public void run() {
							timer.cancel();
							loadVenueData();
						}
					}, 2000);
				} else {
					venueCollection = venues;
					loadGraphDetailData();
					if (dataReadyCallback != null)
						dataReadyCallback.onVenueDataReady(venueCollection);
					Handler uiHandler = new Handler(appContext.getMainLooper());
					uiHandler.post(new Runnable() {
						@Override
						public void run() {
							// manually load venues
							setupVenues(venueCollection);
						}
					});

					// Asks for buildings with a null second argument; the reply lands in
					// onBuildingsReady through the listener registered in loadVenueData.
					venueProvider.getBuildingsAsync(clientId, null,
							appContext.getResources().getConfiguration().locale);
				}

			}

			// Attaches the buildings to the default venue and adds one text-label marker per
			// building that has an anchor. Anchor (0, 0.5) puts the label's left edge on the
			// anchor point.
			@Override
			public void onBuildingsReady(final List<Building> buildings) {
				if (venueCollection.getDefaultVenue() == null
						|| buildings == null)
					return;
				buildingMarkers = new ArrayList<Marker>();
				venueCollection.getDefaultVenue().setBuildings(buildings);

				Handler mHandler = new Handler(appContext.getMainLooper());
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						for (Building b : buildings) {
							Bitmap bmp = BitmapLabel.drawLabel(b.getName(), null);
							if (b.getAnchor() != null && bmp != null) {
                                buildingMarkers.add(map.addMarker(new MarkerOptions()
										.position(new LatLng(
                                            b.getAnchor().lat(),
                                            b.getAnchor().lng()))
										.anchor(0, 0.5f)
										.icon(BitmapDescriptorFactory
												.fromBitmap(bmp))));
							}
						}
                        // Refresh map to update marker look
						mapControlListener.onCameraChange(map
								.getCameraPosition());
					}					
				});
				
			}

			// Keeps the current floor index when the building has a floor with that z index, and
			// otherwise falls back to the building's initial floor. For example, index 3 with
			// floors 0, 1 and 2 switches to the initial floor's z index.
			@Override
			public void onBuildingWithinBoundsReady(Building building) {
				if (currentBuilding == null) {
					currentBuilding = building;
				}

				if (currentBuilding != null) {
					// When currentBuilding was null, it has just been set to the incoming
					// building, so the index read here comes from that building.
					currentFloorIndex = currentBuilding.getCurrentFloorIndex();
				}

				if (building != null) {
					boolean floorIsFound = false;
					for (Floor temp : building.getFloors()) {
						if (temp.getZIndex() == currentFloorIndex)
							floorIsFound = true;
					}
					if (!floorIsFound && building.getInitFloor() != null) {
                        currentFloorIndex = building.getInitFloor().getZIndex();
					}
					building.switchFloor(currentFloorIndex);

					currentBuilding = building;
					final int floorInt = currentFloorIndex;
					Handler uiHandler = new Handler(appContext.getMainLooper());
					uiHandler.post(new Runnable() {
						@Override
						public void run() {
							selectFloor(floorInt);
						}
					});

				}
			}

			// Building and location details, like app data below, are received but not used here.
			@Override
			public void onBuildingDetailsReady(Building building) {
                return;
			}

			@Override
			public void onLocationDetailsReady(Location location) {
                return;
			}

			@Override
			public void onLocationsReady(List<Location> locations) {
				// Single set of locations
				if (locations != null) {
					mapLocations(locations);
					if (dataReadyCallback != null)
						dataReadyCallback.onLocationDataReady();

				}
			}

			@Override
			public void onAppDataReady(final AppData _appData) {
                    return;
			}

			// Records the provider so that stopPositioning can reach it; contains keeps repeated
			// start reports from adding duplicates.
			@Override
			public void onPositioningStarted(PositionProvider provider) {
                if (!runningPositionProviders.contains(provider)) {
                    runningPositionProviders.add(provider);
                }
			}

			// Negative probabilities are clamped to 0 before reaching the indicator. The floor
			// reported by the provider is kept in positionedFloorIndex.
			@Override
			public void onPositionUpdate(PositionResult pos) {
				setCurrentPosition(pos.getPoint(), Math.max(0.0,
						pos.getProbability()));
				positionedFloorIndex = pos.getFloor();
			}

			@Override
			public void onPositionFailed(PositionProvider provider) {
                if (provider.isRunning()) {
                    // don't do anything, we still have at least one provider
                    // running
				}
			}

			// Returning true consumes the click. Returning false, as for an ordinary location
			// marker, also lets the map run its own default marker handling.
			@Override
			public boolean onMarkerClick(final Marker marker) {
                // Marker callbacks registered through addMarkerCallback take precedence. Their
                // listener runs with a null view, so it must not rely on that argument.
                if (markerButtons.containsKey(marker))
                {
                    View.OnClickListener listener = markerButtons.get(marker);
                    if (listener != null)
                        listener.onClick(null);
					return true;
				}

				// Makes the next onCameraChange skip its query and building refresh and clear this
				// flag.
				ignoreCameraChange = true;
				boolean callbackResult = false;

				if (markerClickListener != null)
					callbackResult = markerClickListener.onMarkerClick(marker);

				// When the app's own listener did not handle the click, the matching location is
				// looked up in the drawn locations and then in the search results. Its snippet is
				// shown, and during navigation the routing control jumps to the step for that
				// marker.
				if (!callbackResult) {
					Location location = getLocation(marker);
					showInfoSnippet(location);
					if (currentState == NAVIGATION_STATE
							&& routingControl != null)
						routingControl.showStep(marker);
					return false;
				}
				return true;
			}

			// For each real camera move it rebuilds the location query from the visible bounds and
			// the types whose rules apply at the new zoom, refreshes markers, asks which building
			// lies in view and toggles building labels at zoom 17. Search-result visibility is
			// refreshed even when the move is ignored.
			@Override
			public void onCameraChange(CameraPosition pos) {
				if (ignoreCameraChange) {
					ignoreCameraChange = false;
				} else {
					Locale locale = appContext.getResources().getConfiguration().locale;

					if (cameraChangeListener != null)
						cameraChangeListener.onCameraChange(pos);

					LatLngBounds bounds = map.getProjection()
							.getVisibleRegion().latLngBounds;
					MapExtend mapExtend = new MapExtend(bounds);
					currentLocationQuery = new LocationQuery();
					currentLocationQuery.solutionId = clientId;
					currentLocationQuery.mapExtend = mapExtend;
					// Types come from the rules active at this zoom, so a rule switched on from
					// zoom 18 leaves its type out of the query at zoom 17.
					if (getDisplayRules() != null)
						currentLocationQuery.types = getDisplayRules()
								.getTypesAtZoomLevel(pos.zoom);

					if (venueProvider != null) {
						updateMapLocations();
						// Registers this listener again before the building query so that the
						// reply reaches onBuildingWithinBoundsReady.
						venueProvider.setOnVenuesReadyListener(mapControlListener);
						venueProvider.getBuildingWithinMapExtendAsync(mapExtend,
								clientId, locale);
					}

					if (floorSelector != null && currentBuilding != null)
						floorSelector.createFloors(currentBuilding);
					if (buildingMarkers != null) {
						if (pos.zoom < 17) {
							for (Marker m : buildingMarkers)
								m.setVisible(false);
						} else {
							for (Marker m : buildingMarkers)
								m.setVisible(true);
						}
					}
				}
				updateSearchResults();
			}

			// Before a route step is shown, switches the map, selector and route drawing to the
			// step's starting floor when that differs from the building's current floor.
			@Override
			public void onBeforeRouteStep(RouteStep step) {
				if (step == null || step.getStartPoint() == null)
					return;
				int floorIndex = step.getStartPoint().getZIndex();
				if (currentBuilding.getCurrentFloorIndex() != floorIndex) {
					selectFloor(floorIndex);
					floorSelector.setFloor(floorIndex);
					currentRoute.addToMap(map, floorIndex);
				}
			}

			@Override
			public void onAfterRouteStep(RouteStep step) {
				int floorIndex = step.getStartPoint().getZIndex();
				if (currentBuilding.getCurrentFloorIndex() != floorIndex) {
					selectFloor(floorIndex);
					floorSelector.setFloor(floorIndex);
					currentRoute.addToMap(map, floorIndex);
				}

			}

			// The app's own listener is called first; a tap on the map then closes any open info
			// snippet.
			@Override
			public void onMapClick(LatLng latLng) {
				if (mapClickListener != null)
					mapClickListener.onMapClick(latLng);
				if (infoSnippetView != null)
					infoSnippetView.detach();

			}

			// Hides the previous floor's overlay and shows or lazily creates this floor's overlay.
			// It then switches the building floor and refreshes locations, redraws the route,
			// passes the floor to indoor positioning and notifies the floor listener.
			@Override
			public void onFloorSelected(final int index) {
				Floor floor = new Floor();
				floor.setZIndex(index);
				if (currentTileOverlay != null)
					currentTileOverlay.setVisible(false);

                final String hashKey = Integer.toString(index);

				if (tileOverlays.containsKey(hashKey)) {
					currentTileOverlay = tileOverlays.get(hashKey);
					currentTileOverlay.setVisible(true);
				} else { 
					{ 
						// Without venue data no overlay is created, so currentTileOverlay keeps
						// the hidden overlay of the previous floor.
						if (getVenueCollection() != null) {
							Venue venue = getVenueCollection()
                                    .getDefaultVenue();
							FloorTileProvider onlineProvider = new FloorTileProvider(
									venue, floor, tileSize);
							currentTileOverlay = map
									.addTileOverlay(new TileOverlayOptions()
											.tileProvider(onlineProvider)
											.visible(true));
							tileOverlays.put(hashKey, currentTileOverlay);
						}
					}
				}

				if (currentBuilding != null) {
					// If the building already shows this floor, the method returns here and skips
					// the route redraw, the positioning hand-off, the floor callback and the
					// search-result refresh.
					if (currentBuilding.getCurrentFloorIndex() != index) {
						currentBuilding.switchFloor(index);
						updateMapLocations();
					} else {
						return;
					}
				}
				if (currentRoute != null) {
					currentRoute.addToMap(map, index);
				}
				if (doPositioning) {
					for (PositionProvider provider : runningPositionProviders) {
						if (provider instanceof IndoorPositionProvider
								&& floor != null)
							((IndoorPositionProvider) provider).setFloor(floor);
					}
				}
				if (floorUpdateCallback != null)
					floorUpdateCallback.onFloorUpdate(currentBuilding, index);

				updateSearchResults();
			}

			// Both the clearMap work and the drawing below are posted to the main looper in that
			// order, so the old search results and route are gone before the new route is drawn.
			@Override
			public void onRouteResult(final Route route) {
				clearMap();
				Handler uiHandler = new Handler(appContext.getMainLooper());
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						if (route != null) {
							currentRoute = route;
							currentRoute.setStyle(routeStyle);
							if (currentRoute != null) {

								// Entering NAVIGATION_STATE makes onBackPressed close the route
								// instead of the snippet.
								currentState = NAVIGATION_STATE;

								if (getCurrentPosition() != null) {
									currentRoute.addToMap(map,
											getCurrentPosition().getFloorIndex());
								} else {
									currentRoute.addToMap(map);
								}

								// The camera fits every point of the full path with 100 pixels of
								// padding.
								LatLngBounds.Builder builder = LatLngBounds.builder();

								for (LatLng p : route.getFullPath()) {
									builder.include(p);
								}
								// Update camera to view the built route
								map.animateCamera(CameraUpdateFactory
										.newLatLngBounds(builder.build(), 100));

								// Any earlier routing control is removed from the view and
								// detached from every position provider before a fresh one is
								// created and attached, so updates never reach a stale control.
								if (routingControl != null) {
									googleMapView.removeView(routingControl);
									for (PositionProvider p : positionProviders) {
										p.removeOnPositionUpdateListener(routingControl);
									}
									routingControl = null;
								}
								routingControl = new RoutingControl(appContext);
								routingControl
										.setOnRouteStepListener(mapControlListener);

                                for (PositionProvider p : positionProviders) {
									p.addOnPositionUpdateListener(routingControl);
								}

								routingControl.addToView(googleMapView);

								if (infoSnippetView != null)
									infoSnippetView.detach();

								if (navigationMode == 0) {
									routingControl.turnByTurn(currentRoute,
											currentRouteDestination, map);
								} else if (navigationMode == 2) {
									routingControl
											.overviewRoute(
													route,
													currentRouteDestination,
													map,
													routeStyle
															.getStepIcon(true),
													routeStyle
															.getStepIcon(false));
									// Overview mode opens on the floor where the first leg starts;
									// a route without legs falls back to floor 0.
									int firstFloor = 0;
									if (currentRoute.getRouteLegs() != null
											&& currentRoute.getRouteLegs()
													.size() > 0) {
										firstFloor = ((RouteLeg) currentRoute
												.getRouteLegs().get(0))
												.getStartPoint().getZIndex();
									}
									mapControlListener.onFloorSelected(firstFloor);

								} else
									routingControl.realtimeNavigation(
											currentRoute,
											currentRouteDestination, map);
							}
						} else {
							Toast m = Toast.makeText(appContext,
									"Sorry, no route found...",
									Toast.LENGTH_SHORT);
							m.show();
						}
					}
				});
			}

			@Override
			public void onRoutingInfoResult(Object info) {
			}

			// Leaves navigation: returns to MAP_STATE, removes the drawn route and closes the info
			// snippet.
			@Override
			public void onRoutingClose(Location destination) {
				currentState = MAP_STATE;
				if (currentRoute != null) {
					currentRoute.removeFromMap();
					currentRoute = null;
				}
				if (infoSnippetView != null)
					infoSnippetView.detach();

			}
		};

	}

	/**
	 * Adds a bottom-aligned, full-size container holding a semi-transparent button with the
	 * watermark image over the map view. All sizes and margins pass through Convert.getPixels.
	 */
	private void insertWatermark()
	{
		for (String sId : disableWatermarkClientList) {
			if (sId.equalsIgnoreCase(clientId))
				return;
		}
		LinearLayout container;
		container = new LinearLayout(appContext);
		LinearLayout.LayoutParams cLp = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);

		cLp.gravity = Gravity.BOTTOM;
		container.setGravity(Gravity.BOTTOM);
		container.setOrientation(LinearLayout.VERTICAL);

		ImageButton ib = new ImageButton(appContext);
		ib.setImageResource(R.drawable.watermark);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(Convert.getPixels(100.f, appContext), Convert.getPixels(30.f, appContext));
		lp.setMargins(Convert.getPixels(44.f, appContext),0, 0, Convert.getPixels(4.f, appContext));
		lp.gravity =  Gravity.BOTTOM | Gravity.LEFT;
		ib.setLayoutParams(lp);
		ib.setBackgroundColor(Color.TRANSPARENT);
		ib.setAlpha(0.33f);
		container.addView(ib);
		googleMapView.addView(container);
	}

	/**
	 * Reinitialises this instance through build(context) and then attaches the fragment's map and
	 * view. Any state held before the call is discarded.
	 */
	public void build(Context context, SupportMapFragment supportMapFragment) {
		build(context);
		setMap(supportMapFragment.getMap());
		setMapView((ViewGroup) supportMapFragment.getView());
	}

	@SuppressLint("NewApi")
	public MapControl(Context context, MapFragment mapFragment) {
		this(context);
		setMap(mapFragment.getMap());
		setMapView((ViewGroup) mapFragment.getView());
	}

	public MapControl(Context context, MapView mapView) {
		this(context);
		setMap(mapView.getMap());
		setMapView(mapView);
	}

	/**
	 * Full start-up: stores the client id, creates the site once, starts every loader (solution,
	 * locations, venues, categories, push messages) and creates a walking routing provider unless
	 * one is already set.
	 */
	public void initMap(String clientId, String siteId) {
		MapControl.clientId = clientId;
		if (this.site == null)
			this.site = new Site(siteId);
		loadSolutionData();
		loadLocationData();
		loadVenueData();
		loadCategoriesData();	
        loadPushMessagesData();
		if (routingProvider == null) {
			routingProvider = new MPRoutingProvider();
			routingProvider.setTravelMode("walking");
		}

	}
	
	/**
	 * Starts the location, venue and category loaders only. The solution is not requested here, so
	 * rules passed to addDisplayRules stay pending unless some earlier call has already loaded a
	 * solution.
	 */
	public void initMap(String clientId) {
        MapControl.clientId = clientId;
		loadLocationData();
		loadVenueData();
		loadCategoriesData();
	}

	/**
	 * Uses the given providers in place of the default loaders; the venue and category loaders
	 * only create their defaults when no provider is set.
	 */
	public void initMap(String clientId, String site,
			LocationsProvider locationsProvider, VenueProvider venueProvider,
			RoutingProvider routingProvider) {
        MapControl.clientId = clientId;
		this.site = new Site(site);
		this.locationsProvider = locationsProvider;
		this.venueProvider = venueProvider;
		setRoutingProvider(routingProvider);
		loadLocationData();
		loadVenueData();
		loadCategoriesData();
	}

	/**
	 * Leaves the client id untouched, so the default category loader is created only if a client
	 * id was set earlier.
	 */
	public void initMap(LocationsProvider locationsProvider,
			VenueProvider venueProvider, RoutingProvider routingProvider) {
		this.locationsProvider = locationsProvider;
		this.venueProvider = venueProvider;
		setRoutingProvider(routingProvider);
		loadLocationData();
		loadVenueData();
		loadCategoriesData();
	}

	public void useDownloadNotification(Activity activity) {
		downloadNotificationHelper = new DownloadNotificationHelper();
		downloadNotificationHelper.setupDownloadNotification(activity);
	}

	/**
	 * Creates the default loader only when a client id exists. A provider set earlier is reused,
	 * and its listener is re-registered on every call, including each retry.
	 */
	private void loadSolutionData() {
		if (solutionProvider == null && clientId != null) {
			solutionProvider = new MPSolutionAsyncLoader();
		}
		if (solutionProvider != null) {
			solutionProvider.setOnSolutionReadyListener(mapControlListener);
			solutionProvider.getSolutionAsync(clientId,
					appContext.getResources().getConfiguration().locale);
		}
	}

	/**
	 * Only registers the listener; locations are fetched later by updateMapLocations with a query
	 * built from the visible map.
	 */
	private void loadLocationData() {
		if (locationsProvider == null)
			locationsProvider = new MPLocationsProvider(appContext);

		locationsProvider.setOnLocationsReadyListener(mapControlListener);
	}

	/**
	 * Runs only when a site exists, requesting app data by the site's name; the reply lands in
	 * onAppDataReady.
	 */
	private void loadAppData() {

		if (appDataProvider == null && site != null)
			appDataProvider = new MPAppDataProvider(appContext);

		if (appDataProvider != null && site != null) {
			appDataProvider.setOnAppDataReadyListener(mapControlListener);
			appDataProvider.getAppDataAsync(site.getName());
		}
	}

	private void loadCategoriesData() {
		if (categoryProvider == null && clientId != null) {
			categoryProvider = new MPCategoryAsyncLoader();
		}
		if (categoryProvider != null) {
			categoryProvider.setOnCategoryReadyListener(mapControlListener);
			categoryProvider.getCategoryAsync(clientId,
					appContext.getResources().getConfiguration().locale);
		}
	}

	private void loadPushMessagesData() {
		if (pushMessageProvider == null && clientId != null) {
			pushMessageProvider = new MPPushMessageAsyncLoader();
		}
		if (pushMessageProvider != null) {
			pushMessageProvider.setOnPushMessageReadyListener(mapControlListener);
			pushMessageProvider.getPushMessageAsync(clientId,
					appContext.getResources().getConfiguration().locale);
		}
	}

	private void loadVenueData() {
		if (venueProvider == null && clientId != null) {
			venueProvider = new MPVenueAsyncLoader();
		}
		if (venueProvider != null) {
			venueProvider.setOnVenuesReadyListener(mapControlListener);
			venueProvider.getVenuesAsync(clientId,
					appContext.getResources().getConfiguration().locale);
		}
	}
	
	/**
	 * Starts one graph-detail request per venue. Each reply is tagged with the venue's name and
	 * graph id before being appended to the shared static list.
	 */
	private void loadGraphDetailData() {
		graphDetails = new ArrayList<GraphDetail>();
		
		for (final Venue venue : venueCollection.getVenues()) {
			
			MPGraphDetailProvider graphDetailProvider = new MPGraphDetailProvider();
			graphDetailProvider.setOnGraphDetailReadyListener(new OnGraphDetailsReadyListener() {
				
				@Override
				public void onGraphDetailsReady(GraphDetail graphDetail) {
					graphDetail.setVenueId(venue.getName());
					graphDetail.setGraphId(venue.getGraphId());
					graphDetails.add(graphDetail);					
				}
			});
			
			graphDetailProvider.getGraphDetailsAsync(venue.getGraphId());
		}
	}

	private void setMapView(ViewGroup layout) {
		googleMapView = layout;
	}

	/**
	 * Registers the combined listener for camera, marker, map-click and map-loaded events and
	 * disables the map toolbar and the map's built-in indoor and 3D building layers, leaving
	 * floors to this class's tile overlays. A null map is ignored.
	 */
	private void setMap(GoogleMap map) {
		if (map != null) {
			// assign GoogleMap reference
			this.map = map;

			this.map.setOnCameraChangeListener(mapControlListener);

			// assign callbacks
			this.map.setOnMarkerClickListener(mapControlListener);
			this.map.setOnMapClickListener(mapControlListener);
			this.map.setOnMapLoadedCallback(mapControlListener);

			this.map.getUiSettings().setMapToolbarEnabled(false);

			loadLocationData();
			// disable Google's own indoor maps and buildings
			this.map.setIndoorEnabled(false);
			this.map.setBuildingsEnabled(false);
		}
	}

    /**
     * Set by onMarkerClick and cleared by the next onCameraChange, which then skips its query work
     * once.
     */
    private boolean ignoreCameraChange = false;
    /**
     * Integer.MIN_VALUE means no position update has reported a floor yet.
     */
    private int positionedFloorIndex = Integer.MIN_VALUE;

    /**
     * A position without a z value (NaN) takes the current building floor. The first call creates
     * the marker from the "my-location" rule, flat and centred; later calls animate it to the new
     * point and apply the visibility and tracking settings.
     */
    public void setCurrentPosition(Point position, double probability) {
        if (Double.isNaN(position.z()) && currentBuilding != null) {
			position.setZ(currentBuilding.getCurrentFloorIndex());
		}
		if (currentPosition.getMarker() == null) {
			currentPosition.setType("my-location");
			currentPosition.setPosition(position);
			currentPosition.addToMap(this.map, getDisplayRules());
			currentPosition.getMarker().setFlat(true);
			currentPosition.getMarker().setAnchor(0.5f, 0.5f);
		}
		currentPosition.animatePosition(position);
		currentPosition.setProbability(probability);
        if (showUserPosition)
			currentPosition.show();
        else
			currentPosition.hide();
        if (isTracking)
			map.animateCamera(CameraUpdateFactory.newLatLng(currentPosition
					.getGLatLng()));
	}

	/**
	 * Static and fair, so markers are guarded across all instances. Being reentrant lets
	 * updateMapLocations hold it while the nested clearMarkers call locks it again on the same
	 * thread.
	 */
	private static final Lock mutex = new ReentrantLock(true);

	/**
	 * Removes every drawn location marker, nulls each location's marker reference and empties the
	 * list under the mutex.
	 */
	private void clearMarkers() {
		mutex.lock();
		List<Location> old_locations_sync = locations;
		old_locations_sync = Collections.synchronizedList(old_locations_sync);

		for (Location l : old_locations_sync) {
			if (l.getMarker() != null) {
				l.getMarker().remove();
				l.setMarker(null);
			}
		}
		old_locations_sync.clear();
		mutex.unlock();
	}

	// Adds marker to map for each location
	public void mapLocations(final List<Location> newLocations) {
		// Don't add markers while we're selecting search results
		final int objState = currentState;
		Handler uiHandler = new Handler(appContext.getMainLooper());
		uiHandler.post(new Runnable() {
			@Override
			public void run() {				
				// Old markers are removed before the lock is taken, because clearMarkers takes and
				// releases the same lock itself.
				clearMarkers();
				mutex.lock();

				if (objState != SEARCH_STATE) {
					int _floorIndex = currentBuilding != null ? currentBuilding
							.getCurrentFloorIndex() : 0;
					if (getDisplayRules() == null)
						displayRuleset = new LocationDisplayRuleset();
					if (newLocations.size() > 200) {
						dbglog
								.Log("Warning: mapLocations received a lot of locations ( >200)");
					}
					Location l;
					String type;
					LocationDisplayRule rule;
					float currentZoom, ruleZoomOn;

					for (int i = 0; i < newLocations.size(); i++) {
						l = newLocations.get(i);

						if (l == null)
							continue;
						type = l.getType();
						LocationDisplayRules rules = getDisplayRules();
						// A rule is looked up by type only when the location has none yet, so a
						// rule already attached to a location is kept.
						if (type != null && l.getDisplayRule() == null) {
							rule = rules.getRule(type);
							l.setDisplayRule(rule);
						}
						currentZoom = map.getCameraPosition().zoom;
						rule = l.getDisplayRule();
						if (rule == null)
							continue;
						ruleZoomOn = rule.getZoomLevelOn();
						// Markers are drawn only once the zoom reaches the rule's switch-on level.
						// For example, a rule at 18 with the camera at 17.5 leaves that location
						// without a marker.
						if (ruleZoomOn <= currentZoom)
							l.updateView(map, _floorIndex);
					}

				}
				// The list is replaced even in SEARCH_STATE, so those locations are tracked
				// without markers until the next refresh.
				locations = newLocations;
				mutex.unlock();
			}
		});

	}

	/**
	 * Installing a snippet also turns off the zoom buttons and sets the map's info window adapter
	 * to null.
	 */
	public void setInfoSnippet(InfoSnippetView infoSnippetView) {
		map.getUiSettings().setZoomControlsEnabled(false);
		this.infoSnippetView = infoSnippetView;
		map.setInfoWindowAdapter(null);
	}

    private void setDefaultInfoSnippet() {
        setInfoSnippet(new InfoSnippetView(appContext));
        this.infoSnippetView.setupNavigationButton();

    }

    /**
     * Changes only the bearing, keeping target, zoom and tilt, and always animates.
     */
    public void setRotation(float rotation) {
		CameraPosition cameraPosition = new CameraPosition.Builder()
				.target(map.getCameraPosition().target)
				.zoom(map.getCameraPosition().zoom)
				.tilt(map.getCameraPosition().tilt).bearing(rotation).build();
		map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
	}

	/**
	 * Keeps target, tilt and bearing and replaces only the zoom; animateCamera chooses an animated
	 * move over an immediate jump.
	 */
	public void setMapZoom(float zoomLevel, boolean animateCamera) {
		CameraPosition cameraPosition;
		cameraPosition = new CameraPosition.Builder()
				.target(map.getCameraPosition().target).zoom(zoomLevel)
					.tilt(map.getCameraPosition().tilt)
					.bearing(map.getCameraPosition().bearing).build();

		if (animateCamera)
			map.animateCamera(CameraUpdateFactory
					.newCameraPosition(cameraPosition));
		else
			map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
	}

	/**
	 * Recentres on the point while keeping zoom, tilt and bearing.
	 */
	public void setMapPosition(Point position, boolean animateCamera) {
		CameraPosition cameraPosition;
		cameraPosition = new CameraPosition.Builder()
				.target(position.getGLatLng())
				.zoom(map.getCameraPosition().zoom)
				.tilt(map.getCameraPosition().tilt)
				.bearing(map.getCameraPosition().bearing).build();

		if (animateCamera)
			map.animateCamera(CameraUpdateFactory
					.newCameraPosition(cameraPosition));
		else
			map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
	}

	public void setMapPosition(Point position, float zoomLevel,
			boolean animateCamera) {
		CameraPosition cameraPosition = new CameraPosition.Builder()
				.target(position.getGLatLng()).zoom(zoomLevel)
				.tilt(map.getCameraPosition().tilt)
				.bearing(map.getCameraPosition().bearing).build();

		if (animateCamera)
			map.animateCamera(CameraUpdateFactory
					.newCameraPosition(cameraPosition));
		else
			map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
	}

	public LocationDisplayRules getDisplayRules() {
		return displayRuleset.getDisplayRules();
	}

	/**
	 * Replaces the whole rule list; markers refresh only when a site has been set.
	 */
	public void setDisplayRules(LocationDisplayRules displayRules) {
		displayRuleset.setDisplayRules(displayRules);
		if (site != null)
			updateMapLocations();
	}

	/**
	 * Holds only the latest set passed to addDisplayRules before the solution arrived; a second
	 * early call replaces the first.
	 */
	private LocationDisplayRules pendingDisplayRules;

	/**
	 * Before the solution exists, the rules are parked. Afterwards, unknown rule names are
	 * appended and known ones updated in place. A new rule or a changed icon path makes it wait
	 * via ThreadUtil.sleep(500) on the calling thread before refreshing.
	 */
	public void addDisplayRules(LocationDisplayRules displayRules) {
		if (solution == null) {
			pendingDisplayRules = displayRules;
		} else {
			boolean waitForIconLoading = false;
			if (displayRuleset == null
					|| displayRuleset.getDisplayRules() == null) {
				setDisplayRules(displayRules);
				waitForIconLoading = true;
			} else {
				LocationDisplayRules ruleset = displayRuleset.getDisplayRules();
				for (LocationDisplayRule r : displayRules) {
					LocationDisplayRule rule = getLocationRule(r.getRuleName());
					if (rule == null) {

						// add new rule
						ruleset.add(r);
						waitForIconLoading = true;
					} else {
						// modify existing rule
						rule.setZoomLevelOn(r.getZoomLevelOn());
						rule.setZoomLevelOff(r.getZoomLevelOff());
						rule.setRuleName(r.getRuleName());
						rule.setShowLabel(r.getShowLabel());
						String newRuleIconPath = r.getIconPath();
						String oldRuleIconPath = rule.getIconPath();
						// A rule without an icon path keeps the existing icon, so an update cannot
						// clear an icon.
						if (newRuleIconPath == null)
							continue;
						if (oldRuleIconPath == null
								|| !oldRuleIconPath
										.equalsIgnoreCase(newRuleIconPath)) {
							waitForIconLoading = true;
							rule.setIconPath(r.getIconPath());
						}
					}
				}
			}
			if (waitForIconLoading) {
				new ThreadUtil().sleep(500);
			}
			updateMapLocations();
		}
	}

	/**
	 * Returns null for a null name or an empty ruleset; otherwise the first rule whose name
	 * matches.
	 */
	private LocationDisplayRule getLocationRule(String ruleName) {
		LocationDisplayRule result = null;
		LocationDisplayRules ruleset = displayRuleset.getDisplayRules();
		if (ruleName == null || ruleset == null)
			return result;
		result = ruleset.firstOccur(ruleName);
		return result;
	}

	public Floor getCurrentBuildingFloor() {
		return currentBuilding == null ? null : currentBuilding
				.getCurrentFloor();
	}

	/**
	 * The building's current floor wins; without a building this returns the last index passed to
	 * selectFloor or taken from a building.
	 */
	public int getCurrentFloorIndex() {
		return getCurrentBuildingFloor() == null ? currentFloorIndex
				: getCurrentBuildingFloor().getZIndex();
	}

	/**
	 * Shows only the search results on the building's current floor; with no building all are
	 * shown. A lone result also gets its info window reopened.
	 */
	private void updateSearchResults() {
		List<Location> t = searchResults;
		if (t != null) {
			for (Location searchResult : t) {
				if (searchResult == null)
					continue;
				if (currentBuilding != null
						&& currentBuilding.getCurrentFloorIndex() != searchResult
								.getFloorIndex()) {
					searchResult.setVisible(false);
				} else {
					searchResult.setVisible(true);
				}
				if (t.size() == 1) {
					Marker marker = searchResult.getMarker();
					if (marker != null)
						marker.showInfoWindow();
				}
			}
		}
	}

	public List<Location> getLocations() {
		return locations;
	}

	/**
	 * Linear search by id over the drawn locations only; search results are not checked.
	 */
	public Location getLocation(String id) {
		for (Location l : locations) {
			if (id.equals(l.getId()))
				return l;
		}
		return null;
	}

    // Gets location corresponds to given marker
    public Location getLocation(Marker marker) {
        if (marker == null)
		return null;
        synchronized (marker) {
            // Check locations first
            List<Location> locations_sync = locations;
            locations_sync = Collections.synchronizedList(locations_sync);
            for (Location l : locations_sync) {
                if (l == null || l.getMarker() == null)
                        continue;
                if (l.getMarker().equals(marker))
                {
                    return l;
                }
            }
            // Didn't find a match? check the search results
            List<Location> searchResults_sync = searchResults;
            searchResults_sync = Collections.synchronizedList(searchResults_sync);
            for (Location sResult : searchResults_sync) {
                if (sResult == null || sResult.getMarker() == null)
                    continue;
                if (sResult.getMarker().equals(marker)) {
                    return sResult;
                }
            }
        }
		return null;
	}

	/**
	 * After a 500 ms delay on the main thread, centres on the location at zoom 19, selects its
	 * floor and shows it as a single search result with its snippet open.
	 */
	public void displaySingleLocation(final Location location) {
		if (appContext == null || appContext.getMainLooper() == null) {
			dbglog.Log("appContext set to null", 3);
			return;
		}
		Handler uiHandler = new Handler(appContext.getMainLooper());

		uiHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				setMapPosition(location.getPoint(), 19, true);
				List<Location> loc = new ArrayList<Location>();
				loc.add(location);
				selectFloor(location.getFloorIndex());
				displaySearchResults(loc, false);
				showInfoSnippet(location);
			}
		}, 500);
	}

    /**
     * Drops null entries from the caller's list in place, then on the main thread replaces the
     * previous results with fresh markers. It labels them when allowed, hides markers off the
     * current floor and can fit the camera to them.
     */
    public void displaySearchResults(final List<Location> inputLocations,
            final boolean fitBounds) {
        if (appContext == null || appContext.getMainLooper() == null) {
            dbglog.Log("appContext set to null", 3);
            return;
        } else if (inputLocations == null) {
            dbglog.Log("inputLocations set to null", 3);
            return;
        }
        // Stepping i back after a removal re-checks the element shifted into that slot. For
        // example, [A, null, null, B] becomes [A, B] in one pass.
        for (int i = 0; i < inputLocations.size(); i++) {
            if (inputLocations.get(i) == null) {
                inputLocations.remove(i);
                i--;
            }
        }
        if (inputLocations.isEmpty()) {
            dbglog.Log("inputLocations only contained null elements",
                    3);
            return;
        }
        Handler uiHandler = new Handler(appContext.getMainLooper());

        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                currentState = MAP_STATE;

                // With several results the snippet is closed; a single result keeps it, since that
                // result gets its info window opened below.
                if (infoSnippetView != null)
                    if (inputLocations.size() > 1)
                        infoSnippetView.detach();
                for (Location searchResult : searchResults) {
                    if (searchResult != null && searchResult.getMarker() != null) {
                        searchResult.getMarker().remove();
                    }
                }
                searchResults.clear();

            if (inputLocations.isEmpty())
                return;
            currentState = SEARCH_STATE;
            MarkerOptions mOptions;
            LatLngBounds.Builder boundsBuilder = LatLngBounds.builder();
            Bitmap bmp;
            LocationDisplayRule rule;
            for (Location inputLoc : inputLocations) {
                Log.d("LatLng", inputLoc.getGLatLng().toString());
                boundsBuilder.include(inputLoc.getGLatLng());
                mOptions = new MarkerOptions()
                        .position(inputLoc.getGLatLng())
                        .title(inputLoc.getName());
                mOptions.anchor(0.5f, 0.5f);
                bmp = null;

                rule = getDisplayRules().getRule(inputLoc.getType());

                // Labels are drawn only for rules that show them and at most 10 results. Anchor
                // -0.02 shifts the label bitmap so the icon sits slightly right of the point.
                if (rule.isShowLabel() && inputLocations.size() <= 10) {
                    // Draw label next to the icon
                    bmp = BitmapLabel.drawLabel(rule.getLabelContent(inputLoc),
                            rule.getIcon());

                    mOptions.anchor(-(0.02f), 0.5f);
                    mOptions.infoWindowAnchor(0, 0);
                } else {
                    // Integer.MIN_VALUE marks a rule without an icon resource; such a rule falls
                    // back to its bitmap icon.
                    if (rule.getIconResourceId() > Integer.MIN_VALUE) {
                        mOptions.icon(BitmapDescriptorFactory.fromResource(rule
                                .getIconResourceId()));
                    } else
                        bmp = rule.getIcon();

                }
                // Use the bitmap icon when one was produced above
                if (bmp != null)
                    mOptions.icon(BitmapDescriptorFactory
                            .fromBitmap(bmp));

                if (currentBuilding != null
                        && currentBuilding.getCurrentFloorIndex() != inputLoc
                                .getFloorIndex()) {
                    mOptions.visible(false);
                }
                inputLoc.setMarker(map.addMarker(mOptions));
                if (inputLocations.size() == 1) {
                    inputLoc.getMarker().showInfoWindow();

                }
                searchResults.add(inputLoc);
            }
            if (fitBounds && inputLocations.size() > 0) {
                map.animateCamera(CameraUpdateFactory.newLatLngBounds(
                        boundsBuilder.build(), 100));
            }
            }
        });
    }

	/**
	 * Stops only providers recorded as running, and only after addPositionProvider has enabled
	 * positioning.
	 */
	public void stopPositioning() {
        if (doPositioning) {
            List<PositionProvider> prov_sync = this.runningPositionProviders;
			prov_sync = Collections.synchronizedList(prov_sync);
			for (PositionProvider provider : prov_sync) {
				provider.stopPositioning(null);
			}
		}
	}

	/**
	 * Starts every registered provider with the shared client id, but only after
	 * addPositionProvider has enabled positioning.
	 */
	public void startPositioning() {
        if (this.doPositioning) {
            List<PositionProvider> prov_sync = this.positionProviders;
			prov_sync = Collections.synchronizedList(prov_sync);
			for (PositionProvider p : prov_sync) {
				p.startPositioning(clientId);
			}
		}
	}

	// fetches locations within viewport
	// adds markers to map
	private void updateMapLocations(int floor) {
		Locale locale = appContext.getResources().getConfiguration().locale;
		if (currentLocationQuery == null) {
			currentLocationQuery = new LocationQuery();
			currentLocationQuery.solutionId = clientId;
			currentLocationQuery.types = getDisplayRules()
					.getTypesAtZoomLevel(0);
		}
		currentLocationQuery.floor = floor;
		if (map != null) {
			float zoom = map.getCameraPosition().zoom;
			currentLocationQuery.types = getDisplayRules()
					.getTypesAtZoomLevel(zoom);
		}
		if (locationsProvider != null && currentLocationQuery.types != null
				&& currentLocationQuery.types.size() > 0
				&& currentLocationQuery.mapExtend != null
				&& (currentLocationQuery.mapExtend.east
						- currentLocationQuery.mapExtend.west) > 0.000000000001f) {
			// Markers are cleared before the request; the reply arrives in onLocationsReady, which
			// redraws them through mapLocations.
			clearMarkers();
			currentLocationQuery.orderBy = null;
			locationsProvider.getLocationsUsingQueryAsync(currentLocationQuery,
					locale);
		}
	}

	/**
	 * Runs after 2000 ms on the main thread, creating the default snippet first when none is
	 * installed yet.
	 */
	public void addOnSnippetTappedListener(
			final OnSnippetTappedListener listener) {
		Handler handler = new Handler(Looper.getMainLooper());
		Runnable r = new Runnable() {
			public void run() {
                if (infoSnippetView == null) {
                    setDefaultInfoSnippet();
                }

                infoSnippetView.addOnSnippetTappedListener(listener);
			}
		};
		handler.postDelayed(r, 2000);
	}

	public FloorSelector getFloorSelector() {
		return floorSelector;
	}

	/**
	 * Also stores the location's point and name as the next route destination, and passes the
	 * user's position to the snippet only when a position is known.
	 */
	public void showInfoSnippet(Location location) {
		if (location == null)
			return;

		Point dest = location.getPoint();

		if (infoSnippetView == null) {
            setDefaultInfoSnippet();
		}
		if (infoSnippetView != null) {

			currentRouteDestination = new MPLocation(dest,
					location.getName());

			if (currentPosition != null && currentPosition.getGLatLng() != null)
				infoSnippetView.attachLocation(location, currentPosition);
			else
				infoSnippetView.attachLocation(location, true);
		}
	}

	/**
	 * Routes from the user's current position indicator.
	 */
	public void routeTo(Location destination, String travelMode,
			String[] avoids, Calendar departure, Calendar arrival) {
		route(currentPosition, destination, travelMode, avoids, departure,
				arrival);
	}

	/**
	 * Clears any earlier route first, then configures the provider: travel mode (defaultTravelMode
	 * when null), avoid restrictions rebuilt from scratch and, for transit only, arrival time
	 * ahead of departure time. The result arrives in onRouteResult.
	 */
	public void route(Location origin, Location destination, String travelMode,
			String[] avoids, Calendar departure, Calendar arrival) {
		closeRouting();
		currentRouteDestination = destination;
		if (currentRoute != null)
			currentRoute.removeFromMap();

		if (routingProvider != null && destination != null) {
			routingProvider.setOnRouteResultListener(mapControlListener);

			if (travelMode == null)
				travelMode = defaultTravelMode;
			routingProvider.setTravelMode(travelMode);
			routingProvider.clearRouteRestrictions();
			if (avoids != null) {
				for (String avoid : avoids) {
					routingProvider.addRouteRestriction(avoid);
				}
			}
			if ("transit".equals(travelMode)) {
				if (arrival != null)
					routingProvider.setDateTime(arrival, false);
				else if (departure != null)
					routingProvider.setDateTime(departure, true);
			}
			// A null origin falls back to the user's position indicator.
			Location location = origin == null ? currentPosition : origin;
			routingProvider.query(location.getPoint(), destination.getPoint());
		}
	}

	/**
	 * Removes the drawn route and closes the routing control, but leaves currentRoute and
	 * currentState as they are.
	 */
	public void closeRouting() {
		if (currentRoute != null)
			currentRoute.removeFromMap();
		if (routingControl != null)
			routingControl.close();
	}

	// Getters and setters
	public int getCurrentState() {
		return currentState;
	}

	public void setCurrentState(int currentState) {
		this.currentState = currentState;
	}

	public void setOnFloorUpdateListener(OnFloorUpdateListener listener) {
		floorUpdateCallback = listener;
	}

	public void setOnDataReadyListener(OnDataReadyListener listener) {
		dataReadyCallback = listener;
	}

	public int getNavigationMode() {
		return navigationMode;
	}

	public void setNavigationMode(int navigationMode) {
		this.navigationMode = navigationMode;
	}

	public VenueCollection getVenueCollection() {
		return venueCollection;
	}

	/**
	 * Stores the venues in the shared static field and, when a default venue exists, reselects the
	 * current floor so its tile overlay and selector appear.
	 */
	public void setupVenues(VenueCollection venueCollection) {
		MapControl.venueCollection = venueCollection;
		if (MapControl.venueCollection != null
				&& MapControl.venueCollection.getDefaultVenue() != null)
			selectFloor(currentFloorIndex);
		else
			dbglog.Log("Error: empty venueCollection");
	}

	public void setTileSize(int tileSize) {
		this.tileSize = tileSize;
	}

	/**
	 * Records the floor, runs the floor-change logic and rebuilds the selector. The selector
	 * update runs even when the building was already on that floor.
	 */
	public void selectFloor(int floor) {
		currentFloorIndex = floor;
		mapControlListener.onFloorSelected(floor);
		updateFloorSelector();
	}

    /**
     * Feeds an externally obtained position through the same path as provider updates.
     */
    public void updatePosition(PositionResult res) {
        mapControlListener.onPositionUpdate(res);
    }

	/**
	 * Creates the selector lazily and adds it to the map view, then rebuilds its floors for the
	 * current building and marks the current index.
	 */
	private void updateFloorSelector() {
		if (floorSelector == null) {
			floorSelector = new FloorSelector(appContext);
			floorSelector.setOnFloorSelectedListener(mapControlListener);
			floorSelector.addToView(googleMapView);
		}
		floorSelector.createFloors(currentBuilding);
		floorSelector.setFloor(currentFloorIndex);
	}

	public AppDataProvider getAppDataProvider() {
		return appDataProvider;
	}

	/**
	 * Setting a provider immediately requests app data when a site exists.
	 */
	public void setAppDataProvider(AppDataProvider appDataProvider) {
		this.appDataProvider = appDataProvider;
		loadAppData();
	}

	public LocationsProvider getLocationsProvider() {
		return locationsProvider;
	}

	public void setLocationsProvider(LocationsProvider locationsProvider) {
		this.locationsProvider = locationsProvider;
		loadLocationData();
	}

	public VenueProvider getVenueProvider() {
		return venueProvider;
	}

	public void setVenueProvider(VenueProvider venueProvider) {
		this.venueProvider = venueProvider;
		loadVenueData();
	}

	public PositionIndicator getCurrentPosition() {
		return currentPosition;
	}

	public RoutingProvider getRoutingProvider() {
		return routingProvider;
	}

	public void setRoutingProvider(RoutingProvider routingProvider) {
		this.routingProvider = routingProvider;
	}

	/**
	 * Appends the rule without checking for a duplicate name and refreshes locations so the rule
	 * takes effect.
	 */
	public void addLocationDisplayRule(LocationDisplayRule rule) {
		if (this.getDisplayRules() == null)
			this.displayRuleset = new LocationDisplayRuleset();
		this.getDisplayRules().add(rule);

		this.updateMapLocations();
	}

	/**
	 * Uses floor 0 when no building is known, and holds the shared mutex around the query.
	 */
	private void updateMapLocations() {
		mutex.lock();
		updateMapLocations(this.currentBuilding == null ? 0 : this.currentBuilding.getCurrentFloorIndex());
		mutex.unlock();
	}

	/**
	 * On the main thread, closes the snippet, removes search-result markers, closes routing,
	 * returns to MAP_STATE and refreshes locations.
	 */
	public void clearMap() {
		Handler uiHandler = new Handler(appContext.getMainLooper());
		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				if (infoSnippetView != null
						&& infoSnippetView.getVisibility() == View.VISIBLE)
					infoSnippetView.detach();
				if (searchResults != null) {
					Marker marker;
					for (Location searchResult : searchResults) {
						marker = searchResult.getMarker();
						if (marker != null) {
							marker.hideInfoWindow();
							marker.remove();
						}
					}
					searchResults.clear();
				} else {
					searchResults = new ArrayList<Location>();
				}
				closeRouting();
				currentState = MAP_STATE;
				updateMapLocations();
			}
		});
	}

	public void setOnMapClickListener(GoogleMap.OnMapClickListener listener) {
		mapClickListener = listener;
	}

	public void setOnMarkerClickListener(GoogleMap.OnMarkerClickListener listener) {
		markerClickListener = listener;
	}

	public void setOnCameraChangeListener(
			GoogleMap.OnCameraChangeListener listener) {
		this.cameraChangeListener = listener;
	}

    public List<PositionProvider> getPositionProviders() {
        return this.positionProviders;
    }

    /**
     * Registering any provider enables positioning and subscribes this control to its updates; a
     * provider already running is recorded at once.
     */
    public void addPositionProvider(PositionProvider positionProvider) {
        if (this.positionProviders == null) {
            this.positionProviders = new ArrayList<PositionProvider>();
        }

        if (positionProvider.isRunning()) {
            this.runningPositionProviders.add(positionProvider);
        }

        this.doPositioning = true;
        this.positionProviders.add(positionProvider);
        positionProvider.addOnPositionUpdateListener(this.mapControlListener);
    }

	/**
	 * Replaces any previous outline with a transparent polygon stroked in semi-opaque red at z
	 * index 9999, drawn above other map shapes. Coordinates are read as [longitude, latitude], so
	 * [12.5, 55.7] becomes LatLng(55.7, 12.5).
	 */
	private void drawBuildingOutline() {
		if (currentBuildingPolygon != null)
			currentBuildingPolygon.remove();
		PolygonOptions polygonOptions = new PolygonOptions();
		polygonOptions.fillColor(Color.TRANSPARENT);
		polygonOptions.strokeColor(Color.argb(200, 170, 50, 50));
		polygonOptions.zIndex(9999);
		for (List<Double[]> line : currentBuilding.getCurrentFloor()
				.getGeometry().getCoordinates()) {
			for (Double[] coords : line) {
				polygonOptions.add(new LatLng(coords[1], coords[0]));
			}
		}
		currentBuildingPolygon = map.addPolygon(polygonOptions);
	}

	public void stopTrackPosition() {
		isTracking = false;
	}

	/**
	 * Turns on camera following and, when the building has the floor of the user's position,
	 * switches to that floor and updates the selector.
	 */
	public void startTrackPosition() {
		isTracking = true;
		if (currentBuilding != null
				&& currentPosition != null
				&& currentBuilding.hasFloorIndex(currentPosition
						.getFloorIndex())) {
			currentBuilding.switchFloor(currentPosition.getFloorIndex());
			updateFloorSelector();
		}
	}

	/**
	 * Stores the choice for later position updates and applies it at once to the indicator.
	 */
	public void showUserPosition(boolean show) {
		showUserPosition = show;
		if (currentPosition != null) {
			if (show)
				currentPosition.show();
			else
				currentPosition.hide();
		}
	}

	/**
	 * Returns true when the press was consumed, either by closing routing during navigation or by
	 * closing a visible snippet; false lets the caller handle it.
	 */
	public boolean onBackPressed() {
		boolean result = true;
		if (getCurrentState() == NAVIGATION_STATE) {
			closeRouting();
		} else if (infoSnippetView != null
				&& infoSnippetView.getVisibility() == View.VISIBLE) {
			infoSnippetView.detach();
		} else {
			result = false;
		}
		return result;
	}

	// --------------
	// Interfaces
	// --------------

	private interface MapControlListener extends
            GoogleMap.OnCameraChangeListener, OnFloorSelectedListener,
			OnLocationsReadyListener, OnAppDataReadyListener,
			GoogleMap.OnMarkerClickListener, OnPositionUpdateListener,
			GoogleMap.OnMapClickListener, OnRouteResultListener,
            RoutingControl.OnRouteStepListener, OnVenuesReadyListener,
            OnSolutionReadyListener, OnCategoryReadyListener, OnPushMessageReadyListener, GoogleMap.OnMapLoadedCallback {
	}

	public void setRouteRenderer(RouteRenderer renderer) {
		routeRenderer = renderer;
	}

	// ---------------------------------------------------------------------
	// Type Helpers
	// ---------------------------------------------------------------------
	public static String getClientId() {
		return clientId;
	}

	public static Solution getSolution() {
		return solution;
	}
	
	public static VenueCollection getVenues() {
		return venueCollection;
	}
	
	public static List<GraphDetail> getGraphDetails() {
		return graphDetails;
	}

	/**
	 * Looks up the icon URL of the first solution POI type whose name matches ignoring case; null
	 * when the type is null or empty, no solution is loaded or nothing matches.
	 */
	public static String getTypeUrl(String type) {
		String url = null ;
		if (type == null || type.isEmpty() || solution == null
				|| solution.getTypes() == null)
			return url;
		for (POIType poiType : solution.getTypes()) {
			if (poiType.name.equalsIgnoreCase(type)) {
				url= poiType.icon;
				break;
			}
		}

		return url;
	}

	// ---------------------------------------------------------------------
	// marker callback helpers
	// ---------------------------------------------------------------------

    public static void addMarkerCallback(Marker marker, View.OnClickListener callback) {
        if (markerButtons.containsKey(marker)) {
            markerButtons.remove(marker);
        }
        markerButtons.put(marker, callback);
	}

    public static void deleteMarkerCallback(Marker marker) {
        if (markerButtons.containsKey(marker)) {
            markerButtons.remove(marker);
        }
    }

    /**
     * Accepts only the TILE_CACHESCHEME values 0 to 2 and hands them to FloorTileProvider; other
     * values are logged and ignored.
     */
    public void setCacheScheme(int scheme) {
        if (scheme < 0 || scheme > 2) {
            dbglog.Log("Invalid cache scheme");
            return;
        }
        FloorTileProvider.setCacheScheme(scheme);
    }

    /**
     * The style is applied to the next route result; a route already on screen keeps its style.
     */
    public void setRouteStyle(RouteDisplayStyle style) {
        this.routeStyle = style;
	}

}
