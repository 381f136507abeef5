// Stand-in for the Google Maps SDK: a marker image. The plain map draws no markers, so it holds nothing.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    BitmapDescriptor() {
    }
}
