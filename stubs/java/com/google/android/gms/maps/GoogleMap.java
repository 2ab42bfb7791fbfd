// Stand-in for Google Maps' GoogleMap: draws nothing, but keeps the markers, ground overlays,
// camera and listeners, reports camera moves, and lets tests deliver taps (clickMarker, clickMap).
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GoogleMap {
    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    private final List<Marker> mMarkers = new ArrayList<>();
    private final List<GroundOverlay> mGroundOverlays = new ArrayList<>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private CameraPosition mCameraPosition = new CameraPosition(new LatLng(0, 0), 0f);
    private boolean mCameraChangePending;
    private int mMapType = MAP_TYPE_NORMAL;
    private boolean mMyLocationEnabled;
    private OnMapClickListener mOnMapClickListener;
    private OnMarkerClickListener mOnMarkerClickListener;
    private OnCameraChangeListener mOnCameraChangeListener;

    GoogleMap() {
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        mMarkers.add(marker);
        return marker;
    }

    public GroundOverlay addGroundOverlay(GroundOverlayOptions options) {
        GroundOverlay overlay = new GroundOverlay(options, mGroundOverlays);
        mGroundOverlays.add(overlay);
        return overlay;
    }

    /** Removes all markers and ground overlays. */
    public void clear() {
        mMarkers.clear();
        mGroundOverlays.clear();
    }

    /**
     * Moves the camera at once. As on the real map, the change listener hears of it afterwards,
     * on the main looper, once per batch of moves, with the position the camera then has.
     */
    public void moveCamera(CameraUpdate update) {
        mCameraPosition = update.mPosition;
        if (mCameraChangePending) {
            return;
        }
        mCameraChangePending = true;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mCameraChangePending = false;
                if (mOnCameraChangeListener != null) {
                    mOnCameraChangeListener.onCameraChange(mCameraPosition);
                }
            }
        });
    }

    public CameraPosition getCameraPosition() {
        return mCameraPosition;
    }

    public void setMapType(int type) {
        mMapType = type;
    }

    public int getMapType() {
        return mMapType;
    }

    public void setMyLocationEnabled(boolean enabled) {
        mMyLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return mMyLocationEnabled;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mOnMapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mOnMarkerClickListener = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        mOnCameraChangeListener = listener;
    }

    /** The markers now on the map, in the order they were added (for tests). */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(new ArrayList<>(mMarkers));
    }

    /** The ground overlays now on the map, in the order they were added (for tests). */
    public List<GroundOverlay> getGroundOverlays() {
        return Collections.unmodifiableList(new ArrayList<>(mGroundOverlays));
    }

    /**
     * Taps a marker, as a user would (for tests): the marker click listener is called, and
     * unless it returns true, the camera centres on the marker, as the map's default behaviour.
     * Returns whether the listener consumed the tap.
     */
    public boolean clickMarker(Marker marker) {
        boolean consumed = mOnMarkerClickListener != null
                && mOnMarkerClickListener.onMarkerClick(marker);
        if (!consumed) {
            moveCamera(CameraUpdateFactory.newCameraPosition(
                    new CameraPosition(marker.getPosition(), mCameraPosition.zoom)));
        }
        return consumed;
    }

    /** Taps the map at a point away from any marker, as a user would (for tests). */
    public void clickMap(LatLng point) {
        if (mOnMapClickListener != null) {
            mOnMapClickListener.onMapClick(point);
        }
    }
}
