// Stand-in for the Google Maps SDK: a marker image, either a drawable resource or a bitmap.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    final int resourceId;
    final Bitmap bitmap;

    BitmapDescriptor(int resourceId, Bitmap bitmap) {
        this.resourceId = resourceId;
        this.bitmap = bitmap;
    }

    /** The drawable resource id, or 0 for a bitmap descriptor. */
    public int getResourceId() {
        return resourceId;
    }

    /** The bitmap, or null for a resource descriptor. */
    public Bitmap getBitmap() {
        return bitmap;
    }
}
