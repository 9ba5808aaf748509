/*
 * Adjusts ViewPager touch handling so that drags over a MapView stay with the map. On page index
 * 2, moves near the left edge are taken by the pager instead.
 */
package com.altaza.ghostracer.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import org.maplibre.android.maps.MapView;

public class CustomViewPager extends ViewPager {

    private float gutter;

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The gutter is 34 dp converted to pixels, so at density 2.0 it is 68 px.
        gutter = context.getResources().getDisplayMetrics().density * 34;
    }


    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        // On page index 2, a move whose oldest batched sample has x below the gutter is
        // intercepted, so the pager swipes rather than the child. The history-size check guards
        // getHistoricalX(0).
        if (getCurrentItem() == 2 && ev.getActionMasked() == MotionEvent.ACTION_MOVE &&
                ev.getHistorySize() > 0 && ev.getHistoricalX(0) <  gutter) {
            return true;
        }

        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        // Reporting any MapView as scrollable makes ViewPager leave horizontal drags over it to
        // the map.
        if (v instanceof MapView) {
            return true;
        }
        return super.canScroll(v, checkV, dx, x, y);
    }
}
