// Stand-in for Google Maps' MapFragment: a fragment whose view is a plain, empty map surface.
// Its GoogleMap exists from the fragment's creation; getMapAsync callbacks run once the view has
// been created (calls made before are queued).
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class MapFragment extends Fragment {
    private GoogleMap mMap = new GoogleMap();
    private final List<OnMapReadyCallback> mPendingCallbacks = new ArrayList<>();
    private boolean mMapViewReady;

    public GoogleMap getMap() {
        return mMap;
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        if (mMapViewReady) {
            callback.onMapReady(mMap);
        } else {
            mPendingCallbacks.add(callback);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mMapViewReady = true;
        while (mMapViewReady && !mPendingCallbacks.isEmpty()) {
            mPendingCallbacks.remove(0).onMapReady(mMap);
        }
    }

    /** As with the real map, a map view made later starts as a new, empty map. */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mMapViewReady = false;
        mMap = new GoogleMap();
    }
}
