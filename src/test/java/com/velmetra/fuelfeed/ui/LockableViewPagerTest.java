package com.velmetra.fuelfeed.ui;

import static org.junit.Assert.assertEquals;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import com.velmetra.fuelfeed.ui.controls.LockableViewPager;
import com.velmetra.fuelfeed.ui.controls.SwipeDirection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LockableViewPagerTest {
    // The discount pager on its last real page allows LEFT only, so the blank page after it
    // cannot be reached; with a single discount it allows nothing.
    @Test
    public void lockedDirectionsRefuseTheirSwipes() {
        // x is in tenths of the width. Dragging from 9 to 1 moves the finger left and shows the
        // next page, 2. Dragging from 1 to 9 shows the previous page, 0. LEFT allows only the
        // latter, and NONE allows neither.
        assertEquals(2, swipeFromMiddlePage(SwipeDirection.BOTH, 9, 1));
        assertEquals(1, swipeFromMiddlePage(SwipeDirection.LEFT, 9, 1));
        assertEquals(0, swipeFromMiddlePage(SwipeDirection.LEFT, 1, 9));
        assertEquals(1, swipeFromMiddlePage(SwipeDirection.NONE, 1, 9));
    }

    /** The page shown after a finger drags from one x to the other (in tenths of the width) over page 1 of 3. */
    private static int swipeFromMiddlePage(SwipeDirection direction, float fromX, float toX) {
        Activity activity = Robolectric.setupActivity(Activity.class);
        LockableViewPager pager = new LockableViewPager(activity);
        pager.setAdapter(new PagerAdapter() {
            @Override public int getCount() { return 3; }
            @Override public boolean isViewFromObject(View view, Object object) { return view == object; }
            @Override public Object instantiateItem(ViewGroup container, int position) {
                View page = new View(container.getContext());
                container.addView(page);
                return page;
            }
            @Override public void destroyItem(ViewGroup container, int position, Object object) { container.removeView((View) object); }
        });
        // pages are made only in a window
        activity.setContentView(pager);
        // Running the pending layout gives the pager a width, which the pixel positions below
        // need.
        shadowOf(Looper.getMainLooper()).idle();
        // No smooth scroll, so the drag starts from page 1 at once.
        pager.setCurrentItem(1, false);
        pager.setAllowedSwipeDirection(direction);

        // Tenths to pixels: on a 480 px pager, 9 becomes 432.
        fromX = fromX * pager.getWidth() / 10;
        toX = toX * pager.getWidth() / 10;
        // All events share one down time. Ten moves, each a tenth of the way and 10 ms apart, end
        // with an up at 110 ms. The y stays fixed so the drag is purely horizontal.
        long down = SystemClock.uptimeMillis();
        pager.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX, 250, 0));
        for (int step = 1; step <= 10; step++) {
            pager.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 10, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * step / 10, 250, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(down, down + 110, MotionEvent.ACTION_UP, toX, 250, 0));
        return pager.getCurrentItem();
    }
}
