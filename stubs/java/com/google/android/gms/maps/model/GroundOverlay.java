// Stand-in for Google Maps' GroundOverlay: an image on a GoogleMap; remove() takes it off the map.
package com.google.android.gms.maps.model;

import java.util.List;

public final class GroundOverlay {
    private final LatLngBounds mBounds;
    private final List<GroundOverlay> mMapOverlays;

    /** Made by GoogleMap.addGroundOverlay, which passes the list of overlays on the map. */
    public GroundOverlay(GroundOverlayOptions options, List<GroundOverlay> mapOverlays) {
        mBounds = options.getBounds();
        mMapOverlays = mapOverlays;
    }

    public LatLngBounds getBounds() {
        return mBounds;
    }

    public void remove() {
        mMapOverlays.remove(this);
    }
}
