/*
 * Makes a read-only text label draw with a Lato font loaded from the app's assets, using the same
 * steps as FEditText. After the parent constructor runs, the android:textStyle attribute picks one
 * of four font files. When the view is built without attributes, the normal style is used instead.
 * The chosen typeface then replaces whatever the parent set from XML.
 */
package com.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class FTextView extends AppCompatTextView {


    /**
     * Holds the first typeface chosen for this view; while non-null, selectTypeface skips loading
     * and returns it unchanged.
     */
    Typeface      typeface;
    public final static String ANDROID_SCHEMA = "http://schemas.android.com/apk/res/android";

    public FTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyCustomFont(context, attrs);
    }

    public FTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyCustomFont(context, attrs);
    }

    public FTextView(Context context) {
        super(context);
        applyCustomFont(context);
    }

    private void applyCustomFont(Context context, AttributeSet attrs) {
        // Reading attrs needs it to be non-null; an absent attribute gives NORMAL, so plain labels
        // load Lato-Regular.
        int textStyle = attrs.getAttributeIntValue(ANDROID_SCHEMA, "textStyle",
                Typeface.NORMAL);
        setTypeface(selectTypeface(context, textStyle));
    }

    private void applyCustomFont(Context context) {
        setTypeface(selectTypeface(context, Typeface.NORMAL));
    }

    private Typeface selectTypeface(Context context, int textStyle) {

        if (typeface == null) {
            switch (textStyle) {
                case Typeface.BOLD:
                    typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Lato-Bold.ttf");
                    break;
                case Typeface.ITALIC:
                    typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Lato-Italic.ttf");
                    break;
                case Typeface.BOLD_ITALIC:
                    typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Lato-BoldItalic.ttf");
                    break;
                case Typeface.NORMAL:
                // NORMAL and every other unmatched style share this branch, so only bold, italic
                // and their combination pick another file.
                default:
                    typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Lato-Regular.ttf");
                    break;
            }

        }

        return typeface;
    }

}
