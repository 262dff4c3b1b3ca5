// Stand-in for com.google.android.gms.maps.model.Circle (Google Maps in Play services): a circle kept on the map, not drawn; plain fields, as Gson reflects over it.
package com.google.android.gms.maps.model;

public final class Circle {

    private LatLng center;
    private double radius;
    private int fillColor;
    private float strokeWidth;
    private float zIndex;
    private boolean visible = true;

    /**
     * Made by GoogleMap.addCircle.
     */
    public Circle(CircleOptions options) {
        center = options.mCenter;
        radius = options.mRadius;
        fillColor = options.mFillColor;
        strokeWidth = options.mStrokeWidth;
        zIndex = options.mZIndex;
    }

    public void setCenter(LatLng center) {
        this.center = center;
    }

    /**
     * In metres.
     */
    public void setRadius(double radius) {
        this.radius = radius;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    @Override
    public String toString() {
        return "Circle{center=" + center + ", radius=" + radius + ", visible=" + visible + "}";
    }
}
