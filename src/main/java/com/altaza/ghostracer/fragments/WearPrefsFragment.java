/*
 * Builds the wear settings screen and wires two preferences to the hosting SettingsActivity: one
 * sends the "/wear_re_save" message and the other calls reAddActivity. Both listeners return true,
 * which marks the click as handled.
 */
package com.altaza.ghostracer.fragments;

import android.os.Bundle;

import androidx.preference.Preference;

import com.altaza.ghostracer.R;
import com.altaza.ghostracer.SettingsActivity;

public class WearPrefsFragment extends BaseSettingsFragment
{
	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
	{
		super.onCreatePreferences(savedInstanceState, rootKey);

		setPreferencesFromResource(R.xml.pref_wear, rootKey);

		// findPreference returns null when the XML lacks this key, and the next line would then
		// throw.
		Preference wearReSave = findPreference("pref_wear_re_save");

		wearReSave.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{

			@Override
			public boolean onPreferenceClick(Preference preference)
			{
				((SettingsActivity)getActivity()).sendWearMessage("/wear_re_save");
				return true;
			}
		});

		Preference wearReAdd = findPreference("pref_wear_re_add");

		wearReAdd.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{
			@Override
			public boolean onPreferenceClick(Preference preference)
			{
				((SettingsActivity)getActivity()).reAddActivity();
				return true;
			}
		});
	}
}
