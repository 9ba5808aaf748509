/*
 * Drives SettingsActivity's preference screens the way taps would. open() clicks a root entry by
 * title, idles so the fragment replacement commits, and returns whatever is then in
 * settings_container. One test changes rotation on the Display screen and checks an
 * already-running MainActivity. The other two pick speed and distance in mph units through pick,
 * openDialog and pressOk, then read the metric values from the default shared preferences. Between
 * screens, a back press returns to the root, because open asserts that the root fragment is in the
 * container.
 */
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
 * The settings screens, opened from the root as a user taps them.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /** Taps the root screen's entry with this title and returns the sub-screen it opened. */
    static Fragment open(SettingsActivity activity, String title) {
        // The cast runs before the instanceof check, so a fragment that is not a
        // PreferenceFragmentCompat fails here with ClassCastException.
        PreferenceFragmentCompat root = (PreferenceFragmentCompat) activity.getSupportFragmentManager()
                .findFragmentById(R.id.settings_container);
        assertTrue(root instanceof SettingsFragment);
        PreferenceScreen screen = root.getPreferenceScreen();
        // There is no break, so every entry whose title matches gets clicked.
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            Preference entry = screen.getPreference(i);
            if (title.contentEquals(entry.getTitle())) {
                entry.performClick();
            }
        }
        // The sub-screen replaces the root through a fragment transaction that only commits once
        // the looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.settings_container);
    }

    @Test
    public void rotationChosenOnDisplayScreenTurnsTheMainScreen() {
        // MainActivity is kept alive so the rotation change can be seen on it afterwards.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        PreferenceFragmentCompat display = (PreferenceFragmentCompat) open(settings, "Display");
        assertTrue(display instanceof DisplayPrefsFragment);
        ListPreference rotation = display.findPreference("pref_rotation");
        // Follows ListPreference's own order for a user's choice: the change listener runs first,
        // and the value is stored only if it accepts.
        if (rotation.callChangeListener("landscape")) {
            rotation.setValue("landscape");
        }
        shadowOf(Looper.getMainLooper()).idle();

        // The stored value landscape must reach the running main screen as
        // SCREEN_ORIENTATION_LANDSCAPE.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, main.getRequestedOrientation());
    }

    /** Opens the preference's own dialog. */
    private static AlertDialog openDialog(PreferenceFragmentCompat screen, String key) {
        screen.findPreference(key).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // PreferenceFragmentCompat adds the dialog of a DialogPreference under this tag in its
        // parent fragment manager.
        Fragment dialogFragment = screen.getParentFragmentManager()
                .findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG");
        return (AlertDialog) ((DialogFragment) dialogFragment).getDialog();
    }

    private static void pressOk(AlertDialog dialog) {
        // The positive button is what makes the dialog write its value.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the preference's own dialog, sets its two pickers and presses OK. */
    private static void pick(PreferenceFragmentCompat screen, String key, int whole, int hundredths) {
        // Per the parameter names, numberPicker takes the whole units and numberPicker2 the
        // hundredths.
        AlertDialog dialog = openDialog(screen, key);
        ((NumberPicker) dialog.findViewById(R.id.numberPicker)).setValue(whole);
        ((NumberPicker) dialog.findViewById(R.id.numberPicker2)).setValue(hundredths);
        pressOk(dialog);
    }

    /** The dialogs show mph and miles when chosen, but must store m/s and metres, which recording reads. */
    @Test
    public void speedAndDistanceInMilesAreStoredInMetres() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // With units set to mph, the dialogs show mph and miles.
        prefs.edit().putString("pref_units", "mph").commit();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        PreferenceFragmentCompat autoPause = (PreferenceFragmentCompat) open(settings, "Auto pause");
        assertTrue(autoPause instanceof AutoPausePrefsFragment);
        pick(autoPause, "pref_auto_pause_speed", 5, 0);
        // Pops back to the root, where open can find the Laps entry.
        settings.getOnBackPressedDispatcher().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        pick((PreferenceFragmentCompat) open(settings, "Laps"), "pref_auto_lap_dist", 0, 50);

        // 5.00 mph times 0.44704 m/s per mph is 2.2352 m/s.
        assertEquals(5 * 0.44704f, prefs.getFloat("pref_auto_pause_speed", 0), 0.0001f);
        // 0.50 mile is 804.672 m, and 804 is stored as an int.
        assertEquals(804, prefs.getInt("pref_auto_lap_dist", 0));
    }

    /** OK on an unchanged dialog keeps the stored speed and distance (a truncated display saved 2.09 mph, 5616 m). */
    @Test
    public void okOnUnchangedSpeedAndDistanceKeepsThem() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        prefs.edit().putString("pref_units", "mph").commit();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        PreferenceFragmentCompat autoPause = (PreferenceFragmentCompat) open(settings, "Auto pause");
        // Stores 2.10 mph, about 0.9388 m/s, which becomes the reference value.
        pick(autoPause, "pref_auto_pause_speed", 2, 10);
        float speed = prefs.getFloat("pref_auto_pause_speed", 0);
        // Reopens the same dialog and presses OK without touching the pickers.
        pressOk(openDialog(autoPause, "pref_auto_pause_speed"));
        settings.getOnBackPressedDispatcher().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        PreferenceFragmentCompat laps = (PreferenceFragmentCompat) open(settings, "Laps");
        // 3.50 miles is 5632.704 m, stored as 5632.
        pick(laps, "pref_auto_lap_dist", 3, 50);
        pressOk(openDialog(laps, "pref_auto_lap_dist"));

        // The delta is 0, so the float must come back bit for bit.
        assertEquals(speed, prefs.getFloat("pref_auto_pause_speed", 0), 0f);
        assertEquals(5632, prefs.getInt("pref_auto_lap_dist", 0));
    }
}
