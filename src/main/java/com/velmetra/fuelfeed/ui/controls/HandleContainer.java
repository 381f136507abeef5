/*
 * Lets a user drag panelView up and down by touching this container, between minTranslation (the
 * expanded end, 0) and maxTranslation (the collapsed end). onTouchEvent moves the panel a step
 * with each move event. On release it animates the panel to the end opposite the one the gesture
 * started at. toggle runs the same animatePanel between the two ends. Animation frames and most
 * drag steps report translation divided by maxTranslation to listener, and onClosed fires when an
 * animation ends anywhere but minTranslation. panelView must be assigned before any touch, toggle,
 * isExpanded or collapse call, since each one reads it.
 */
package com.velmetra.fuelfeed.ui.controls;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

public class HandleContainer extends LinearLayout {
    /**
     * Collapsed end of the panel's vertical translation, in pixels as passed to setTranslationY;
     * the expanded end is minTranslation.
     */
    public float maxTranslation = 331f;
    float minTranslation = 0;
    /**
     * Panel translation at the last ACTION_DOWN; it decides which end a release snaps to.
     */
    float startingTranslation = 0;

    public HandleContainer(Context context) {
        super(context);
        setup();
    }

    public HandleContainer(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public HandleContainer(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup();
    }

    /**
     * Multiplies by display density, e.g. 10 dp at density 2.0 gives 20 px.
     */
    public float convertDpToPx(float dp, Context context) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    public View handleView;
    public View panelView;
    /**
     * Screen Y of the previous touch event. It is null between gestures, so a move with no
     * recorded position only stores its Y.
     */
    Double lastTouchY = null;


    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    void setup() {
    }

    /**
     * Exact float comparison, so a panel that is mid-drag or mid-animation reports false.
     */
    public boolean isExpanded() {
        return panelView.getTranslationY() == minTranslation;
    }

    /**
     * Acts only when the panel rests exactly at one end; at any position in between, the call does
     * nothing.
     */
    public void toggle() {
        if (panelView.getTranslationY() == maxTranslation) {
            animatePanel(maxTranslation, minTranslation);
        } else if (panelView.getTranslationY() == minTranslation) {
            animatePanel(minTranslation, maxTranslation);
        }
    }

    /**
     * Jumps to the collapsed end with no animation and no listener call.
     */
    public void collapse() {
        panelView.setTranslationY(maxTranslation);
    }

    private void updateListener(float translationY) {
        if (listener != null) {
            // E.g. translation 165.5 with maxTranslation 331 gives 0.5; the result is 0 at the
            // expanded end and 1 at the collapsed end.
            double p = (double)translationY / (double)maxTranslation;

            Log.e(getClass().getName(), "label alpha: " + p);

            listener.onTranslationPercentChanged(p);
        }
    }

    private void animatePanel(float from, final float translationTo) {
        // The panel is put at 0 before the animator starts; the first update then moves it to
        // from.
        panelView.setTranslationY(0);
        ValueAnimator va = ValueAnimator.ofFloat(from, translationTo);
        va.setDuration(400);
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float animatedValue = (float)animation.getAnimatedValue();
                panelView.setTranslationY(animatedValue);
                // Runs when a frame's value equals the target; it reapplies the target and fires
                // onClosed unless the target is the expanded end.
                if ( animatedValue == translationTo){
                    panelView.setTranslationY(translationTo);
                    if ( translationTo != minTranslation ) {
                        if ( listener != null ){
                            listener.onClosed();
                        }
                    }
                }

                updateListener(animatedValue);
            }
        });
        va.start();
    }

    /**
     * True only when the latest move landed strictly between the ends; a release snaps only then.
     */
    boolean animate;

    /**
     * Last in-range drag position, used as the start value of the release animation.
     */
    double currentTranslation = 0;

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        if ( event.getAction() == MotionEvent.ACTION_DOWN ){
            Log.e(getClass().getName(), "handle action down");
            lastTouchY = (double) event.getRawY();
            startingTranslation = panelView.getTranslationY();
            // A new gesture snaps only after its own moves.
            animate = false;
        } else if ( event.getAction() == MotionEvent.ACTION_MOVE ){
            animate = false;
            if ( lastTouchY == null ){
                lastTouchY = (double)event.getRawY();
                return true;
            }


            // Adds the change since the previous move event, then resets lastTouchY, so each step
            // is incremental.
            float newTranslation = panelView.getTranslationY() + (float)(event.getRawY() - lastTouchY);
            // E.g. translation 100, previous raw Y 500 and current raw Y 520 give 120; storing 520
            // here makes the next step measure from it.
            lastTouchY = (double) event.getRawY();
            Log.e(getClass().getName(), "new translation:" + newTranslation);
            // Past the open end the panel is clamped to 0 without notifying the listener or
            // updating currentTranslation; past the collapsed end it is clamped to maxTranslation.
            if (newTranslation <= 0 ){
                panelView.setTranslationY(0);
            } else if ( newTranslation >= maxTranslation){
                panelView.setTranslationY(maxTranslation);
                updateListener(maxTranslation);
            } else {
                if ( panelView != null ) {
                    animate = true;
                    panelView.setTranslationY(newTranslation);
                    updateListener(newTranslation);


                    currentTranslation = newTranslation;

                    Log.e(getClass().getName(), "panel translation:" + panelView.getTranslationY());
                }
            }

            Log.e(getClass().getName(), "handle action move y:" + event.getRawY());
        } else if ( event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL){
            lastTouchY = null;
            // E.g. a drag that started at 0 and was released at 100 animates from 100 to
            // maxTranslation; one that started at maxTranslation and was released at 200 animates
            // to 0.
            if ( currentTranslation > 0 && animate == true ) {
                animatePanel((float) currentTranslation, (float) (startingTranslation == minTranslation ? maxTranslation : minTranslation));
            }
            Log.e(getClass().getName(), "handle action up or cancel");
        }

        // Consuming every event, ACTION_DOWN included, keeps the following move and up events
        // coming to this view.
        return true;
    }

    /**
     * onTranslationPercentChanged receives the 0 to 1 fraction from updateListener; onClosed
     * receives the end of an animation that does not finish expanded.
     */
    public interface HandleContainerListener {
        void onClosed();

        void onTranslationPercentChanged(double percent);
    }

    public HandleContainerListener listener;
}
