// Stand-in for com.google.android.gms.maps.model.Polygon (Google Maps in Play services): an area kept on the map, not drawn.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class Polygon {

    private final List<LatLng> points;
    private final int fillColor;
    private final int strokeColor;
    private final float zIndex;
    private transient Collection<Polygon> map;

    /**
     * Made by GoogleMap.addPolygon; the collection is the map's list of polygons, which remove()
     * leaves.
     */
    public Polygon(PolygonOptions options, Collection<Polygon> map) {
        points = new ArrayList<>(options.mPoints);
        fillColor = options.mFillColor;
        strokeColor = options.mStrokeColor;
        zIndex = options.mZIndex;
        this.map = map;
    }

    public void remove() {
        map.remove(this);
    }

    @Override
    public String toString() {
        return "Polygon{points=" + points.size() + ", fillColor=#" + Integer.toHexString(fillColor)
                + ", strokeColor=#" + Integer.toHexString(strokeColor) + ", zIndex=" + zIndex + "}";
    }
}
