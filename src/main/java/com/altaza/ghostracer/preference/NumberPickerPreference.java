/*
 * Keeps an int chosen with a number picker, within a range read from the min and max attributes.
 * The constructor reads the range, and getMin and getMax expose it. setValue persists every new
 * value and notifies listeners only on a change. The first value is the persisted int, or else the
 * XML default or the minimum.
 */
package com.altaza.ghostracer.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.preference.DialogPreference;

import com.altaza.ghostracer.R;

/**
 * An int preference picked with a number picker between android:min (0 by default) and
 * android:max (100 by default). The summary is the value.
 */
public class NumberPickerPreference extends DialogPreference {

    /**
     * Sorted by attribute id, as obtainStyledAttributes needs: max before min.
     */
    private static final int[] ATTRS = {android.R.attr.max, android.R.attr.min};
    private final int mMin;
    private final int mMax;
    private int mValue;
    private boolean mValueSet;

    public NumberPickerPreference(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs, 0, R.style.AppPreference_DialogPreference);
        TypedArray a = context.obtainStyledAttributes(attrs, ATTRS);
        // Index 0 is max and index 1 is min because ATTRS lists them in that order; swapping these
        // reads would mix up the bounds.
        mMax = a.getInt(0, 100);
        mMin = a.getInt(1, 0);
        a.recycle();
    }

    public int getMin() {
        return mMin;
    }

    public int getMax() {
        return mMax;
    }

    public int getValue() {
        return mValue;
    }

    public void setValue(int value) {
        boolean changed = mValue != value;
        if (changed || !mValueSet) {
            mValue = value;
            mValueSet = true;
            persistInt(value);
            if (changed) {
                notifyChanged();
            }
        }
    }

    @Override
    public CharSequence getSummary() {
        return Integer.toString(mValue);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInt(index, mMin);
    }

    @Override
    protected void onSetInitialValue(@Nullable Object defaultValue) {
        // Without a default, the stored value starts at mMin, so a fresh preference shows the
        // lower bound.
        setValue(getPersistedInt(defaultValue == null ? mMin : (Integer) defaultValue));
    }

    @Override
    public int getDialogLayoutResource() {
        return R.layout.number_picker_pref_dialog;
    }
}
