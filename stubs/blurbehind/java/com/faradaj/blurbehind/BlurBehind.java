// Stand-in for the BlurBehind library (not served): execute draws the activity's window at a
// quarter of its size, blurs it (two box-blur passes each way) and tells the listener on the main
// thread; getBlur then hands the blurred picture back as a drawable.
package com.faradaj.blurbehind;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class BlurBehind {
    public interface OnBlurCompleteListener {
        void onBlurComplete();
    }

    private static final int SCALE = 4;
    private static final int RADIUS = 4;
    private static final BlurBehind INSTANCE = new BlurBehind();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Bitmap blurred;

    public static BlurBehind getInstance() {
        return INSTANCE;
    }

    public void execute(Activity activity, OnBlurCompleteListener listener) {
        View view = activity.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(Math.max(1, view.getWidth() / SCALE), Math.max(1, view.getHeight() / SCALE),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(shot);
        canvas.scale(1f / SCALE, 1f / SCALE);
        view.draw(canvas);
        blurred = blur(shot);
        mainHandler.post(listener::onBlurComplete);
    }

    /** The last blurred picture, or null before the first execute. */
    public BitmapDrawable getBlur(Context context) {
        return blurred == null ? null : new BitmapDrawable(context.getResources(), blurred);
    }

    private static Bitmap blur(Bitmap bitmap) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        for (int pass = 0; pass < 2; pass++) {
            pixels = boxBlur(pixels, w, h, 1, w);
            pixels = boxBlur(pixels, w, h, w, 1);
        }
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }

    /** Averages each pixel with RADIUS neighbours on each side along one direction. */
    private static int[] boxBlur(int[] in, int w, int h, int step, int lineStep) {
        int[] out = new int[in.length];
        int lines = step == 1 ? h : w, length = step == 1 ? w : h;
        for (int line = 0; line < lines; line++) {
            int base = line * lineStep;
            for (int i = 0; i < length; i++) {
                int a = 0, r = 0, g = 0, b = 0, n = 0;
                for (int k = Math.max(0, i - RADIUS); k <= Math.min(length - 1, i + RADIUS); k++, n++) {
                    int c = in[base + k * step];
                    a += c >>> 24;
                    r += (c >> 16) & 0xff;
                    g += (c >> 8) & 0xff;
                    b += c & 0xff;
                }
                out[base + i * step] = (a / n) << 24 | (r / n) << 16 | (g / n) << 8 | (b / n);
            }
        }
        return out;
    }
}
