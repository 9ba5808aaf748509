/*
 * Draws an altitude-versus-distance profile of a ghost route and marks where the racer and the
 * ghost currently are on it. The static parts (axes, labels, title and curve) are rendered into a
 * cached bitmap by regenerateBackground. That method first recomputes the layout bounds and then
 * the scale. onDraw copies that bitmap and draws the moving icons on top. updateGraph drops the
 * cached bitmap when the ghost id or interval changes, and setActivity drops it when no ghost is
 * loaded, so the next draw rebuilds it. scaleX, scaleY, minY and maxY are set in SetScale and
 * shared by background and icon drawing, so icon positions rely on the background having been
 * regenerated for the current ghost.
 */
package com.altaza.ghostracer.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.altaza.ghostracer.R;
import com.altaza.ghostracer.shared.Constants;
import com.altaza.ghostracer.shared.Conversions;
import com.altaza.ghostracer.shared.Utils.SystemUtils;
import com.altaza.ghostracer.shared.geographic.PointerWithPercent;
import com.altaza.ghostracer.shared.ghost.Ghost;
import com.altaza.ghostracer.shared.ghost.GhostDetail;
import com.altaza.ghostracer.shared.ghost.GhostInterval;
import com.altaza.ghostracer.shared.ghost.GhostRealTime;

import timber.log.Timber;

/**
 * Draws the altitude profile of a ghost with the positions of the racer and the ghost on it.
 */
public class GraphGhostView extends View {
    private static final boolean TEST = false;
    /**
     * Vertical range in metres; SetScale overwrites it from the ghost's altitudes rounded outward
     * to multiples of 10.
     */
    private float minY = 0, maxY = 100;
    private String titleText = "Segment", xUnitText = "km", yUnitText = "m";

    private Paint axisPaint, tickPaint, curvePaint, backgroundPaint;
    private Bitmap background;
    /**
     * Plot bounds in pixels, computed by initConstants from the measured size; mMiddleY is halfway
     * between top and bottom.
     */
    private int mTopSide = 0, mLeftSide = 0, mRightSide = 0, mBottomSide = 0, mMiddleX = 0, mMiddleY = 0;
    private float mDips = 0;
    private Path curve;
    /**
     * Id of the last ghost given to updateGraph, or 0 after clearing; a change forces a background
     * rebuild.
     */
    public int mCurrentID;
    private TextPaint titleTextPaint;
    private TextPaint unitTextPaint;
    private int interval = 0;
    private int activityType = Constants.CYCLING;
    private boolean showTitle = true, kmUnits = true;

    private GhostDetail ghostDetail;
    /**
     * Pixels per unit of distance (or interval amount) and pixels per metre of altitude; scaleY 0
     * means a flat middle line is drawn instead of the profile.
     */
    private float scaleX, scaleY;

    private Bitmap riderIcon, ghostIcon;

    public GraphGhostView(Context context) {
        super(context);
        init(context);
    }

