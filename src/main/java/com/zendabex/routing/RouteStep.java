/*
 * One step of a route leg: its geometry, instruction text, travel mode, maneuver and measured
 * values. Start and end points fall back to the first and last geometry coordinates, and
 * replaceGeometryWithPolyline can overwrite the geometry with the points of the step's polyline.
 */
package com.zendabex.routing;

import com.zendabex.models.Point;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class RouteStep {
    private RouteProperty distance;
    private RouteProperty duration;
    private RouteCoordinate start_location;
    private RouteCoordinate end_location;
    private List<RouteCoordinate> geometry;
    private String travel_mode;
    private String html_instructions;
    private RoutePolyline polyline;
    private String highway;
    private String maneuver;

    public String getHighway() {
        return highway;
    }

    public String getManeuver() {
        return maneuver;
    }
    public void setManeuver(String maneuver) {
        this.maneuver = maneuver;
    }

    public Point getStartPoint() {
        // A missing start is taken from the first geometry coordinate and kept in the field, so
        // later calls reuse it even if the geometry is replaced afterwards.
        if(start_location == null)
            start_location = geometry.get(0);

        return new Point(start_location.getLat(), start_location.getLng(), start_location.getzIndex());
    }

    public Point getEndPoint() {
        // The same fallback for the end, using the last coordinate; an empty geometry would fail
        // on index -1.
        if(end_location == null)
            end_location = geometry.get(geometry.size()-1);

        return new Point(end_location.getLat(), end_location.getLng(), end_location.getzIndex());
    }

    public float getDuration() {
        return duration.getValue();
    }

    public float getDistance() {
        return distance.getValue();
    }

    public Collection<? extends Point> getPoints() {
        List<Point> points = new ArrayList<>();
        if(geometry != null) {
            for(RouteCoordinate c : geometry) {
                points.add(new Point(c.getLat(), c.getLng(), c.getzIndex()));
            }
        } else {
            points.add(new Point(start_location.getLat(), start_location.getLng(), start_location.getzIndex()));
        }
        return points;
    }

    public String getHtmlInstructions() {
        return html_instructions;
    }

    public String getTravelMode() {
        if(travel_mode == null) {
            // The default is stored in the field, while the returned value is lowercased each
            // time; a stored "WALKING" comes back as "walking".
            travel_mode = "walking";
        }
        return travel_mode.toLowerCase();
    }

    public RoutePolyline getPolyline() {
        return polyline;
    }

    public void replaceGeometryWithPolyline() {

        if(polyline != null) {
            List<Point> pointList = polyline.getPoints();
            // Any earlier geometry is discarded, and the new list keeps the polyline's point
            // order.
            geometry = new ArrayList<RouteCoordinate>(pointList.size());
            for(int i = 0; i < pointList.size(); i++) {
                geometry.add(i, new RouteCoordinate(pointList.get(i)));
            }
        }
    }
}
