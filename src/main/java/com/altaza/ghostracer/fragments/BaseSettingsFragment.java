/*
 * Lets settings screens use the app's own preference types, each opened in a matching dialog
 * fragment. Speed and distance dialogs also receive the unit setting, which is read once when the
 * preferences are created.
 */
package com.altaza.ghostracer.fragments;

import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.altaza.ghostracer.preference.DistancePrefDialogFragCompat;
import com.altaza.ghostracer.preference.DistancePreference;
import com.altaza.ghostracer.preference.IntListPrefDialogFragCompat;
import com.altaza.ghostracer.preference.IntListPreference;
import com.altaza.ghostracer.preference.NumberPickerPrefDialogFragCompat;
import com.altaza.ghostracer.preference.NumberPickerPreference;
import com.altaza.ghostracer.preference.SpeedPrefDialogFragCompat;
import com.altaza.ghostracer.preference.SpeedPreference;
import com.altaza.ghostracer.util.SettingsUtil;

/**
 * Base of the settings screens: opens the app's own preference dialogs, with the distance unit
 * setting, for the preference types that the library does not know.
 */
public abstract class BaseSettingsFragment extends PreferenceFragmentCompat {

    /**
     * The same tag the preference library uses for its own preference dialogs.
     */
    private static final String DIALOG_FRAGMENT_TAG = "androidx.preference.PreferenceFragment.DIALOG";
    /**
     * Kilometres until onCreatePreferences reads the setting; a subclass that skips the super call
     * keeps this default.
     */
    protected boolean kmUnits = true;

    /**
     * Subclasses call this before loading their screen.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Read only when the screen is created, so a change of unit shows only after the screen is
        // created again.
        kmUnits = SettingsUtil.isKmUnits(PreferenceManager.getDefaultSharedPreferences(requireContext()));
    }

    @Override
    public void onDisplayPreferenceDialog(Preference preference) {
        DialogFragment dialogFragment;
        // Speed and distance dialogs need the unit to show and convert values; the int-list and
        // number-picker dialogs only need the key.
        if (preference instanceof SpeedPreference) {
            dialogFragment = SpeedPrefDialogFragCompat.newInstance(preference.getKey(), kmUnits);
        } else if (preference instanceof DistancePreference) {
            dialogFragment = DistancePrefDialogFragCompat.newInstance(preference.getKey(), kmUnits);
        } else if (preference instanceof IntListPreference) {
            dialogFragment = IntListPrefDialogFragCompat.newInstance(preference.getKey());
        } else if (preference instanceof NumberPickerPreference) {
            dialogFragment = NumberPickerPrefDialogFragCompat.newInstance(preference.getKey());
        } else {
            // Every other preference gets the library's default dialog, and nothing more happens
            // here.
            super.onDisplayPreferenceDialog(preference);
            return;
        }
        // The preference dialogs find their preference through the target fragment.
        dialogFragment.setTargetFragment(this, 0);
        // Shown through the parent fragment manager, the manager that holds this fragment.
        dialogFragment.show(getParentFragmentManager(), DIALOG_FRAGMENT_TAG);
    }
}
