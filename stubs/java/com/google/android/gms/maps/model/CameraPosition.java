// Stand-in for com.google.android.gms.maps.model.CameraPosition (Google Maps in Play services): where the map's camera looks from.
package com.google.android.gms.maps.model;

/**
 * Holds the target, zoom, tilt and bearing of a camera; unlike the Maps API, a tilt outside 0 to
 * 90 is accepted here.
 */
public final class CameraPosition {

    public final LatLng target;
    public final float zoom;
    public final float tilt;
    public final float bearing;

    private CameraPosition(LatLng target, float zoom, float tilt, float bearing) {
        this.target = target;
        this.zoom = zoom;
        this.tilt = tilt;
        this.bearing = bearing;
    }

    @Override
    public String toString() {
        return "CameraPosition{target=" + target + ", zoom=" + zoom + ", tilt=" + tilt + ", bearing=" + bearing + "}";
    }

    public static final class Builder {

        /**
         * Defaults to 0,0, where the Maps API throws when no target is set.
         */
        private LatLng mTarget = new LatLng(0, 0);
        private float mZoom;
        private float mTilt;
        private float mBearing;

        public Builder target(LatLng target) {
            mTarget = target;
            return this;
        }

        public Builder zoom(float zoom) {
            mZoom = zoom;
            return this;
        }

        public Builder tilt(float tilt) {
            mTilt = tilt;
            return this;
        }

        /**
         * Wrapped into [0, 360).
         */
        public Builder bearing(float bearing) {
            mBearing = ((bearing % 360f) + 360f) % 360f;
            return this;
        }

        public CameraPosition build() {
            return new CameraPosition(mTarget, mZoom, mTilt, mBearing);
        }
    }
}
