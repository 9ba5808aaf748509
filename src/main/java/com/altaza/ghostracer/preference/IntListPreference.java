/*
 * Stores one int chosen from a fixed list. The constructor reads the labels and an integer-array
 * resource of values from the XML attributes, and findIndexOfValue links a stored value back to
 * its label for the summary. setValue persists and notifies like the other int preferences here.
 * The first value comes from the persisted int or the XML default.
 */
package com.altaza.ghostracer.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.preference.DialogPreference;

import com.altaza.ghostracer.R;

/**
 * A list preference that stores an int: android:entries holds the labels and android:entryValues
 * an integer-array of the values, in the same order. The summary is the label of the value.
 */
public class IntListPreference extends DialogPreference {

    private static final int[] ATTRS = {android.R.attr.entries, android.R.attr.entryValues};
    private CharSequence[] mEntries;
    private int[] mEntryValues;
    private int mValue;
    private boolean mValueSet;

    public IntListPreference(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs, 0, R.style.AppPreference_DialogPreference);
        TypedArray a = context.obtainStyledAttributes(attrs, ATTRS);
        mEntries = a.getTextArray(0);
        // The values come as a resource reference rather than inline text, so the id is resolved
        // on its own. With no id, mEntryValues stays null and every lookup returns -1.
        int valuesId = a.getResourceId(1, 0);
        if (valuesId != 0) {
            mEntryValues = context.getResources().getIntArray(valuesId);
        }
        a.recycle();
    }

    public CharSequence[] getEntries() {
        return mEntries;
    }

    public int[] getEntryValues() {
        return mEntryValues;
    }

    /**
     * -1 when no entry has this value.
     */
    public int findIndexOfValue(int value) {
        if (mEntryValues != null) {
            for (int i = 0; i < mEntryValues.length; i++) {
                if (mEntryValues[i] == value) {
                    return i;
                }
            }
        }
        return -1;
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
        int index = findIndexOfValue(mValue);
        // This guards against a value missing from the list and against more values than labels.
        // For example, values {5, 10, 20} with two labels give index 2 for 20, which falls back to
        // the plain summary.
        if (index >= 0 && mEntries != null && index < mEntries.length) {
            return mEntries[index];
        }
        return super.getSummary();
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInt(index, 0);
    }

    @Override
    protected void onSetInitialValue(@Nullable Object defaultValue) {
        setValue(getPersistedInt(defaultValue == null ? 0 : (Integer) defaultValue));
    }
}
