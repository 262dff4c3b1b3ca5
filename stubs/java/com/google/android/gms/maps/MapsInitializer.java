// Stand-in for com.google.android.gms.maps.MapsInitializer (Google Maps in Play services): the stand-in map needs no set-up.
package com.google.android.gms.maps;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;

public final class MapsInitializer {

    public static int initialize(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
