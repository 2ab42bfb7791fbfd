// Stand-in for Google Play services' Status: a status code plus, when the user can fix the
// problem, an Intent that opens the screen to do so.
package com.google.android.gms.common.api;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.IntentSender;

public class Status {
    private final int mStatusCode;
    private final Intent mResolution;

    public Status(int statusCode) {
        this(statusCode, null);
    }

    public Status(int statusCode, Intent resolution) {
        mStatusCode = statusCode;
        mResolution = resolution;
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    /**
     * Starts the resolution screen, if there is one; its result comes back to the activity's
     * onActivityResult with the given request code.
     */
    public void startResolutionForResult(Activity activity, int requestCode)
            throws IntentSender.SendIntentException {
        if (mResolution == null) {
            return;
        }
        try {
            activity.startActivityForResult(mResolution, requestCode);
        } catch (ActivityNotFoundException e) {
            // No screen to resolve it on this device; nothing to show.
        }
    }
}
