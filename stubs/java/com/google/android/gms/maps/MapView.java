// Stand-in for com.google.android.gms.maps.MapView (Google Maps in Play services): an empty FrameLayout that owns a GoogleMap.
package com.google.android.gms.maps;

import android.content.Context;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {

    private final GoogleMap mMap;

    public MapView(Context context) {
        super(context);
        mMap = new GoogleMap(this);
    }

    public final GoogleMap getMap() {
        return mMap;
    }
}
