/*
 * One leg of a route: its total distance and duration, its start and end coordinates, and the
 * ordered steps it is made of. getPoints joins the points of every step into one list in step
 * order.
 */
package com.zendabex.routing;

import com.zendabex.models.Point;

import java.util.ArrayList;
import java.util.List;

public class RouteLeg {

    private RouteProperty distance;
    private RouteProperty duration;
    private RouteCoordinate start_location;
    private RouteCoordinate end_location;

    private List<RouteStep> steps;


    public float getDuration() {
        return duration.getValue();
    }



    public float getDistance() {
        return distance.getValue();
    }

    public List<RouteStep> getSteps() {
        return steps;
    }


    public List<Point> getPoints() {
        List<Point> points = new ArrayList<>();
        for(RouteStep step : steps) {
            points.addAll(step.getPoints());
        }
        return points;
    }

    public Point getStartPoint() {
        // Builds a new Point on each call from the stored coordinate, carrying its z index as the
        // third value.
        return new Point(start_location.getLat(), start_location.getLng(), start_location.getzIndex());
    }

    public Point getEndPoint() {
        return new Point(end_location.getLat(), end_location.getLng(), end_location.getzIndex());
    }


}
