/*
 * Checks premium gating with no billing store: tapping unlock in the settings' Premium screen
 * leaves both the static PremiumActivity.isPremium flag and the key_pro preference false. A cached
 * key_pro counts only if its timestamp is under 24 hours old when an activity starts. The @After
 * resets the static flag, which would otherwise carry into later tests.
 */
package com.altaza.ghostracer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.altaza.ghostracer.fragments.PremiumFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Buying premium, with no store to answer.
 */
@RunWith(RobolectricTestRunner.class)
public class PremiumTest {

    @After
    public void unpaid() {
        PremiumActivity.isPremium = false;
    }

    @Test
    public void purchaseScreenOffersUnlockAndStaysUnpaid() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        // The settings screen is opened at its Premium entry, which must show a PremiumFragment.
        Fragment premium = SettingsTest.open(settings, "Premium");
        assertTrue(premium instanceof PremiumFragment);
        View unlock = premium.requireView().findViewById(R.id.unlock);
        assertEquals(View.VISIBLE, unlock.getVisibility());
        // While unpaid, the non-premium message shows and the premium one is hidden.
        assertEquals(View.VISIBLE, premium.requireView().findViewById(R.id.non_premium_message).getVisibility());
        assertEquals(View.GONE, premium.requireView().findViewById(R.id.premium_message).getVisibility());
        unlock.performClick();
        // Idling lets any callbacks posted by the unlock click run before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(PremiumActivity.isPremium);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(settings).getBoolean("key_pro", false));
    }

    /** A cached purchase counts for 24 hours; after that only the store can confirm it. */
    @Test
    public void cachedPremiumHoldsForADayOnly() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // The timestamp is kept in seconds, so milliseconds are divided down to match.
        long now = System.currentTimeMillis() / 1000;
        // 23 hours is 82800 s, inside the 86400 s window.
        prefs.edit().putBoolean("key_pro", true).putLong("key_pro_time_stamp", now - 23 * 3600).commit();
        // Starting an activity is what reads the cached purchase and sets the flag.
        Robolectric.buildActivity(HeartrateActivity.class).setup();
        assertTrue(PremiumActivity.isPremium);

        // Clearing the flag first means the next check cannot pass on what the first one left
        // behind.
        PremiumActivity.isPremium = false;
        // 25 hours is 90000 s, past the window, so the cached purchase no longer counts.
        prefs.edit().putLong("key_pro_time_stamp", now - 25 * 3600).commit();
        Robolectric.buildActivity(HeartrateActivity.class).setup();
        assertFalse(PremiumActivity.isPremium);
    }
}
