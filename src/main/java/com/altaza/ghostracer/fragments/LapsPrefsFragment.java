/*
 * Builds the lap settings screen by running the base class preference setup, then loading the laps
 * preference XML.
 */
package com.altaza.ghostracer.fragments;

import android.os.Bundle;

import com.altaza.ghostracer.R;

/**
 * Displays lap settings.
 */
public class LapsPrefsFragment extends BaseSettingsFragment
{
	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
	{
		super.onCreatePreferences(savedInstanceState, rootKey);
		setPreferencesFromResource(R.xml.pref_laps, rootKey);
	}
}
