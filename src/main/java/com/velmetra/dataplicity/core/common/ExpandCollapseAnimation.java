/*
 * Animation that grows a view's layout height from 0 to a target (type 0) or shrinks it from the
 * target to 0 (any other type). It can also fade a second view's black background in step. The
 * constructor must run before the animation starts, because for an expand it sets the height to 0
 * and makes both views visible up front.
 */
package com.velmetra.dataplicity.core.common;

import android.graphics.Color;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class ExpandCollapseAnimation extends Animation {
    private View mAnimatedView;
    private int mEndHeight;
    private View fadeView;
    /**
     * The alpha, out of 255, that the fade view's black background reaches.
     */
    private int maxAlpha = 100;
    private int mType;


    public ExpandCollapseAnimation(View view, View fadeView, int duration, int type, int maxHeight) {
        super();
        setDuration(duration);
        mAnimatedView = view;
        this.fadeView = fadeView;
        // A maxHeight of 0 or less uses the view's current layout height as the target.
        mEndHeight = maxHeight<=0?mAnimatedView.getLayoutParams().height:maxHeight;
        mType = type;
        if (type == 0) {
            mAnimatedView.getLayoutParams().height = 0;
            mAnimatedView.setVisibility(View.VISIBLE);
            if (fadeView!=null) {
                fadeView.setVisibility(View.VISIBLE);
                fadeView.setClickable(false);
            }
        }
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        super.applyTransformation(interpolatedTime, t);

        // Each frame sets the height and alpha linearly from interpolatedTime. Example: with a
        // target of 400 at 0.25, expanding gives height 100 and alpha 25, and collapsing gives
        // height 300 and alpha 75.
        if (interpolatedTime < 1.0f) {
            if (mType == 0) {
                mAnimatedView.getLayoutParams().height = (int) (mEndHeight * interpolatedTime);
                if (fadeView!=null)
                    fadeView.setBackgroundColor(Color.argb((int)(maxAlpha*interpolatedTime),0,0,0));

            } else {
                mAnimatedView.getLayoutParams().height = mEndHeight
                        - (int) (mEndHeight * interpolatedTime);
                if (fadeView!=null)
                    fadeView.setBackgroundColor(Color.argb((int)(maxAlpha-maxAlpha*interpolatedTime),0,0,0));
            }
            mAnimatedView.requestLayout();
            if (fadeView!=null) {
                fadeView.requestLayout();
            }
        } else {
            if (mType == 0) {
                mAnimatedView.getLayoutParams().height = mEndHeight;
                if (fadeView!=null)
                {
                    fadeView.setBackgroundColor(Color.argb(maxAlpha,0,0,0));
                    fadeView.requestLayout();
                }
                mAnimatedView.requestLayout();
            } else {
                // A finished collapse hides both views and then puts the target height back into
                // the layout params, so a later expand or layout sees the full size.
                mAnimatedView.getLayoutParams().height = 0;
                mAnimatedView.setVisibility(View.GONE);
                if (fadeView!=null)
                {
                    fadeView.setBackgroundColor(Color.argb(0,0,0,0));
                    fadeView.setVisibility(View.GONE);
                    fadeView.requestLayout();
                }
                mAnimatedView.requestLayout();
                mAnimatedView.getLayoutParams().height = mEndHeight;
            }
        }
    }
}
