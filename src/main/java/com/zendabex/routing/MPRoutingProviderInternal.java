/*
 * Sends routing requests over HTTP and hands the parsed results to listeners. query uses the
 * internal directions template when a graph id is given and the external one otherwise. It adds a
 * transit time when needed and, for external calls only, a signature or key, then parses the first
 * route in the loader callback. The travel mode, restriction and date setters drop the single
 * cached query, so the next query goes to the network, while a repeat with equal endpoints and
 * graph id is answered from that cache. getMatrix, getMatrixExternal and contains build their own
 * URLs and report to their own listeners.
 */
package com.zendabex.routing;

import android.text.format.DateFormat;

import com.zendabex.debug.dbglog;
import com.zendabex.mapcontrol.MapControl;
import com.zendabex.models.Point;
import com.zendabex.util.JsonUtil;
import com.zendabex.util.uri.URITemplate;
import com.zendabex.util.uri.UrlLoader;
import com.zendabex.util.uri.UrlSigner;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Builds directions, distance-matrix and contains requests and loads them through UrlLoader.
 * Results go to the registered listeners, and the last successful route is cached for its from/to
 * pair and graph id.
 */
public class MPRoutingProviderInternal implements RoutingProviderInternal {

	/**
	 * Server key for external calls; null when none was given or when it equals the literal
	 * rejected in setKey.
	 */
	private String key;
	/**
	 * Non-null only when a client id was given; when present, it signs external URLs instead of
	 * the key being appended.
	 */
	private UrlSigner urlSigner;
	/**
	 * Sent as the mode parameter on every directions request; the value "transit" also adds a
	 * departure or arrival time to the URL.
	 */
	private String travelMode = "walking";

	private OnRouteResultListener listener;
	private OnDirectionContainsResultListener containsResultListener;
	private OnDirectionMatrixResultListener matrixResultListener;

	private JsonUtil jsonUtil;

	/**
	 * Placeholders in braces are filled from the parameter map by URITemplate.generate; only the
	 * internal template carries rounded floor levels and one avoid value.
	 */
	private static String queryUrlTemplateInternal = "https://api.mapsindoors.com/{solutionId}/api/directions/{graphId}?origin={fromLat},{fromLng},{fromLevel}&destination={toLat},{toLng},{toLevel}&mode={mode}&avoid={avoids}";
	private static String queryUrlTemplateExternal = "https://maps.googleapis.com/maps/api/directions/json?" +
			"origin={fromLat},{fromLng}&destination={toLat},{toLng}&mode={mode}";

	/**
	 * Ends at the query separator; contains appends one point=...& pair per point after
	 * generation.
	 */
	private static String containsUrlTemplate = "https://api.mapsindoors.com/{solutionId}/api/directions/contains?";

	private static String matrixUrlTemplate = "https://api.mapsindoors.com/{solutionId}/api/distancematrix/{venue}"
			+ "?graphId={graphId}&origins={origins}&destinations={destinations}";

	private static String matrixUrlExternTemplate = "https://maps.googleapis.com/maps/api/distancematrix/json" +
			"?origins={origins}&destinations={destinations}";

	/**
	 * When this is null at the first transit query, it is set to that moment and kept, so later
	 * transit queries reuse that same time until setDateTime replaces it.
	 */
	private Calendar dateTime;
	private boolean dateIsDeparture;

	/**
	 * Holds zero or one restriction; only the first element is sent, as the avoids parameter, and
	 * "none" is sent when the array is empty.
	 */
	private String[] avoids;

	/**
	 * Cache entry pairing a parsed result with the endpoints and graph id that produced it;
	 * graphId is assigned after construction and stays null for external routes.
	 */
	public class MPRoutingQuery {

		public RouteResult routeResult;
		public Point from;
		public Point to;
		public String graphId;

		public MPRoutingQuery(RouteResult result, Point from, Point to) {
			routeResult = result;
			this.from = from;
			this.to = to;
		}
	}

