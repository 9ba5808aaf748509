/*
 * Draws a horizontal track whose fill runs from 0 to the thumb, with 0 moved to the nearest end
 * when it lies outside the range, and turns touch positions into values in the range. setProgress
 * clamps the value and redraws, and setAbsoluteMinMaxValue clamps the stored value into the new
 * range. onDraw uses valueToX, and onTouchEvent uses its inverse, both with the track inset by
 * thumbRadius at each end. Only touches report new values to the listener.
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
 * A seek bar whose bar is filled from a start point, 0, to the thumb, so values either side of 0
 * read as more or less. The range is set with setAbsoluteMinMaxValue, -1 to 1 by default.
 */
public class StartPointSeekBar extends View {

    public interface OnSeekBarChangeListener {
        void onOnSeekBarValueChange(StartPointSeekBar bar, double value);
    }

    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float thumbRadius;
    private double absoluteMin = -1;
    private double absoluteMax = 1;
    private double value = 0;
    private OnSeekBarChangeListener listener;

    public StartPointSeekBar(Context context) {
        this(context, null);
    }

    public StartPointSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Ten density-independent pixels in real pixels; this sets the thumb size, the inset of
        // both track ends and, divided by 3, the stroke width.
        thumbRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
        linePaint.setColor(Color.GRAY);
        linePaint.setStrokeWidth(thumbRadius / 3);
        valuePaint.setColor(Color.rgb(0x33, 0xb5, 0xe5));
        valuePaint.setStrokeWidth(thumbRadius / 3);
    }

    public void setAbsoluteMinMaxValue(double min, double max) {
        absoluteMin = min;
        absoluteMax = max;
        // Clamps the current value so it stays inside the new range.
        setProgress(value);
    }

    /**
     * Clamped to the range; the listener is not told.
     */
    public void setProgress(double value) {
        this.value = Math.max(absoluteMin, Math.min(absoluteMax, value));
        invalidate();
    }

    public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height asks for three thumb radii so the circle fits, and the width takes whatever
        // size the parent offers.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), resolveSize((int) (thumbRadius * 3), heightMeasureSpec));
    }

    private float valueToX(double value) {
        // Maps a value linearly onto the inset track: with width 220, radius 10 and range -1 to 1,
        // value 0 gives 10 + 1 * 200 / 2 = 110, the middle.
        return (float) (thumbRadius + (value - absoluteMin) * (getWidth() - 2 * thumbRadius) / (absoluteMax - absoluteMin));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getHeight() / 2f;
        // For a range of 2 to 5 the fill starts at 2, the end nearest 0.
        double start = Math.max(absoluteMin, Math.min(absoluteMax, 0));
        canvas.drawLine(thumbRadius, y, getWidth() - thumbRadius, y, linePaint);
        canvas.drawLine(valueToX(start), y, valueToX(value), y, valuePaint);
        canvas.drawCircle(valueToX(value), y, thumbRadius, valuePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Stops a parent from taking over the drag; with no break, a down also sets the
                // value just as a move does.
                getParent().requestDisallowInterceptTouchEvent(true);
            case MotionEvent.ACTION_MOVE:
                float width = getWidth() - 2 * thumbRadius;
                if (width > 0) {
                    // Inverse of valueToX; setProgress clamps a touch beyond either end.
                    setProgress(absoluteMin + (event.getX() - thumbRadius) / width * (absoluteMax - absoluteMin));
                    if (listener != null) {
                        listener.onOnSeekBarValueChange(this, value);
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                return true;
        }
        return super.onTouchEvent(event);
    }
}
