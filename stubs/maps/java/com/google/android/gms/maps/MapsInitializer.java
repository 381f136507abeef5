// Stand-in for the Google Maps SDK: the stand-in map needs no set-up; initialize answers, on the
// main thread, with the renderer asked for (LATEST when none is named).
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

public final class MapsInitializer {
    public enum Renderer { LEGACY, LATEST }

    private MapsInitializer() {
    }

    public static int initialize(Context context, Renderer preferredRenderer, OnMapsSdkInitializedCallback callback) {
        Renderer used = preferredRenderer != null ? preferredRenderer : Renderer.LATEST;
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(() -> callback.onMapsSdkInitialized(used));
        }
        // Always SUCCESS here, unlike the SDK, which can return an error code.
        return ConnectionResult.SUCCESS;
    }
}
