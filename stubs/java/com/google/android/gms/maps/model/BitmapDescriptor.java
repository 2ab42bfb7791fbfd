// Stand-in for Google Maps' BitmapDescriptor: names the image of a marker or overlay, either a
// drawable resource or a bitmap (made by BitmapDescriptorFactory).
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    private final int mResourceId;
    private final Bitmap mBitmap;

    BitmapDescriptor(int resourceId, Bitmap bitmap) {
        mResourceId = resourceId;
        mBitmap = bitmap;
    }

    /** The drawable resource id, or 0 if made from a bitmap (for tests). */
    public int getResourceId() {
        return mResourceId;
    }

    /** The bitmap, or null if made from a resource (for tests). */
    public Bitmap getBitmap() {
        return mBitmap;
    }
}
