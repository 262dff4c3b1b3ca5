// Stand-in for com.google.android.gms.maps.model.Polyline (Google Maps in Play services): a line kept on the map, not drawn.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class Polyline {

    private final List<LatLng> points;
    private final float width;
    private final float zIndex;
    private int color;
    private transient Collection<Polyline> map;

    /**
     * Made by GoogleMap.addPolyline; the collection is the map's list of polylines, which remove()
     * leaves.
     */
    public Polyline(PolylineOptions options, Collection<Polyline> map) {
        points = new ArrayList<>(options.mPoints);
        width = options.mWidth;
        color = options.mColor;
        zIndex = options.mZIndex;
        this.map = map;
    }

    public void remove() {
        map.remove(this);
    }

    public void setColor(int color) {
        this.color = color;
    }

    /**
     * A copy, as in the Maps API.
     */
    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    @Override
    public String toString() {
        return "Polyline{points=" + points.size() + ", color=#" + Integer.toHexString(color)
                + ", width=" + width + ", zIndex=" + zIndex + "}";
    }
}
