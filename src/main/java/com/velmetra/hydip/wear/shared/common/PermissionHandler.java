package com.velmetra.hydip.wear.shared.common;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.velmetra.dataplicity.core.common.UserLocationProvider;
import com.velmetra.hydip.wear.shared.R;

/**
 * Helper class to manage runtime permissions
 */
public class PermissionHandler {

    /**
     * Determines if the user provided the required permissions
     */
    public boolean canUseGps(Context context) {
        // Only fine location counts, so coarse-only grants return false.
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Determines if a gps/network module is enabled on the device
     */
    public boolean isDeviceGpsModuleOn(Context context) {
        // Either provider being on counts as enabled. A provider lookup that throws is treated as
        // off.
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        boolean gps_enabled = false;
        boolean network_enabled = false;

        try {
            gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
        }
        try {
            network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
        }

        return gps_enabled || network_enabled;
    }

    /**
     * Gets whether you should show UI with rationale for requesting a permission
     */
    public boolean shouldShowRationale(Activity parentActivity) {
        return ActivityCompat.shouldShowRequestPermissionRationale(parentActivity, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * Requests a permission, or hands over to showExplanation if a rationale should be shown
     */
    public void request(Activity parentActivity) {
        if (shouldShowRationale(parentActivity)) {
            // When a rationale is due, no permission request is made here at all.
            showExplanation(parentActivity, parentActivity.getString(R.string.sites_gps_perm_title), parentActivity.getString(R.string.sites_gps_perm_content));
        } else {
            // The result arrives in the activity's onRequestPermissionsResult under
            // UserLocationProvider.TAG_CODE_PERMISSION_LOCATION.
            ActivityCompat.requestPermissions(parentActivity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,}, UserLocationProvider.TAG_CODE_PERMISSION_LOCATION);
        }
    }

    /**
     * Displays a dialog telling the user to manually provide permissions in device settings
     */
    public void displayManualPermissionDialog(final Activity parentActivity, DialogInterface.OnClickListener cancelClickListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity);
        builder.setTitle(R.string.sites_gps_perm_title);
        builder.setMessage(R.string.sites_gps_perm_manual_content);
        // The dialog is not cancelable, so the user must pick one of the two buttons.
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.sites_gps_perm_manual_button,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        //Open device settings page for the app
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        // The "package" scheme URI opens the details screen for this app
                        // specifically.
                        Uri uri = Uri.fromParts("package", parentActivity.getPackageName(), null);
                        intent.setData(uri);
                        parentActivity.startActivity(intent);
                    }
                });
        builder.setNegativeButton("Cancel", cancelClickListener);
        builder.show();
    }

    // Currently shows nothing
    private void showExplanation(Activity parentActivity, String title, String message) {
    }
}
