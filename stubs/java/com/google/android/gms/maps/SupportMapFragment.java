// Stand-in for com.google.android.gms.maps.SupportMapFragment (Google Maps in Play services): a support-library Fragment whose view is a MapView (a FrameLayout).
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {

    private MapView mMapView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMapView = new MapView(inflater.getContext());
        return mMapView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mMapView = null;
    }

    /**
     * Null until the fragment's view exists, as in the Maps API.
     */
    public final GoogleMap getMap() {
        return mMapView != null ? mMapView.getMap() : null;
    }
}
