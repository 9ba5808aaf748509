/*
 * A custom view that lets the user resize a rectangle by dragging a round handle on each side. The
 * rectangle is inset from the view's edges by 16dp plus the view's own padding, and everything
 * outside it is dimmed. onSizeChanged and reset rebuild the rectangle and its four handles. On a
 * touch, ACTION_DOWN picks the handle under the finger, ACTION_MOVE moves the matching edge,
 * setBalls re-centres the handles, and onDraw renders the result. getRect hands out the same Rect
 * instance that dragging edits in place.
 */
package com.altaza.ghostracer.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Region;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.altaza.ghostracer.R;
import com.altaza.ghostracer.shared.Conversions;

import java.util.ArrayList;

public class MoveableRectangle extends View {

    /**
     * Each handle's id equals its list index: 0 left, 1 top, 2 right, 3 bottom; setBalls and the
     * edge switch in onTouchEvent both rely on this order.
     */
    private ArrayList<ColorBall> colorballs = new ArrayList<>();
    // array that holds the balls
    private int balID = -1; // variable to know what ball is being dragged
    Paint paint;
    Rect rect;
    /**
     * Inset in pixels; the dragged edges are also kept strictly inside this distance (plus view
     * padding) from the view's borders.
     */
    int padding;
    Canvas canvas;
    int groupId = -1;

    public MoveableRectangle(Context context) {
        super(context);
        paint = new Paint();
        setFocusable(true); // necessary for getting the touch events
        canvas = new Canvas();

        padding = (int) Conversions.convertDpToPixel(16, getContext());
    }

    public MoveableRectangle(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint();
        setFocusable(true); // necessary for getting the touch events
        canvas = new Canvas();

        padding = (int) Conversions.convertDpToPixel(16, getContext());
    }

    public MoveableRectangle(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint = new Paint();
        setFocusable(true); // necessary for getting the touch events
        canvas = new Canvas();

        padding = (int) Conversions.convertDpToPixel(16, getContext());
    }

    @Override
    public void onSizeChanged(int xNew, int yNew, int xOld, int yOld) {
        setDefault(xNew, yNew);
    }

    public Rect getRect() {
        return rect;
    }

    /**
     * Returns early for a non-positive width, so rect stays null and onDraw draws nothing.
     * Example: a 400x300 view with no view padding and padding of 48px gives rect (48,48,352,252)
     * and handles at (48,150), (200,48), (352,150) and (200,252).
     */
    private void setDefault(int w, int h) {
        if (w <= 0)
            return;

        rect = new Rect(padding + getPaddingLeft(), padding + getPaddingTop(), w - padding - getPaddingRight(), h - padding - getPaddingBottom());

        colorballs.clear();
        colorballs.add(0, new ColorBall(getContext(), 0, new Point(rect.left, rect.centerY())));
        colorballs.add(1, new ColorBall(getContext(), 1, new Point(rect.centerX(), rect.top)));
        colorballs.add(2, new ColorBall(getContext(), 2, new Point(rect.right, rect.centerY())));
        colorballs.add(3, new ColorBall(getContext(), 3, new Point(rect.centerX(), rect.bottom)));
    }

