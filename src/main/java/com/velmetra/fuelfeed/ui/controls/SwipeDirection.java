package com.velmetra.fuelfeed.ui.controls;

/**
 * The swipes a LockableViewPager lets through: both ways, only LEFT (back towards the lower
 * pages) or none.
 */
public enum SwipeDirection {
    BOTH,
    /**
     * Only a finger dragged to the right, as LockableViewPager checks it.
     */
    LEFT,
    NONE
}
