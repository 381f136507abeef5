/*
 * Lets a row be swiped left to reveal a delete button, or tapped to pick it. Child views are
 * looked up by id on the first layout. After that, a touch listener moves swipableContentView with
 * the finger. A leftward drag past -150 px snaps it to -300 and sets swipedToDismiss, a release
 * without that slides it back, and a release at rest counts as a pick. The delete button acts only
 * while the row is swiped; it calls the listener and slides the row back. The flags
 * swipedToDismiss and animatingReset link touch handling, the delete button and the slide
 * animations.
 */
package com.velmetra.fuelfeed.ui.controls;

import android.animation.Animator;
import android.animation.FloatEvaluator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.velmetra.fuelfeed.R;

public class SwipableLayout extends LinearLayout {
    public SwipableLayoutListener listener;
    View swipableDeleteView;
    View swipableContentView;
    View deleteButton;

    /**
     * True while the row sits open at -300; cleared by a new touch, a rightward move or a delete.
     */
    boolean swipedToDismiss;
    boolean setupDone;
    /**
     * True while the content slides back, so a release during the slide is not taken as a pick.
     */
    boolean animatingReset;

    public void setSwipedToDismiss(boolean swipedToDismiss) {
        this.swipedToDismiss = swipedToDismiss;
    }

    public interface SwipableLayoutListener{
        void onDeleteRequested(SwipableLayout swipableLayout);
        void onPickRequested(SwipableLayout swipableLayout);
    }

    public SwipableLayout(Context context) {
        super(context);
    }

    public SwipableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SwipableLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setListener(SwipableLayoutListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // setup runs once, on the first layout, because it needs the child views to be present.
        if(!setupDone){
            setupDone=true;
            setup();
        }
    }

    private void resetTranslationAnimated(){

        animatingReset=true;

        // Slides from wherever the content is back to 0 over 400 ms; animatingReset is cleared
        // only when the animation ends.
        ValueAnimator slideAnimation = ValueAnimator.ofObject(new FloatEvaluator(),
                swipableContentView.getTranslationX(),0);
        slideAnimation.setDuration(400);
        slideAnimation.addUpdateListener(animator -> {
            swipableContentView.setTranslationX((float) animator.getAnimatedValue());
        });
        slideAnimation.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                animatingReset=false;
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        slideAnimation.start();
    }

    private void readyForDelete(){

        // Slides to the fixed open position of -300 px, beyond the -150 threshold that triggers
        // it.
        ValueAnimator slideAnimation = ValueAnimator.ofObject(new FloatEvaluator(), swipableContentView.getTranslationX(),-300 );
        slideAnimation.setDuration(400);
        slideAnimation.addUpdateListener(animator -> {
            swipableContentView.setTranslationX((float) animator.getAnimatedValue());
        });
        slideAnimation.start();

    }

    private void setup(){
        swipableDeleteView=findViewById(R.id.swipableDeleteView);
        deleteButton=findViewById(R.id.deleteButton);
        swipableContentView=findViewById(R.id.swipableContentView);

        deleteButton.setOnClickListener(view -> {
            if(listener!=null) {
                // Taps while the row is closed do nothing; the listener must also be set.
                if(swipedToDismiss){
                    listener.onDeleteRequested(this);
                    swipedToDismiss=false;
                    resetTranslationAnimated();
                }
            }
        });
        setOnTouchListener(new OnTouchListener() {

            Float previousX;

            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View view, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // A new touch always clears the open state, so touching an open row and
                    // lifting slides it closed instead of picking it.
                    swipedToDismiss=false;
                    previousX = event.getRawX();
                    Log.e(getClass().getName(), "ACTION_DOWN");

                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    // Movement is measured between consecutive events in raw screen pixels.
                    // Example: moves of -60, -50 and -50 put the translation at -160, which
                    // crosses -150, so onSwipeLeft opens the row.
                    float dx = event.getRawX() - previousX;
                    Log.e(getClass().getName(), "ACTION_MOVE:" + dx);
                    previousX = event.getRawX();
                    if (dx < 0) {
                        // Once the row is open, further leftward moves no longer shift the
                        // content.
                        if(!swipedToDismiss){
                            swipableContentView.setTranslationX(swipableContentView.getTranslationX() + dx);
                        }
                        if(swipableContentView.getTranslationX()<-150){
                            onSwipeLeft();
                        }
                    }
                    // Any rightward move drops the open state, so the release will slide the row
                    // back.
                    if(dx>0){
                        swipedToDismiss=false;
                    }

                } else if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP) {
                    Log.e(getClass().getName(), "ACTION_CANCEL");
                    if (!swipedToDismiss) {
                        previousX = null;
                        // A release partway through slides the row back. A release at rest with no
                        // slide running is treated as a tap and requests a pick.
                        if(swipableContentView.getTranslationX()<0){
                            resetTranslationAnimated();
                            swipedToDismiss=false;
                        }
                        else {
                            if(listener!=null){
                                if(!animatingReset&&swipableContentView.getTranslationX()>=0) {
                                    listener.onPickRequested(SwipableLayout.this);
                                }
                            }
                        }
                    }
                }

                // Consumes every event so this layout keeps receiving the whole gesture.
                return true;
            }
        });

        setOnDragListener(new OnDragListener() {
            @Override
            public boolean onDrag(View view, DragEvent event) {

                if(event.getAction()==DragEvent.ACTION_DRAG_STARTED){
                    startDragging();
                    Log.e(getClass().getName(), "ACTION_DRAG_STARTED");
                }
                else if(event.getAction()==DragEvent.ACTION_DRAG_ENDED){
                    stopDragging();
                    Log.e(getClass().getName(), "ACTION_DRAG_ENDED");
                }
                else if(event.getAction()==DragEvent.ACTION_DRAG_LOCATION){
                    Log.e(getClass().getName(), "ACTION_DRAG_LOCATION");
                }
                return false;
            }
        });

    }

    public void onSwipeLeft() {

        // Only the first crossing starts the open animation; later moves past -150 only log.
        if(!swipedToDismiss){
            swipedToDismiss=true;
            readyForDelete();
        }

        Log.e(getClass().getName(), "onSwipeLeft");

    }

    private void startDragging(){

    }

    private void stopDragging(){

    }
}