    public GraphGhostView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public GraphGhostView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }
    /**
     * Stores the label texts and a starting vertical range; once a ghost is drawn, SetScale
     * replaces minY and maxY.
     */
    public void setupGraph(String title_text, String x_unit_text, float minx, float maxx,String y_unitText, float miny, float maxy) {
        titleText = title_text;
        xUnitText = x_unit_text;
        yUnitText = y_unitText;
        minY = miny;
        maxY = maxy;
    }

    public void showTitle(boolean show) {
        showTitle = show;
    }

    public void setKmUnits(boolean units) {
        kmUnits = units;
    }

    /**
     * Reloads the bike or runner icons; the cached background is only discarded when no ghost is
     * loaded, since that placeholder draws the rider icon into the bitmap. postInvalidate lets
     * this be called off the UI thread.
     */
    public void setActivity(Context context, int activity) {
        activityType = activity;
        setupIcons(context);
        if (ghostDetail == null) {
            background = null;
        }

        postInvalidate();
    }

    /**
     * Computes the vertical range and both scales from the current ghost; needs initConstants to
     * have set the bounds first and ghostDetail to be non-null.
     */
    private void SetScale(){
        float[] values;
        switch (ghostDetail.type){
            case Ghost.NORMAL:
            case Ghost.GUIDE:
                GhostRealTime ghost = (GhostRealTime)ghostDetail;
                values = ghost.ghostAltitude;
                minY = getMinValue(values);
                maxY = getMaxValue(values);

                // Rounds outward to tens, e.g. altitudes 123..187 give minY 120 and maxY 190, so a
                // 336 px tall plot gets scaleY 4.8 px/m.
                minY = 10 * ((float) Math.floor(minY/10));
                maxY = 10 * ((float) Math.ceil(maxY/10));

                // The last distance is the route length, e.g. 300 px wide over 1500 m gives scaleX
                // 0.2 px/m.
                scaleX = ((float)(mRightSide - mLeftSide) / ghost.ghostDistance[ghost.ghostDistance.length-1]);
                scaleY = ((float)(mBottomSide -mTopSide) / (maxY - minY));
                // All altitudes equal to the same multiple of ten make the range 0 and the
                // division infinite; 0 then selects the flat-line drawing.
                if(Float.isInfinite(scaleY)) scaleY = 0;

                break;
            // Interval ghosts carry no altitudes, so only the horizontal scale is set, spanning
            // the current interval's amount.
            case Ghost.INTERVAL:
                GhostInterval ghostI = (GhostInterval)ghostDetail;
                minY = 0;
                maxY = 0;
                scaleX = ((float)(mRightSide - mLeftSide) / ghostI.getCurrentAmount());
                scaleY = 0;
                break;
        }

    }

    /**
     * A null update clears the ghost and the background; otherwise the bitmap is rebuilt when the
     * ghost id or the current interval differs from what was last shown.
     */
    public void updateGraph(GhostDetail ghostDetailUpdate){
        if (ghostDetailUpdate != null){
            if (mCurrentID != ghostDetailUpdate.id){
                background = null;
            }

            if(ghostDetailUpdate.type == Ghost.INTERVAL){
                GhostInterval ghostInterval = (GhostInterval)ghostDetailUpdate;
                if(interval != ghostInterval.getCurrentInterval()){
                    background = null;
                }
            }
            ghostDetail = ghostDetailUpdate;
            mCurrentID = ghostDetail.id;
        }
        else{
            mCurrentID = 0;
            ghostDetail = null;
            background = null;
        }

        postInvalidate();
    }

    private void init(Context context) {
        initDrawingTools();
        setupIcons(context);
    }

    private void setupIcons(Context context){
        if (activityType == Constants.CYCLING) {
            riderIcon = SystemUtils.getBitmapFromVectorDrawable(context, R.drawable.ic_bike_32dp);
            ghostIcon = SystemUtils.getBitmapFromVectorDrawableTint(context, R.drawable.ic_bike_32dp, ContextCompat.getColor(context, R.color.primaryLightColor));
            return;
        }
        riderIcon = SystemUtils.getBitmapFromVectorDrawable(context, R.drawable.ic_runner_32dp);
        ghostIcon = SystemUtils.getBitmapFromVectorDrawableTint(context, R.drawable.ic_runner_32dp, ContextCompat.getColor(context, R.color.primaryLightColor));
    }

    /**
     * mTopSide is the rider icon height, leaving room for icons drawn above the highest point;
     * riderIcon must already be loaded. Example: top 64, bottom 400 gives mMiddleY (64-400)/2+400
     * = 232.
     */
    private void initConstants() {
        mDips = this.getResources().getDisplayMetrics().density;
        mTopSide = riderIcon.getHeight();
        mLeftSide = (int) (16 * mDips);
        mRightSide = (int)(this.getMeasuredWidth() - (16 * mDips));
        mBottomSide =  (int)(this.getMeasuredHeight() -(16 * mDips));
        mMiddleX = ((mRightSide-mLeftSide)/2) + mLeftSide;
        mMiddleY = ((mTopSide-mBottomSide)/2) + mBottomSide;
    }

    /**
     * Stroke widths and text sizes are multiplied by the display density so they stay the same
     * physical size on every screen.
     */
    private void initDrawingTools() {
        mDips = this.getResources().getDisplayMetrics().density;
        Timber.d("initDrawing tools");
        // Draw the default settings
        axisPaint = new Paint();
        axisPaint.setColor(0xff595656);
        axisPaint.setStrokeWidth(mDips * 1);
        axisPaint.setAntiAlias(true);

        tickPaint = new Paint(axisPaint);
        tickPaint.setColor(0xffaaaaaa);

        curvePaint = new Paint();
        curvePaint.setColor(0xff84f74c);
        curvePaint.setStrokeWidth(mDips * 2);
        curvePaint.setStyle(Paint.Style.STROKE);
        curvePaint.setStrokeJoin(Paint.Join.ROUND);
        curvePaint.setPathEffect(new CornerPathEffect(2));
        curvePaint.setAntiAlias(true);

        backgroundPaint = new Paint();
        backgroundPaint.setFilterBitmap(true);

        titleTextPaint = new TextPaint();
        titleTextPaint.setAntiAlias(true);
        titleTextPaint.setColor(0xffffffff);
        titleTextPaint.setTextAlign(Paint.Align.CENTER);
        titleTextPaint.setTextSize(mDips * 15);
        titleTextPaint.setTypeface(Typeface.DEFAULT);

        unitTextPaint = new TextPaint();
        unitTextPaint.setAntiAlias(true);
        unitTextPaint.setColor(0xFF888888);
        unitTextPaint.setTextAlign(Paint.Align.CENTER);
        unitTextPaint.setTextSize(mDips * 15);
        unitTextPaint.setTypeface(Typeface.DEFAULT);
    }


    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * The bitmap is sized to the view, so a new size needs a new bitmap.
     */
    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        Timber.d("onSizeChanged");
        regenerateBackground();
    }

    /**
     * Background first, then icons, so the moving markers are painted over the cached profile.
     */
    @Override
    public void onDraw(Canvas canvas) {
        drawBackground(canvas);

        if (ghostDetail != null){
            drawGhosts(canvas);
        }
        Timber.d("onDraw complete");
    }

    /**
     * Draws the baseline, a "0" label at the left and one tick at the end amount rounded down.
     * Routes of 1000 m or more round to 100 m, e.g. 2345 m gives 2300, and are formatted by
     * Conversions; shorter amounts round to 10 m and are labelled in metres. When the ghost's
     * distance is under 1000 m but the interval amount is not, no end tick is drawn.
     */
    private void drawX(Canvas canvas) {
        canvas.drawLine(mLeftSide, mBottomSide, mRightSide, mBottomSide, axisPaint);

        if(ghostDetail != null){
            canvas.drawText("0", mLeftSide + ( 2 * mDips )+ (unitTextPaint.measureText("0") * 0.5f), getMeasuredHeight()-(2 * mDips), unitTextPaint);

            float amount, x, textX;

            if(ghostDetail.type == Ghost.INTERVAL){
                GhostInterval ghostInterval = (GhostInterval)ghostDetail;
                amount = ghostInterval.getCurrentAmount();
            }else{
                amount = ghostDetail.distance;
            }
            String labelText;

            // 1km units
            if (ghostDetail.distance >= 1000){
                amount = 100 * (float) Math.floor(amount/100);

                x = mLeftSide + (amount * scaleX);

                labelText = Conversions.MetersToDistance(amount, kmUnits, true);
                double textAdjust = (unitTextPaint.measureText(labelText) * 0.5d);

                textX = x;
                // The label is centred on x, so when half its width would cross the right edge it
                // is shifted left to end at that edge.
                if (x + textAdjust> mRightSide) {
                    // Keep text within bounds of the view.
                    textX = mRightSide - (unitTextPaint.measureText(labelText) * 0.5f);
                }

                canvas.drawLine(x, mBottomSide, x, mBottomSide + (3 * mDips), axisPaint);
                canvas.drawText(labelText, textX, getMeasuredHeight() - (2 * mDips), unitTextPaint);

            }else if (amount < 1000) {
                amount = 10 * (float) Math.floor(amount/10);
                Conversions.MetersToDistance(amount,true,false);
                x = mLeftSide + (amount * scaleX);
                labelText = (int)amount + "m";

                double textAdjust = (unitTextPaint.measureText(labelText) * 0.5d);

                textX = x;
                if(x + textAdjust> mRightSide){
                    // Keep text within bounds of the view.
                    textX = mRightSide - (unitTextPaint.measureText(labelText) * 0.5f);
                }

                canvas.drawLine(x, mBottomSide, x, mBottomSide + (3 * mDips), axisPaint);
                canvas.drawText(labelText, textX, getMeasuredHeight()-(2 * mDips), unitTextPaint);
            }


        }

    }

    /**
     * Labels the top of the axis with the altitude span, e.g. minY 120 and maxY 190 give "70m".
     */
    private void drawY(Canvas canvas) {
        canvas.drawLine(mLeftSide, mTopSide, mLeftSide, mBottomSide, axisPaint);

        if(ghostDetail != null){
            canvas.drawText(String.format("%d", (int)(maxY-minY)) + "m",
                    mLeftSide + ( 2 * mDips ) + (unitTextPaint.measureText(String.format("%d", (int)(maxY-minY)) + "m") * 0.5f),
                    mTopSide + (unitTextPaint.getTextSize() / 2), unitTextPaint);
        }
    }

    /**
     * Only called with a ghost present; the name is centred one text height above the plot top.
     */
    private void drawTitle(Canvas canvas) {

        canvas.drawText(ghostDetail.name, mMiddleX, mTopSide - (titleTextPaint.getTextSize()), titleTextPaint);

    }

    /**
     * Expects at least one element, since array[0] is read before the loop; null yields 0.
     */
    public static float getMaxValue(float[] array) {
        if ( array == null ){
            return 0f;
        }
        float maxValue = array[0];
        for (int i = 1; i < array.length; i++) {
            if (array[i] > maxValue) {
                maxValue = array[i];
            }
        }

        return maxValue;
    }

    public static float getMinValue(float[] array) {
        if ( array == null ){
            return 0f;
        }

        float minValue = array[0];
        for (int i = 1; i < array.length; i++) {
            if (array[i] < minValue) {
                minValue = array[i];
            }
        }

        return minValue;
    }


    /**
     * Maps each (distance, altitude) pair to pixels with altitude measured upward from the bottom
     * edge. The first point is always placed at the left edge, and x and y must have the same
     * length. A scaleY of 0 or no data draws a flat line through the middle instead.
     */
    private void drawCurve(Canvas canvas, float[] x, float[] y) {

        curve = new Path();
        if (scaleY==0 || x == null){
            canvas.drawLine(mLeftSide, mMiddleY, mRightSide, mMiddleY, curvePaint);
            return;
        }
        curve.moveTo(mLeftSide, mBottomSide -((y[0] - minY) * scaleY));

        for (int i = 1; i < x.length; i++)
        {
            curve.lineTo(mLeftSide + (x[i] * scaleX), mBottomSide - ((y[i] - minY) * scaleY));
        }

        canvas.drawPath(curve, curvePaint);
    }

    /**
     * Icons are drawn with their bottom-right corner at the computed position, so each sits just
     * left of and above its marker line.
     */
    private void drawGhosts(Canvas canvas) {
        float startX, startY, centreX, centreY, distanceDelta, altitudeDelta;

        // Draw the ghost
        switch (ghostDetail.type) {
            case Ghost.NORMAL:
                GhostRealTime realTimeGhost = (GhostRealTime)ghostDetail;
                if(!realTimeGhost.started){
                    break;
                }
                PointerWithPercent ghostPosition = realTimeGhost.ghostPosition;
                // A positive percent places the ghost between point and point+1, so point+1 must
                // exist; e.g. points at 400 m and 500 m with percent 0.3 give 430 m.
                if(ghostPosition.percent > 0){
                    distanceDelta = (realTimeGhost.ghostDistance[ghostPosition.point + 1] - realTimeGhost.ghostDistance[ghostPosition.point]) * ghostPosition.percent;
                }else{
                    distanceDelta = 0;
                }
                centreX = mLeftSide + ((realTimeGhost.ghostDistance[ghostPosition.point] + distanceDelta) * scaleX);
                canvas.drawLine(centreX, mTopSide, centreX, mBottomSide, axisPaint);
                startX = centreX - ghostIcon.getWidth();
                // Altitude is interpolated only when the distance moved past the point, so
                // zero-length segments keep the point's own altitude.
                if(distanceDelta > 0){
                    altitudeDelta = (realTimeGhost.ghostAltitude[ghostPosition.point + 1] - realTimeGhost.ghostAltitude[ghostPosition.point]) * ghostPosition.percent;
                    centreY = mBottomSide - ((realTimeGhost.ghostAltitude[ghostPosition.point] - minY + altitudeDelta) * scaleY);
                }else{
                    centreY = mBottomSide - ((realTimeGhost.ghostAltitude[ghostPosition.point] - minY) * scaleY);
                }
                // With scaleY 0 the curve is the flat middle line, so the ghost sits on it too.
                if(scaleY == 0) centreY = mMiddleY;
                startY = centreY - ghostIcon.getHeight();
                canvas.drawBitmap(ghostIcon, startX, startY, null);
                break;
            case Ghost.INTERVAL:
                GhostInterval intervalGhost = (GhostInterval)ghostDetail;
                break;
        }

        // Draw the racer
        switch (ghostDetail.type) {
            case Ghost.NORMAL:
            case Ghost.GUIDE:
                GhostRealTime ghost = (GhostRealTime)ghostDetail;
                // A guide ghost shows the racer once a nearest point beyond the first is known; a
                // normal ghost shows the racer only after it has started.
                if(!((ghostDetail.type == Ghost.GUIDE && ghostDetail.nearestPoint > 0) || ghost.started)) {
                    break;
                }
                PointerWithPercent racerPosition = ghost.racerPosition;
                if(racerPosition == null){
                    break;
                }
                if(racerPosition.percent > 0){
                    distanceDelta = (ghost.ghostDistance[racerPosition.point + 1] - ghost.ghostDistance[racerPosition.point]) * racerPosition.percent;
                    // The difference is taken in reverse and subtracted below, which equals normal
                    // interpolation: altitudes 100 and 110 at 0.5 give 100-(-5) = 105.
                    altitudeDelta = (ghost.ghostAltitude[racerPosition.point] - ghost.ghostAltitude[racerPosition.point + 1]) * racerPosition.percent;
                }else{
                    distanceDelta = 0;
                    altitudeDelta = 0;
                }
                centreX = mLeftSide + ((ghost.ghostDistance[racerPosition.point] + distanceDelta) * scaleX);
                canvas.drawLine(centreX, mTopSide, centreX, mBottomSide, axisPaint);
                if(scaleY != 0){
                    centreY = mBottomSide - ((ghost.ghostAltitude[racerPosition.point] - minY - altitudeDelta) * scaleY);
                }else{
                    centreY = mMiddleY;
                }
                startX = centreX - riderIcon.getWidth();
                startY = centreY - riderIcon.getHeight();
                canvas.drawBitmap(riderIcon, startX, startY, null);
                break;
            // Interval ghosts have no profile, so both icons ride the middle line; the ghost icon
            // appears only once the rider has moved past 0.
            case Ghost.INTERVAL:
                GhostInterval ghostInterval = (GhostInterval)ghostDetail;

                // Draw the rider
                centreX = mLeftSide + (ghostInterval.getPosition() * scaleX);
                startY = mMiddleY - (riderIcon.getHeight());
                startX = centreX - riderIcon.getWidth();
                canvas.drawBitmap(riderIcon, startX, startY, null);

                // Draw the ghost
                if(ghostInterval.getPosition() > 0){
                    startY = mMiddleY - (riderIcon.getHeight());
                    startX = (mLeftSide + (ghostInterval.getGhostPosition() * scaleX)) - riderIcon.getWidth();
                    canvas.drawBitmap(ghostIcon, startX, startY, null);
                }
                break;

        }

    }

    /**
     * Returns the index i with in[i] <= of < in[i+1], assuming ascending values; anything outside,
     * including values below in[0], returns the last index. Example: of 15 in {0,10,20} gives 1,
     * of 25 or -5 gives 2, and an empty array gives -1.
     */
    public int closest(int of, int[] in) {

        for (int i = 0; i < (in.length - 1); i++) {
            if ((of >= in[i]) && (of < in[i + 1])) {
                return i;
            }

        }
        return in.length - 1;
    }

    /**
     * scaleX is 0 until SetScale has run, so a zero value also triggers a rebuild.
     */
    private void drawBackground(Canvas canvas) {
        if (background == null ||  scaleX == 0) {
            regenerateBackground();
        }
        canvas.drawBitmap(background, 0, 0, backgroundPaint);
    }

    /**
     * Recomputes bounds, releases the old bitmap and redraws the static parts; with a ghost,
     * SetScale runs before drawing because drawX and drawCurve read its scales.
     */
    public void regenerateBackground() {
        initConstants();

        if (getWidth() == 0 || getHeight() == 0){
            // Can't make a bitmap 0px
            return;
        }
        // free the old bitmap
        if (background != null) {
            background.recycle();
        }
        if (getWidth() > 0 && getHeight() > 0) {
            background = Bitmap.createBitmap(getWidth(), getHeight(),
                    Bitmap.Config.ARGB_8888);
        } else {
            return;
        }

        Canvas backgroundCanvas = new Canvas(background);

        if(ghostDetail != null){


            SetScale();

            drawX(backgroundCanvas);

            drawY(backgroundCanvas);

            if (showTitle){
                drawTitle(backgroundCanvas);
            }
            switch (ghostDetail.type) {
                case Ghost.NORMAL:
                case Ghost.GUIDE:
                    GhostRealTime ghost = (GhostRealTime) ghostDetail;
                    drawCurve(backgroundCanvas, ghost.ghostDistance, ghost.ghostAltitude);
                    break;
                case Ghost.INTERVAL:
                    drawCurve(backgroundCanvas, null,null);
                    break;
            }
        }
        else {
            drawX(backgroundCanvas);
            drawY(backgroundCanvas);
            drawDefaultLine(backgroundCanvas);
        }
    }

    /**
     * Placeholder when no ghost is loaded: a flat line through the middle with the rider icon
     * centred on it.
     */
    private void drawDefaultLine(Canvas canvas) {
        curve = new Path();

        canvas.drawPath(curve, curvePaint);

        canvas.drawLine(mLeftSide, mMiddleY, mRightSide, mMiddleY, curvePaint);

        // Draw the ride icon
        canvas.drawBitmap(riderIcon , mMiddleX - (riderIcon.getWidth()/2f), mMiddleY - riderIcon.getHeight(), null);
    }

}
