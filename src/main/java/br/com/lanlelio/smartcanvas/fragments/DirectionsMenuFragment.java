package br.com.lanlelio.smartcanvas.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.lanlelio.smartcanvas.activities.MapsIndoorsActivity;

import com.google.android.gms.maps.GoogleMap;
import com.zendabex.mapcontrol.MapControl;
import com.zendabex.mapcontrol.OnFloorUpdateListener;
import com.zendabex.models.Building;
import com.zendabex.models.Floor;
import com.zendabex.models.Location;
import com.zendabex.routing.MPRoutingProvider;
import com.zendabex.routing.OnRouteResultListener;
import com.zendabex.routing.Route;

import java.util.Calendar;
import java.util.Locale;

/**
 * The directions panel under the indoor map: asks MapControl for a route, then shows where it goes,
 * its length and walking time, and the building and floor the map shows. Hidden until a route
 * arrives.
 */
public class DirectionsMenuFragment extends Fragment implements OnFloorUpdateListener {
	private MapsIndoorsActivity mActivity;
	private OnRouteResultListener mOnRouteResultListener;
	private Location mDestination;

	private View mPanel;
	private TextView mRouteText;
	private TextView mFloorText;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LinearLayout panel = new LinearLayout(inflater.getContext());
		panel.setOrientation(LinearLayout.VERTICAL);
		int padding = Math.round(16 * getResources().getDisplayMetrics().density);
		panel.setPadding(padding, padding / 2, padding, padding / 2);
		mRouteText = new TextView(inflater.getContext());
		mFloorText = new TextView(inflater.getContext());
		panel.addView(mRouteText);
		panel.addView(mFloorText);
		panel.setVisibility(View.GONE);
		mPanel = panel;
		return panel;
	}

	/**
	 * Binds the panel to the activity's MapControl, which draws routes on the map (the map is not
	 * touched here). MapControl gets a routing provider that also hands each route it finds to
	 * this panel.
	 */
	public void init(MapsIndoorsActivity activity, GoogleMap map) {
		mActivity = activity;
		MPRoutingProvider routingProvider = new MPRoutingProvider() {
			@Override
			public void setOnRouteResultListener(final OnRouteResultListener mapControlListener) {
				super.setOnRouteResultListener(new OnRouteResultListener() {
					@Override
					public void onRouteResult(Route route) {
						mapControlListener.onRouteResult(route);
						showRoute(route);
					}

					@Override
					public void onRoutingInfoResult(Object routeInfo) {
						mapControlListener.onRoutingInfoResult(routeInfo);
					}
				});
			}
		};
		routingProvider.setTravelMode("walking");
		activity.getMapControl().setRoutingProvider(routingProvider);
	}

	public void setOnRouteResultListener(OnRouteResultListener listener) {
		mOnRouteResultListener = listener;
	}

	/**
	 * Same arguments as MapControl.route; the route is drawn by MapControl and reported here.
	 */
	public void route(Location origin, Location destination, String travelMode, String[] avoids, Calendar departure, Calendar arrival) {
		mDestination = destination;
		MapControl mapControl = mActivity.getMapControl();
		mapControl.route(origin, destination, travelMode, avoids, departure, arrival);
	}

	/**
	 * Called on the routing provider's thread; the panel and the listener are served on the main
	 * thread.
	 */
	private void showRoute(final Route route) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (mPanel != null && route != null) {
					// Durations are in seconds; a started minute counts as a whole one.
					int minutes = (route.getDuration() + 59) / 60;
					String name = mDestination != null && mDestination.getName() != null ? mDestination.getName() : "";
					mRouteText.setText(String.format(Locale.getDefault(), "%s\n%d m · %d min", name, route.getDistance(), minutes));
					mPanel.setVisibility(View.VISIBLE);
				}
				if (mOnRouteResultListener != null) {
					mOnRouteResultListener.onRouteResult(route);
				}
			}
		});
	}

	/**
	 * Called by MapControl on the main thread after a floor switch; a null building shows nothing.
	 */
	@Override
	public void onFloorUpdate(Building building, int floor) {
		if (mFloorText == null || building == null) {
			return;
		}
		Floor shown = building.getFloorByZIndex(floor);
		String floorName = shown != null ? shown.getDisplayName() : String.valueOf(floor);
		mFloorText.setText(String.format("%s · %s", building.getName(), floorName));
	}
}
