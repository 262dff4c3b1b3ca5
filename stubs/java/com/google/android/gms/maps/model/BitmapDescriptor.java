// Stand-in for com.google.android.gms.maps.model.BitmapDescriptor (Google Maps in Play services): the image a marker is drawn with.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {

    private final int mResourceId;
    private final Bitmap mBitmap;

    BitmapDescriptor(int resourceId, Bitmap bitmap) {
        mResourceId = resourceId;
        mBitmap = bitmap;
    }

    @Override
    public String toString() {
        return mBitmap != null
                ? "bitmap " + mBitmap.getWidth() + "x" + mBitmap.getHeight()
                : "resource 0x" + Integer.toHexString(mResourceId);
    }
}
