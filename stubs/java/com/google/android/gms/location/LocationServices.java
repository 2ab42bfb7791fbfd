// Stand-in for Google Play services' LocationServices: the entry points of the location APIs,
// which here work on Android's own LocationManager.
package com.google.android.gms.location;

public final class LocationServices {
    /** Passed to GoogleApiClient.Builder.addApi; the stand-in client needs nothing from it. */
    public static final Object API = new Object();

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    public static final SettingsApi SettingsApi = new SettingsApi();

    private LocationServices() {
    }
}
