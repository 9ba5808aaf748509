/*
 * Draws a heart-rate zone gauge on top of the table's child views: five coloured segments with the
 * current zone highlighted, plus a triangle marker at a 0 to 100 position. On round screens the
 * segments are arcs across the upper half of a square sized from the view width; otherwise they
 * are line segments along the top. Paints and sizes are set up only once setShowZones(true) is
 * called. setHeartRate and onAmbientChanged supply the zone, position and ambient state that
 * dispatchDraw reads. In ambient mode only the current zone's segment is drawn, using its own
 * paint.
 */
package com.altaza.ghostracer.shared.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.TableLayout;

import com.altaza.ghostracer.shared.R;
import com.altaza.ghostracer.shared.Utils.SystemUtils;

import timber.log.Timber;

/**
 * TableView with circular elements
 *
 */
public class InfoTable extends TableLayout {

    //heart rate indicator arc stuff

    private final Path triangle;
    /**
     * These points are reused by the flat-bar marker on each draw instead of allocating new ones.
     */
    private final Point tipPoint;
    private final Point leftPoint;
    private final Point rightPoint;
    /**
     * One paint per zone: paints[i] draws zone i + 1.
     */
    private Paint[] paints;
    /**
     * Used for the current zone only while ambient is true.
     */
    private Paint ambientSelectedPaint;
    private Paint selectedPaint;
    private Paint trianglePaint;
    private int colourRed;
    private int colourGreen;
    /**
     * These pixel defaults stay in effect in the layout editor, where init skips the dp
     * conversions.
     */
    private int outerStrokeWidth = 4;
    private int outerStrokeWidthSelected = 10;
    private int indicatorLength = 10;
    /**
     * Set this before setShowZones(true). init reads it once to pick the selected stroke width, so
     * calling setRound afterwards changes only the drawing shape.
     */
    private boolean circle = false;
    private boolean showZones = false;
    private boolean ambient = false;

    /**
     * Filled on the first zone draw and not recomputed afterwards.
     */
    private int centerX;
    private int centerY;

    //current heart rate zone and position within it
    private int zone;
    /**
     * Marker position from 0 to 100 across the whole five-segment bar; for example, 50 lands in
     * the middle of zone 3.
     */
    private int percentOnBar;

    /**
     * Square bounds for the arcs and the bar, inset by half the selected stroke width so that
     * thick strokes are not clipped at the edge.
     */
    private RectF mRect;

    /**
     * showZones is still false here, so init does nothing until setShowZones(true) runs.
     */
    public InfoTable(Context context) {
        super(context);
        triangle = new Path();
        tipPoint = new Point();
        leftPoint = new Point();
        rightPoint = new Point();
        init(context);
    }

    public InfoTable(Context context, boolean round) {
        super(context);
        triangle = new Path();
        tipPoint = new Point();
        leftPoint = new Point();
        rightPoint = new Point();

        circle = round;
        init(context);
    }

    public InfoTable(Context context, AttributeSet attrs) {
        super(context, attrs);
        triangle = new Path();
        tipPoint = new Point();
        leftPoint = new Point();
        rightPoint = new Point();

        init(context);
    }

    /**
     * Does work only when showZones is set. The resource colours are read before setPaints because
     * createPaint uses them through getColour.
     */
    private void init(Context context) {
        if(showZones) {
            colourRed = context.getResources().getColor(R.color.custom_theme_red);
            colourGreen = context.getResources().getColor(R.color.custom_theme_green);
            // Edit-mode previews skip SystemUtils and keep the pixel defaults.
            if(!isInEditMode()) {
                outerStrokeWidth = SystemUtils.dpToPx(getContext(), 2);
                indicatorLength = SystemUtils.dpToPx(getContext(), 5);
                if (circle) {
                    outerStrokeWidthSelected = SystemUtils.dpToPx(getContext(), 6);
                } else {
                    outerStrokeWidthSelected = SystemUtils.dpToPx(getContext(), 5);
                }
            }
            triangle.setFillType(Path.FillType.EVEN_ODD);
            setPaints();
        }
    }

