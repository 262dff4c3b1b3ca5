/*
 * Guides a user along a Route's collapsed steps over a GoogleMap in one of three modes. In
 * turn-by-turn mode the next button animates the camera toward the following step, and the
 * animation's completion callback advances currentStepIndex and shows that step. Realtime mode
 * follows position updates and shows a step once the user comes within 10 meters of its start.
 * Overview mode places markers for the start, each step, stair or elevator steps and the
 * destination. One of turnByTurn, overviewRoute or realtimeNavigation must run first, because they
 * set map, steps and currentStepLocation, which showStep, doStep, close and the position handler
 * read.
 */
package com.zendabex.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.zendabex.mapssdk.R;
import com.zendabex.models.IconType;
import com.zendabex.models.Location;
import com.zendabex.models.MPLocation;
import com.zendabex.models.Point;
import com.zendabex.models.PositionUpdate;
import com.zendabex.position.OnPositionUpdateListener;
import com.zendabex.position.PositionProvider;
import com.zendabex.position.PositionResult;
import com.zendabex.routing.Route;
import com.zendabex.routing.RouteLeg;
import com.zendabex.routing.RouteStep;
import com.zendabex.util.Convert;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows routes on the map
 */
public class RoutingControl extends LinearLayout implements OnPositionUpdateListener{
	/**
	 * Kept for resource decoding and dp-to-pixel conversion in overviewRoute.
	 */
	private Context context;

	private IconView backButton;

	/**
	 * Index into steps of the step being moved from; only the camera completion callback advances
	 * it.
	 */
	private int currentStepIndex;
	private List<RouteStep> steps;
	private CameraPosition savedCamera;
	private GoogleMap map;
	/**
	 * A single location reused for every shown step: showStep moves it to each step's start point
	 * and attaches it to the instruction panel.
	 */
	private Location currentStepLocation;
	private Location currentDestination;
	private InfoSnippetView instructionsView;
	/**
	 * Starts at the route's total distance and drops by each shown step's distance, clamped at
	 * zero.
	 */
	private int accumulatedDistance;
	private RouteStep previousStep;
	private Route route;
	/**
	 * Markers added in overview mode, in this order: one per step, then highway icons, then the
	 * destination; showStep(Marker) relies on the first steps.size() entries matching step order.
	 */
	private List<Location> actionLocations;

	private List<RouteStep> currentRealtimeSteps;

	private int currentRouteLegIndex;

	private PositionUpdate currentPosition;
	private OnRouteStepListener actionCallback;

	// 0 = turn by turn, 1 = realtime, 2 = overview, -1 = closed
	private int mode;
	private IconView nextButton;

	/**
	 * Last step passed to showStep; in realtime mode it is reset to null once the user moves more
	 * than 10 m from its start, which lets the next nearby step be shown.
	 */
	private RouteStep displayedStep;

	private IconView cancelButton;

	/**
	 * Parallel to actionName: entry i of actionName uses drawable i, and the last three names
	 * share the staircase drawable. The icon loop indexes actionName with actionFileId.length, so
	 * both arrays must stay the same length.
	 */
	private int[] actionFileId = new int[]{

	R.drawable.elevator,

	R.drawable.staircase,

	R.drawable.staircase,

	R.drawable.staircase };

	private String[] actionName = new String[]{ "elevator", "escalator", "steps", "travelator" };

	/**
	 * Only nextButton is attached to this layout here; the instruction panel is added to the map's
	 * container later by addToView.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public RoutingControl(Context context) {
		super(context);
		actionLocations = new ArrayList<Location>();
		setOrientation(VERTICAL);
		this.context = context;

		backButton = new IconView(context, IconType.backward, Color.argb(50, 180, 50, 0), 25);

		nextButton = new IconView(context, IconType.arrow_up, Color.argb(50, 0, 70, 240), 240);

		LinearLayout.LayoutParams nextParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		nextButton.setLayoutParams(nextParams);
		nextButton.setGravity(Gravity.CENTER);

		LinearLayout.LayoutParams backParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		backButton.setLayoutParams(backParams);
		backButton.setGravity(Gravity.CENTER_HORIZONTAL);

		instructionsView = new InfoSnippetView(context);

		addView(nextButton);
	}

	/**
	 * onBeforeRouteStep fires from showStep for each displayed step, onAfterRouteStep fires when a
	 * camera step animation finishes, before the index advances, and onRoutingClose fires from
	 * close with the destination.
	 */
	public interface OnRouteStepListener{
		public void onBeforeRouteStep(RouteStep step);

