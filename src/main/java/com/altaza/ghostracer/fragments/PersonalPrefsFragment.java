/*
 * Builds the personal settings screen by running the base class preference setup and then loading
 * the personal preference XML.
 */
package com.altaza.ghostracer.fragments;

import android.os.Bundle;

import com.altaza.ghostracer.R;

/**
 * Displays personal settings.
 */
public class PersonalPrefsFragment extends BaseSettingsFragment
{
	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
	{
		super.onCreatePreferences(savedInstanceState, rootKey);
		setPreferencesFromResource(R.xml.pref_personal, rootKey);
	}
}