	/**
	 * Single-entry cache read by query and cleared by the travel mode, restriction and date
	 * setters.
	 */
	private MPRoutingQuery cachedQuery;

	public MPRoutingProviderInternal(String clientId, String key) {

		jsonUtil = new JsonUtil();

		avoids = new String[0];

		setKey(clientId, key);
	}

	/**
	 * A client id of length zero is treated as absent, so a signer is built only for a non-empty
	 * id, and it receives the possibly null key.
	 */
	private void setKey(String clientId, String key) {

		if (clientId != null && clientId.length() < 1)
			clientId = null;

		// A key equal to the literal below, ignoring case, is discarded, so it never ends up in an
		// appended key parameter.
		if (key != null) {
			if (key.equalsIgnoreCase("InsertYourServerKeyHere"))
				key = null;
		}

		this.key = key;
		urlSigner = (clientId != null) ? new UrlSigner(clientId, key) : null;
	}

	@Override
	public void setOnRouteResultListener(OnRouteResultListener listener) {
		this.listener = listener;
	}

	@Override
	public void setOnContainsResultListener(OnDirectionContainsResultListener listener) {
		containsResultListener = listener;
	}

	@Override
	public void setOnDirectionMatrixResultListener(OnDirectionMatrixResultListener listener) {
		matrixResultListener = listener;
	}

	/**
	 * Builds the internal distance-matrix URL, with origins and destinations joined by
	 * createLocationList, and passes the parsed response to the matrix listener, or null when the
	 * status is 300 or above or the body is null.
	 */
	@Override
	public void getMatrix(String venue, List<Point> origins, List<Point> destinations, String graphId) {

		URITemplate t = new URITemplate(matrixUrlTemplate);

		Map<String, String> parametersMap = new HashMap<>();

		parametersMap.put("venue", venue);
		parametersMap.put("graphId", graphId);
		parametersMap.put("origins", createLocationList(origins));
		parametersMap.put("destinations", createLocationList(destinations));
		parametersMap.put("solutionId", MapControl.getClientId());

		String queryUrl = t.generate(parametersMap);

		UrlLoader loader = new UrlLoader() {

			@Override
			public void onResult(String result, int responseCode) {

				DistanceMatrixResponse mapResult = null;

				// Any status below 300 counts as success; on failure null is still delivered
				// instead of skipping the callback.
				if (responseCode < 300 && result != null) {
					mapResult = jsonUtil.deserialize(result,
							DistanceMatrixResponse.class);
				}

				matrixResultListener.onOnDirectionMatrixResult(mapResult);
			}
		};

		loader.readUrl(queryUrl);
	}

	@Override
	public void getMatrixExternal(List<Point> origins, List<Point> destinations) {

		URITemplate t = new URITemplate(matrixUrlExternTemplate);

		Map<String, String> parametersMap = new HashMap<>();

		parametersMap.put("origins", createLocationList(origins));
		parametersMap.put("destinations", createLocationList(destinations));

		String queryUrl = t.generate(parametersMap);

		// Signing takes precedence over the key; with neither, the URL is sent with no signature
		// or key.
		if (urlSigner != null) {
			queryUrl = urlSigner.signRequest(queryUrl);
		} else if (key != null) {
			queryUrl += "&key=" + key;
		}

		UrlLoader loader = new UrlLoader() {

			@Override
			public void onResult(String result, int responseCode) {

				DistanceMatrixResponse mapResult = null;

				if (responseCode < 300 && result != null) {
					mapResult = jsonUtil.deserialize(result, DistanceMatrixResponse.class);
				}

				matrixResultListener.onOnDirectionMatrixResult(mapResult);
			}
		};

		loader.readUrl(queryUrl);
	}

