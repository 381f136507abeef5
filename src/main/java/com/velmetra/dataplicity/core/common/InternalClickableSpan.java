/*
 * Clickable text span that passes clicks to an optional listener and is drawn without an
 * underline.
 */
package com.velmetra.dataplicity.core.common;

import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

public class InternalClickableSpan extends ClickableSpan {
    Typeface customTypeface;
    View.OnClickListener mListener;
    public InternalClickableSpan(View.OnClickListener listener)
    {
        super();
        this.mListener = listener;
    }

    public InternalClickableSpan(View.OnClickListener listener, Typeface customTypeface)
    {
        super();
        this.mListener = listener;
        this.customTypeface = customTypeface;
    }

    @Override
    public void onClick(View view) {
        if (mListener!=null)
            mListener.onClick(view);
    }

    /**
     * Only whether customTypeface is non-null matters here: if it is, fake bold is turned on and 2
     * px are added to the text size. The underline is cleared after super, because super sets it.
     */
    @Override
    public void updateDrawState(TextPaint ds) {
        if (customTypeface!=null) {
            ds.setFakeBoldText(true);
            ds.setTextSize(ds.getTextSize()+2);
        }

        super.updateDrawState(ds);
        // Remove the underline
        ds.setUnderlineText(false);
    }
}
