/*
 * Builds the auto pause settings screen by running the base class preference setup first, then
 * loading the auto pause preference XML.
 */
package com.altaza.ghostracer.fragments;

import android.os.Bundle;

import com.altaza.ghostracer.R;

/**
 * Displays auto pause settings.
 */
public class AutoPausePrefsFragment extends BaseSettingsFragment
{
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
    {
        super.onCreatePreferences(savedInstanceState, rootKey);
        setPreferencesFromResource(R.xml.pref_auto_pause, rootKey);
    }
}
