// Stand-in for com.google.android.gms.maps.UiSettings (Google Maps in Play services): the map's own controls, kept as set.
package com.google.android.gms.maps;

public final class UiSettings {

    private boolean mMapToolbarEnabled = true;
    private boolean mZoomControlsEnabled;

    UiSettings() {
    }

    public void setMapToolbarEnabled(boolean enabled) {
        mMapToolbarEnabled = enabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        mZoomControlsEnabled = enabled;
    }

    @Override
    public String toString() {
        return "UiSettings{mapToolbar=" + mMapToolbarEnabled + ", zoomControls=" + mZoomControlsEnabled + "}";
    }
}
