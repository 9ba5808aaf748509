package com.altaza.ghostracer.shared;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import timber.log.Timber;

/**
 * Stores the running and cycling screen layouts in the default shared preferences.
 */

public class DataTransfer {

    public static final String PREF_RUNNING_SETUP = "pref_running_setup";
    public static final String PREF_CYCLING_SETUP = "pref_cycling_setup";

    /**
     * Replaces any layout already stored for the same sport.
     */
    public static void saveLayout(Context context, String layout, int sport) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Timber.i(" save layout %s", layout);
        SharedPreferences.Editor editor = prefs.edit();
        // sport 1 is running, anything else is stored as cycling
        if (sport == Constants.RUNNING) {
            editor.putString(PREF_RUNNING_SETUP, layout);
        } else {
            editor.putString(PREF_CYCLING_SETUP, layout);
        }
        // commit() writes synchronously, so the layout is stored before this method returns. Its
        // result is ignored.
        editor.commit();
    }
}
