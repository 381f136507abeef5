/*
 * Holds an app version code and name, both exposed to Gson, and compares versions by the numeric
 * code. getCurrentVersion reads the running package's values from PackageManager, and
 * compareWithCurrentVersion checks another version against it using compare.
 */
package com.velmetra.dataplicity.core.network.ws.messages;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.google.common.base.Strings;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AndroidVersionData extends AbstractMessage {

    @Expose
    @SerializedName("versionCode")
    String versionCode;
    @Expose
    @SerializedName("versionName")
    String versionName;

    /**
     * A null, empty or non-numeric code gives 0; for example "12a" logs the NumberFormatException
     * and returns 0, so such a version ranks lowest.
     */
    public int getNumericVersion() {
        if (!Strings.isNullOrEmpty(versionCode)) {
            try {
                return Integer.parseInt(versionCode);
            } catch (NumberFormatException e) {
                Log.e(getClass().getName(), "error", e);
            }
        }
        return 0;
    }

    /**
     * Returns null if the package lookup throws; the integer version code is stored as its decimal
     * string.
     */
    public static AndroidVersionData getCurrentVersion(Context context) {
        PackageManager pkManager = context.getPackageManager();
        AndroidVersionData result = null;
        try {
            PackageInfo pkgInfo = pkManager.getPackageInfo(context.getPackageName(), 0);
            result = new AndroidVersionData();
            result.setVersionCode(String.valueOf(pkgInfo.versionCode));
            result.setVersionName(pkgInfo.versionName);
        } catch (Exception e) {
            Log.e(AndroidVersionData.class.getName(), "error", e);
        }
        return result;
    }

    public static boolean compareWithCurrentVersion(AndroidVersionData other, Context context) {
        AndroidVersionData currentVer = getCurrentVersion(context);
        return currentVer.compare(other);
    }

    /**
     * True when other's code is at most this one's: this 12 with other 10 gives true, and other 13
     * gives false. A null other gives false, and unparsable codes count as 0.
     */
    public boolean compare(AndroidVersionData other) {
        if (other == null)
            return false;

        int otherVersion = other.getNumericVersion();
        int thisVersion = getNumericVersion();

        return otherVersion <= thisVersion;
    }

    public String getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(String versionCode) {
        this.versionCode = versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }
}
