/*
 * Edits a speed preference, stored in meters per second, as whole units and hundredths of kph or
 * mph on two pickers, with a pace text beside them. onBindDialogView reads the unit from the
 * arguments and loads the stored speed and its pace. It also registers the fragment as the
 * listener on both pickers, so each change recomputes the pace from the picked speed. On a
 * positive close the picked speed is turned back into meters per second and stored if the change
 * listener accepts it.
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

public class SpeedPrefDialogFragCompat extends PreferenceDialogFragmentCompat implements NumberPicker.OnValueChangeListener {
    private NumberPicker numberPicker;
    private NumberPicker numberPicker2;
    private TextView altValue;
    private TextView textViewUnits;
    public boolean kmUnits = true;

    public static SpeedPrefDialogFragCompat newInstance(String key, boolean kmUnits) {
        final SpeedPrefDialogFragCompat fragment = new SpeedPrefDialogFragCompat();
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
        altValue = view.findViewById(R.id.alt_value);
        textViewUnits = view.findViewById(R.id.textViewUnits);
        // One listener serves both pickers, since the speed depends on the whole-units and
        // hundredths values together.
        numberPicker.setOnValueChangedListener(this);
        numberPicker2.setOnValueChangedListener(this);

        setUnits();
        // Ranges are set before the values, which NumberPicker clamps to its current bounds.
        setNumberPicker();
        DialogPreference preference = getPreference();
        if (preference instanceof SpeedPreference) {
            double mValue = (double) ((SpeedPreference) preference).getValue();
            float m_value = Conversions.metersToSpeed(mValue, kmUnits);
            int hundredths = Math.round(m_value * 100f);
            numberPicker.setValue(hundredths / 100);
            // For example, 25.5 shows as 25 and 50. The value is rounded to the nearest hundredth,
            // so float error does not show one hundredth less.
            numberPicker2.setValue(hundredths % 100);
            // The first pace text is built from the stored meters per second, not from the rounded
            // picker values.
            altValue.setText(Conversions.MetersToPace(mValue, kmUnits, true));
        }
    }

    private void setUnits() {
        if (kmUnits) {
            textViewUnits.setText("kph");
        } else {
            textViewUnits.setText("mph");
        }
    }

    private void setNumberPicker() {
        numberPicker.setMinValue(0);
        numberPicker.setMaxValue(99);
        numberPicker2.setMinValue(0);
        numberPicker2.setMaxValue(99);
    }

    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        // At 0.00 the pace text is left as it was; any other pair recomputes it.
        if ((numberPicker.getValue() <= 0) && (numberPicker2.getValue() <= 0))
            return;
        if (kmUnits) {
            // 0.277777778 is meters per second per kph, so 10 and 80 give 2.7778 + 0.2222 = 3.0
            // m/s.
            setAltValue((float) (numberPicker.getValue() * 0.277777778 + numberPicker2.getValue() * 0.00277777778));
        } else {
            // 0.44704 is meters per second per mph, so 5 and 0 give 2.2352 m/s.
            setAltValue((float) (numberPicker.getValue() * 0.44704 + numberPicker2.getValue() * 0.0044704));
        }
    }

    private void setAltValue(float mps) {
        altValue.setText(Conversions.MetersToPace(mps, kmUnits, true));
    }



    @Override
    public void onDialogClosed(boolean positiveResult) {

        if (positiveResult) {
            DialogPreference preference = getPreference();
            if (preference instanceof SpeedPreference) {
                SpeedPreference sPref = ((SpeedPreference) preference);
                float m_value;
                if (kmUnits) {
                    // Same conversion as onValueChange, kept as a float, so the hundredths are not
                    // truncated when stored.
                    m_value = (float) (numberPicker.getValue() * 0.277777778 + numberPicker2.getValue() * 0.00277777778);
                } else {
                    m_value = (float) (numberPicker.getValue() * 0.44704 + numberPicker2.getValue() * 0.0044704);
                }
                if (sPref.callChangeListener(m_value)) {
                    // Honor and persist the user's choice.
                    sPref.setValue(m_value);
                }
            }
        }
    }


}
