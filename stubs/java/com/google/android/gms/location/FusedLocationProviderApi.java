// Stand-in for Google Play services' FusedLocationProviderApi: reads and follows Android's
// LocationManager. Updates come from every enabled provider, on the main looper, until the client
// disconnects.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FusedLocationProviderApi {
    private final Map<LocationListener, Forwarder> mForwarders = new HashMap<>();

    FusedLocationProviderApi() {
    }

    /** Returns the newest of the enabled providers' last known locations, or null. */
    public Location getLastLocation(GoogleApiClient client) {
        LocationManager manager = locationManager(client);
        if (manager == null) {
            return null;
        }
        Location newest = null;
        for (String provider : manager.getProviders(true)) {
            try {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                    newest = location;
                }
            } catch (SecurityException e) {
                // No location permission: this provider tells nothing.
            }
        }
        return newest;
    }

    /**
     * Passes each fix of the enabled providers to the listener until the client disconnects. A
     * second request for the same listener replaces the first.
     */
    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request,
            final LocationListener listener) {
        Forwarder previous = mForwarders.remove(listener);
        if (previous != null) {
            previous.stop();
        }
        LocationManager manager = locationManager(client);
        if (manager == null) {
            return;
        }
        final Forwarder forwarder = new Forwarder(manager, listener);
        mForwarders.put(listener, forwarder);
        forwarder.start();
        client.runOnDisconnect(new Runnable() {
            @Override
            public void run() {
                if (mForwarders.get(listener) == forwarder) {
                    mForwarders.remove(listener);
                }
                forwarder.stop();
            }
        });
    }

    private static LocationManager locationManager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /** Listens to each enabled provider of a LocationManager on behalf of one listener. */
    private static final class Forwarder {
        private final LocationManager mManager;
        private final LocationListener mListener;
        private final List<String> mProviders = new ArrayList<>();
        private final List<ProviderListener> mRegistered = new ArrayList<>();
        private boolean mStopped;

        Forwarder(LocationManager manager, LocationListener listener) {
            mManager = manager;
            mListener = listener;
        }

        void start() {
            for (String provider : mManager.getProviders(true)) {
                ProviderListener providerListener = new ProviderListener(provider);
                try {
                    mManager.requestLocationUpdates(provider, 0, 0f, providerListener,
                            Looper.getMainLooper());
                    mProviders.add(provider);
                    mRegistered.add(providerListener);
                } catch (SecurityException e) {
                    // No location permission: nothing is delivered from this provider.
                }
            }
        }

        void stop() {
            mStopped = true;
            for (ProviderListener providerListener : mRegistered) {
                mManager.removeUpdates(providerListener);
            }
            mRegistered.clear();
            mProviders.clear();
        }

        private final class ProviderListener implements android.location.LocationListener {
            private final String mProvider;

            ProviderListener(String provider) {
                mProvider = provider;
            }

            @Override
            public void onLocationChanged(Location location) {
                // The passive provider repeats the fixes of the other providers; those already
                // arrive through their own listener.
                if (mStopped || (LocationManager.PASSIVE_PROVIDER.equals(mProvider)
                        && mProviders.contains(location.getProvider()))) {
                    return;
                }
                mListener.onLocationChanged(location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        }
    }
}
