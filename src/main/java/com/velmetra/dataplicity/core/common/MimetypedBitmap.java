package com.velmetra.dataplicity.core.common;

import android.graphics.Bitmap;

import java.util.Locale;

/**
 * A bitmap with the MIME type it came with, so it can be stored again in its own format.
 */
public class MimetypedBitmap {
    private Bitmap bitmap;
    private final String mimetype;

    /**
     * The mimetype may be null or carry parameters, such as "image/jpeg; charset=...".
     */
    public MimetypedBitmap(Bitmap bitmap, String mimetype) {
        this.bitmap = bitmap;
        this.mimetype = mimetype;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /**
     * JPEG or WEBP when the type names them; PNG otherwise, so this is never null.
     */
    public Bitmap.CompressFormat getFormat() {
        // Lower-casing with a fixed locale makes "IMAGE/JPEG" match on every device. A null type
        // becomes empty and so falls through to PNG.
        String type = mimetype == null ? "" : mimetype.toLowerCase(Locale.US);
        // Substring checks accept parameters and both spellings. For example, "image/jpg; q=0.8"
        // gives JPEG.
        if (type.contains("jpeg") || type.contains("jpg")) {
            return Bitmap.CompressFormat.JPEG;
        }
        if (type.contains("webp")) {
            return Bitmap.CompressFormat.WEBP;
        }
        return Bitmap.CompressFormat.PNG;
    }
}
