// Stand-in for the RangeSeekBar library (not served): a bar from 0 to max with two thumbs, the
// start and the end of a range. Dragging moves the nearer thumb (never past the other one) and
// tells the listener; the progress is kept inside 0..max.
package it.sephiroth.android.library.rangeseekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class RangeSeekBar extends View {
    public interface OnRangeSeekBarChangeListener {
        void onProgressChanged(RangeSeekBar seekBar, int start, int end, boolean fromUser);

        void onStartTrackingTouch(RangeSeekBar seekBar);

        void onStopTrackingTouch(RangeSeekBar seekBar);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float thumbRadius = 10 * getResources().getDisplayMetrics().density;
    private int max = 100;
    private int progressStart = 0;
    private int progressEnd = 100;
    private boolean draggingEnd;
    private OnRangeSeekBarChangeListener listener;

    public RangeSeekBar(Context context) {
        this(context, null);
    }

    public RangeSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RangeSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener listener) {
        this.listener = listener;
    }

    public void setMax(int max) {
        this.max = Math.max(0, max);
        setProgress(progressStart, progressEnd, false);
    }

    public void setProgress(int start, int end) {
        setProgress(start, end, false);
    }

    public int getProgressStart() {
        return progressStart;
    }

    public int getProgressEnd() {
        return progressEnd;
    }

    private void setProgress(int start, int end, boolean fromUser) {
        int newEnd = Math.max(0, Math.min(max, end));
        int newStart = Math.max(0, Math.min(newEnd, start));
        if (newStart != progressStart || newEnd != progressEnd) {
            progressStart = newStart;
            progressEnd = newEnd;
            invalidate();
            if (listener != null) {
                listener.onProgressChanged(this, progressStart, progressEnd, fromUser);
            }
        }
    }

    private float xOf(int progress) {
        float left = getPaddingLeft() + thumbRadius;
        float width = getWidth() - getPaddingRight() - thumbRadius - left;
        return left + (max == 0 ? 0 : width * progress / max);
    }

    private int progressAt(float x) {
        float left = getPaddingLeft() + thumbRadius;
        float width = getWidth() - getPaddingRight() - thumbRadius - left;
        return width <= 0 ? 0 : Math.round((x - left) / width * max);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = (int) (2 * thumbRadius) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        paint.setStrokeWidth(thumbRadius / 3);
        paint.setColor(0xFFB4B4B4);
        canvas.drawLine(xOf(0), y, xOf(max), y, paint);
        paint.setColor(0xFF00A8A3);
        canvas.drawLine(xOf(progressStart), y, xOf(progressEnd), y, paint);
        canvas.drawCircle(xOf(progressStart), y, thumbRadius, paint);
        canvas.drawCircle(xOf(progressEnd), y, thumbRadius, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        int progress = progressAt(event.getX());
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The nearer thumb moves; at a tie the end thumb is taken when touched to its right.
                draggingEnd = Math.abs(event.getX() - xOf(progressEnd)) < Math.abs(event.getX() - xOf(progressStart))
                        || (progressStart == progressEnd && progress > progressEnd);
                getParent().requestDisallowInterceptTouchEvent(true);
                if (listener != null) {
                    listener.onStartTrackingTouch(this);
                }
                // fall through: the touch point moves the thumb
            case MotionEvent.ACTION_MOVE:
                if (draggingEnd) {
                    setProgress(progressStart, Math.max(progress, progressStart), true);
                } else {
                    setProgress(Math.min(progress, progressEnd), progressEnd, true);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (listener != null) {
                    listener.onStopTrackingTouch(this);
                }
                return true;
            default:
                return true;
        }
    }
}
