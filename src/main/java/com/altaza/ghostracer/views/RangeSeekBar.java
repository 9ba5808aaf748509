/*
 * Draws a track with a highlighted span between two thumbs and moves the thumbs by touch on an
 * integer scale from 0 to MAX. valueToX and xToValue convert between values and pixels, leaving
 * thumbRadius of padding at each end so the thumbs stay inside the view. A down event picks a
 * thumb, and each move clamps it so the lower thumb never passes the upper one. A release or
 * cancel reports the pair to the listener.
 */
package com.altaza.ghostracer.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

/**
 * A bar with two thumbs that select a range from 0 to 100. The listener gets the two ends as
 * Integers when a thumb is released, and while dragging when setNotifyWhileDragging(true).
 */
public class RangeSeekBar extends View {

    public interface OnRangeSeekBarChangeListener {
        void onRangeSeekBarValuesChanged(RangeSeekBar bar, Object minValue, Object maxValue);
    }

    private static final int MAX = 100;
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint rangePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float thumbRadius;
    private int minValue = 0;
    private int maxValue = MAX;
    private boolean notifyWhileDragging = false;
    /**
     * 0 no thumb, 1 the lower one, 2 the upper one.
     */
    private int pressedThumb = 0;
    private OnRangeSeekBarChangeListener listener;

    public RangeSeekBar(Context context) {
        this(context, null);
    }

    public RangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // This is 10 dp in pixels. It sets the thumb size and the end padding, the line width is a
        // third of it, and the preferred height is three times it.
        thumbRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
        linePaint.setColor(Color.GRAY);
        linePaint.setStrokeWidth(thumbRadius / 3);
        rangePaint.setColor(Color.rgb(0x33, 0xb5, 0xe5));
        rangePaint.setStrokeWidth(thumbRadius / 3);
    }

    public void setNotifyWhileDragging(boolean notifyWhileDragging) {
        this.notifyWhileDragging = notifyWhileDragging;
    }

    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width is taken as offered. The height asks for three thumb radii but defers to the
        // parent's spec.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), resolveSize((int) (thumbRadius * 3), heightMeasureSpec));
    }

    private float valueToX(int value) {
        // For example, a width of 220 px with radius 10 gives a 200 px track, so value 50 maps to
        // 10 + 50 * 200 / 100 = 110.
        return thumbRadius + value * (getWidth() - 2 * thumbRadius) / MAX;
    }

    private int xToValue(float x) {
        float width = getWidth() - 2 * thumbRadius;
        // Before layout, or in a view no wider than two thumbs, there is no track to map onto.
        // This returns 0 instead of dividing by a zero or negative width.
        if (width <= 0) {
            return 0;
        }
        // Touches outside the track are clamped. With the 200 px track above, x = 5 gives -2.5,
        // which rounds to -2 and is clamped to 0. x = 260 gives 125, which is clamped to 100.
        return Math.max(0, Math.min(MAX, Math.round((x - thumbRadius) * MAX / width)));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getHeight() / 2f;
        canvas.drawLine(thumbRadius, y, getWidth() - thumbRadius, y, linePaint);
        canvas.drawLine(valueToX(minValue), y, valueToX(maxValue), y, rangePaint);
        canvas.drawCircle(valueToX(minValue), y, thumbRadius, rangePaint);
        canvas.drawCircle(valueToX(maxValue), y, thumbRadius, rangePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The nearer thumb is taken; on a tie the one that can move that way.
                float toMin = Math.abs(event.getX() - valueToX(minValue));
                float toMax = Math.abs(event.getX() - valueToX(maxValue));
                // When both thumbs sit at the same value they are equally near. A touch left of
                // them takes the lower thumb and any other touch takes the upper one, so the pair
                // can always be pulled apart.
                pressedThumb = (toMin < toMax || (toMin == toMax && event.getX() < valueToX(minValue))) ? 1 : 2;
                // This stops a scrolling parent from taking over the gesture while a thumb is
                // dragged.
                getParent().requestDisallowInterceptTouchEvent(true);
                moveThumb(event.getX());
                return true;
            case MotionEvent.ACTION_MOVE:
                if (pressedThumb != 0) {
                    moveThumb(event.getX());
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (pressedThumb != 0) {
                    pressedThumb = 0;
                    notifyListener();
                }
                return true;
        }
        return super.onTouchEvent(event);
    }

    private void moveThumb(float x) {
        int value = xToValue(x);
        if (pressedThumb == 1) {
            // Clamping against the other thumb keeps minValue at or below maxValue, so the thumbs
            // can meet but not cross.
            minValue = Math.min(value, maxValue);
        } else {
            maxValue = Math.max(value, minValue);
        }
        invalidate();
        if (notifyWhileDragging) {
            notifyListener();
        }
    }

    private void notifyListener() {
        if (listener != null) {
            listener.onRangeSeekBarValuesChanged(this, minValue, maxValue);
        }
    }
}
