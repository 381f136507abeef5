/*
 * One process-wide instance holds the three values. Every getter first calls readProfile, so the
 * contact query runs lazily on the first get after both permissions are granted, and never again
 * after that. Setters write the fields directly at any time. Because the read only fills fields
 * that are still null, a value set before it wins over the card, and a value set after it replaces
 * what the card gave.
 */
package com.velmetra.fuelfeed.common;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import androidx.core.content.ContextCompat;

import com.velmetra.dataplicity.core.common.CoreApplication;

/**
 * The user's name and email, used to pre-fill the profile forms. They come from the device
 * owner's contact card, read once when the contacts permissions are held, or are set from a
 * Google sign-in. A value not known is null.
 */
public class UserInfoRetriever {
    private static UserInfoRetriever instance;

    private String userFirstName;
    private String userLastName;
    private String userEmail;
    /**
     * Set before the query runs, so a profile with no rows, or a null cursor, is not queried again
     * in this process.
     */
    private boolean profileRead;

    public static synchronized UserInfoRetriever getInstance() {
        if (instance == null) {
            instance = new UserInfoRetriever();
        }
        return instance;
    }

    public boolean hasPermissions() {
        Context context = CoreApplication.getCoreAppInstance();
        // Both permissions must be granted. With either one missing, readProfile does nothing and
        // the getters return only what the setters stored.
        return ContextCompat.checkSelfPermission(context, Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Reads the owner's card the first time it is permitted; values already set are kept.
     */
    private void readProfile() {
        if (profileRead || !hasPermissions()) {
            return;
        }
        profileRead = true;
        Uri uri = Uri.withAppendedPath(ContactsContract.Profile.CONTENT_URI, ContactsContract.Contacts.Data.CONTENT_DIRECTORY);
        // The loop reads these columns by index 0 to 3, so this order must match the getString
        // calls below.
        String[] columns = {ContactsContract.Data.MIMETYPE, StructuredName.GIVEN_NAME, StructuredName.FAMILY_NAME, Email.ADDRESS};
        try (Cursor c = CoreApplication.getCoreAppInstance().getContentResolver().query(uri, columns, null, null, null)) {
            // A null cursor skips the loop, and try-with-resources does not close a null resource.
            while (c != null && c.moveToNext()) {
                if (StructuredName.CONTENT_ITEM_TYPE.equals(c.getString(0))) {
                    // Only the first row of each kind fills a field: with two email rows, a then
                    // b, userEmail ends as a.
                    if (userFirstName == null) userFirstName = c.getString(1);
                    if (userLastName == null) userLastName = c.getString(2);
                } else if (Email.CONTENT_ITEM_TYPE.equals(c.getString(0)) && userEmail == null) {
                    userEmail = c.getString(3);
                }
            }
        }
    }

    public String getUserFirstName() {
        readProfile();
        return userFirstName;
    }

    public String getUserLastName() {
        readProfile();
        return userLastName;
    }

    public String getUserEmail() {
        readProfile();
        return userEmail;
    }

    public void setUserFirstName(String userFirstName) {
        this.userFirstName = userFirstName;
    }

    public void setUserLastName(String userLastName) {
        this.userLastName = userLastName;
    }

    public void setUserEmail(String userEmail) {
        this.userEmail = userEmail;
    }
}
