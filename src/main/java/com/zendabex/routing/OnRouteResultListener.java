package com.zendabex.routing;

/**
 * Receives the route a routing provider found.
 */
public interface OnRouteResultListener {
    void onRouteResult(Route route);

    void onRoutingInfoResult(Object routeInfo);
}