		public void onAfterRouteStep(RouteStep step);

		public void onRoutingClose(Location dest);
	}

	// ================Events===========================================================//

	private View.OnClickListener nextClickListener = new OnClickListener(){
		@Override
		public void onClick(View v) {

			// doStep returns false once getStep runs past the last step and yields null, so a
			// click at the end of the route closes routing.
			if (!doStep(getStep(currentStepIndex))) {
				close();
			}
		}
	};

	public void setOnRouteStepListener(OnRouteStepListener listener) {
		actionCallback = listener;
	}

	/**
	 * Advances automatically only when the current step's maneuver is exactly "Straight"; any
	 * other maneuver leaves the route waiting for a click.
	 */
	protected void doImmediateStraightStep() {
		RouteStep action = getStep(currentStepIndex);
		if (action != null && "Straight".equals(action.getManeuver())) {
			if (!doStep(action)) {
				close();
			}
		}
	}

	public RouteStep getCurrentStep() {
		// The bounds check returns null for -1 or past-the-end indexes, but steps must already be
		// set by one of the route-starting methods.
		if (currentStepIndex < steps.size() && currentStepIndex >= 0) { return steps.get(currentStepIndex);

		}
		return null;
	}

	private OnClickListener cancelClickListener = new OnClickListener(){
		@Override
		public void onClick(View v) {
			close();
		}
	};
	/**
	 * Completes each doStep animation: it reports the finished step, advances the index and shows
	 * the next step, closing routing when showStep finds no step. A cancelled animation leaves the
	 * index unchanged.
	 */
	private GoogleMap.CancelableCallback cancellableCallback = new GoogleMap.CancelableCallback(){
		public void onFinish() {

			if (actionCallback != null) {
				actionCallback.onAfterRouteStep(getStep(currentStepIndex));
			}

			currentStepIndex++;
			if (!showStep(getStep(currentStepIndex))) {
				close();
			}

		}

		public void onCancel() {}
	};

	/**
	 * Show the route using the steps and instructions
	 */
	public void turnByTurn(Route route, Location destination, GoogleMap map) {
		mode = 0;

		currentDestination = destination;
		nextButton.setOnClickListener(nextClickListener);

		int distance = route.getDistance();
		accumulatedDistance = distance;
		setVisibility(VISIBLE);
		nextButton.setType("");
		// firstStep is dereferenced without a null check, so the route must have at least one
		// collapsed step.
		steps = route.getCollapsedSteps();
		this.route = route;
		this.map = map;
		currentStepIndex = 0;
		savedCamera = map.getCameraPosition();

		RouteStep firstStep = getStep(0);
		previousStep = firstStep;

		Bitmap dot = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		currentStepLocation = new MPLocation(firstStep.getStartPoint(), destination.getName());

		// show the first step
		RouteStep action = getStep(currentStepIndex);
		// Shows only the instructions; the camera stays put until the next button triggers doStep.
		showStep(action);
	}

