// Stand-in for com.google.android.gms.maps.model.TileProvider (Google Maps in Play services): gives the tiles of a tile overlay.
package com.google.android.gms.maps.model;

public interface TileProvider {

    /**
     * Returned when there is no tile at the asked place.
     */
    Tile NO_TILE = new Tile(-1, -1, null);

    Tile getTile(int x, int y, int zoom);
}
