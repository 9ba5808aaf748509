/*
 * Holds a distance in metres as an int dialog preference and shows it in the units chosen when it
 * was built. The constructor reads the units setting once, setValue stores and persists the
 * number, and getSummary formats it through Conversions with that unit flag. The first value is
 * the persisted int, or else the XML default or 0.
 */
package com.altaza.ghostracer.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.preference.DialogPreference;
import androidx.preference.PreferenceManager;

import com.altaza.ghostracer.R;
import com.altaza.ghostracer.shared.Conversions;
import com.altaza.ghostracer.util.SettingsUtil;

/**
 * A distance stored as whole metres, picked in km or miles after the units setting. The summary
 * is the distance in those units.
 */
public class DistancePreference extends DialogPreference {

    private int mValue;
    private boolean mValueSet;
    /**
     * Read once in the constructor, so a later units change shows only in preferences built after
     * it.
     */
    private final boolean kmUnits;

    public DistancePreference(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs, 0, R.style.AppPreference_DialogPreference);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        kmUnits = SettingsUtil.isKmUnits(prefs);
    }

    public int getValue() {
        return mValue;
    }

    public void setValue(int value) {
        boolean changed = mValue != value;
        // mValueSet makes the first call persist even when the value equals the field's starting
        // 0. Later equal values are skipped, and listeners hear only of a real change.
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
        return Conversions.MetersToDistance((double) mValue, kmUnits, true);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInt(index, 0);
    }

    @Override
    protected void onSetInitialValue(@Nullable Object defaultValue) {
        setValue(getPersistedInt(defaultValue == null ? 0 : (Integer) defaultValue));
    }

    /**
     * The speed dialog's two pickers and unit label serve distances too.
     */
    @Override
    public int getDialogLayoutResource() {
        return R.layout.speed_pref_dialog;
    }
}
