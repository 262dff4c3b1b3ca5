// Stand-in for com.google.android.gms.maps.model.CircleOptions (Google Maps in Play services): what a new circle is made with.
package com.google.android.gms.maps.model;

/**
 * Unlike the Maps API, offers no stroke colour or visibility setting.
 */
public final class CircleOptions {

    LatLng mCenter;
    double mRadius;
    int mFillColor;
    float mStrokeWidth = 10f;
    float mZIndex;

    public CircleOptions center(LatLng center) {
        mCenter = center;
        return this;
    }

    public CircleOptions radius(double radius) {
        mRadius = radius;
        return this;
    }

    public CircleOptions fillColor(int color) {
        mFillColor = color;
        return this;
    }

    public CircleOptions strokeWidth(float width) {
        mStrokeWidth = width;
        return this;
    }

    public CircleOptions zIndex(float zIndex) {
        mZIndex = zIndex;
        return this;
    }
}
