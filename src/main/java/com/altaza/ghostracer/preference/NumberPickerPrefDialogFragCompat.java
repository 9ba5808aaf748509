/*
 * Edits a NumberPickerPreference with one picker bounded by the preference's min and max. When the
 * preference title is exactly "Weight Kg", a conversion row is shown, and a pound figure beside
 * the picker follows each change. A positive close stores the picker value if the change listener
 * accepts it.
 */
package com.altaza.ghostracer.preference;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.preference.PreferenceDialogFragmentCompat;

import com.altaza.ghostracer.R;

public class NumberPickerPrefDialogFragCompat extends PreferenceDialogFragmentCompat {


    public static NumberPickerPrefDialogFragCompat newInstance(String key) {
        final NumberPickerPrefDialogFragCompat fragment = new NumberPickerPrefDialogFragCompat();
        final Bundle b = new Bundle(1);
        b.putString(ARG_KEY, key);
        fragment.setArguments(b);
        return fragment;
    }
    private NumberPicker mNumberPicker;
    /**
     * Set only for the "Weight Kg" title; the change listener checks it, so other preferences keep
     * the pound text hidden and unchanged.
     */
    private boolean convert = false;

    private TextView altValue;

    @Override
    public void onBindDialogView(View view) {
        super.onBindDialogView(view);

        NumberPickerPreference preference =
                (NumberPickerPreference) getPreference();

        altValue = view.findViewById(R.id.alt_value);

        mNumberPicker = view.findViewById(R.id.number_picker);
        // The range is set before setValue, which NumberPicker clamps to its current bounds.
        mNumberPicker.setMaxValue(preference.getMax());
        mNumberPicker.setMinValue(preference.getMin());
        mNumberPicker.setValue(preference.getValue());
        // Scrolling stops at min and max instead of wrapping round.
        mNumberPicker.setWrapSelectorWheel(false);

        if ("Weight Kg".equals(preference.getTitle().toString())) {
            convert = true;
            LinearLayout layout = view.findViewById(R.id.conversion_layout);
            layout.setVisibility(View.VISIBLE);
            // Pounds are truncated by the int cast: 70 kg times 2.2046226218 is 154.32, shown as
            // (154lbs).
            int altVal = (int) (mNumberPicker.getValue() * 2.2046226218);
            altValue.setText("(" + altVal + "lbs)");
        }

        // show the weight in pounds as the kilogram value changes
        mNumberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int i, int val) {
                if (convert) {
                    int altVal = (int) (val * 2.2046226218);
                    altValue.setText("(" + altVal + "lbs)");
                }
            }
        });
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            NumberPickerPreference preference =
                    (NumberPickerPreference) getPreference();
            // The value reaches the listener as a boxed Integer.
            if (preference.callChangeListener(mNumberPicker.getValue())) {
                // Honor and persist the user's choice.
                preference.setValue(mNumberPicker.getValue());
            }
        }
    }



}
