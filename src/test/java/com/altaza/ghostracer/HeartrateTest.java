/*
 * Robolectric tests of the heart-rate zone screen, where each zone is a row of a TableLayout with
 * +/- buttons and a label showing "rate (percent)". click presses a button in one row a given
 * number of times, and range reads that row's label. The static premium flag decides whether a
 * press is taken, and Save writes the rates to the default shared preferences, read back with
 * PreferencesUtils.getHeartrateZones. unpaid resets the flag after each test so it cannot leak
 * into the next.
 */
package com.altaza.ghostracer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;

import com.altaza.ghostracer.shared.Utils.PreferencesUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * Heart-rate zones, edited with the +/- buttons of each zone row.
 */
@RunWith(RobolectricTestRunner.class)
public class HeartrateTest {

    @After
    public void unpaid() {
        PremiumActivity.isPremium = false;
    }

    /**
     * The row index matches the zone's index in the saved array: row 1 holds element 1.
     */
    private static void click(HeartrateActivity activity, int zone, int button, int times) {
        TableLayout table = activity.findViewById(R.id.tableLayout);
        for (int i = 0; i < times; i++) {
            table.getChildAt(zone).findViewById(button).performClick();
        }
    }

    private static String range(HeartrateActivity activity, int zone) {
        TableLayout table = activity.findViewById(R.id.tableLayout);
        return ((TextView) table.getChildAt(zone).findViewById(R.id.zoneRange)).getText().toString();
    }

    @Test
    public void editingZonesIsRefusedUnpaidAndSavedWithPremium() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // SettingsTest.open is used to reach the Personal preference screen.
        PreferenceFragmentCompat personal = (PreferenceFragmentCompat) SettingsTest.open(settings, "Personal");
        PreferenceScreen screen = personal.getPreferenceScreen();
        // The last preference on that screen opens the zone editor, as the started intent shows.
        screen.getPreference(screen.getPreferenceCount() - 1).performClick();
        Intent zonesEntry = shadowOf(settings).getNextStartedActivity();
        assertEquals(HeartrateActivity.class.getName(), zonesEntry.getComponent().getClassName());
        HeartrateActivity activity = Robolectric.buildActivity(HeartrateActivity.class, zonesEntry).setup().get();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);

        click(activity, 1, R.id.buttonAdd, 1);
        shadowOf(Looper.getMainLooper()).idle();
        // Unpaid, the press is refused: zone 1 stays at 114 and the premium dialog is shown under
        // the tag "dialog".
        assertEquals("114 (60%)", range(activity, 1));
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("dialog") instanceof PremiumActivity.GhostLimit);

        PremiumActivity.isPremium = true;
        click(activity, 1, R.id.buttonAdd, 1);
        // With premium, one press moves zone 1 from 114 to 115 and the percentage stays at 60.
        assertEquals("115 (60%)", range(activity, 1));
        activity.findViewById(R.id.save).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // 60 and 190 are the resting and max rates that the last test finds saved; the array lists
        // zones 0 to 4, with the edited 115 at index 1.
        assertEquals("[60, 115, 146, 166, 181]", Arrays.toString(PreferencesUtils.getHeartrateZones(prefs, 60, 190)));
    }

    /** A zone moves only between its neighbours, and the top zone up to the max heart rate. */
    @Test
    public void zonesStopAtTheirNeighboursAndTheMax() {
        PremiumActivity.isPremium = true;
        HeartrateActivity activity = Robolectric.buildActivity(HeartrateActivity.class).setup().get();

        // 100 presses push each zone well past its limit, so the clamped values show.
        click(activity, 1, R.id.buttonMinus, 100);
        click(activity, 3, R.id.buttonAdd, 100);
        click(activity, 4, R.id.buttonAdd, 100);

        // Zone 1 stops at 61, one above zone 0's 60; percentages are truncated, so 61 of 190 shows
        // 32.
        assertEquals("61 (32%)", range(activity, 1));
        // Zone 3 stops at 180, one below zone 4's 181 before zone 4 moves; 180 of 190 is 94.7 %
        // and shows 94.
        assertEquals("180 (94%)", range(activity, 3));
        // The top zone stops at the max rate.
        assertEquals("190 (100%)", range(activity, 4));
    }

    /** With the max and resting fields emptied, the buttons leave the zones as they were and Save keeps the old rates. */
    @Test
    public void emptiedRateFieldsLeaveZonesAndSavedRatesAsTheyWere() {
        PremiumActivity.isPremium = true;
        HeartrateActivity activity = Robolectric.buildActivity(HeartrateActivity.class).setup().get();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // The labels are recorded before the fields are emptied so they can be compared
        // afterwards.
        String zone1 = range(activity, 1);
        String zone2 = range(activity, 2);

        ((EditText) activity.findViewById(R.id.maxTextView)).setText("");
        ((EditText) activity.findViewById(R.id.restingTextView)).setText("");
        // Plus, minus and Default are all pressed to show that none of them changes a zone without
        // both rates.
        click(activity, 1, R.id.buttonAdd, 1);
        click(activity, 2, R.id.buttonMinus, 1);
        activity.findViewById(R.id.buttonDefault).performClick();
        assertEquals(zone1, range(activity, 1));
        assertEquals(zone2, range(activity, 2));

        activity.findViewById(R.id.save).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Save keeps the stored max and resting rates instead of taking the empty fields.
        assertEquals(190, prefs.getInt("pref_max_heartrate", 0));
        assertEquals(60, prefs.getInt("pref_resting_heartrate", 0));
        // The zones are still written on save.
        assertTrue(prefs.contains("pref_heartrate_zones"));
    }
}
