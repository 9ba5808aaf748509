/*
 * Builds the display settings screen: the base class setup runs first, then the display preference
 * XML is loaded.
 */
package com.altaza.ghostracer.fragments;

import android.os.Bundle;

import com.altaza.ghostracer.R;

public class DisplayPrefsFragment extends BaseSettingsFragment
{
	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
	{
		super.onCreatePreferences(savedInstanceState, rootKey);
		setPreferencesFromResource(R.xml.pref_display, rootKey);
	}
}
