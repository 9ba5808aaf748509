package com.altaza.ghostracer;

import android.os.Bundle;

import com.altaza.ghostracer.fragments.BaseSettingsFragment;

/**
 * The root settings screen. Its entries open the other screens through their fragment attribute.
 */
public class SettingsFragment extends BaseSettingsFragment {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        super.onCreatePreferences(savedInstanceState, rootKey);
        setPreferencesFromResource(R.xml.preferences, rootKey);
    }
}
