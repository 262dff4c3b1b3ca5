// Stand-in for com.google.android.gms.maps.CameraUpdateFactory (Google Maps in Play services): makes camera updates.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Builds camera updates that work out the next CameraPosition from the current one when GoogleMap
 * applies them; unlike the Maps API, which throws until maps are initialized, these work without
 * MapsInitializer.
 */
public final class CameraUpdateFactory {

    public static CameraUpdate newCameraPosition(final CameraPosition cameraPosition) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, int width, int height, float density) {
                return cameraPosition;
            }
        };
    }

    public static CameraUpdate newLatLng(final LatLng latLng) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, int width, int height, float density) {
                return new CameraPosition.Builder().target(latLng).zoom(current.zoom)
                        .tilt(current.tilt).bearing(current.bearing).build();
            }
        };
    }

    public static CameraUpdate zoomTo(final float zoom) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, int width, int height, float density) {
                return new CameraPosition.Builder().target(current.target).zoom(zoom)
                        .tilt(current.tilt).bearing(current.bearing).build();
            }
        };
    }

    /**
     * Centres the bounds at the greatest zoom that shows them inside the map less the padding (in
     * pixels) on each side, with bearing and tilt 0, as the Maps API does.
     */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, int width, int height, float density) {
                double west = Projection.worldX(bounds.southwest);
                double east = Projection.worldX(bounds.northeast);
                double north = Projection.worldY(bounds.northeast);
                double south = Projection.worldY(bounds.southwest);
                double tile = 256 * density;
                double zoomX = log2(Math.max(1, width - 2 * padding) / (tile * Math.max(east - west, 1e-12)));
                double zoomY = log2(Math.max(1, height - 2 * padding) / (tile * Math.max(south - north, 1e-12)));
                LatLng center = Projection.latLng((west + east) / 2, (north + south) / 2);
                return new CameraPosition.Builder().target(center)
                        .zoom((float) Math.min(zoomX, zoomY)).build();
            }
        };
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }
}
