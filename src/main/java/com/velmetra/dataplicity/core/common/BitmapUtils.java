/*
 * Static helpers for Android bitmaps. They decode images from streams, byte arrays, files and
 * resources, scale and composite them, turn drawables into bitmaps, and download images over HTTP.
 * They also keep a small image store in an images folder under the app's files directory.
 * downloadBitmap passes its stream through decodeBitmap, and saveBitmapInImageStore shrinks the
 * image through resize before writing it. getTempBitmap, doesFileExist, deleteTempFile and
 * cleanTempDir all work in the folder returned by getImageDirectory. Every synchronized static
 * method locks on the BitmapUtils class, so store writes, reads and deletions made through them
 * run one at a time.
 */
package com.velmetra.dataplicity.core.common;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;

import com.google.common.base.Strings;
import com.google.common.io.ByteStreams;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class BitmapUtils {

    /**
     * getDeviceImageFilename puts this in front of a serial, so serial "A1" gives "deviceA1".
     */
    public static final String FILENAME_PREFIX = "device";
    /**
     * Both HTTP timeouts are in milliseconds and are applied by downloadBitmap: ten seconds to
     * connect and ten seconds for each read.
     */
    private static final int CONN_ESTABLISHMENT_TIMEOUT = 10000;
    private static final int CONN_READ_TIMEOUT = 10000;

    /**
     * Computes a BitmapFactory sample factor from the bounds already in options, by dividing the
     * smaller dimension by its requested size and rounding. Example: a 4000x3000 image with a
     * 1000x1000 request takes the width > height branch and gives round(3000/1000) = 3. It stays 1
     * when the image fits in both dimensions, and it can round to 0 when only the larger side
     * exceeds its bound.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            if (width > height) {
                inSampleSize = Math.round((float) height / (float) reqHeight);
            } else {
                inSampleSize = Math.round((float) width / (float) reqWidth);
            }
        }
        return inSampleSize;
    }

    /**
     * Casts d to BitmapDrawable, so any other drawable type throws ClassCastException. Both sides
     * scale by scaleFactor with truncation and bilinear filtering, so 101x50 at 0.5 gives 50x25.
     */
    public static Drawable scaleDrawable(Resources r, Drawable d, float scaleFactor) {
        Bitmap bitmap = ((BitmapDrawable) d).getBitmap();
        int sizeX = (int)(bitmap.getWidth() * scaleFactor);
        int sizeY = (int)(bitmap.getHeight() * scaleFactor);
        Bitmap bitmapResized = Bitmap.createScaledBitmap(bitmap, sizeX, sizeY, true);
        return new BitmapDrawable(r, bitmapResized);
    }

    public static String getDeviceImageFilename(String serial) {
        return FILENAME_PREFIX + serial;
    }

    /**
     * Reports the bytes allocated for the pixels, which can exceed the bytes in use when a bitmap
     * was reconfigured into a larger buffer.
     */
    public static int byteSizeOf(Bitmap bitmap) {
        return bitmap.getAllocationByteCount();
    }

    /**
     * Draws bmp2 over a new bitmap of bmp1's size. When overlayColour is non-null, bmp1 is tinted
     * through a LightingColorFilter that multiplies by overlayColour; bmp2 is always drawn
     * untinted.
     */
    public static Bitmap overlay(Bitmap bmp1, Bitmap bmp2, Integer overlayColour) {

        int bmp1Height = bmp1.getHeight();
        int bmp1Width = bmp1.getWidth();

        int bmp2Height = bmp2.getHeight();
        int bmp2Width = bmp2.getWidth();

        int heightMargin = 60;
        int widthMargin = 15;

        // Room left for bmp2 after keeping 15 px free horizontally and 60 px free vertically; a
        // negative value means bmp2 overflows on that axis.
        int potentialBmp2Width = bmp1Width - widthMargin - bmp2Width;
        int potentialBmp2Height = bmp1Height - heightMargin - bmp2Height;

        if (potentialBmp2Width < 0 || potentialBmp2Height < 0) {
            // Shrinks bmp2 on the axis that overflows more and keeps its aspect ratio. Example:
            // bmp1 200x200 and bmp2 250x100 give -65 and 40, so the width becomes 185 and the
            // height 100*185/250 = 74.
            if (potentialBmp2Width < potentialBmp2Height) {
                int scaledWidth = bmp2Width + potentialBmp2Width;
                bmp2Height = (int) ((float) bmp2Height * ((float) scaledWidth / (float) bmp2Width));
                bmp2Width = scaledWidth;
                bmp2 = Bitmap.createScaledBitmap(bmp2, bmp2Width, bmp2Height, false);
            }
            else {
                int scaledHeight = bmp2Height + potentialBmp2Height;
                bmp2Width = (int) ((float) bmp2Width * ((float) scaledHeight / (float) bmp2Height));
                bmp2Height = scaledHeight;
                bmp2 = Bitmap.createScaledBitmap(bmp2, bmp2Width, bmp2Height, false);
            }
        }

        // Centres bmp2 horizontally and places its centre at height/2.75, above the middle; in the
        // example above, left = 7.5 and top is about 35.7.
        float left = (float) bmp1Width / 2 - (float) bmp2Width / 2;
        float top = (float) bmp1Height / 2.75f - (float) bmp2Height / 2;

        // The result takes bmp1's size and config. bmp1 is drawn first with an identity matrix so
        // that bmp2 ends up on top.
        Bitmap overlay = Bitmap.createBitmap(bmp1.getWidth(), bmp1.getHeight(), bmp1.getConfig());
        Canvas canvas = new Canvas(overlay);
        Paint paint = null;

        if (overlayColour != null) {
            paint = new Paint();
            paint.setColorFilter(new LightingColorFilter(overlayColour, 1));
        }

        canvas.drawBitmap(bmp1, new Matrix(), paint);
        canvas.drawBitmap(bmp2, left, top, null);
        return overlay;

    }

    /**
     * Only ever shrinks, fitting the longer side to its bound: the height is compared with
     * matchYPx when the image is taller than wide, otherwise the width is compared with matchXPx,
     * and both sides use that ratio. Example: 800x400 with matchXPx 200 gives a ratio of 0.25, so
     * 200x100; an image already inside its bound keeps ratio 1.
     */
    public static Bitmap scaleBitmap(int matchXPx, int matchYPx, Bitmap bitmap) {

        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();

        float scaleRatio = 1.0f;

        if (bitmapHeight > bitmapWidth) {
            if (bitmapHeight > matchYPx)
                scaleRatio = matchYPx / (float)bitmapHeight;
        }
        else {
            if (bitmapWidth > matchXPx)
                scaleRatio = matchXPx / (float)bitmapWidth;
        }

        return Bitmap.createScaledBitmap(bitmap, (int)(bitmapWidth * scaleRatio), (int)(bitmapHeight * scaleRatio), false);
    }

    /**
     * Sets repeat tiling on both axes when the view's background is a BitmapDrawable, and returns
     * the background in every case; a null view returns null.
     */
    public static Drawable fixBackgroundRepeat(View view) {
        if (view == null) return null;
        Drawable bg = view.getBackground();
        if (bg != null) {
            if (bg instanceof BitmapDrawable) {
                BitmapDrawable bmp = (BitmapDrawable) bg;
                bmp.mutate(); // make sure that we aren't sharing state anymore
                bmp.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            }
        }
        return bg;
    }

    /**
     * For a BitmapDrawable that holds a bitmap, returns that backing bitmap itself, so changes to
     * it also show in the drawable. Any other drawable is rendered into a new bitmap at its
     * intrinsic size. If either intrinsic side is 0 or negative, as for drawables with no fixed
     * size, defaultWidth x defaultHeight is used instead (90 for each when null). withAlpha
     * selects ARGB_8888; otherwise RGB_565 is used, which has no alpha channel.
     */
    public static Bitmap drawableToBitmap(Drawable drawable, boolean withAlpha, Integer defaultWidth, Integer defaultHeight) {
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            if (bitmapDrawable.getBitmap() != null) {
                return bitmapDrawable.getBitmap();
            }
        }

        if (defaultWidth == null) defaultWidth = 90;
        if (defaultHeight == null) defaultHeight = 90;

        Bitmap bitmap;

        if (drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            bitmap = Bitmap.createBitmap(defaultWidth, defaultHeight, withAlpha ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
        } else {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), withAlpha ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
        }

        Canvas canvas = new Canvas(bitmap);
        // Setting the bounds to the whole canvas stretches a drawable with no intrinsic size to
        // fill the default size.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Fetches url with the class timeouts, records the response Content-Type, and decodes the
     * whole body as ARGB_8888 through decodeBitmap. Any exception thrown before the
     * MimetypedBitmap is built is swallowed, and null is returned.
     */
    public static MimetypedBitmap downloadBitmap(String url, int reqWidth, int reqHeight) {
        Bitmap bitmap;
        MimetypedBitmap result = null;

        try {
            URL decodedUrl = new URL(url);
            HttpURLConnection urlConnection = (HttpURLConnection) decodedUrl.openConnection();

            urlConnection.setConnectTimeout(CONN_ESTABLISHMENT_TIMEOUT);
            urlConnection.setReadTimeout(CONN_READ_TIMEOUT);
            urlConnection.setDoInput(true);
            urlConnection.connect();

            String mimetype = urlConnection.getContentType();

            InputStream is = urlConnection.getInputStream();

            bitmap = decodeBitmap(is, reqWidth, reqHeight, Bitmap.Config.ARGB_8888);

            is.close();
            urlConnection.disconnect();

            result = new MimetypedBitmap(bitmap, mimetype);
            // For a JPEG result, the bitmap is compressed at quality 90 and decoded again, and the
            // first copy is recycled. The stored bitmap is therefore the quality-90 JPEG round
            // trip of the download.
            if (result.getFormat().equals(Bitmap.CompressFormat.JPEG)) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                result.getBitmap().compress(Bitmap.CompressFormat.JPEG, 90, bos);
                result.getBitmap().recycle();
                result.setBitmap(decodeBitmap(bos.toByteArray(), reqWidth, reqHeight, null));
            }
        }
        catch (Exception e) {

        }

        return result;
    }

    /**
     * Reads the stream to its end into memory and then decodes the bytes; the stream is left open
     * for the caller to close.
     */
    public static Bitmap decodeBitmap(InputStream inputStream, int reqWidth, int reqHeight, Bitmap.Config format) throws IOException {
        byte[] imgBytes = ByteStreams.toByteArray(inputStream);

        return decodeBitmap(imgBytes, reqWidth, reqHeight, format);
    }

    /**
     * Decodes a file at full resolution into ARGB_8888, using a 16000-byte temporary decode
     * buffer; returns null when the file is missing or cannot be decoded.
     */
    public synchronized static Bitmap decodeSampledBitmapFromFile(String filePath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        options.outMimeType = "image/jpeg";
        options.inDither = false;
        options.inPurgeable = true;
        options.inInputShareable = true;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inTempStorage = new byte[16 * 1000];

        return BitmapFactory.decodeFile(filePath, options);
    }

    /**
     * Options for decoding resources: full resolution, dithering on, ARGB_8888 and a 2048-byte
     * temporary buffer. A new instance is built on each call.
     */
    private static BitmapFactory.Options getOptimizedOptions() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        options.outMimeType = "image/png";
        options.inDither = true;
        options.inPurgeable = true;
        options.inInputShareable = true;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inTempStorage = new byte[16 * 128];

        return options;
    }

    public static Bitmap decodeSampledBitmapFromResourceInt(Resources res, int resId) {
        return BitmapFactory.decodeResource(res, resId, getOptimizedOptions());
    }

    /**
     * Decodes the whole array at full resolution. A null format falls back to ARGB_8888, and bytes
     * that cannot be decoded give null.
     */
    public static Bitmap decodeBitmap(byte[] imgBytes, int reqWidth, int reqHeight, Bitmap.Config format) {

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.outMimeType = "image/jpeg";
        options.inDither = false;
        options.inPurgeable = true;
        options.inInputShareable = true;
        if (format == null) format = Bitmap.Config.ARGB_8888;
        options.inPreferredConfig = format;
        return BitmapFactory.decodeByteArray(imgBytes, 0, imgBytes.length, options);
    }

    /**
     * Encodes at quality 100 into memory, and uses JPEG when format is null.
     */
    public static byte[] bitmapToBytes(Bitmap bitmap, Bitmap.CompressFormat format) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

        if (format == null) {
            format = Bitmap.CompressFormat.JPEG;
        }

        bitmap.compress(format, 100, byteArrayOutputStream);
        return byteArrayOutputStream.toByteArray();
    }

    /**
     * Returns the images folder under the app's internal files directory, creating it and any
     * missing parents first.
     */
    private synchronized static File getImageDirectory(Context context) {
        File dir = new File(context.getFilesDir(), "images/");
        if (!dir.exists()) {
            dir.mkdirs();
        }

        return dir;
    }

    /**
     * Fits the bitmap inside targetMaxWidth x targetMaxHeight while keeping its aspect ratio,
     * scaling up as well as down, and puts the new bitmap into the same MimetypedBitmap. Example:
     * 1000x500 (ratio 2) into 250x250: 1 is not above 2, so the result is 250x125. If either bound
     * is not positive, the input is returned untouched.
     */
    private static MimetypedBitmap resize(MimetypedBitmap bitmap, int targetMaxWidth, int targetMaxHeight) {

        if (targetMaxWidth <= 0 || targetMaxHeight <= 0) {
            return bitmap;
        }

        float srcRatio = (float) bitmap.getBitmap().getWidth() / bitmap.getBitmap().getHeight();
        int computedWidth, computedHeight;

        if (((float) targetMaxWidth) / targetMaxHeight > srcRatio) {
            computedWidth = (int) ((float) targetMaxHeight * srcRatio);
            computedHeight = targetMaxHeight;
        }
        else {
            computedWidth = targetMaxWidth;
            computedHeight = (int) ((float) targetMaxWidth / srcRatio);
        }

        bitmap.setBitmap(Bitmap.createScaledBitmap(bitmap.getBitmap(), computedWidth, computedHeight, true));

        return bitmap;
    }

    /**
     * Writes to storeInPath under the images folder. The image is first fitted into 250x250, which
     * also replaces the bitmap inside the caller's MimetypedBitmap, and is then compressed at
     * quality 100 in its own format. File and IO errors are logged, not thrown.
     */
    public synchronized static void saveBitmapInImageStore(Context context, MimetypedBitmap bitmap, String storeInPath) {
        File f = new File(getImageDirectory(context), storeInPath);
        try {
            FileOutputStream fos = new FileOutputStream(f);
            MimetypedBitmap tempBitmap = BitmapUtils.resize(bitmap, 250, 250);
            tempBitmap.getBitmap().compress(tempBitmap.getFormat(), 100, fos);
            fos.flush();
            fos.close();
        } catch (FileNotFoundException e) {
            Log.e(BitmapUtils.class.getName(), "error", e);
        } catch (IOException e) {
            Log.e(BitmapUtils.class.getName(), "error", e);
        }
    }

    public synchronized static boolean doesFileExist(Context context, String path) {
        File file = new File(getImageDirectory(context), path);
        return file.exists();
    }

    /**
     * Decodes a file from the images folder; a missing file gives null from
     * decodeSampledBitmapFromFile.
     */
    public synchronized static Bitmap getTempBitmap(Context context, String path) {
        File localCopy = new File(getImageDirectory(context), path);

        return decodeSampledBitmapFromFile(localCopy.getAbsolutePath());
    }

    /**
     * Deletes entries from the store, then tries to delete the folder itself, which only succeeds
     * once the folder is empty. A null or empty namePart removes everything.
     */
    public synchronized static void cleanTempDir(Context context, String namePart) {
        File dir = getImageDirectory(context);

        deleteRecursive(dir, namePart);
        dir.delete();
    }

    /**
     * Works depth-first: children are handled before their parent, so a directory is already empty
     * when its own delete is tried. When namePart is given, only entries whose name contains it
     * are deleted, and a directory is tested by its own name as well.
     */
    private static void deleteRecursive(File fileOrDirectory, String namePart) {
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                deleteRecursive(child, namePart);

        if (!Strings.isNullOrEmpty(namePart)) {
            if (fileOrDirectory.getName().contains(namePart)) {
                Log.e("", "deleting file " + fileOrDirectory.getName());
                fileOrDirectory.delete();
            }
        } else {
            fileOrDirectory.delete();
        }
    }

    public synchronized static void deleteTempFile(Context context, String fileName) {
        File dir = getImageDirectory(context);

        File file = new File(dir, fileName);
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Loads the image behind the intent's data URI through the content resolver; if it cannot be
     * opened or read, the error is logged and null is returned.
     */
    public static Bitmap extractBitmapFromIntentUri(final Intent data, final Context context) {
        Bitmap bitmap = null;
        Uri selectedImage = data.getData();
        try {
            bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(),
                    selectedImage);
        } catch (FileNotFoundException e) {
            Log.e(BitmapUtils.class.getName(), "error", e);
        } catch (IOException e) {
            Log.e(BitmapUtils.class.getName(), "error", e);
        }
        return bitmap;
    }

}