	public void overviewRoute(Route route, Location destination, GoogleMap map) {
		// Marker sizes come from 16 dp; the unselected icon is two thirds of it, so 48 px gives
		// (int)(48 × 0.66) = 31 px.
		int size = Convert.getPixels(16, context);
		Bitmap bmp = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.step), size, size, true);
		Bitmap bmpUnselected = Bitmap.createScaledBitmap(bmp, (int) (size * 0.66f), (int) (size * 0.66f), true);
		overviewRoute(route, destination, map, bmp, bmpUnselected);
	}

	/**
	 * Show the full route in one view with markers for start, end and each step
	 * 
	 * @param route
	 * @param destination
	 * @param map
	 * @param bmp
	 * @param bmpUnselected
	 */
	public void overviewRoute(Route route, Location destination, GoogleMap map, Bitmap bmp, Bitmap bmpUnselected) {
		mode = 2;
		currentDestination = destination;
		nextButton.setVisibility(GONE);
		int distance = route.getDistance();
		accumulatedDistance = distance;
		setVisibility(VISIBLE);
		nextButton.setVisibility(GONE);
		steps = route.getCollapsedSteps();
		this.route = route;
		this.map = map;
		currentStepIndex = 0;
		savedCamera = map.getCameraPosition();
		RouteStep firstStep = getStep(0);
		previousStep = firstStep;

		currentStepLocation = new MPLocation(firstStep.getStartPoint(), destination.getName());
		// The start-of-step marker uses the larger bitmap; it is not stored in actionLocations,
		// and close removes it separately.
		currentStepLocation.setMarker(map.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.fromBitmap(bmp)).position(currentStepLocation.getGLatLng()).anchor(.5f, .5f).flat(true)));

		// add a marker for each step
		int prevZIndex = -99;
		for (int i = 0; i < steps.size(); i++) {
			RouteStep step = steps.get(i);
			Location actionLocation = new MPLocation(step.getStartPoint(), null);
			MarkerOptions options = new MarkerOptions().icon(BitmapDescriptorFactory.fromBitmap(bmpUnselected)).position(actionLocation.getGLatLng()).anchor(.5f, .5f).flat(true);

			// the first icon should be different
			if (i == 0) {
				options.icon(BitmapDescriptorFactory.fromResource(R.drawable.start_icon));
				options.flat(false);
				options.anchor(.5f, .9f);

				options.title("Start");
			}

			// prevZIndex starts at -99, so the first step is relabelled "Up" whenever its z index
			// exceeds -99. For z indexes 0, 0, 1 the steps become Up, unchanged, Up. This
			// overwrites the step's maneuver, which showStep later reads.
			if (step.getStartPoint().getZIndex() != prevZIndex) {
				if (step.getStartPoint().getZIndex() > prevZIndex) {
					step.setManeuver("Up");
				} else {
					step.setManeuver("Down");
				}
			}
			prevZIndex = step.getStartPoint().getZIndex();
			// Markers are appended in step order, so actionLocations index i corresponds to steps
			// index i.
			actionLocation.setMarker(map.addMarker(options));

			actionLocations.add(actionLocation);
		}

		// add icons for every elevator, steps and escalators
		for (RouteStep step : steps) {
			String highway = step.getHighway();
			if (highway != null && !highway.equalsIgnoreCase("footway")) {

				for (int i = 0; 				i < actionFileId.length;

				i++
				) {
					if (step.getHighway().equalsIgnoreCase(actionName[i])) {
						Location actionLocation = new MPLocation(step.getStartPoint(), null);
						MarkerOptions options = new MarkerOptions().icon(null).position(actionLocation.getGLatLng()).anchor(.5f, .5f).flat(true);
						options.icon(BitmapDescriptorFactory.fromResource(actionFileId[i]));
						actionLocation.setMarker(map.addMarker(options));
						actionLocations.add(actionLocation);
					}
				}
			}
		}

		Location endLocation = new MPLocation(firstStep.getStartPoint(), destination.getName());
		// The destination marker goes at the end point of the last route leg, and it is added
		// last.
		LatLng destPos = ((RouteLeg) route.getRouteLegs().get(route.getRouteLegs().size() - 1)).getEndPoint().getGLatLng();
		endLocation.setMarker(map.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.drawable.dest_icon)).position(destPos).anchor(.5f, .9f).title(destination.getName())));

		actionLocations.add(endLocation);
	}

	/**
	 * Display the route and have the view follow the user's position as he walks
	 */
	public void realtimeNavigation(Route route, Location destination, GoogleMap map) {
		mode = 1;

		currentDestination = destination;

		int distance = route.getDistance();
		accumulatedDistance = distance;
		setVisibility(VISIBLE);
		nextButton.setType("");
		steps = route.getCollapsedSteps();
		this.route = route;
		this.map = map;
		currentStepIndex = 0;
		savedCamera = map.getCameraPosition();
		RouteStep firstStep = getStep(0);
		currentStepLocation = new MPLocation(firstStep.getStartPoint(), destination.getName());
		// Draws the first step's location on its own floor before any step instructions appear.
		currentStepLocation.updateView(map, currentStepLocation.getFloorIndex());
		previousStep = firstStep;

		RouteStep action = getStep(currentStepIndex);

		// Starts the camera animation; its completion callback advances to step 1 and shows it, so
		// realtime mode begins the same way as a turn-by-turn click.
		doStep(action);
	}

	/**
	 * Display the instructions planned for the specified step
	 * 
	 * @param step
	 * @return true if the step was shown
	 */
	public boolean showStep(RouteStep step) {
		// Picks the icon in this order: with no maneuver, a z-index change against previousStep;
		// then Left or Right variants, Start, Up or Down. Instruction text containing "left" or
		// "right" then overrides it, and "right" wins when both appear. The numbers passed to the
		// instruction panel are slot positions.
		boolean ret = false;
		// step instructions, distance, and maneuver
		if (step != null) {
			ret = true;
			displayedStep = step;

			String actionIconType = IconType.arrow_up;
			String m = step.getManeuver();
			if (m == null) {
				// indicate level changes if no maneuver for this step
				if (step.getStartPoint().getZIndex() > previousStep.getStartPoint().getZIndex()) {
					actionIconType = IconType.level_up;
				} else if (step.getStartPoint().getZIndex() < previousStep.getStartPoint().getZIndex()) {
					actionIconType = IconType.level_down;
				}
			} else if (m.equals("Left") || m.equals("LeftUp") || m.equals("LeftDown")) {
				actionIconType = IconType.arrow_left;
			} else if (m.equals("Right") || m.equals("RightUp") || m.equals("RightDown")) {
				actionIconType = IconType.arrow_right;
			}

			else if (step.getManeuver().equals("Start")) {
				actionIconType = IconType.arrow_up;
			} else if (step.getManeuver().equals("Up")) {
				actionIconType = IconType.level_up;
			} else if (step.getManeuver().equals("Down")) {
				actionIconType = IconType.level_down;
			}

			currentStepLocation.setPoint(step.getStartPoint());

			instructionsView.attachLocation(currentStepLocation, false);

			String remainDist = "";
			// Sums rounded distances from this step to the end; steps of 12.4, 30.6 and 7 m
			// starting at index 0 give 12 + 31 + 7 = 50, and the flag icon appears only when the
			// total is above zero.
			int remainingDist = getRemainingDistance(step);
			if (remainingDist > 0) {
				remainDist = remainingDist + " m";
				instructionsView.insertIcon(IconType.flag_checkered, 1);
			}

			instructionsView.setText(remainDist, 4);

			if (step.getHtmlInstructions() != null) {

				instructionsView.setText(Html.fromHtml(step.getHtmlInstructions()), 5);
				if (step.getHtmlInstructions().contains("left")) {
					actionIconType = IconType.arrow_left;

				}
				if (step.getHtmlInstructions().contains("right")) {
					actionIconType = IconType.arrow_right;
				}
			}
			instructionsView.insertIcon(actionIconType, 0);

			nextButton.setType(actionIconType);

			String dist = "";
			if (step.getDistance() > 0) {
				dist = (int) step.getDistance() + " m";
			}
			instructionsView.setText(dist, 3);

			currentStepLocation.setVisible(true);

			// The compound assignment truncates to int, so 120 - 45.5 leaves 74.
			accumulatedDistance -= step.getDistance();
			if (accumulatedDistance < 0) {
				accumulatedDistance = 0;
			}

			if (actionCallback != null) {
				actionCallback.onBeforeRouteStep(step);
			}

			// Updated last so that the next call compares z indexes against this step.
			previousStep = step;
		}

		return ret;
	}

	/**
	 * Move the camera according to the current action.
	 * 
	 * @param action
	 * @return true if the camera was moved
	 */
	public boolean doStep(RouteStep action) {
		boolean ret = false;

		if (action != null) {
			ret = true;

			LatLng target = map.getCameraPosition().target;
			float bearing = map.getCameraPosition().bearing;

			if (currentStepIndex < steps.size() - 1) {
				target = steps.get(currentStepIndex + 1).getStartPoint().getGLatLng();
			}

			CameraPosition cameraPosition = new CameraPosition.Builder().target(target).zoom(24).tilt(90).bearing(bearing
							).build();

			map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), cancellableCallback);
		}

		return ret;
	}

	private int getRemainingDistance(RouteStep action) {
		int dist = 0;
		// The start position is found with indexOf, so the step must be an element of steps.
		int index = steps.indexOf(action);
		for (int i = index; i < steps.size(); i++) {
			dist += Math.round(steps.get(i).getDistance());
		}

		return dist;
	}

	/**
	 * Fills the map container; the instruction panel is added to the same container after this
	 * view, on top of it.
	 */
	public void addToView(ViewGroup googleMapView) {

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

		setLayoutParams(params);
		googleMapView.addView(this);
		instructionsView.addToView(googleMapView);

	}

	public void close() {
		// The visibility check makes repeated calls no-ops, since the first call sets GONE. The
		// camera flattens and zooms out one level from wherever it currently is.
		if (getVisibility() != GONE) {
			CameraPosition pos = map.getCameraPosition();

			CameraPosition newPos = new CameraPosition.Builder().tilt(0).zoom(pos.zoom - 1).target(pos.target).bearing(pos.bearing).build();
			map.animateCamera(CameraUpdateFactory.newCameraPosition(newPos));

			setVisibility(GONE);
			setOnClickListener(null);
			mode = -1;

			instructionsView.setVisibility(GONE);
			if (currentStepLocation != null && currentStepLocation.getMarker() != null) {
				currentStepLocation.getMarker().remove();
			}

			if (actionCallback != null) {
				// The listener is notified before the overview markers are removed and the list is
				// cleared.
				actionCallback.onRoutingClose(currentDestination);
			}

			if (actionLocations != null) {
				for (Location l : actionLocations) {
					if (l.getMarker() != null) {
						l.getMarker().remove();
					}
				}
				actionLocations.clear();
			}

		}
	}

	// ==================Positioning==================================================================

	/**
	 * Stores the user's current position.
	 * 
	 * @param currentPosition
	 *            The user's current position.
	 */
	public void setCurrentPosition(PositionUpdate currentPosition) {
		this.currentPosition = currentPosition;
	}

	private List<RouteStep> getRealtimeSteps(Point point) {
		// steps starting within 10 meters of the point
		List<RouteStep> realtimeSteps = new ArrayList<RouteStep>();
		for (RouteStep step : steps) {
			// The distance is truncated to int before the comparison, so a step 10.9 m away still
			// counts as within 10 m.
			if ((int) (point.distanceTo(step.getStartPoint())) <= 10) {
				realtimeSteps.add(step);
			}
		}

		return realtimeSteps;
	}

	private RouteStep getStep(int i) {
		// Out-of-range indexes return null, which doStep and showStep treat as the end of the
		// route.
		if (i < steps.size() && i >= 0) { return steps.get(i);

		}

		return null;

	}

	@Override
	public void onPositionUpdate(PositionResult pos) {
		// Position updates act only in realtime mode; the other modes ignore them.
		if (mode == 1) {

			// The camera follows the reported point with the heading rotated by 90 degrees.
			CameraPosition cameraPosition = new CameraPosition.Builder().target(pos.getPoint().getGLatLng()).bearing((float) pos.getHeadingDegrees() + 90).zoom(24).tilt(90).build();

			if (displayedStep != null && (int) (displayedStep.getStartPoint().distanceTo(pos.getPoint())) > 10) {
				displayedStep = null;
				instructionsView.detach();
			}

			map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
			currentRealtimeSteps = getRealtimeSteps(pos.getPoint());

			// Only the first nearby step is shown, because showStep sets displayedStep and the
			// null check then skips the rest.
			for (RouteStep action : currentRealtimeSteps) {
				if (displayedStep == null) {
					showStep(action);
				}
			}
		}
	}

	/**
	 * Zooms in even when no marker matches. The marker's position in actionLocations is used as a
	 * step index, so only per-step markers select a step; icon and destination markers fall past
	 * steps.size() and are ignored.
	 */
	public void showStep(Marker marker) {
		int index = -1;
		int count = -1;
		map.animateCamera(CameraUpdateFactory.zoomTo(24));
		for (Location loc : actionLocations) {
			++count;
			if (marker.equals(loc.getMarker())) {
				index = count;
				break;
			}
		}

		if (index >= 0 && index < steps.size()) {
			showStep(steps.get(index));
		}
	}

	@Override
	public void onPositionFailed(PositionProvider p) {}

	@Override
	public void onPositioningStarted(PositionProvider p) {}

}
