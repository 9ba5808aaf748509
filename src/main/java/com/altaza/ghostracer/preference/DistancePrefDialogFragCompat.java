/*
 * Edits a distance preference, stored in meters, as whole units and hundredths of kilometres or
 * miles on two pickers. newInstance puts the preference key and the unit choice in the arguments.
 * onBindDialogView reads the unit back, labels it, sets the picker ranges and loads the stored
 * value. When the dialog closes with a positive result, onDialogClosed turns the picker values
 * back into meters and stores them if the preference's change listener accepts them.
 */
package com.altaza.ghostracer.preference;

import android.os.Bundle;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.preference.DialogPreference;
import androidx.preference.PreferenceDialogFragmentCompat;

import com.altaza.ghostracer.R;
import com.altaza.ghostracer.shared.Conversions;

public class DistancePrefDialogFragCompat extends PreferenceDialogFragmentCompat {

    private NumberPicker numberPicker;
    private NumberPicker numberPicker2;
    private TextView textViewUnits;
    /**
     * Defaults to kilometres, and is replaced by the "km" argument each time the dialog view is
     * bound.
     */
    public boolean kmUnits = true;

    public static DistancePrefDialogFragCompat newInstance(String key, boolean kmUnits) {
        final DistancePrefDialogFragCompat fragment = new DistancePrefDialogFragCompat();
        final Bundle b = new Bundle(2);
        b.putString(ARG_KEY, key);
        b.putBoolean("km", kmUnits);
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    public void onBindDialogView(@NonNull View view) {

        super.onBindDialogView(view);

        Bundle bundle = getArguments();
        kmUnits = bundle.getBoolean("km");

        numberPicker = view.findViewById(R.id.numberPicker);
        numberPicker2 = view.findViewById(R.id.numberPicker2);
        textViewUnits = view.findViewById(R.id.textViewUnits);
        // The ranges must be set before the values below, because a NumberPicker clamps setValue
        // to its current min and max.
        setUnits();
        setNumberPicker();
        DialogPreference preference = getPreference();
        if (preference instanceof DistancePreference) {
            float mValue = (float) ((DistancePreference) preference).getValue();
            // The shown value is split into whole units and hundredths, rounded to the
            // nearest hundredth. For example, 12.346 shows as 12 and 35.
            float m_value = Conversions.metersToDistance(mValue, kmUnits);
            // Capped at 99.99: 100 would wrap the whole-units picker round to 0.
            int hundredths = Math.min(Math.round(m_value * 100), 9999);
            numberPicker.setValue(hundredths / 100);
            numberPicker2.setValue(hundredths % 100);
        }
    }

    private void setUnits() {
        if (kmUnits) {
            textViewUnits.setText("km");
        } else {
            textViewUnits.setText("mi");
        }
    }

    private void setNumberPicker() {
        numberPicker.setMinValue(0);
        numberPicker.setMaxValue(99);
        numberPicker2.setMinValue(0);
        numberPicker2.setMaxValue(99);
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {

        if (positiveResult) {
            DialogPreference preference = getPreference();
            if (preference instanceof DistancePreference) {
                DistancePreference dPref = ((DistancePreference) preference);
                float m_value = 0;
                if (kmUnits) {
                    // Whole kilometres times 1000 plus hundredths times 10 meters, in int
                    // arithmetic, so 12 and 35 give 12350.
                    m_value = numberPicker.getValue() * 1000 + numberPicker2.getValue() * 10;
                } else {
                    // Miles become meters at 1609.344 per mile, so 1 and 50 give 1609.344 +
                    // 804.672 = 2414.016.
                    m_value = (float) (numberPicker.getValue() * 1609.344 + numberPicker2.getValue() * 16.09344);
                }
                // The listener sees the fractional meters, but the int cast stores 2414 for the
                // miles example above.
                if (dPref.callChangeListener(m_value)) {
                    // Honor and persist the user's choice.
                    dPref.setValue((int) m_value);
                }
            }
        }
    }


}
