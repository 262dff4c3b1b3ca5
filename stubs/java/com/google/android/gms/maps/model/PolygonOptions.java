// Stand-in for com.google.android.gms.maps.model.PolygonOptions (Google Maps in Play services): what a new polygon is made with.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolygonOptions {

    final List<LatLng> mPoints = new ArrayList<>();
    int mFillColor;
    int mStrokeColor = 0xff000000;
    float mZIndex;

    public PolygonOptions add(LatLng point) {
        mPoints.add(point);
        return this;
    }

    public PolygonOptions fillColor(int color) {
        mFillColor = color;
        return this;
    }

    public PolygonOptions strokeColor(int color) {
        mStrokeColor = color;
        return this;
    }

    public PolygonOptions zIndex(float zIndex) {
        mZIndex = zIndex;
        return this;
    }
}
