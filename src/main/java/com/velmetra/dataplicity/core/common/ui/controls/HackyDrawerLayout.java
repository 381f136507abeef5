/*
 * A DrawerLayout that keeps its own copy of the latest disallow-intercept request from its
 * children. During a multi-touch gesture it lifts that request for one dispatch so its own
 * interception can run. The copy is cleared on each down event and put back to true after the
 * wrapped dispatch.
 */
package com.velmetra.dataplicity.core.common.ui.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.drawerlayout.widget.DrawerLayout;

public class HackyDrawerLayout extends DrawerLayout {
    /**
     * Mirror of the latest value passed to requestDisallowInterceptTouchEvent.
     */
    private boolean mIsDisallowIntercept = false;

    public HackyDrawerLayout(Context context) {
        super(context);
    }

    public HackyDrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HackyDrawerLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        // Recorded before passing on, so dispatchTouchEvent can tell whether a child has blocked
        // interception.
        this.mIsDisallowIntercept = disallowIntercept;
        super.requestDisallowInterceptTouchEvent(disallowIntercept);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // A new gesture starts with no request, as the framework clears it on a down event.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) this.mIsDisallowIntercept = false;
        // Multi-touch events are dispatched with interception temporarily re-allowed.
        if (!(ev.getPointerCount() <= 1 || !this.mIsDisallowIntercept)) {
            // Example: a child has disallowed interception and a second finger lands, so the
            // pointer count is 2. The request is dropped, super dispatches, and it is set back to
            // true so the child keeps its block for the next event.
            requestDisallowInterceptTouchEvent(false);
            boolean handled = super.dispatchTouchEvent(ev);
            requestDisallowInterceptTouchEvent(true);
            return handled;
        }
        return super.dispatchTouchEvent(ev);
    }
}
