package com.altaza.ghostracer;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.altaza.ghostracer.util.SettingsUtil;

/**
 * Base of the screens that show distances and heights: reads the unit settings (pref_units,
 * pref_altitude) into kmUnits and metersUnits before the subclass builds its views.
 */
public class UnitsActivity extends BaseActivity {

    protected boolean kmUnits = true;
    protected boolean metersUnits = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        kmUnits = SettingsUtil.isKmUnits(preferences);
        metersUnits = SettingsUtil.isMetersUnits(preferences);
    }
}
