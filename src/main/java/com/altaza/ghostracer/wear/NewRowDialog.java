package com.altaza.ghostracer.wear;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.altaza.ghostracer.shared.view.DataField;

import org.json.JSONArray;
import org.json.JSONException;

import timber.log.Timber;

/**
 * Edits the row of a watch page that holds the tapped field: pick the data the field shows, add a
 * copy of the row below the page's rows, or remove the row. index is {page, row, column}. The
 * changes go to the host activity, which must implement SaveListener.
 */
public class NewRowDialog extends DialogFragment {

    public interface SaveListener {
        /**
         * addColumn true appends newRow to the page; false replaces the row at index[1].
         */
        void updateJson(int[] index, boolean addColumn, JSONArray newRow);

        void removeRow(int[] index);
    }

    private SaveListener saveListener;

    public static NewRowDialog newInstance(int[] index, String row) {
        NewRowDialog dialog = new NewRowDialog();
        Bundle args = new Bundle();
        args.putIntArray("index", index);
        args.putString("row", row);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        saveListener = (SaveListener) activity;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final int[] index = getArguments().getIntArray("index");
        final String row = getArguments().getString("row");
        String[] names = new String[DataField.DATA_FIELDS.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = DataField.DATA_FIELDS.valueAt(i).getListName(getActivity());
        }
        return new AlertDialog.Builder(getActivity())
                .setItems(names, (dialog, which) -> {
                    try {
                        JSONArray newRow = new JSONArray(row);
                        newRow.getJSONObject(index[2]).put("Data", DataField.DATA_FIELDS.valueAt(which).getCode());
                        saveListener.updateJson(index, false, newRow);
                    } catch (JSONException e) {
                        Timber.e(e);
                    }
                })
                .setNeutralButton("Add row", (dialog, which) -> {
                    try {
                        saveListener.updateJson(index, true, new JSONArray(row));
                    } catch (JSONException e) {
                        Timber.e(e);
                    }
                })
                .setNegativeButton("Remove row", (dialog, which) -> saveListener.removeRow(index))
                .create();
    }
}
