/*
 * Builds the export settings screen by running the base class preference setup and then loading
 * the export preference XML into it.
 */
package com.altaza.ghostracer.fragments;

import android.os.Bundle;

import com.altaza.ghostracer.R;

/**
 * Displays export settings.
 */
public class ExportPrefsFragment extends BaseSettingsFragment
{
	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
	{
		super.onCreatePreferences(savedInstanceState, rootKey);
		setPreferencesFromResource(R.xml.pref_export, rootKey);
	}
}
