/*
 * Adds no behaviour of its own to FEditText: each constructor hands its arguments straight to the
 * parent, which applies the Lato font, and focus requests pass through unchanged.
 */
package com.utils;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;

public class FDisabledEditText extends FEditText {

    public FDisabledEditText(Context context) {
        super(context);
    }

    public FDisabledEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FDisabledEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean requestFocus(int direction, Rect previouslyFocusedRect) {
        return super.requestFocus(direction, previouslyFocusedRect);
    }
}
