// Stand-in for Google Maps' Marker: a marker on a GoogleMap, with an id unique among markers.
package com.google.android.gms.maps.model;

public final class Marker {
    private static int sNextId;

    private final String mId;
    private final LatLng mPosition;
    private final String mTitle;
    private BitmapDescriptor mIcon;

    public Marker(MarkerOptions options) {
        synchronized (Marker.class) {
            mId = "m" + sNextId++;
        }
        mPosition = options.getPosition();
        mTitle = options.getTitle();
        mIcon = options.getIcon();
    }

    public String getId() {
        return mId;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setIcon(BitmapDescriptor icon) {
        mIcon = icon;
    }

    /** The icon shown now; null means the default marker icon (for tests). */
    public BitmapDescriptor getIcon() {
        return mIcon;
    }
}