    public void setRound(boolean round) {
        circle = round;
    }

    /**
     * Only records the flag and requests a redraw; dispatchDraw chooses the paint and what to draw
     * from it.
     */
    public void onAmbientChanged(boolean isAmbient, boolean recordHR) {
        ambient = isAmbient;
        invalidate();
    }

    public void setShowZones(boolean show) {
        showZones = show;
        // A non-null trianglePaint shows that init already ran, so turning zones on again does not
        // rebuild the paints.
        if(showZones && trianglePaint == null) {
            init(getContext());
        }
    }

    public boolean isShowZones() {
        return showZones;
    }

    private void setPaints() {
        paints = new Paint[5];
        paints[0] = createPaint(1);
        paints[1] = createPaint(2);
        paints[2] = createPaint(3);
        paints[3] = createPaint(4);
        paints[4] = createPaint(5);
        trianglePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        trianglePaint.setColor(Color.RED);
        if(!isInEditMode()) {
            trianglePaint.setStrokeWidth(SystemUtils.dpToPx(getContext(), 3));
        }else {
            trianglePaint.setStrokeWidth(4);
        }
        trianglePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        trianglePaint.setStrokeJoin(Paint.Join.MITER);

        ambientSelectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        ambientSelectedPaint.setStyle(Paint.Style.STROKE);
        ambientSelectedPaint.setStrokeJoin(Paint.Join.ROUND);
        if(isInEditMode()) {
            ambientSelectedPaint.setStrokeWidth(10);
        }else {
            ambientSelectedPaint.setStrokeWidth(SystemUtils.dpToPx(getContext(), 3));
        }

        selectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        selectedPaint.setStyle(Paint.Style.STROKE);
        selectedPaint.setStrokeJoin(Paint.Join.ROUND);
        selectedPaint.setStrokeWidth(outerStrokeWidthSelected);
    }

    /**
     * Zone 1 has no case and falls to the default grey, the same as zone 0 and any out-of-range
     * zone. Zones 2 to 5 each get their own colour.
     */
    private int getColour(int zoneNumber) {
        switch(zoneNumber)
        {
            case 0:
                return Color.GRAY;
            case 2:
                return Color.parseColor("#329ed2");
            case 3:
                return colourGreen;
            case 4:
                return Color.YELLOW;
            case 5:
                return colourRed;
            default:
                return Color.GRAY;
        }
    }

    private Paint createPaint(int zoneNumber){
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(getColour(zoneNumber));
        // An alpha of 188 out of 255 leaves the unselected segments partly transparent.
        paint.setAlpha(188);
        paint.setStrokeWidth(outerStrokeWidth);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        return paint;
    }

