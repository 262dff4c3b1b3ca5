/*
 * Plans a route between two points that may lie inside indoor venue graphs or outdoors, splitting
 * the trip at the venue entry point that gives the shortest total time. query uses graph
 * membership to choose a direct route, a route through one venue, or a route between two venues.
 * For venue trips it requests duration matrices, and matrixResultReciever picks the best entry
 * point or points once every needed matrix is present, then requests leg routes that
 * routeResultReciever joins into one Route for the listener. Partial results are held in instance
 * fields under a class-wide lock and are combined in whatever order they arrive. The last direct
 * route is cached until a setting change clears it.
 */
package com.zendabex.routing;

import com.zendabex.debug.dbglog;
import com.zendabex.mapcontrol.MapControl;
import com.zendabex.models.GraphDetail;
import com.zendabex.models.Point;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class MPRoutingProvider implements RoutingProvider
{ 
    /**
     * Shape of a venue trip; it decides how many matrices and legs must be collected before a
     * result can be built and which field each internal result fills.
     */
    private enum MatrixState
    { 
    	SINGLE_VENUE,
    	VENUE_TO_VENUE; 
    } 

	/**
	 * Static, so the credentials are shared by every provider instance and passed to each internal
	 * provider when it is created.
	 */
	private static String googleServerKey;
	private static String googleClientId;
	
    /**
     * Set by query only for venue trips; direct trips through the three-argument getRoute never
     * read it.
     */
    private MatrixState matrixState;
    /**
     * Used only for outdoor legs and matrices; indoor requests always use walking.
     */
    private String travelMode = "walking";
    private OnRouteResultListener listener;
    private String graphId;
    private String graphIdSecondary;
    /**
     * Attached to every delivered route by listenerCallback, so a cached route also picks up the
     * current restrictions.
     */
    private String[] avoids = new String[] {};
    
    /**
     * Keyed only on the from and to points, so every setter that changes routing options must
     * clear it.
     */
    private MPRoutingQuery cachedQuery;

    /**
     * Fair lock that is static, so it serialises result handling across all instances, not just
     * this one.
     */
    private static final Lock mutex = new ReentrantLock(true);
    /**
     * Partial leg routes and matrices of the trip in progress; each is reset to null once it has
     * been combined, so the next trip starts empty.
     */
    private Route internRoute;
    private Route externRoute;
    private Route internSecondaryRoute;
    private DistanceMatrixResponse internMatrix;
    private DistanceMatrixResponse internSecondaryMatrix;
    private DistanceMatrixResponse externMatrix;

	@Override
	public void setOnRouteResultListener(OnRouteResultListener listener) {
		this.listener = listener;
	}

	@Override
	public void query(final Point from, final Point to) {
	
        // A repeat of the last cached pair is answered at once, without any routing request.
        if (cachedQuery != null && from.equals(cachedQuery.from) && to.equals(cachedQuery.to)) {
            listenerCallback(cachedQuery.routeResult);
            return;
        }
        
        // Discards legs left over from an earlier trip so they cannot be joined with the new ones.
        internRoute = null;
        externRoute = null;
        internSecondaryRoute = null;

        String graphIdFrom = getGraphId(from);
        String graphIdTo = getGraphId(to);

        // Neither point is inside a venue: one outdoor route. Points in the same venue get one
        // indoor route.
        if (graphIdFrom == null && graphIdTo == null) {          
            getRoute(from, to, null);
        } else if (graphIdFrom != null && graphIdTo != null) {
            if (graphIdFrom.equalsIgnoreCase(graphIdTo)) {
                getRoute(from, to, graphIdFrom);
            } else {               
                // Three matrices are needed: origin to start-venue entries, end-venue entries to
                // destination, and start entries to end entries outdoors.
                matrixState = MatrixState.VENUE_TO_VENUE;
                graphId = graphIdFrom;
                graphIdSecondary = graphIdTo;
                List<Point> entrypointsStart = getEntryPoints(graphIdFrom);
                List<Point> entrypointsEnd = getEntryPoints(graphIdTo);                
                getMatrix(Collections.singletonList(from), entrypointsStart, from, to, true, true);
                getMatrix(entrypointsEnd, Collections.singletonList(to), from, to, true, false);
                getMatrix(entrypointsStart, entrypointsEnd, from, to, false, false);
            }
        } else {
            matrixState = MatrixState.SINGLE_VENUE;            
            
            List<Point> origins = new ArrayList<Point>();
            List<Point> destinations = new ArrayList<Point>();

            origins.add(from);
            destinations.add(to);

            // With N entry points, the origin side gives a 1 x N matrix and the destination side
            // an N x 1 matrix; insideOut records which end is indoors so the picker can index
            // them.
            if (graphIdFrom == null) {
                graphId = graphIdTo;
                List<Point> entrypointList = getEntryPoints(graphIdTo);
                getMatrix(origins, entrypointList, from, to, false, false);
                getMatrix(entrypointList, destinations, from, to, true, false);
            } else {
                graphId = graphIdFrom;
                List<Point> entrypointList = getEntryPoints(graphIdFrom);
                getMatrix(origins, entrypointList, from, to, true, true);
                getMatrix(entrypointList, destinations, from, to, false, true);
            }
        }
	}
	
	@Override
	public void queryMultipleDestinations(Point from, List<Point> destinations) {
		
	}

	public static void setGoogleServerKey(String googleServerKey) {
	    // A placeholder key is stored as null, and setting a plain server key drops any client id.
	    MPRoutingProvider.googleServerKey = googleServerKey.equalsIgnoreCase("InsertYourServerKeyHere") ? null : googleServerKey;
	    MPRoutingProvider.googleClientId = null;
    }
	
	public static void setGoogleForWorkKey(String googleClientId, String googleForWorkKey) {
	    MPRoutingProvider.googleServerKey = googleForWorkKey.equalsIgnoreCase("InsertYourServerKeyHere") ? null : googleForWorkKey;
	    // A null or non-empty client id is kept; an empty string becomes null.
	    MPRoutingProvider.googleClientId = googleClientId == null || googleClientId.length() >= 1 ? googleClientId : null;
	}
	
	/**
	 * Requests one duration matrix; internal chooses an indoor graph matrix or an outdoor one, and
	 * the result is handed to matrixResultReciever together with the trip endpoints.
	 */
	private void getMatrix(final List<Point> origins, final List<Point> destinations, final Point origin, final Point destination, final Boolean internal, final boolean insideOut) {
	    
	    final MPRoutingProviderInternal routingProvider = new MPRoutingProviderInternal(googleClientId, googleServerKey);
	    routingProvider.setTravelMode(internal ? "walking" : travelMode);

	    // In VENUE_TO_VENUE the end venue's matrix (insideOut false) uses the secondary graph.
	    final String matrixGraphId = matrixState == MatrixState.VENUE_TO_VENUE && !insideOut ? graphIdSecondary : graphId;

		routingProvider.setOnDirectionMatrixResultListener(new OnDirectionMatrixResultListener() {
		    @Override
		    public void onOnDirectionMatrixResult(DistanceMatrixResponse matrix) {
		        // A null matrix is treated as a failure: the callback pauses about one second and
		        // reissues the same request, repeating for each null result.
		        if(matrix == null) {
		            try {
                        synchronized (this) {
                            wait(1000);
                        }
                    } catch (InterruptedException e) {
                        dbglog.Log("Timer error");
                    }
		            if(internal) {
		                routingProvider.getMatrix(matrixGraphId, origins, destinations, matrixGraphId);
		            } else {
		                routingProvider.getMatrixExternal(origins, destinations);
		            }
		        } else {
		            matrixResultReciever(matrix, internal, origin, destination, insideOut);
		        }
		    }
		});
		if(internal) {
            routingProvider.getMatrix(matrixGraphId, origins, destinations, matrixGraphId);
        } else {
            routingProvider.getMatrixExternal(origins, destinations);
        }
	}
	
	/**
	 * Stores one matrix in the slot chosen by trip shape and direction, and once all needed slots
	 * are filled picks the entry point or points with the least total duration.
	 */
	private void matrixResultReciever(DistanceMatrixResponse matrix, Boolean isInternal, Point origin, Point destination, boolean insideOut) {
	    mutex.lock();
	    try {
	    if(isInternal) {
            switch (matrixState) {
            case SINGLE_VENUE:
                internMatrix = matrix;
                break;
            default:
                if(insideOut) {
                    internMatrix = matrix;
                } else {
                    internSecondaryMatrix = matrix;
                }
                break;
            }
        } else {
            externMatrix = matrix;
        }
	    
	    // Example with three entry points and insideOut true: indoor times 60, 40, 90 and outdoor
	    // times 300, 350, 200 give totals 360, 390, 290, so index 2 wins.
	    if (matrixState == MatrixState.SINGLE_VENUE && externMatrix != null && internMatrix != null) {

	        int bestIndex = 0;
            List<Point> entryPoints = getEntryPoints(graphId);
            double duration = Double.MAX_VALUE;
            
            for (int i = 0;  i < entryPoints.size(); i++) {                    
                // insideOut true means the indoor matrix is a single row over entry points and the
                // outdoor one a single column; false swaps them.
                double internTime = insideOut ? internMatrix.rows.get(0).elements.get(i).getDuration() : internMatrix.rows.get(i).elements.get(0).getDuration();
                double externTime = insideOut ? externMatrix.rows.get(i).elements.get(0).getDuration() : externMatrix.rows.get(0).elements.get(i).getDuration();
                double totalTime = internTime + externTime;
                if (totalTime < duration) {
                    duration = totalTime;
                    bestIndex = i;
                }
            }
            // Clearing the matrices before requesting routes keeps a later matrix from triggering
            // a second selection.
            internMatrix = null;
            externMatrix = null;
            
            Point selectedEntrypoint = entryPoints.get(bestIndex);
            // The indoor leg is requested with the venue graph and the outdoor leg with a null
            // graph, which routeResultReciever uses to tell them apart.
            if (insideOut) {
                getRoute(origin, selectedEntrypoint, graphId, insideOut);
                getRoute(selectedEntrypoint, destination, null, insideOut);
            } else {
                getRoute(origin, selectedEntrypoint, null, insideOut);
                getRoute(selectedEntrypoint, destination, graphId, insideOut);
            }
	    } else if(matrixState == MatrixState.VENUE_TO_VENUE && externMatrix != null && internMatrix != null && internSecondaryMatrix != null) {
	        
	        List<Point> entryPointsStart = getEntryPoints(graphId);
            List<Point> entryPointsEnd = getEntryPoints(graphIdSecondary);
            int bestIndexStart = 0;
            int bestIndexEnd = 0;
            double duration = Double.MAX_VALUE;

            // Every start and end entry pair is tried; the total is indoor start time plus outdoor
            // link time plus indoor end time, and the smallest sum wins.
            for (int i = 0; i < entryPointsStart.size(); i++) {

                for (int j = 0; j < entryPointsEnd.size(); j++) {

                    double internTimeStart = internMatrix.rows.get(0).elements.get(i).getDuration();
                    // When the outdoor matrix has no row i, the link time counts as zero.
                    double externTime = externMatrix.rows.size() > i ? externMatrix.rows.get(i).elements.get(j).getDuration() : 0;                                               
                    double internTimeEnd = internSecondaryMatrix.rows.get(j).elements.get(0).getDuration();
                    double totalTime = internTimeStart + externTime + internTimeEnd;

                    if (totalTime < duration) {
                        duration = totalTime;
                        bestIndexStart = i;
                        bestIndexEnd = j;
                    }
                }
            }

            internMatrix = null;
            internSecondaryMatrix = null;
            externMatrix = null;

            Point selectedEntrypointStart = entryPointsStart.get(bestIndexStart);
            Point selectedEntrypointEnd = entryPointsEnd.get(bestIndexEnd);
            // The flags route the start leg to internRoute and the end leg to
            // internSecondaryRoute; the middle leg has a null graph and so fills externRoute.
            getRoute(origin, selectedEntrypointStart, graphId, true);
            getRoute(selectedEntrypointStart, selectedEntrypointEnd, null, false);
            getRoute(selectedEntrypointEnd, destination, graphIdSecondary, false);
	    }
	    } finally {
	    mutex.unlock();
	    }
    }
	
	/**
	 * Direct route for a trip that stays inside one graph or entirely outdoors; a successful
	 * result is cached and sent straight to the listener.
	 */
	private void getRoute(final Point from, final Point to, final String graphId) {	    

	    final MPRoutingProviderInternal routingProvider = new MPRoutingProviderInternal(googleClientId, googleServerKey);
	    // A graph id means indoor, which is always walked; a null id uses the chosen outdoor mode.
	    routingProvider.setTravelMode(graphId == null ? travelMode : "walking");
	    
	    routingProvider.setOnRouteResultListener(new OnRouteResultListener()
	    {
            @Override
            public void onRoutingInfoResult(Object routeInfo) { }
	        @Override
	        public void onRouteResult(Route route)
	        {
	            // Null routes are retried after a pause of about one second, with no limit on the
	            // number of attempts.
	            if(route == null) {
                    try {
                        synchronized (this) {
                            wait(1000);
                        }
                    } catch (InterruptedException e) {
                        dbglog.Log("Timer error");
                    }
                    routingProvider.query(from, to, graphId);
                } else {
    	            storeRoute(new MPRoutingQuery(route, from, to));
    	            listenerCallback(route);
	            }
	        }
	    });
	    routingProvider.query(from, to, graphId);
	}
	
	/**
	 * Requests one leg of a split trip; the result goes to routeResultReciever with the graph id
	 * and direction so it fills the right slot.
	 */
	private void getRoute(final Point from, final Point to, final String graphId, final boolean insideOut) {        

        final MPRoutingProviderInternal routingProvider = new MPRoutingProviderInternal(googleClientId, googleServerKey);
        routingProvider.setTravelMode(graphId == null ? travelMode : "walking");
        
        routingProvider.setOnRouteResultListener(new OnRouteResultListener()
        {
            @Override
            public void onRoutingInfoResult(Object routeInfo) { }
            @Override
            public void onRouteResult(Route route)
            {
                if(route == null) {
                    try {
                        synchronized (this) {
                            wait(1000);
                        }
                    } catch (InterruptedException e) {
                        dbglog.Log("Timer error");
                    }
                    routingProvider.query(from, to, graphId);
                } else {
                    routeResultReciever(route, graphId, insideOut);
                }
            }
        });
        routingProvider.query(from, to, graphId);
    }
	
	/**
	 * Collects leg routes and, when all legs of the trip are present, concatenates their legs in
	 * travel order into one Route for the listener.
	 */
	private void routeResultReciever(Route route, String graphId, boolean insideOut) {
	    mutex.lock();
	    try {
        // A non-null graph id marks an indoor leg; in a two-venue trip insideOut separates the
        // start venue from the end venue.
        boolean isInternal = graphId != null ? true : false;
        if(isInternal) {
           switch (matrixState) {
            case SINGLE_VENUE:
                internRoute = route;
                break;
            default:
                if(insideOut) {
                    internRoute = route;
                } else {
                    internSecondaryRoute = route;
                }
                break;
            }
        } else {
            externRoute = route;
        }
        
        if(matrixState == MatrixState.SINGLE_VENUE) {
            if(internRoute != null && externRoute != null) {
                List<RouteLeg> legs;
                // Origin indoors puts the indoor legs first; otherwise the outdoor legs come first
                // and the indoor legs are appended.
                if(insideOut) {
                    legs = internRoute.getRouteLegs();
                    for(RouteLeg leg : externRoute.getRouteLegs()) { legs.add(leg); }
                } else {
                    legs = externRoute.getRouteLegs();
                    for(RouteLeg leg : internRoute.getRouteLegs()) { legs.add(leg); }
                }
                internRoute = null;
                externRoute = null;
                listenerCallback(new Route(legs));
            }
        } else {
            if(internRoute != null && externRoute != null && internSecondaryRoute != null) {
                // Two-venue order is start venue, outdoor link, then end venue.
                List<RouteLeg> legs = internRoute.getRouteLegs();
                for(RouteLeg leg : externRoute.getRouteLegs()) { legs.add(leg); }
                for(RouteLeg leg : internSecondaryRoute.getRouteLegs()) { legs.add(leg); }
                internRoute = null;
                externRoute = null;
                internSecondaryRoute = null;
                listenerCallback(new Route(legs));
            }
        }
	    } finally {
        mutex.unlock();
	    }
	}
	
	/**
	 * Matches graph ids case-insensitively and returns null when no graph matches.
	 */
	private GraphDetail getGraph(String graphId) {
        for (GraphDetail graph : MapControl.getGraphDetails()) {            
            if (graph.getGraphId().equalsIgnoreCase(graphId)) {
                return graph;
            }
        }
        return null;
    }
	
	/**
	 * Returns the first graph whose area contains the point, or null, which the caller treats as
	 * outdoors.
	 */
	private String getGraphId(Point position) {
        for (GraphDetail graph : MapControl.getGraphDetails()) {            
            if (graph.contains(position)) {
                return graph.getGraphId();
            }
        }
        return null;
    }
	
	private List<Point> getEntryPoints(String graphId) {
        GraphDetail graph = getGraph(graphId);
        return graph != null ? graph.getEntryPoints() : null;
    }
	
	@Override
	public void setTravelMode(final String travelMode) {
	    // The cache is cleared only when the mode actually changes.
	    if(this.travelMode == null || !this.travelMode.equalsIgnoreCase(travelMode)) {
	        this.travelMode = travelMode;
	        cachedQuery = null;
	    }
	}

	@Override
	public void addRouteRestriction(String restriction) {        
        // Replaces any earlier restriction, so at most one is active at a time.
        avoids = new String[] { restriction };
        cachedQuery = null;
	}

	@Override
	public void clearRouteRestrictions() {
	    // Does nothing when the list is already empty, so the cache survives a redundant clear.
	    if(avoids == null || avoids.length > 0) {
	        avoids = new String[] { };
	        cachedQuery = null;
	    }
	}

    @Override
    public void setDateTime(Calendar date, boolean isDeparture) { cachedQuery = null; }
	
	/**
	 * Does nothing without a listener or with a null route; otherwise it stamps the current
	 * restrictions on the route before delivery.
	 */
	private void listenerCallback(Route route) {
	    if(listener != null && route != null) {
	        route.setRestrictions(avoids);
	        listener.onRouteResult(route);
	    }
	}
	
	public void storeRoute(MPRoutingQuery route)
    {
        cachedQuery = route;
    }
	
	/**
	 * Cache entry holding a delivered route with the endpoints it was requested for, compared by
	 * equals in query.
	 */
	public class MPRoutingQuery
    {
        public Route routeResult;
        public Point from;
        public Point to;

        public MPRoutingQuery(Route routeResult, Point from, Point to)
        {
            this.routeResult = routeResult;
            this.from = from;
            this.to = to;
        }
    }
}
