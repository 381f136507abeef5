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

    /**
     * The typeface argument is not stored, so the bold-text branch in updateDrawState is not
     * reached through this constructor.
     */
    public InternalClickableSpan(View.OnClickListener listener, Typeface customTypeface)
    {
        super();
        this.mListener = listener;
    }

    @Override
    public void onClick(View view) {
        if (mListener!=null)
            mListener.onClick(view);
    }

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
