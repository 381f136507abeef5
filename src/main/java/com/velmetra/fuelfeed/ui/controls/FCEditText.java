/*
 * Edit text that replaces the platform font with a bundled Lato asset when it is constructed. The
 * fcLight and fcBlack attributes from the FCTextView styleable choose the Light or Black font,
 * checked in that order. Without either flag, android:textStyle picks a face through
 * selectTypeface, and a view built from code alone gets Regular. The chosen font is cached in
 * typeface and is returned by any later selectTypeface call.
 */
package com.velmetra.fuelfeed.ui.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;

import androidx.appcompat.widget.AppCompatEditText;

import com.velmetra.fuelfeed.R;

public class FCEditText extends AppCompatEditText {


    public static final String ANDROID_SCHEMA = "http://schemas.android.com/apk/res/android";

    Typeface typeface;

    public FCEditText(Context context) {
        super(context);
        applyCustomFont(context);
    }

    public FCEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyCustomFont(context, attrs);
    }

    public FCEditText(Context context, AttributeSet attrs) {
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

        // fcLight is checked first, so setting both flags to true gives the Light font.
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

    /**
     * A view built without attributes always gets Lato-Regular.
     */
    private void applyCustomFont(Context context) {
        setTypeface(selectTypeface(context, Typeface.NORMAL));
    }

    /**
     * BOLD maps to Lato-Medium, ITALIC to Lato-Italic, BOLD_ITALIC to Lato-BoldItalic, and NORMAL
     * or any other value to Lato-Regular. A cached typeface short-circuits the switch.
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
