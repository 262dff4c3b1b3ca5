/*
 * Holds one route as ordered legs and draws it on a Google map as pairs of polylines, each a
 * coloured line over a wider stroke. addToMap splits the path into parts wherever the floor level
 * or travel mode changes and gives parts on the given level the active colours. It keeps the drawn
 * parts so that removeFromMap, showFullRoute and getFullPath can act on them. Distance, duration,
 * steps and vertices are worked out on each call by walking the legs in order.
 */
package com.zendabex.routing;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.zendabex.debug.dbglog;
import com.zendabex.models.Point;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;

public class Route {

    private String summary;
    private List<RouteLeg> legs;
    private RoutePolyline overview_polyline;
    private String[] warnings;
    private String[] restrictions;
    private int[] waypoint_order;
    private Object bounds;
    private String copyrights;

    /**
     * Parallel lists: index i in each holds the line and the stroke of the same part, because
     * addToMap always adds them together.
     */
    private List<Polyline> polylines = new ArrayList<Polyline>();
    private List<Polyline> polylineStrokes = new ArrayList<Polyline>();

    private int currentRoutePartIndex = 0;

    /**
     * Created lazily by getStyle or addToMap when unset.
     */
    private RouteDisplayStyle style;

    public Route(List<RouteLeg> legs){
        this.legs = legs;
    }

    public RouteDisplayStyle getStyle() {
        if (style == null) {
            style = new RouteDisplayStyle();
        }
        return style;
    }

    public void setStyle(RouteDisplayStyle style) {
        this.style = style;
    }

    /**
     * Total over all legs as an int, in whatever units RouteLeg reports.
     */
    public int getDuration() {
        int totalDuration = 0;
        for (RouteLeg leg : legs) {
            totalDuration += leg.getDuration();
        }

        return totalDuration;
    }

    public int getDistance() {
        int totalDistance = 0;
        for (RouteLeg leg : legs) {
            totalDistance += leg.getDistance();
        }

        return totalDistance;
    }

    /**
     * Removes any earlier drawing first, so a second call does not duplicate lines. The first leg
     * must have at least one step, whose travel mode seeds the colouring; parts are flushed while
     * the points are walked, and the last part after the loop.
     */
    public List<Polyline> addToMap(GoogleMap map, int firstLevel) {

        removeFromMap();

        if (style == null) {
            style = new RouteDisplayStyle();
        }

        // Returns a new empty list here, not the stored polylines list.
        if(legs == null){
            return new ArrayList<Polyline>();
        }

        String travelMode = legs.get(0).getSteps().get(0).getTravelMode();

        if (polylines == null) {
            polylines = new ArrayList<Polyline>();
        }

        if (polylineStrokes == null) {
            polylineStrokes = new ArrayList<Polyline>();
        }

        // Parts on firstLevel use line colour 0 (4 when walking) and stroke colour 2, other parts
        // use 1 (5 when walking) and 3; z index 99 keeps the line above its stroke at 77.
        PolylineOptions lineOptions =
                new PolylineOptions().width(style.getLineSize()).color(style.getLineColor(1)).zIndex(99);
        if (travelMode.equals("walking")) {
            lineOptions.color(style.getLineColor(5));
        }
        PolylineOptions lineStrokeOptions =
                new PolylineOptions().width(style.getLineStrokeSize()).color(style.getLineColor(3)).zIndex(77);

        if (firstLevel == legs.get(0).getStartPoint().getZIndex()) {
            lineOptions.color(style.getLineColor(0));
            lineStrokeOptions.color(style.getLineColor(2));
            if (travelMode.equals("walking")) {
                lineOptions.color(style.getLineColor(4));
            }
        }

        try {
            // -99 marks that no point has been seen yet, so the first point never counts as a
            // level change.
            int activeLevelIndex = -99;
            for (RouteLeg leg : legs) {
                String currentTravelMode = leg.getSteps().get(0).getTravelMode();
                List<Point> points = leg.getPoints();

                for (int i = 0; i < points.size(); i++) {
                    Point point = points.get(i);
                    lineOptions.add(point.getGLatLng());
                    lineStrokeOptions.add(point.getGLatLng());
                    // Start a new line part when the level or the travel mode changes
                    if (point.getZIndex() != activeLevelIndex && activeLevelIndex != -99 ||
                            !currentTravelMode.equals(travelMode)) {

                        // Updating the mode here means only the first point of a leg with a new
                        // mode causes a split.
                        travelMode = currentTravelMode;

                        // The splitting point was already added to the finished part and is added
                        // again to the new one, so parts join: levels 0,0,1,1 give a first part of
                        // three points ending on the first level-1 point and a second part of two
                        // points.
                        Polyline line = map.addPolyline(lineOptions);
                        Polyline strokeLine = map.addPolyline(lineStrokeOptions);

                        polylines.add(line);
                        polylineStrokes.add(strokeLine);

                        lineOptions = new PolylineOptions().width(style.getLineSize()).color(style.getLineColor(1)).zIndex(99);
                        if (travelMode.equals("walking")) {
                            lineOptions.color(style.getLineColor(5));
                        }
                        lineStrokeOptions =
                                new PolylineOptions().width(style.getLineStrokeSize()).color(style.getLineColor(3)).zIndex(77);

                        lineOptions.add(point.getGLatLng());
                        lineStrokeOptions.add(point.getGLatLng());

                        // The colour of each new part follows the level of its first point.
                        if (firstLevel == point.getZIndex()) {
                            lineOptions.color(style.getLineColor(0));
                            if (travelMode.equals("walking")) {
                                lineOptions.color(style.getLineColor(4));
                            }
                            lineStrokeOptions.color(style.getLineColor(2));
                        }
                    }

                    activeLevelIndex = point.getZIndex();
                }
            }
        }
        catch (ConcurrentModificationException e) {
            // If the legs list changes during the walk, the part built so far is still drawn
            // below.
            dbglog.Log("Variable 'legs' changed while adding it to the map. Skipping it.\n" + e.toString());
        }

        // Draws the last part, which the loop never flushes.
        Polyline line = map.addPolyline(lineOptions);
        Polyline strokeLine = map.addPolyline(lineStrokeOptions);

        polylines.add(line);
        polylineStrokes.add(strokeLine);

        // Returns the stored list itself, so a later removeFromMap also empties the list the
        // caller holds.
        return polylines;
    }

