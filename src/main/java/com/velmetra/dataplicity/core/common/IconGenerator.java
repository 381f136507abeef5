/*
 * Draws a text label centred above a bitmap and returns a new bitmap tall enough for both. A
 * single instance is created lazily and keeps the context from the first getInstance call;
 * contexts passed later are ignored.
 */
package com.velmetra.dataplicity.core.common;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

public class IconGenerator {

    private Context context;
    private static IconGenerator _instance;
 
    public static IconGenerator getInstance(Context context) {
        if (_instance == null) {
            _instance = new IconGenerator(context);
        }
        return _instance;
    }

    private IconGenerator(Context context) {
        this.context = context;
    }

    public Bitmap drawTextToBitmap(Bitmap baseBmp, String text, Integer textColor, boolean addShadow) {

        Resources resources = context.getResources();
        float scale = resources.getDisplayMetrics().density;
        android.graphics.Bitmap.Config bitmapConfig = baseBmp.getConfig();
        // set default bitmap config if none
        if (bitmapConfig == null) {
            bitmapConfig = android.graphics.Bitmap.Config.ARGB_8888;
        }
        // resource bitmaps are immutable,
        // so we need to convert it to mutable one
        baseBmp = baseBmp.copy(bitmapConfig, true);

        Paint paintText = new Paint(Paint.ANTI_ALIAS_FLAG);
        if (textColor != null) {
            paintText.setColor(textColor);
        }
        else {
            paintText.setColor(Color.rgb(255, 255, 255));
        }
        // text size in pixels
        paintText.setTypeface(Typeface.DEFAULT);
        // 12 is scaled by the display density, so 24 px at density 2.
        paintText.setTextSize(12 * scale);

        if (addShadow)
            paintText.setShadowLayer(1.5f, 0f, 1.5f, Color.BLACK);

        // draw text centered above the bitmap
        Rect textBounds = new Rect();

        paintText.getTextBounds(text, 0, text.length(), textBounds);
        // The text width is taken from the right edge of the bounds, and its height from the
        // negated top, which is the part above the baseline. Any part below the baseline falls
        // into the 10 px gap above the image.
        int widthTextBounds = textBounds.right;

        int canvasWidth = Math.max(baseBmp.getWidth(), widthTextBounds);
        int heightTextBound = -textBounds.top;
        int canvasHeight = baseBmp.getHeight() + heightTextBound + 10;


        Bitmap bmp = Bitmap.createBitmap(canvasWidth, canvasHeight, baseBmp.getConfig());


        Canvas canvas = new Canvas(bmp);

        int leftBearing = -textBounds.left;

        // Centres the text horizontally and shifts it by the left bearing. The baseline sits at
        // the text height, so the top of the text touches y 0.
        float textX = (canvas.getWidth() - widthTextBounds) / 2f + leftBearing;
        int textY = heightTextBound;

        canvas.drawText(text, textX, textY, paintText);

        // The image is centred horizontally with integer division and starts 10 px below the text.
        // Example: a 48x48 image and text bounds of top -14 and right 60 give a 60x72 canvas, with
        // the image at x 6, y 24.
        canvas.drawBitmap(baseBmp, bmp.getWidth() / 2 - baseBmp.getWidth() / 2, heightTextBound + 10, null);

        return bmp;
    }
}