    /**
     * input[0] is the zone and input[1] the position. A null or shorter array is ignored, and a
     * redraw is requested only when either value has changed.
     */
    public void setHeartRate(int[] input) {
        if (input !=  null && input.length >= 2) {
            if (zone != input[0] || percentOnBar != input[1]) {
                zone = input[0];
                percentOnBar = input[1];
                invalidate();
            }

        }
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        // The children are drawn first so that the gauge lands on top of them.
        super.dispatchDraw(canvas);
        if(showZones) {
            if (mRect == null) {
                centerX = Math.round(getWidth() / 2f);
                centerY = Math.round(getHeight() / 2f);
                int padding = outerStrokeWidthSelected / 2;
                // Both right and bottom use centerX * 2, so the box is a square as wide as the
                // view. For example, a width of 320 with a selected stroke of 10 gives (5, 5, 315,
                // 315).
                mRect = new RectF(padding, padding, centerX * 2 - padding, centerX * 2 - padding);
            }
            trianglePaint.setColor(getColour(zone));
            if (ambient)
                ambientSelectedPaint.setColor(getColour(zone));
            else
                selectedPaint.setColor(getColour(zone));
            if (circle) {
                if (ambient && zone > 0) {
                    // Canvas arc angles run clockwise from three o'clock, so 180 starts at nine
                    // o'clock and five 36-degree slots cover the top half; zone 3 starts at 252.
                    canvas.drawArc(mRect, 180 + (36 * (zone - 1)), 36, false, ambientSelectedPaint);
                } else if (!ambient) {
                    for (int i = 0; i < 5; i++) {
                        if (i + 1 == zone) {
                            // A 34-degree sweep in each 36-degree slot leaves a 2-degree gap
                            // between segments.
                            canvas.drawArc(mRect, 180 + (36 * i), 34, false, selectedPaint);
                        } else {
                            canvas.drawArc(mRect, 180 + (36 * i), 34, false, paints[i]);
                        }
                    }
                }
                if (zone > 0) {
                    // This angle runs clockwise from twelve o'clock, since x uses sin and y uses
                    // -cos. 0 percent gives 270 (nine o'clock), 50 gives 360 (top) and 100 gives
                    // 450 (three o'clock), which matches the arc span.
                    float angle = ((percentOnBar / 100f) * (180)) + 270;
                    // The tip sits one selected stroke width inside the arc's centre line, because
                    // the arc radius is centerX minus half a stroke.
                    float distance = centerX - (outerStrokeWidthSelected * 1.5f);
                    double angleRad = (float) Math.toRadians(angle);
                    float tipPointX = (float) (Math.sin(angleRad) * distance) + centerX;
                    float tipPointY = (float) (-Math.cos(angleRad) * distance) + centerY;
                    Matrix matrix = new Matrix();
                    // The triangle is built with its base below the tip and then rotated about the
                    // tip by the same angle. This turns the base toward the centre, so the tip
                    // points out at the arc.
                    matrix.setRotate(angle, tipPointX, tipPointY);
                    triangle.reset();
                    triangle.moveTo(tipPointX, tipPointY);
                    triangle.lineTo(tipPointX - indicatorLength, tipPointY + indicatorLength);
                    triangle.lineTo(tipPointX + indicatorLength, tipPointY + indicatorLength);
                    triangle.close();
                    triangle.transform(matrix);
                    canvas.drawPath(triangle, trianglePaint);
                }
            } else {//linearDrawable
                // Each zone gets a fifth of the box width. The 1-pixel insets below leave a small
                // gap between segments, while the ambient segment spans its full fifth.
                float partWidth = mRect.width() / 5f;
                float topPart = mRect.top;
                if (ambient && zone > 0) {
                    canvas.drawLine(mRect.left + (partWidth * (zone - 1)), topPart, mRect.left + (partWidth * zone), topPart, ambientSelectedPaint);
                } else if (!ambient) {
                    for (int i = 0; i < 5; i++) {
                        if (i + 1 == zone) {
                            canvas.drawLine(mRect.left + (partWidth * i) + 1, mRect.top, mRect.left + (partWidth * (i + 1)) - 1, mRect.top, selectedPaint);
                        } else {
                            canvas.drawLine(mRect.left + (partWidth * i) + 1, mRect.top, mRect.left + (partWidth * (i + 1)) - 1, mRect.top, paints[i]);
                        }

                    }
                }
                if (zone > 0) {
                    Timber.d("draw triangle");
                    // The marker x is measured from 0, not from mRect.left; for example, 50
                    // percent of a 310-wide box gives x 155.
                    int indicatorPosition = (int) ((percentOnBar / 100f) * mRect.width());
                    tipPoint.x = indicatorPosition;
                    // The tip sits 6 dp below the base line, so the marker hangs under the bar and
                    // points down.
                    tipPoint.y = outerStrokeWidth + SystemUtils.dpToPx(getContext(), 6);
                    leftPoint.x = indicatorPosition - indicatorLength;
                    leftPoint.y = outerStrokeWidth;
                    rightPoint.x = indicatorPosition + indicatorLength;
                    rightPoint.y = outerStrokeWidth;

                    triangle.reset();
                    triangle.moveTo(tipPoint.x, tipPoint.y);
                    triangle.lineTo(leftPoint.x, leftPoint.y);
                    triangle.lineTo(rightPoint.x, rightPoint.y);
                    triangle.close();
                    canvas.drawPath(triangle, trianglePaint);
                }
            }
        }
    }
}
