// Stand-in for com.google.android.gms.maps.model.VisibleRegion (Google Maps in Play services): the part of the earth the map shows.
package com.google.android.gms.maps.model;

public final class VisibleRegion {

    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }
}