    /**
     * Discards every edge the user has dragged and restores the default inset rectangle.
     */
    public void reset() {
        setDefault(getWidth(), getHeight());
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (rect != null) {
            paint.setAntiAlias(true);
            paint.setDither(true);
            paint.setStrokeJoin(Paint.Join.ROUND);    // set the join to round
            paint.setStrokeWidth(5f);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(getResources().getColor(R.color.custom_theme_green));

            paint.setStrokeWidth(2);
            // border
            canvas.drawRect(rect, paint);
            paint.setStyle(Paint.Style.FILL);

            // The DIFFERENCE clip limits the dim to the outside of the rectangle; restore must
            // follow, or the inner halves of the handles, which straddle the edges, would be
            // clipped away too.
            canvas.save();
            canvas.clipRect(rect, Region.Op.DIFFERENCE);
            canvas.drawARGB(50, 0, 0, 0); // dim the area outside the rectangle
            canvas.restore();



            // draw the balls on the canvas
            paint.setColor(Color.WHITE);
            paint.setStrokeWidth(0);
            for (int i = 0; i < colorballs.size(); i++) {
                ColorBall ball = colorballs.get(i);
                // The handle currently being dragged is drawn in the theme green and the others in
                // white.
                if(balID == ball.getID())
                    paint.setColor(getResources().getColor(R.color.custom_theme_green));
                else
                    paint.setColor(Color.WHITE);

                // The drawn radius is half of ballSize, so ballSize acts as the diameter.
                canvas.drawCircle(ball.getX(), ball.getY(),
                        ball.ballSize / 2.0F, paint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // get the event type and the coordinates where the event occurred

        int action = event.getAction();

        int X = (int) event.getX();
        int Y = (int) event.getY();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                if(event.getPointerCount() > 1 && balID < 0) {
                    balID = -1;
                    break;
                }
                balID = -1;
                groupId = -1;
                // Scans from the last handle to the first and stops at the first hit, so where
                // handles overlap the later one wins.
                for (int i = colorballs.size() - 1; i >= 0; i--) {
                    ColorBall ball = colorballs.get(i);
                    // check if inside the bounds of the ball (circle)
                    // calculate the radius from the touch to the center of the ball
                    double radCircle = Math
                            .sqrt((double) (((ball.getX() - X) * (ball.getX() - X)) + (ball
                                    .getY() - Y)
                                    * (ball.getY() - Y)));

                    // The hit test uses the full ballSize as its radius, which is twice the drawn
                    // radius: with a ballSize of 108px, a handle is drawn 54px wide each way but
                    // grabs touches up to 108px from its centre.
                    if (radCircle < ball.getWidthOfBall()) {

                        balID = ball.getID();
                        invalidate();
                        break;
                    }
                    invalidate();
                }
                break;


            // Releasing clears the selection, so this event returns false.
            case MotionEvent.ACTION_UP:
                // touch drop - just do things here after dropping
                balID = -1;
                break;

            case MotionEvent.ACTION_MOVE:
                // touch drag with the ball
                // move the edge of the rectangle with the finger
                if(balID > -1) {
                    // Each case moves one edge only, and only while the new position is strictly
                    // inside the outer limit and past the opposite edge, so left < right and top <
                    // bottom always hold. Out-of-range positions are dropped, not clamped: with
                    // padding 48 and rect.right 352, the left edge ignores X=30 and X=360.
                    switch (balID) {
                        case 0:
                            if (X > padding + getPaddingLeft() && X < rect.right)
                                rect.left = X;
                            break;
                        case 1:
                            if (Y > padding + getPaddingTop() && Y < rect.bottom)
                                rect.top = Y;
                            break;
                        case 2:
                            if (X < getWidth() - padding - getPaddingRight() && X > rect.left)
                                rect.right = X;
                            break;
                        case 3:
                            if (Y < getHeight() - padding - getPaddingBottom() && Y > rect.top)
                                rect.bottom = Y;
                            break;
                    }

                    // All four handles are recomputed because moving one edge also shifts the
                    // midpoints of the two adjacent handles.
                    setBalls();
                    invalidate();
                }
                break;

        }

        invalidate();
        return balID >= 0;
    }

    /**
     * Needs all four handles to be present; it is reached only after a handle has been grabbed,
     * which requires setDefault to have filled the list.
     */
    private void setBalls() {
        colorballs.get(0).setX(rect.left);
        colorballs.get(0).setY(rect.centerY());
        colorballs.get(1).setX(rect.centerX());
        colorballs.get(1).setY(rect.top);
        colorballs.get(2).setX(rect.right);
        colorballs.get(2).setY(rect.centerY());
        colorballs.get(3).setX(rect.centerX());
        colorballs.get(3).setY(rect.bottom);
        paint.setColor(Color.CYAN);
    }

    /**
     * A handle position held in a mutable Point, which setX and setY change in place.
     */
    public static class ColorBall {

        Point point;
        int id;
        int ballSize;

        public ColorBall(Context c, int i, Point _point) {
            id = i;
            point = _point;

            // Handle diameter fixed at 36dp, converted to pixels for the given context.
            ballSize = (int) Conversions.convertDpToPixel(36, c);
        }

        public int getWidthOfBall() {
            return ballSize;
        }

        public int getHeightOfBall() {
            return ballSize;

        }

        public int getX() {
            return point.x;
        }

        public int getY() {
            return point.y;
        }

        public int getID() {
            return id;
        }

        public void setX(int x) {
            point.x = x;
        }

        public void setY(int y) {
            point.y = y;
        }
    }


}
