package com.zendabex.routing;

/**
 * One vertex of a route: latitude, longitude and floor.
 */
public class RouteVertex {
    private double lat;
    private double lng;
    private double z;

    public RouteVertex(double lat, double lng, double z) {
        this.lat = lat;
        this.lng = lng;
        this.z = z;
    }
}
