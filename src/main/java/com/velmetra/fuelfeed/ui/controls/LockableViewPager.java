package com.velmetra.fuelfeed.ui.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager whose swipes can be limited to one direction or switched off. LEFT lets the pages
 * move only towards the left-hand, lower pages: a finger dragged to the right.
 */
public class LockableViewPager extends ViewPager {
    /**
     * BOTH until setAllowedSwipeDirection says otherwise.
     */
    private SwipeDirection direction = SwipeDirection.BOTH;
    private float initialX;

    public LockableViewPager(Context context) {
        super(context);
    }

    public LockableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAllowedSwipeDirection(SwipeDirection direction) {
        this.direction = direction;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A refused event is neither handled nor intercepted, so the child views still get it.
        return isSwipeAllowed(event) && super.onTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return isSwipeAllowed(event) && super.onInterceptTouchEvent(event);
    }

    /**
     * The gesture's direction is measured from where the finger went down, so a move back past
     * that point is refused as well.
     */
    private boolean isSwipeAllowed(MotionEvent event) {
        if (direction == SwipeDirection.BOTH) {
            return true;
        }
        if (direction == SwipeDirection.NONE) {
            return false;
        }
        // Keep where the finger went down; every later move of the gesture is measured from it.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            initialX = event.getX();
            return true;
        }
        // E.g. down at x 200, moving to 150 gives -50 and is refused, while moving to 260 gives 60
        // and is let through.
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            // A finger moving left brings in the next, higher page
            return event.getX() - initialX >= 0;
        }
        // Up, cancel and other actions always pass, so a started gesture can finish.
        return true;
    }
}
