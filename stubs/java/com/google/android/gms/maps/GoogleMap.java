// Stand-in for com.google.android.gms.maps.GoogleMap (Google Maps in Play services): keeps what is added and the camera, draws nothing, and calls the listeners.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    private static final float MIN_ZOOM = 2f;
    private static final float MAX_ZOOM = 21f;

    private final View mView;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final UiSettings mUiSettings = new UiSettings();

    private final List<Marker> mMarkers = new ArrayList<>();
    private final List<Polyline> mPolylines = new ArrayList<>();
    private final List<Polygon> mPolygons = new ArrayList<>();
    private final List<Circle> mCircles = new ArrayList<>();
    private final List<TileOverlay> mTileOverlays = new ArrayList<>();

    private CameraPosition mCameraPosition =
            new CameraPosition.Builder().target(new LatLng(0, 0)).zoom(MIN_ZOOM).build();
    private boolean mIndoorEnabled = true;
    private boolean mBuildingsEnabled = true;
    private InfoWindowAdapter mInfoWindowAdapter;

    private OnCameraChangeListener mOnCameraChangeListener;
    private OnMarkerClickListener mOnMarkerClickListener;
    private OnMapClickListener mOnMapClickListener;
    private OnMapLoadedCallback mOnMapLoadedCallback;

    private CancelableCallback mPendingCallback;
    private boolean mCameraChangePending;

    /**
     * Runs on the main thread after each camera change (several changes in one turn of the main
     * loop give one call): the camera change listener, then the finished animation's callback.
     */
    private final Runnable mCameraChanged = new Runnable() {
        @Override
        public void run() {
            mCameraChangePending = false;
            CancelableCallback finished = mPendingCallback;
            mPendingCallback = null;
            if (mOnCameraChangeListener != null) {
                mOnCameraChangeListener.onCameraChange(mCameraPosition);
            }
            if (finished != null) {
                finished.onFinish();
            }
        }
    };

    /**
     * Made by MapView for its own view, whose size the camera and projection use.
     */
    GoogleMap(View view) {
        mView = view;
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    public void setIndoorEnabled(boolean enabled) {
        mIndoorEnabled = enabled;
    }

    public void setBuildingsEnabled(boolean enabled) {
        mBuildingsEnabled = enabled;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        mInfoWindowAdapter = adapter;
    }

    /* Listeners */

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        mOnCameraChangeListener = listener;
    }

    /**
     * Kept for taps on markers; the stand-in draws no markers, so no tap reaches one.
     */
    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mOnMarkerClickListener = listener;
    }

    /**
     * Kept for taps on the map; the stand-in takes no taps.
     */
    public void setOnMapClickListener(OnMapClickListener listener) {
        mOnMapClickListener = listener;
    }

    /**
     * The map counts as loaded once its view is attached to a window: the callback runs then, on
     * the main thread, unless another callback has replaced it.
     */
    public void setOnMapLoadedCallback(final OnMapLoadedCallback callback) {
        mOnMapLoadedCallback = callback;
        if (callback != null) {
            mView.post(new Runnable() {
                @Override
                public void run() {
                    if (mOnMapLoadedCallback == callback) {
                        callback.onMapLoaded();
                    }
                }
            });
        }
    }

    /* Camera */

    public CameraPosition getCameraPosition() {
        return mCameraPosition;
    }

    public Projection getProjection() {
        return new Projection(mCameraPosition, width(), height(), density());
    }

    public void moveCamera(CameraUpdate update) {
        changeCamera(update, null);
    }

    public void animateCamera(CameraUpdate update) {
        changeCamera(update, null);
    }

    public void animateCamera(CameraUpdate update, CancelableCallback callback) {
        changeCamera(update, callback);
    }

    /**
     * The camera takes its new place at once (zoom kept within 2..21, tilt within 0..90); an
     * animation still waiting to finish is cancelled, and the listener and callback are called
     * on the main thread once this turn of its loop is over.
     */
    private void changeCamera(CameraUpdate update, CancelableCallback callback) {
        CancelableCallback interrupted = mPendingCallback;
        mPendingCallback = callback;
        if (interrupted != null) {
            interrupted.onCancel();
        }
        CameraPosition position = update.apply(mCameraPosition, width(), height(), density());
        mCameraPosition = new CameraPosition.Builder()
                .target(position.target)
                .zoom(Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, position.zoom)))
                .tilt(Math.max(0f, Math.min(90f, position.tilt)))
                .bearing(position.bearing)
                .build();
        if (!mCameraChangePending) {
            mCameraChangePending = true;
            mHandler.post(mCameraChanged);
        }
    }

    /**
     * The view's size in pixels, or the screen's while the view is not laid out yet.
     */
    private int width() {
        DisplayMetrics metrics = mView.getResources().getDisplayMetrics();
        return mView.getWidth() > 0 ? mView.getWidth() : metrics.widthPixels;
    }

    private int height() {
        DisplayMetrics metrics = mView.getResources().getDisplayMetrics();
        return mView.getHeight() > 0 ? mView.getHeight() : metrics.heightPixels;
    }

    private float density() {
        return mView.getResources().getDisplayMetrics().density;
    }

    /* Drawing */

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, mMarkers);
        mMarkers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options, mPolylines);
        mPolylines.add(polyline);
        return polyline;
    }

    public Polygon addPolygon(PolygonOptions options) {
        Polygon polygon = new Polygon(options, mPolygons);
        mPolygons.add(polygon);
        return polygon;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(options);
        mCircles.add(circle);
        return circle;
    }

    public TileOverlay addTileOverlay(TileOverlayOptions options) {
        TileOverlay tileOverlay = new TileOverlay(options);
        mTileOverlays.add(tileOverlay);
        return tileOverlay;
    }

    /**
     * What the map holds, for a run to print.
     */
    @Override
    public String toString() {
        return "GoogleMap{camera=" + mCameraPosition
                + ", indoor=" + mIndoorEnabled + ", buildings=" + mBuildingsEnabled + ", " + mUiSettings
                + ", infoWindowAdapter=" + mInfoWindowAdapter
                + ",\n markers=" + mMarkers
                + ",\n polylines=" + mPolylines
                + ",\n polygons=" + mPolygons
                + ",\n circles=" + mCircles
                + ",\n tileOverlays=" + mTileOverlays + "}";
    }

    public interface OnCameraChangeListener {

        void onCameraChange(CameraPosition position);
    }

    public interface OnMarkerClickListener {

        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapClickListener {

        void onMapClick(LatLng point);
    }

    public interface OnMapLoadedCallback {

        void onMapLoaded();
    }

    public interface CancelableCallback {

        void onFinish();

        void onCancel();
    }

    /**
     * Custom info windows; the stand-in draws no info windows, so none is asked of it.
     */
    public interface InfoWindowAdapter {
    }
}