    public List<Polyline> addToMap(GoogleMap map) {
        // Integer.MIN_VALUE as the level means only a point with that z index would get the active
        // colours.
        return addToMap(map, Integer.MIN_VALUE);
    }

    /**
     * Recolours every drawn part with the active line and stroke colours, without the walking
     * variant.
     */
    public void showFullRoute() {
        if (polylines != null) {

            for (Polyline l : polylines) {
                l.setColor(style.getLineColor(0));
            }

            for (Polyline l : polylineStrokes) {
                l.setColor(style.getLineColor(2));
            }
        }
    }

    /**
     * Removes each part from the map but keeps both list objects, emptied, for the next addToMap.
     */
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

    /**
     * Returns one vertex per leg point in order; a point whose conversion throws is printed and
     * skipped.
     */
    public List<RouteVertex> getAsRouteVertexList() {
        List<RouteVertex> points = new ArrayList<RouteVertex>();

        for (RouteLeg leg : legs) {
            for (Point location : leg.getPoints()) {
                try {
                    RouteVertex rv = new RouteVertex(location.lat(), location.lng(), location.z());
                    points.add(rv);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return points;
    }

    /**
     * Flattens the steps of all legs into one list, keeping leg order.
     */
    public List<RouteStep> getCollapsedSteps() {
        List<RouteStep> cActions = new ArrayList<RouteStep>();

        for (RouteLeg leg : legs) {
            cActions.addAll(leg.getSteps());
        }

        return cActions;
    }

    /**
     * Built from the drawn parts, so it is empty before addToMap, and each split point appears
     * twice, at the end of one part and at the start of the next.
     */
    public List<LatLng> getFullPath() {
        List<LatLng> path = new ArrayList<LatLng>();

        for (Polyline p : polylines) {
            path.addAll(p.getPoints());
        }

        return path;
    }

    public List<RouteLeg> getRouteLegs() {
        return legs;
    }

    public RoutePolyline getOverviewPolyline() {
        return overview_polyline;
    }

    public List<Polyline> getPolylines() {
        return polylines;
    }

    public List<Polyline> getPolylineStrokes() {
        return polylineStrokes;
    }

    public String[] getRestrictions() {
        return restrictions;
    }

    public void setRestrictions(String[] restrictions) {
        this.restrictions = restrictions;
    }
}
