/*
 * Draws a route's legs on a Google map as pairs of polylines and recolors them to highlight the
 * whole route, a single leg, or the legs on one floor. addToMap builds one fill line and one wider
 * stroke line per leg and stores them at the same index in two parallel lists, which
 * showRoutePart, showFullRoute, removeFromMap and getFullPath all walk. The legs can also be
 * flattened into a vertex list or an action list.
 */
package com.zendabex.routing;

import android.graphics.Color;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.zendabex.models.Point;

import java.util.ArrayList;
import java.util.List;

public class RouteDepr  {
    /**
     * The fill and stroke for leg i both sit at index i; only addToMap fills these lists and only
     * removeFromMap empties them.
     */
    private List<Polyline> polylines = new ArrayList<>();
    private List<Polyline> polylineStrokes = new ArrayList<>();
    /**
     * Active colors have alpha aa and inactive ones 22, so dimmed legs stay faintly visible
     * instead of vanishing.
     */
    private static int activePolylineColor = Color.parseColor("#aa0044ee");
    private static int deactivePolylineColor = Color.parseColor("#220044ee");

    private static int activePolylineStrokeColor = Color.parseColor("#aaffffff");
    private static int deactivePolylineStrokeColor = Color.parseColor("#22ffffff");


    private double[] to;
    private double[] from;
    private double[] bBox;
    private List<RouteLegDepr> routeLegs;
    private RouteInstructions instructions;
    private double distance;
    private double duration;
    private int time;
    /**
     * Advanced before use by showNextRoutePart, so starting from 0 the first call highlights part
     * 1; nothing bounds it, and past the last leg every leg ends up dimmed.
     */
    private int currentRoutePartIndex = 0;

    public double[] getTo() {
        return to;
    }
    public Point getToPoint() {
        // to[1] is passed first and to[0] second, the reverse of the array order, matching Point's
        // latitude-first constructor as used elsewhere.
        return new Point(to[1], to[0]);
    }


    public double[] getFrom() {
        return from;
    }
    public Point getFromPoint() {
        return new Point(from[1], from[0]);
    }
    public double[] getBBox() {
        return bBox;
    }
    public double getDistance() {
        return distance;
    }
    public int getTime() {
        return time;
    }
    public RouteInstructions getInstructions() {
        return instructions;
    }



    public List<Polyline> addToMap(GoogleMap map, int floorIndex) {
        // Clearing first keeps repeated calls from leaving older polylines on the map and from
        // misaligning the indexes.
        removeFromMap();
        for(RouteLegDepr leg : routeLegs) {
            PolylineOptions lineOptions = new PolylineOptions()
                    .width(10).color(deactivePolylineColor).zIndex(99);
            // The stroke is 4 wider and has the lower zIndex, so it draws beneath the fill and
            // shows as a 2-pixel border on each side.
            PolylineOptions strokeOptions = new PolylineOptions()
                    .width(14).color(deactivePolylineStrokeColor).zIndex(77);

            // Only legs whose z level equals floorIndex start bright; all others start dimmed.
            if(floorIndex == leg.getZLevel()) {
                lineOptions.color(activePolylineColor);
                strokeOptions.color(activePolylineStrokeColor);
            }

            for(Point p : leg.getPoints()) {
                lineOptions.add(p.getGLatLng());
                strokeOptions.add(p.getGLatLng());
            }
            Polyline line = map.addPolyline(lineOptions);
            Polyline stroke = map.addPolyline(strokeOptions);
            polylines.add(line);
            polylineStrokes.add(stroke);
        }
        // Returns the live internal list, so a later removeFromMap or addToMap empties or changes
        // what the caller holds.
        return polylines;
    }

    public List<Polyline> addToMap(GoogleMap map) {
        // Integer.MIN_VALUE as the floor means, in practice, no leg matches, so the whole route
        // starts dimmed.
        return addToMap(map, Integer.MIN_VALUE);
    }

    public void showFullRoute() {
        if (polylines != null) {
            for (Polyline l : polylines) {
                l.setColor(activePolylineColor);
            }
            for (Polyline l : polylineStrokes) {
                l.setColor(activePolylineStrokeColor);
            }
        }
    }

    public void showRoutePart(int part) {
        if(polylines != null) {
            for(Polyline l : polylines) {
                l.setColor(deactivePolylineColor);
            }
            for(Polyline l : polylineStrokes) {
                l.setColor(deactivePolylineStrokeColor);
            }
            // An out-of-range part, including a negative one, leaves every leg dimmed instead of
            // throwing.
            if(part >= 0 && part < polylines.size()) {
                polylines.get(part).setColor(activePolylineColor);
                polylineStrokes.get(part).setColor(activePolylineStrokeColor);
            }
        }
    }

    public void removeFromMap() {
        if (polylines != null) {
            for (Polyline l : polylines) {
                l.remove();
            }
            for (Polyline l : polylineStrokes) {
                l.remove();
            }
            polylines.clear();
            polylineStrokes.clear();
        }
    }

    public void showNextRoutePart() {
        showRoutePart(++currentRoutePartIndex);
    }


    public List<RouteVertex> getAsRouteVertexList() {
        List<RouteVertex> points = new ArrayList<>();
        for(RouteLegDepr leg : routeLegs) {
            for(Point p : leg.getPoints()) {
                // A point that fails to convert is logged and skipped, so the result can hold
                // fewer vertices than the legs have points.
                try {
                    points.add(new RouteVertex(p.lat(), p.lng(), p.z()));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return points;
    }

    public List<RouteAction> getCollapsedActions() {

        List<RouteAction> cActions = new ArrayList<>();
        for (RouteLegDepr leg : routeLegs) {
            cActions.addAll(leg.getActions());
        }
        return cActions;
    }

    public double getDuration() {
        return duration;
    }

    public List<LatLng> getFullPath() {
        // Read back from the drawn polylines, so the path is empty before addToMap and after
        // removeFromMap.
        List<LatLng> path = new ArrayList<>();
        for(Polyline line : polylines) {
            path.addAll(line.getPoints());
        }
        return path;
    }
}
