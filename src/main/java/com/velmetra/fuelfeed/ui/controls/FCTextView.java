/*
 * Text view that loads bundled Lato fonts and can draw a coloured outline over its text. At
 * construction, fcLight or fcBlack selects the Light or Black font, otherwise android:textStyle is
 * mapped through selectTypeface. The public set*Font methods replace the font later. onMeasure
 * records the width available for text, and onDraw uses it to lay out a second, stroke-only copy
 * of the text when strokeWidth is positive. useContrastColorIfNecessary replaces very light text
 * colours outside night mode.
 */
package com.velmetra.fuelfeed.ui.controls;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.graphics.ColorUtils;

import com.velmetra.dataplicity.core.common.ViewUtils;
import com.velmetra.fuelfeed.R;

public class FCTextView extends AppCompatTextView {

    /**
     * Outline thickness in pixels. A value of 0 or less disables the outline. Both this field and
     * strokeColor are public and are read on every draw.
     */
    public float strokeWidth = 0f;
    public int strokeColor = Color.RED;

    /**
     * Width used to wrap the outline text, refreshed on every measure pass.
     */
    int calcWidth = 0;

    public static final String ANDROID_SCHEMA = "http://schemas.android.com/apk/res/android";

    Typeface typeface;

    public FCTextView(Context context) {
        super(context);
        applyCustomFont(context);
    }

    public FCTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyCustomFont(context, attrs);
    }

    public FCTextView(Context context, AttributeSet attrs) {

        super(context, attrs);

        applyCustomFont(context, attrs);
    }


    private void applyCustomFont(Context context, AttributeSet attrs) {

        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.com_velmetra_fuelfeed_ui_controls_FCTextView, 0, 0);
        boolean light = false;
        boolean black = false;
        try {
            light = typedArray.getBoolean(R.styleable.com_velmetra_fuelfeed_ui_controls_FCTextView_fcLight, false);
            if(light){
                Log.d(getClass().getName(),"tag");
            }
            black = typedArray.getBoolean(R.styleable.com_velmetra_fuelfeed_ui_controls_FCTextView_fcBlack, false);
            if(black){
                Log.d(getClass().getName(),"tag");
            }
        } catch (Exception e) {
            // If reading fails, the flags keep whatever was read so far, and the code falls
            // through to the font choice below.
            Log.e(getClass().getName(), "error setting font", e);
        }

        if(light)
            setLightFont();
        else if(black)
            setBlackFont();
        else
            setNormalFont(attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // For example, a measured width of 300 px with 16 px of start padding gives 284. End
        // padding is not subtracted.
        calcWidth = MeasureSpec.getSize(widthMeasureSpec) - getPaddingStart();

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void useContrastColorIfNecessary() {
        boolean isDarkMode = (getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;

        // Luminance runs from 0 to 1, so only colours brighter than 0.8, such as white at 1.0, are
        // replaced. In night mode the colour is left unchanged.
        if (!isDarkMode && ColorUtils.calculateLuminance(getCurrentTextColor()) > 0.8) {
            setTextColor(ViewUtils.createContrastingColor(getCurrentTextColor()));
        }
    }


    @Override
    protected void onDraw(Canvas canvas) {

        // The normal text is drawn first, so the outline lands on top of it.
        super.onDraw(canvas);

        if(strokeWidth > 0) {

            TextPaint tp = new android.text.TextPaint();
            tp.setAntiAlias(true);
            tp.setTextSize(getTextSize());
            tp.setTypeface(getTypeface());

            tp.setColor(strokeColor);
            tp.setStyle(Paint.Style.STROKE);
            tp.setStrokeWidth(strokeWidth);

            // The paint copies the text size and typeface, and the layout copies the line spacing,
            // so the stroked glyphs follow the filled ones. Wrapping uses calcWidth from the last
            // measure.
            StaticLayout sl = new StaticLayout(getText(), tp, calcWidth, Layout.Alignment.ALIGN_NORMAL, getLineSpacingMultiplier(), getLineSpacingExtra(), true);
            sl.draw(canvas);

        }
    }

    /**
     * This uses Lato-Bold, whereas a bold textStyle maps to Lato-Medium. Like the other setters,
     * it overwrites the cached typeface.
     */
    public void setBoldFont(){
        typeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/Lato-Bold.ttf");
        setTypeface(typeface);
    }


    public void setBlackFont(){
        typeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/Lato-Black.ttf");
        setTypeface(typeface);
    }


    public void setLightFont(){
        typeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/Lato-Light.ttf");
        setTypeface(typeface);
    }

    public void setNormalFont(AttributeSet as){

        // With no attribute set, the style falls back to NORMAL. Because selectTypeface returns
        // any cached font, calling this after setBoldFont or a similar setter keeps that font.
        int textStyle = Typeface.NORMAL;

        if (as != null) {

            textStyle = as.getAttributeIntValue(ANDROID_SCHEMA, "textStyle", Typeface.NORMAL);
        }

        setTypeface(selectTypeface(getContext(), textStyle));

    }



    private void applyCustomFont(Context context) {
        setTypeface(selectTypeface(context, Typeface.NORMAL));
    }

    /**
     * NORMAL maps to Lato-Regular, BOLD to Lato-Medium, ITALIC to Lato-Italic, BOLD_ITALIC to
     * Lato-BoldItalic, and any other value to Lato-Regular. The asset is loaded only while no font
     * is cached.
     */
    private Typeface selectTypeface(Context context, int textStyle) {
        if(typeface == null) {
            switch (textStyle) {
                case Typeface.NORMAL: //normal
                    typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Lato-Regular.ttf");
                    break;
                case Typeface.BOLD: //Bold
                    typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Lato-Medium.ttf");
                    break;
                case Typeface.ITALIC: //italic
                    typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Lato-Italic.ttf");
                    break;
                case Typeface.BOLD_ITALIC: //bolditalic
                    typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Lato-BoldItalic.ttf");
                    break;
                default: //no style
                    typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Lato-Regular.ttf");
                    break;
            }
        }
        return typeface;
    }

}
