// Stand-in for Google Play services' GoogleApiClient: connecting always succeeds and reports
// onConnected on the main looper; the APIs (see LocationServices) work on the device itself.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final Context mContext;
        private final List<ConnectionCallbacks> mCallbacks = new ArrayList<>();

        public Builder(Context context) {
            mContext = context;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            mCallbacks.add(callbacks);
            return this;
        }

        /** The stand-in never fails to connect, so the listener is not kept. */
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        public Builder addApi(Object api) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(mContext, mCallbacks);
        }
    }

    private final Context mContext;
    private final List<ConnectionCallbacks> mCallbacks;
    private final List<Runnable> mOnDisconnect = new ArrayList<>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mConnecting;
    private boolean mConnected;
    /** Counts connect/disconnect calls, so a pending connect is dropped by a later disconnect. */
    private int mGeneration;

    private GoogleApiClient(Context context, List<ConnectionCallbacks> callbacks) {
        mContext = context;
        mCallbacks = new ArrayList<>(callbacks);
    }

    public Context getContext() {
        return mContext;
    }

    public boolean isConnected() {
        return mConnected;
    }

    /** Connects and calls each callback's onConnected on the main looper. */
    public void connect() {
        if (mConnecting || mConnected) {
            return;
        }
        mConnecting = true;
        final int generation = ++mGeneration;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (generation != mGeneration || !mConnecting) {
                    return;
                }
                mConnecting = false;
                mConnected = true;
                for (ConnectionCallbacks callbacks : new ArrayList<>(mCallbacks)) {
                    callbacks.onConnected(null);
                }
            }
        });
    }

    /** Disconnects and stops what the APIs started for this client (e.g. location updates). */
    public void disconnect() {
        mGeneration++;
        mConnecting = false;
        mConnected = false;
        List<Runnable> tasks = new ArrayList<>(mOnDisconnect);
        mOnDisconnect.clear();
        for (Runnable task : tasks) {
            task.run();
        }
    }

    /** Runs the task at the next disconnect; used by the APIs to release what they hold. */
    public void runOnDisconnect(Runnable task) {
        mOnDisconnect.add(task);
    }
}
