package com.zendabex.routing;

import com.zendabex.models.Point;

/**
 * A route position as {"lat", "lng", "zIndex"}; zIndex is the floor.
 */
public class RouteCoordinate {
    private double lat;
    private double lng;
    private double zIndex;

    public RouteCoordinate(Point point) {
        lat = point.lat();
        lng = point.lng();
        zIndex = point.z();
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }

    public double getzIndex() {
        return zIndex;
    }
}
