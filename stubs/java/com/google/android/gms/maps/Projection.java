// Stand-in for com.google.android.gms.maps.Projection (Google Maps in Play services): Web Mercator between the map's pixels and the earth, north up and untilted.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {

    private static final double MAX_LATITUDE = 85.05112878;

    private final CameraPosition mCamera;
    private final int mWidth;
    private final int mHeight;
    private final double mWorldSize;

    /**
     * The world is 256 dp wide at zoom 0 and doubles with each zoom level.
     */
    Projection(CameraPosition camera, int width, int height, float density) {
        mCamera = camera;
        mWidth = width;
        mHeight = height;
        mWorldSize = 256 * density * Math.pow(2, camera.zoom);
    }

    /**
     * The map's rectangle around the camera target; bearing and tilt are not taken into account.
     */
    public VisibleRegion getVisibleRegion() {
        double centerX = worldX(mCamera.target);
        double centerY = worldY(mCamera.target);
        double halfWidth = mWidth / 2.0 / mWorldSize;
        double halfHeight = mHeight / 2.0 / mWorldSize;
        LatLng southwest = latLng(centerX - halfWidth, Math.min(1, centerY + halfHeight));
        LatLng northeast = latLng(centerX + halfWidth, Math.max(0, centerY - halfHeight));
        return new VisibleRegion(new LatLngBounds(southwest, northeast));
    }

    /**
     * Longitude as a share of the world's width, 0 at 180 degrees west.
     */
    static double worldX(LatLng latLng) {
        return (latLng.longitude + 180.0) / 360.0;
    }

    /**
     * Latitude as a share of the world's height, 0 at the top.
     */
    static double worldY(LatLng latLng) {
        double sin = Math.sin(Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latLng.latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static LatLng latLng(double worldX, double worldY) {
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * worldY)))),
                worldX * 360.0 - 180.0);
    }
}
