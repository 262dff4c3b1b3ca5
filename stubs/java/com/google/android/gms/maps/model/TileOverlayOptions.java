// Stand-in for com.google.android.gms.maps.model.TileOverlayOptions (Google Maps in Play services): what a new tile overlay is made with.
package com.google.android.gms.maps.model;

public final class TileOverlayOptions {

    TileProvider mTileProvider;
    boolean mVisible = true;

    public TileOverlayOptions tileProvider(TileProvider tileProvider) {
        mTileProvider = tileProvider;
        return this;
    }

    public TileOverlayOptions visible(boolean visible) {
        mVisible = visible;
        return this;
    }
}
