/*
 * Makes the RecyclerView's fading edges reach into its padding instead of stopping at it.
 */
package com.velmetra.fuelfeed.ui.controls;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

public class RecyclerViewFadingEdge extends RecyclerView {
    public RecyclerViewFadingEdge(Context context) {
        super(context);
    }

    public RecyclerViewFadingEdge(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RecyclerViewFadingEdge(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * View adds these offsets to the fade bounds only because isPaddingOffsetRequired() returns
     * true. With 16px of padding, each fade moves 16px outward to the view's outer edge.
     */
    @Override
    protected int getTopPaddingOffset() {
        return -getPaddingTop();
    }

    @Override
    protected int getBottomPaddingOffset() {
        return getPaddingBottom();
    }

    @Override
    protected boolean isPaddingOffsetRequired() {
        return true;
    }
}
