/*
 * Builds the ghosts settings screen: base class setup runs first, then the ghosts preference XML
 * is loaded.
 */
package com.altaza.ghostracer.fragments;

import android.os.Bundle;

import com.altaza.ghostracer.R;

public class GhostsPrefsFragment extends BaseSettingsFragment
{
	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
	{
		super.onCreatePreferences(savedInstanceState, rootKey);
		setPreferencesFromResource(R.xml.pref_ghosts, rootKey);
	}
}
