/*
 * getAppSignatures reads the installed package's signatures through the package manager and passes
 * each one, with the package name, to hash. A missing package or a missing SHA-256 algorithm is
 * logged, and an empty list is returned instead of an exception.
 */
package com.velmetra.fuelfeed.common.basic;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The app hash that the SMS Retriever API needs at the end of the verification SMS: the first
 * 11 Base64 characters of the SHA-256 of "<package name> <signing certificate>", one per
 * signature of the installed app.
 */
public class AppSignatureHelper extends ContextWrapper {
    /**
     * 9 bytes encode to exactly 12 Base64 characters (9 / 3 × 4), so no padding arises and the
     * substring keeps the first 11.
     */
    private static final int NUM_HASHED_BYTES = 9;
    private static final int NUM_BASE64_CHAR = 11;

    public AppSignatureHelper(Context context) {
        super(context);
    }

    public List<String> getAppSignatures() {
        List<String> hashes = new ArrayList<>();
        try {
            String packageName = getPackageName();
            Signature[] signatures = getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures;
            if (signatures != null) {
                for (Signature signature : signatures) {
                    // toCharsString gives the certificate as a hex string, and that text is what
                    // gets hashed, not the raw bytes.
                    hashes.add(hash(packageName, signature.toCharsString()));
                }
            }
        } catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e) {
            Log.e(getClass().getName(), "No app signature", e);
        }
        return hashes;
    }

    private static String hash(String packageName, String signature) throws NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        // The single space between name and certificate is part of the hashed input; changing it
        // changes every hash.
        digest.update((packageName + " " + signature).getBytes(StandardCharsets.UTF_8));
        byte[] hashed = Arrays.copyOfRange(digest.digest(), 0, NUM_HASHED_BYTES);
        return Base64.encodeToString(hashed, Base64.NO_PADDING | Base64.NO_WRAP).substring(0, NUM_BASE64_CHAR);
    }
}
