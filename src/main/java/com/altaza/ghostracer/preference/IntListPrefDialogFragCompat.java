/*
 * Shows an IntListPreference as a single-choice list whose labels map by position to int values.
 * The index and both arrays come from the preference when the fragment is first created, or from
 * the saved bundle when it is re-created. onPrepareDialogBuilder reads them from the preference
 * again before building the list. Tapping an item records its index, reports a positive click and
 * dismisses the dialog, so onDialogClosed stores the matching int value without an OK button.
 */
package com.altaza.ghostracer.preference;

import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceDialogFragmentCompat;

public class IntListPrefDialogFragCompat extends PreferenceDialogFragmentCompat {
    /**
     * Bundle keys under which onSaveInstanceState keeps the selection and both arrays, which
     * onCreate reads back.
     */
    private static final String SAVE_STATE_INDEX = "IntListPreferenceDialogFragment.index";
    private static final String SAVE_STATE_ENTRIES =
            "IntListPreferenceDialogFragment.entries";
    private static final String SAVE_STATE_ENTRY_VALUES =
            "IntListPreferenceDialogFragment.entryValues";

    /**
     * Position of the chosen entry in mEntries and mEntryValues; a negative value makes
     * onDialogClosed store nothing.
     */
    private int mClickedDialogEntryIndex;
    private CharSequence[] mEntries;
    private int[] mEntryValues;

    public static IntListPrefDialogFragCompat newInstance(String key) {
        final IntListPrefDialogFragCompat fragment = new IntListPrefDialogFragCompat();
        final Bundle b = new Bundle(1);
        b.putString(ARG_KEY, key);
        fragment.setArguments(b);

        return fragment;
    }

    /**
     * The cast is unchecked, so this fragment works only for an IntListPreference key, and any
     * other preference type throws ClassCastException.
     */
    private IntListPreference getIntListPreference() {
        return (IntListPreference) getPreference();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null) {
            final IntListPreference preference = getIntListPreference();

            // Both arrays are needed, since the labels fill the list and the values are read by
            // the same position.
            if (preference.getEntries() == null || preference.getEntryValues() == null) {
                throw new IllegalStateException(
                        "ListPreference requires an entries array and an entryValues array.");
            }

            mClickedDialogEntryIndex = preference.findIndexOfValue(preference.getValue());
            mEntries = preference.getEntries();
            mEntryValues = preference.getEntryValues();
        } else {
            // Falls back to index 0 if the bundle lacks the key.
            mClickedDialogEntryIndex = savedInstanceState.getInt(SAVE_STATE_INDEX, 0);
            mEntries = savedInstanceState.getCharSequenceArray(SAVE_STATE_ENTRIES);
            mEntryValues = savedInstanceState.getIntArray(SAVE_STATE_ENTRY_VALUES);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt(SAVE_STATE_INDEX, mClickedDialogEntryIndex);
        outState.putCharSequenceArray(SAVE_STATE_ENTRIES, mEntries);
        outState.putIntArray(SAVE_STATE_ENTRY_VALUES, mEntryValues);
    }

    @Override
    public void onPrepareDialogBuilder(@NonNull AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);

        final IntListPreference preference = getIntListPreference();
        if (preference.getEntries() == null || preference.getEntryValues() == null) {
            throw new IllegalStateException(
                    "ListPreference requires an entries array and an entryValues array.");
        }

        // Read again here so the checked row matches the value stored in the preference when the
        // list is built.
        mClickedDialogEntryIndex = preference.findIndexOfValue(preference.getValue());
        mEntries = preference.getEntries();
        mEntryValues = preference.getEntryValues();
        builder.setSingleChoiceItems(mEntries, mClickedDialogEntryIndex,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The index is set first and the positive click is then recorded with the
                        // base class, so the dismiss that follows ends in onDialogClosed(true)
                        // with this index.
                        mClickedDialogEntryIndex = which;
                        IntListPrefDialogFragCompat.this.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                        dialog.dismiss();
                    }
                });

        /*
         * The typical interaction for list-based dialogs is to have
         * click-on-an-item dismiss the dialog instead of the user having to
         * press 'Ok'.
         */
        builder.setPositiveButton(null, null);
    }

    /**
     * Called when the dialog is dismissed and should be used to save data to
     * the {@link IntListPreference}.
     *
     * @param positiveResult Whether the positive button was clicked (true), or
     *                       the negative button was clicked or the dialog was canceled (false).
     */
    @Override
    public void onDialogClosed(boolean positiveResult) {
        final IntListPreference preference = getIntListPreference();

        // For entry values {5, 10, 15} and a tap on the second row, index 1 gives the value 10,
        // which is stored only if the change listener returns true.
        if (positiveResult && mClickedDialogEntryIndex >= 0) {
            int value = mEntryValues[mClickedDialogEntryIndex];
            if (preference.callChangeListener(value)) {
                preference.setValue(value);
            }
        }
    }
}
