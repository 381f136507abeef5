// Stand-in for the Google Maps SDK: the options a SupportMapFragment's map starts with, parcelable
// so that a map fragment keeps them in its arguments.
package com.google.android.gms.maps;

import android.os.Parcel;
import android.os.Parcelable;

public final class GoogleMapOptions implements Parcelable {
    boolean mapToolbarEnabled = true;
    boolean compassEnabled = true;

    public static final Creator<GoogleMapOptions> CREATOR = new Creator<GoogleMapOptions>() {
        @Override
        public GoogleMapOptions createFromParcel(Parcel in) {
            return new GoogleMapOptions().mapToolbarEnabled(in.readInt() != 0).compassEnabled(in.readInt() != 0);
        }

        @Override
        public GoogleMapOptions[] newArray(int size) {
            return new GoogleMapOptions[size];
        }
    };

    public GoogleMapOptions mapToolbarEnabled(boolean enabled) {
        mapToolbarEnabled = enabled;
        return this;
    }

    public GoogleMapOptions compassEnabled(boolean enabled) {
        compassEnabled = enabled;
        return this;
    }

    /** The stand-in map is a plain view, with no surface to put on top. */
    public GoogleMapOptions zOrderOnTop(boolean zOrderOnTop) {
        return this;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(mapToolbarEnabled ? 1 : 0);
        out.writeInt(compassEnabled ? 1 : 0);
    }
}
