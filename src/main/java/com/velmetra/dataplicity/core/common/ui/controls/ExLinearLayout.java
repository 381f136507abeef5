/*
 * A LinearLayout that paints its background from a drawable resource bitmap, tiled inside a
 * rounded rectangle, with an optional alpha. Callers set the resource id, corner radius and alpha
 * as plain fields. Nothing is drawn until the first size change, which posts one rebuild for the
 * measured width and height. The rebuild draws into a bitmap of exactly that size and hands it to
 * the view as a BitmapDrawable.
 */
package com.velmetra.dataplicity.core.common.ui.controls;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.LinearLayout;

public class ExLinearLayout extends LinearLayout {
    /**
     * Alpha applied to the generated drawable, from 0 to 255; the default 255 is fully opaque, and
     * null skips setAlpha.
     */
    private Integer backgroundAlpha;
    /**
     * Corner radius in dp, converted to pixels only when the background is built.
     */
    private float cornerRadius;
    /**
     * Resource id of the tile bitmap; while it is null, no custom background is built.
     */
    private Integer bkgResourceId;
    /**
     * Becomes true once the first rebuild has been posted, so later size changes do not post
     * again.
     */
    private boolean postedBackground;

    public ExLinearLayout(Context context) {
        super(context);
        this.postedBackground = false;
        this.backgroundAlpha = 255;
        this.cornerRadius = 12.0f;
    }

    public ExLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.postedBackground = false;
        this.backgroundAlpha = 255;
        this.cornerRadius = 12.0f;
    }

    public ExLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.postedBackground = false;
        this.backgroundAlpha = 255;
        this.cornerRadius = 12.0f;
    }

    public void setCornerRadius(float cornerRadius) {
        this.cornerRadius = cornerRadius;
    }

    /**
     * Only stores the id, which is read by the single posted rebuild, so a call made after that
     * rebuild is not drawn. The int parameter makes this an overload of
     * View.setBackground(Drawable), not an override.
     */
    public void setBackground(int bkgResourceId) {
        this.bkgResourceId = bkgResourceId;
    }

    public Integer getBackgroundAlpha() {
        return this.backgroundAlpha;
    }

    public void setBackgroundAlpha(Integer backgroundAlpha) {
        this.backgroundAlpha = backgroundAlpha;
    }

    /* Tiles the background resource bitmap into a rounded rectangle of the given size (corner radius in dp). */
    private void updateCustomBackground(int w, int h) {
        // A zero width or height would make Bitmap.createBitmap throw, so such sizes build
        // nothing.
        if (this.bkgResourceId != null && w != 0 && h != 0) {
            Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(result);
            // REPEAT on both axes tiles the decoded bitmap across the whole rectangle at its own
            // size instead of stretching it.
            Shader shader = new BitmapShader(BitmapFactory.decodeResource(getResources(), this.bkgResourceId), Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            // FILTER_BITMAP_FLAG smooths the tiled bitmap when it is scaled.
            Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
            paint.setAntiAlias(true);
            paint.setShader(shader);
            RectF rectF = new RectF(0.0f, 0.0f, w, h);
            Resources resources = getResources();
            // The radius is in dp, so it scales with screen density. For example,
            // 12 dp at density 2.0 gives 24 px.
            float dp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, this.cornerRadius, resources.getDisplayMetrics());
            canvas.drawRoundRect(rectF, dp, dp, paint);
            BitmapDrawable drawable = new BitmapDrawable(getResources(), result);
            if (this.backgroundAlpha != null) {
                drawable.setAlpha(this.backgroundAlpha);
            }
            setBackgroundDrawable(drawable);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Only the first size change builds a background, so after later resizes the bitmap keeps
        // its first size.
        if (!this.postedBackground) {
            // Posting runs the rebuild after the current layout pass, using the w and h captured
            // from this call.
            post(() -> updateCustomBackground(w, h));
            this.postedBackground = true;
        }
    }
}
