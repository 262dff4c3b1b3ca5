package com.zendabex.routing;

/**
 * Draws routes in place of MapControl's own drawing; set with MapControl.setRouteRenderer.
 */
public interface RouteRenderer {
}
