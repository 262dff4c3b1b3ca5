// Stand-in for com.google.android.gms.maps.CameraUpdate (Google Maps in Play services): a change to the camera, applied by GoogleMap.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public abstract class CameraUpdate {

    CameraUpdate() {
    }

    /**
     * The camera after this update, from the current one on a map of the given size in pixels.
     */
    abstract CameraPosition apply(CameraPosition current, int width, int height, float density);
}