	/**
	 * Joins the points' toString forms with a pipe and no trailing separator: three points give
	 * "a|b|c", and an empty list gives an empty string.
	 */
	private String createLocationList(List<Point> positions) {
		String result = "";

		for (int i = 0; i < positions.size(); i++) {
			result += positions.get(i).toString();

			if (i < positions.size() - 1) {
				result += "|";
			}
		}
		return result;
	}

	@Override
	public void contains(List<Point> points) {

		dbglog.Assert(points != null, "points == null");

		// Without a listener there is nowhere to report, so no request is made.
		if ((points == null || containsResultListener == null))
			return;

		URITemplate t = new URITemplate(containsUrlTemplate);

		Map<String, String> parametersMap = new HashMap<>();

		parametersMap.put("solutionId", MapControl.getClientId());

		String queryUrl = t.generate(parametersMap);

		// Each point becomes point=<Point.toString()>& after the ? of the template, so two points
		// yield ...contains?point=A&point=B&.
		for (Point p : points) {
			queryUrl += "point=" + p.toString() + "&";
		}

		UrlLoader loader = new UrlLoader() {

			@Override
			public void onResult(String result, int responseCode) {

				String[] resultList = null;

				if (responseCode < 300 && result != null) {
					resultList = jsonUtil.deserialize(result, String[].class);
				}

				// Checked again because the listener can be replaced or cleared between the
				// request and the response.
				if (containsResultListener != null) {
					containsResultListener.onContainsResult(resultList);
				}
			}
		};

		loader.readUrl(queryUrl);
	}

