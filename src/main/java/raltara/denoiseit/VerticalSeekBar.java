/*
 * Turns a stock SeekBar on its side. Width and height are swapped when the view is sized and
 * measured, the canvas is rotated before drawing, and the touch's Y position is mapped to progress
 * here instead of in the parent.
 */
package raltara.denoiseit;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * A SeekBar that is drawn and dragged vertically, its maximum at the top.
 */
public class VerticalSeekBar extends SeekBar {

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The parent lays its track out along the width it is given, so it gets the height in that
        // place.
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        // The parent measured with swapped specs, so its result is swapped back before being
        // stored.
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        canvas.rotate(-90);
        // The rotation followed by the shift of one height moves the horizontally drawn track back
        // inside the view's bounds.
        canvas.translate(-getHeight(), 0);
        super.onDraw(canvas);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            // A disabled bar leaves the touch unconsumed.
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                float fromBottom = 1f - event.getY() / getHeight();
                // Worked example for a 400 px tall bar with max 10: a touch at y 100 gives
                // fromBottom 0.75 and progress 8 (7.5 rounded). Touches above the bar clamp to
                // max, and touches below it clamp to 0.
                setProgress(Math.round(getMax() * Math.max(0f, Math.min(1f, fromBottom))));
                // The thumb is placed in onSizeChanged, so it is called again to move it.
                onSizeChanged(getWidth(), getHeight(), 0, 0);
                return true;
            default:
                return false;
        }
    }
}
