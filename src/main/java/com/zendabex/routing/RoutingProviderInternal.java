/*
 * Describes a routing backend: route queries, multi-destination and matrix queries, containment
 * checks, and settings for restrictions, time and travel mode. Every query method is void, so
 * results arrive only through the three listener types set by the setters at the end.
 */
package com.zendabex.routing;

import com.zendabex.models.Point;

import java.util.Calendar;
import java.util.List;

public interface RoutingProviderInternal {
    void addRouteRestriction(String query);

    void clearRouteRestrictions();

    void query(Point startCoord, Point endCoord, String method);

    void queryMultipleDestinations(Point startCoord, final List<Point> coordList);

    void getMatrixExternal(List<Point> froms, List<Point> tos);

    void getMatrix(String uuid, final List<Point> froms, final List<Point> tos, final String method);

    void contains(List<Point> points);

    void setDateTime(Calendar date, boolean isDeparture);

    void setTravelMode(String mode);

    void setOnContainsResultListener(OnDirectionContainsResultListener onContainsResultListener);

    void setOnDirectionMatrixResultListener(OnDirectionMatrixResultListener onDirectionMatrixResultListener);

    void setOnRouteResultListener(OnRouteResultListener onRouteResultListener);
}
