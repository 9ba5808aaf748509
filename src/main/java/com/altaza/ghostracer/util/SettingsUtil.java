/*
 * Reads two unit choices from shared preferences, treating a missing value as the metric choice.
 */
package com.altaza.ghostracer.util;

import android.content.SharedPreferences;

public class SettingsUtil {
    //Whether the distance units preference is kph
    public static boolean isKmUnits(SharedPreferences sharedPreferences){
        // String.valueOf turns a null into the text "null", so equals never runs on null, and only
        // an exact, case-sensitive "kph" gives true.
        String prefUnit = String.valueOf(sharedPreferences.getString("pref_units", "kph"));
        if (prefUnit.equals("kph")){
            return true;
        }
        return false;
    }

    public static boolean isMetersUnits(SharedPreferences sharedPreferences){
        String prefUnit = String.valueOf(sharedPreferences.getString("pref_altitude", "meters"));
        if (prefUnit.equals("meters")){
            return true;
        }
        return false;
    }
}
