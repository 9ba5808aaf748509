package com.altaza.ghostracer;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.altaza.ghostracer.shared.view.DataField;

/**
 * Lets the user pick the data field that a numbered slot shows, from every DataField. The choice
 * goes to the SelectedListener when one is set, otherwise to the target fragment's
 * onActivityResult with the extras "position" (the slot) and "selected" (the field's code).
 */
public class DataFieldDialog extends DialogFragment {

    public interface SelectedListener {
        void onSelected(int position, int field);
    }

    private SelectedListener selectedListener;

    public static DataFieldDialog newInstance(int position) {
        DataFieldDialog dataFieldDialog = new DataFieldDialog();
        Bundle args = new Bundle();
        args.putInt("position", position);
        dataFieldDialog.setArguments(args);
        return dataFieldDialog;
    }

    public void setSelectedListener(SelectedListener selectedListener) {
        this.selectedListener = selectedListener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final int position = requireArguments().getInt("position");
        // Listed in code order, as DATA_FIELDS keeps them.
        String[] names = new String[DataField.DATA_FIELDS.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = DataField.DATA_FIELDS.valueAt(i).getListName(requireActivity());
        }
        return new AlertDialog.Builder(requireActivity())
                .setTitle("Data")
                .setItems(names, (dialog, which) -> {
                    int field = DataField.DATA_FIELDS.valueAt(which).getCode();
                    if (selectedListener != null) {
                        selectedListener.onSelected(position, field);
                    } else if (getTargetFragment() != null) {
                        Intent intent = new Intent();
                        intent.putExtra("position", position);
                        intent.putExtra("selected", field);
                        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
                    }
                })
                .create();
    }
}