	@Override
	public void query(Point from, Point to, String graphId) {

		dbglog.Assert(from != null, "from != null");
		dbglog.Assert(to != null, "to != null");

		if (from == null || to == null)
			return;

		// Asking again for the same endpoints and graph id replays the cached result without a
		// network call.
		if (cachedQuery != null && from.equals(cachedQuery.from) && to.equals(cachedQuery.to)
				&& (graphId == null ? cachedQuery.graphId == null : graphId.equals(cachedQuery.graphId))) {
			listenerCallback(cachedQuery.routeResult);
			return;
		}

		// A graph id selects the internal service and its template; null means an external route
		// with no levels or avoids.
		boolean isInternalRoute = (graphId != null);

		URITemplate t = isInternalRoute ? new URITemplate(
				queryUrlTemplateInternal) : new URITemplate(queryUrlTemplateExternal);

		Map<String, String> parametersMap = new HashMap<>();

		if (isInternalRoute) {

			parametersMap.put("graphId", graphId);

			parametersMap.put("fromLat", Double.toString(from.lat()));
			parametersMap.put("fromLng", Double.toString(from.lng()));
			// The floor level is z rounded to the nearest integer: z 1.6 sends 2, and z -0.5 sends
			// 0.
			parametersMap.put("fromLevel", Integer.toString((int) Math.round(
					from.z())));

			parametersMap.put("toLat", Double.toString(to.lat()));
			parametersMap.put("toLng", Double.toString(to.lng()));
			parametersMap.put("toLevel", Integer.toString((int) Math.round(
					to.z())));

			parametersMap.put("mode", travelMode);
			parametersMap.put("solutionId", MapControl.getClientId());

			String avoidsString = "none";

			if (avoids != null && avoids.length > 0) {
				avoidsString = avoids[0];
			}

			parametersMap.put("avoids", avoidsString);
		} else {
			parametersMap.put("fromLat", Double.toString(from.lat()));
			parametersMap.put("fromLng", Double.toString(from.lng()));
			parametersMap.put("toLat", Double.toString(to.lat()));
			parametersMap.put("toLng", Double.toString(to.lng()));
			parametersMap.put("mode", travelMode);
		}

		String queryUrl = t.generate(parametersMap);

		// The transit time is appended after template generation, so it follows all other query
		// parameters.
		if (travelMode.equalsIgnoreCase("transit")) {
			if (dateTime == null) {
				dateTime = GregorianCalendar.getInstance();
			}

			// The chosen instant is converted to UTC and formatted to the minute: 14:05 local time
			// in a UTC+2 zone becomes ...T12:05Z.
			Calendar utcTime = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			utcTime.setTimeInMillis(dateTime.getTimeInMillis());
			String nowAsISO = DateFormat.format("yyyy-MM-dd'T'HH:mm'Z'",
					utcTime).toString();

			if (dateIsDeparture)
				queryUrl += "&departure_time=" + nowAsISO;
			else
				queryUrl += "&arrival_time=" + nowAsISO;
		}

		// Only external URLs are signed or keyed; internal URLs carry the solution id in the path
		// instead.
		if (!isInternalRoute) {
			if (urlSigner != null) {
				queryUrl = urlSigner.signRequest(queryUrl);
			} else if (key != null) {
				queryUrl += "&key=" + key;
			}
		}

		UrlLoader loader = new UrlLoader() {

			@Override
			public void onResult(String result, int responseCode) {
				// A status of 300 or above, a result without routes, or any exception while
				// parsing ends the callback without calling the listener and without caching.
				if (responseCode < 300) {
					try {
						RouteResult map_result = jsonUtil.deserialize(result,
								RouteResult.class);
						if (map_result != null && map_result.getRoutes() != null && map_result.getRoutes().size() > 0) {
							// Only the first route goes to the listener, but the whole parsed
							// result is cached.
							Route route = map_result.getRoutes().get(0);

							if (!isInternalRoute) {

								//  Replace the Google step geometry with a simple polyline
								for (RouteLeg leg : route.getRouteLegs()) {
									for(RouteStep step : leg.getSteps()){
										step.replaceGeometryWithPolyline();
									}
								}

							}

							// The result is cached before the listener check, so a repeat query
							// for the same endpoints replays it even if no listener was set at
							// this point.
							MPRoutingQuery newQuery = new MPRoutingQuery(map_result, from, to);
							newQuery.graphId = graphId;
							storeRoute(newQuery);

							if (listener != null) {

								if (route != null) {
									// Attaches the restriction array that is current at callback
									// time.
									route.setRestrictions(avoids);
								}
								listener.onRouteResult(route);
							}
						}

					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			}
		};

		loader.readUrl(queryUrl);
	}

	@Override
	public void queryMultipleDestinations(Point from, List<Point> destinations) {
	}

	@Override
	public void setTravelMode(String mode) {
		// Only a real change, compared ignoring case, invalidates the cache; null is ignored.
		if (mode != null && !travelMode.equalsIgnoreCase(mode)) {
			travelMode = mode;
			cachedQuery = null;
		}
	}

	@Override
	public void addRouteRestriction(String restriction) {

		// Replaces any earlier restriction, so the array holds exactly one element afterwards.
		avoids = new String[1];
		avoids[0] = restriction;

		cachedQuery = null;
	}

	@Override
	public void clearRouteRestrictions() {

		// The cache is cleared only when there were restrictions to remove, so repeated calls keep
		// a cached route.
		if (avoids == null || avoids.length > 0) {

			avoids = new String[0];

			cachedQuery = null;
		}
	}

	@Override
	public void setDateTime(Calendar date, boolean isDeparture) {
		dateTime = date;
		dateIsDeparture = isDeparture;

		cachedQuery = null;
	}

	/**
	 * Replays a cached result through the same first-route path as a live response and reapplies
	 * the current restrictions.
	 */
	private void listenerCallback(RouteResult result) {


		if (result != null && result.getRoutes() != null && result.getRoutes().size() > 0) {

			Route route = result.getRoutes().get(0);

			if (listener != null && route != null) {
				route.setRestrictions(avoids);
				listener.onRouteResult(route);
			}
		}
	}

	/**
	 * Public, so a result can be placed in the cache from outside; the next query with matching
	 * from, to and graphId is answered with it.
	 */
	public void storeRoute(MPRoutingQuery route) {
		cachedQuery = route;
	}
}
