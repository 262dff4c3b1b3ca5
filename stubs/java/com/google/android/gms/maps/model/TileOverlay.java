// Stand-in for com.google.android.gms.maps.model.TileOverlay (Google Maps in Play services): a tile layer kept on the map; no tiles are fetched, as nothing is drawn. Plain fields, as Gson reflects over it.
package com.google.android.gms.maps.model;

public final class TileOverlay {

    private boolean visible;
    private transient TileProvider tileProvider;

    /**
     * Made by GoogleMap.addTileOverlay.
     */
    public TileOverlay(TileOverlayOptions options) {
        if (options.mTileProvider == null) {
            throw new IllegalArgumentException("no tile provider");
        }
        tileProvider = options.mTileProvider;
        visible = options.mVisible;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    @Override
    public String toString() {
        return "TileOverlay{provider=" + tileProvider.getClass().getSimpleName() + ", visible=" + visible + "}";
    }
}
