// Stand-in for com.google.android.gms.maps.model.Marker (Google Maps in Play services): a marker kept on the map, not drawn; plain fields, as Gson reflects over it.
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class Marker {

    private LatLng position;
    private String title;
    private float anchorU;
    private float anchorV;
    private float infoWindowAnchorU;
    private float infoWindowAnchorV;
    private boolean flat;
    private boolean visible;
    private boolean infoWindowShown;
    private transient BitmapDescriptor icon;
    private transient Collection<Marker> map;

    /**
     * Made by GoogleMap.addMarker; the collection is the map's list of markers, which remove()
     * leaves.
     */
    public Marker(MarkerOptions options, Collection<Marker> map) {
        if (options.mPosition == null) {
            throw new IllegalArgumentException("no position");
        }
        position = options.mPosition;
        title = options.mTitle;
        icon = options.mIcon;
        anchorU = options.mAnchorU;
        anchorV = options.mAnchorV;
        infoWindowAnchorU = options.mInfoWindowAnchorU;
        infoWindowAnchorV = options.mInfoWindowAnchorV;
        flat = options.mFlat;
        visible = options.mVisible;
        this.map = map;
    }

    public void remove() {
        map.remove(this);
        infoWindowShown = false;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public void setAnchor(float u, float v) {
        anchorU = u;
        anchorV = v;
    }

    public void setInfoWindowAnchor(float u, float v) {
        infoWindowAnchorU = u;
        infoWindowAnchorV = v;
    }

    public void setFlat(boolean flat) {
        this.flat = flat;
    }

    /**
     * A hidden marker also closes its info window.
     */
    public void setVisible(boolean visible) {
        this.visible = visible;
        if (!visible) {
            infoWindowShown = false;
        }
    }

    /**
     * One info window is open at a time, so this closes the others on the map. A hidden or
     * removed marker shows none.
     */
    public void showInfoWindow() {
        if (!visible || !map.contains(this)) {
            return;
        }
        for (Marker other : map) {
            other.infoWindowShown = false;
        }
        infoWindowShown = true;
    }

    public void hideInfoWindow() {
        infoWindowShown = false;
    }

    @Override
    public String toString() {
        return "Marker{title=" + title + ", position=" + position + ", visible=" + visible
                + ", icon=" + icon + ", infoWindowShown=" + infoWindowShown + "}";
    }
}
