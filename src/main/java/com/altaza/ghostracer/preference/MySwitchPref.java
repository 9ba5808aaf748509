/*
 * A SwitchPreference whose row ignores taps, so only the switch toggles the value. Each bind walks
 * the row's view tree to make the Switch clickable before the default binding runs.
 */
package com.altaza.ghostracer.preference;

import android.content.Context;
import android.preference.SwitchPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;

/**
 * Switch preference where only the switch itself toggles the value;
 * clicks on the rest of the row are ignored.
 */

public class MySwitchPref extends SwitchPreference {

    public MySwitchPref(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public MySwitchPref(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MySwitchPref(Context context) {
        super(context);
    }

    /**
     * Left empty so tapping the row outside the switch does not toggle the stored value.
     */
    @Override
    protected void onClick() {
        //no op
    }

    @Override
    protected void onBindView(View view) {
        setSwitchClickable((ViewGroup)view);
        super.onBindView(view);
    }

    /**
     * Depth-first search of the row. It returns at the first Switch among a group's direct
     * children, but that return ends only the current call, so a parent group keeps scanning its
     * later children. A null row is ignored.
     */
    private void setSwitchClickable(ViewGroup rowView) {
        if(rowView == null){
            return;
        }

        int childrenCount = rowView.getChildCount();
        for(int i=0; i < childrenCount; i++){
            View child = rowView.getChildAt(i);
            if(child instanceof Switch) {
                Switch sw = (Switch)child;
                sw.setClickable(true);
                return;
            } else if (child instanceof ViewGroup) {
                setSwitchClickable((ViewGroup)child);
            }
        }
    }

}
