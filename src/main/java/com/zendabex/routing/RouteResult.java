package com.zendabex.routing;

import java.util.List;

/**
 * A directions response: the routes found, best first.
 */
public class RouteResult {
    private List<Route> routes;

    public List<Route> getRoutes() {
        return routes;
    }
}
