/*
 * Declares route queries between points and the settings that shape them: travel mode,
 * restrictions and a date with its meaning.
 */
package com.zendabex.routing;

import com.zendabex.models.Point;

import java.util.Calendar;
import java.util.List;

/**
 * Queries return nothing; routes reach the listener set with setOnRouteResultListener.
 */
public interface RoutingProvider {
    void setOnRouteResultListener(OnRouteResultListener listener);

    void query(Point from, Point to);

    void queryMultipleDestinations(Point from, List<Point> destinations);

    void setTravelMode(String travelMode);

    void addRouteRestriction(String restriction);

    /**
     * Drops every restriction added with addRouteRestriction.
     */
    void clearRouteRestrictions();

    void setDateTime(Calendar date, boolean isDeparture);
}
