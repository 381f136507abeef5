/*
 * Auto-complete text field that replaces the platform font with a bundled Lato asset when it is
 * constructed. With XML attributes, the fcLight and fcBlack flags from the FCTextView styleable
 * are read first and pick the Light or Black font, and fcLight wins if both are set. Otherwise the
 * android:textStyle value picks a face through selectTypeface. Built from code alone, the field
 * gets the Regular font. The chosen font is kept in the typeface field, and selectTypeface only
 * loads an asset while that field is still null.
 */
package com.velmetra.fuelfeed.ui.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

import com.velmetra.fuelfeed.R;

public class FCAutoCompleteEditText extends AppCompatAutoCompleteTextView {

    public static final String ANDROID_SCHEMA = "http://schemas.android.com/apk/res/android";

    /**
     * Cached font. Once it is set, selectTypeface returns it unchanged, whatever style is asked
     * for.
     */
    Typeface typeface;

    public FCAutoCompleteEditText(Context context) {
        super(context);
        applyCustomFont(context);
    }

    public FCAutoCompleteEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyCustomFont(context, attrs);
    }

    public FCAutoCompleteEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyCustomFont(context, attrs);
    }



    private void applyCustomFont(Context context, AttributeSet attrs) {

        // A default style attribute and resource of 0 mean only the tag's attributes and the theme
        // can supply the two flags.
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
        }
        // Both flags are copied into locals first, so the typed array can be recycled before any
        // font is set.
        typedArray.recycle();

        if (light) {
            typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Lato-Light.ttf");
            setTypeface(typeface);

        } else if (black) {
            typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Lato-Black.ttf");
            setTypeface(typeface);

        } else {
            //"textStyle" is defined in attrs and is for the android namespace, so the prefix is "android", not "custom"
            int textStyle = attrs.getAttributeIntValue(ANDROID_SCHEMA, "textStyle", Typeface.NORMAL);

            setTypeface(selectTypeface(context, textStyle));
        }

    }

    private void applyCustomFont(Context context) {
        setTypeface(selectTypeface(context, Typeface.NORMAL));
    }

    /**
     * Maps the platform style constants to asset files: BOLD to Lato-Medium, ITALIC to
     * Lato-Italic, BOLD_ITALIC to Lato-BoldItalic, and NORMAL or any other value to Lato-Regular.
     * The result is cached in typeface, so only the first call decides the font.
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
