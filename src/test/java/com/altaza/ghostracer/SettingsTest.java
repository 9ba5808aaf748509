package com.altaza.ghostracer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.widget.NumberPicker;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;

import com.altaza.ghostracer.fragments.AutoPausePrefsFragment;
import com.altaza.ghostracer.fragments.DisplayPrefsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * J22: the settings screens, opened from the root as a user taps them.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /** Taps the root screen's entry with this title and returns the sub-screen it opened. */
    static Fragment open(SettingsActivity activity, String title) {
        PreferenceFragmentCompat root = (PreferenceFragmentCompat) activity.getSupportFragmentManager()
                .findFragmentById(R.id.settings_container);
        assertTrue(root instanceof SettingsFragment);
        PreferenceScreen screen = root.getPreferenceScreen();
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            Preference entry = screen.getPreference(i);
            if (title.contentEquals(entry.getTitle())) {
                entry.performClick();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.settings_container);
    }

    @Test
    public void rotationChosenOnDisplayScreenTurnsTheMainScreen() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        PreferenceFragmentCompat display = (PreferenceFragmentCompat) open(settings, "Display");
        assertTrue(display instanceof DisplayPrefsFragment);
        ListPreference rotation = display.findPreference("pref_rotation");
        if (rotation.callChangeListener("landscape")) {
            rotation.setValue("landscape");
        }
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, main.getRequestedOrientation());
    }

    /** The speed dialog shows mph when chosen, but must store metres per second, which recording reads. */
    @Test
    public void autoPauseSpeedInMphIsStoredInMetresPerSecond() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        prefs.edit().putString("pref_units", "mph").commit();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        PreferenceFragmentCompat autoPause = (PreferenceFragmentCompat) open(settings, "Auto pause");
        assertTrue(autoPause instanceof AutoPausePrefsFragment);
        autoPause.findPreference("pref_auto_pause_speed").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment dialogFragment = autoPause.getParentFragmentManager()
                .findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG");
        AlertDialog dialog = (AlertDialog) ((DialogFragment) dialogFragment).getDialog();
        ((NumberPicker) dialog.findViewById(R.id.numberPicker)).setValue(5);
        ((NumberPicker) dialog.findViewById(R.id.numberPicker2)).setValue(0);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(5 * 0.44704f, prefs.getFloat("pref_auto_pause_speed", 0), 0.0001f);
    }
}
