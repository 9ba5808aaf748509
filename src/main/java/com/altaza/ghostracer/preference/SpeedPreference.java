/*
 * Holds a speed in meters per second as a float, persisted under the preference key, and opens the
 * speed_pref_dialog layout. Its summary comes from a shared SimpleSummaryProvider, which formats
 * the value with Conversions.MetersToSpeed in kph or mph. The unit is read from the default shared
 * preferences when the preference is built and can be changed with setDistanceKm. Initial loading,
 * state restore and the dialog all change the value through setValue, and instance state is saved
 * only when the preference is not persistent.
 */
package com.altaza.ghostracer.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.preference.DialogPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;

import com.altaza.ghostracer.R;
import com.altaza.ghostracer.shared.Conversions;
import com.altaza.ghostracer.util.SettingsUtil;

public class SpeedPreference extends DialogPreference {
    /**
     * One provider instance, created on the first getInstance call and shared by every
     * SpeedPreference built afterwards.
     */
    public static final class SimpleSummaryProvider implements SummaryProvider {
        private static SimpleSummaryProvider sSimpleSummaryProvider;

        @Override
        public CharSequence provideSummary(Preference preference) {
            // Because of the cast, this provider serves only SpeedPreference, and other preference
            // types throw ClassCastException.
            return provideSummary((SpeedPreference) preference);
        }

        private SimpleSummaryProvider() { }

        public static SimpleSummaryProvider getInstance() {
            if (sSimpleSummaryProvider == null) {
                sSimpleSummaryProvider = new SimpleSummaryProvider();
            }
            return sSimpleSummaryProvider;
        }

        /**
         * {@inheritDoc}
         *
         * @param speedPreference The {@code SpeedPreference} this provider will get the summary
         * from.
         */
        public CharSequence provideSummary(SpeedPreference speedPreference) {
            return Conversions.MetersToSpeed(speedPreference.getValue(), speedPreference.isKmUnits(), true);
        }
    }

    /**
     * Last non-null summary text set, which getSummary uses as a format pattern only when no
     * summary provider is installed.
     */
    private String mSummary;

    private float mValue;
    /**
     * Lets the first setValue persist and mark the value as set even when it equals the default
     * 0f.
     */
    private boolean mValueSet;
    private boolean kmUnits;

    public SpeedPreference(Context context) {
        this(context, null);
    }

    public SpeedPreference(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SpeedPreference(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, defStyleAttr);
    }

    public SpeedPreference(Context context, @Nullable AttributeSet attrs, int defStyleAttr,
                           int defStyleRes) {
        // The style passed to the superclass is always the app's dialog preference style, whatever
        // defStyleRes is given.
        super(context, attrs, defStyleAttr, R.style.AppPreference_DialogPreference);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Read once here, so a later unit change in settings reaches this preference only through
        // setDistanceKm.
        kmUnits = SettingsUtil.isKmUnits(prefs);
        setSummaryProvider(SimpleSummaryProvider.getInstance());
    }

    public void setDistanceKm(boolean kmUnits) {
        this.kmUnits = kmUnits;
    }

    public boolean isKmUnits() {
        return kmUnits;
    }

    public float getValue() {
        return mValue;
    }

    public void setValue(float value) {
        // Exact float comparison: 3.0f against 3.0f counts as unchanged, so after the first set
        // nothing is persisted or redrawn.
        final boolean changed = this.mValue != value;
        if (changed || !mValueSet) {
            this.mValue = value;
            mValueSet = true;
            persistFloat(value);
            if (changed) {
                notifyChanged();
            }
        }
    }

    @Override
    public void setSummary(CharSequence summary) {
        super.setSummary(summary);
        if (summary == null && mSummary != null) {
            mSummary = null;
        } else if (summary != null && !summary.equals(mSummary)) {
            mSummary = summary.toString();
        }
    }

    @Override
    public CharSequence getSummary() {
        // The constructor installs SimpleSummaryProvider, so the formatting below runs only after
        // the provider is removed with setSummaryProvider(null).
        if (getSummaryProvider() != null) {
            return getSummaryProvider().provideSummary(this);
        }
        // For a value of 3.0 and a pattern "%s m/s", the result is "3.0 m/s"; if it equals the
        // plain summary, the plain summary is returned.
        final String value = getValue() + "";
        final CharSequence summary = super.getSummary();
        if (mSummary != null) {
            final String formattedSummaryString = String.format(mSummary,
                    value != null ? value : "");
            if (!formattedSummaryString.contentEquals(summary)) {
                return formattedSummaryString;
            }
        }
        return summary;
    }

    @Override
    public Object onGetDefaultValue(TypedArray a, int index) {
        return a.getFloat(index, 0);
    }

    @Override
    public void onSetInitialValue(@Nullable Object defaultValue) {
        // A persisted value takes priority, and the default fills in only when nothing is stored.
        setValue(getPersistedFloat((float) defaultValue));
    }

    @Override
    public void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // Older two-argument form: with restoreValue the persisted value is read, falling back to
        // the current mValue.
        setValue(restoreValue ? getPersistedFloat(mValue) : (float) defaultValue);
    }

    @Override
    public Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();
        // The value is then restored from the persisted float, so only the superclass state is
        // kept.
        if (isPersistent()) {
            // No need to save instance state since it's persistent
            return superState;
        }
        final SpeedPreference.SavedState myState = new SpeedPreference.SavedState(superState);
        myState.mValue = getValue();
        return myState;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // The exact-class check passes any other state, null included, straight to the superclass.
        if (state == null || !state.getClass().equals(SpeedPreference.SavedState.class)) {
            // Didn't save state for us in onSaveInstanceState
            super.onRestoreInstanceState(state);
            return;
        }
        SpeedPreference.SavedState myState = (SpeedPreference.SavedState) state;
        super.onRestoreInstanceState(myState.getSuperState());
        setValue(myState.mValue);
    }

    @Override
    public int getDialogLayoutResource() {
        return R.layout.speed_pref_dialog;
    }

    public static class SavedState extends BaseSavedState {
        // Member that holds the setting's value
        float mValue;

        public SavedState(Parcelable superState) {
            super(superState);
        }

        /**
         * Reads the float after the superclass's part, the same order writeToParcel uses; changing
         * one without the other misreads the parcel.
         */
        public SavedState(Parcel source) {
            super(source);
            // Get the current preference's value
            mValue = source.readFloat();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            // Write the preference's value
            dest.writeFloat(mValue);
        }

        // Standard creator object using an instance of this class
        public static final Parcelable.Creator<SpeedPreference.SavedState> CREATOR =
                new Parcelable.Creator<SpeedPreference.SavedState>() {

                    @Override
                    public SpeedPreference.SavedState createFromParcel(Parcel in) {
                        return new SpeedPreference.SavedState(in);
                    }

                    @Override
                    public SpeedPreference.SavedState[] newArray(int size) {
                        return new SpeedPreference.SavedState[size];
                    }
                };
    }
}
