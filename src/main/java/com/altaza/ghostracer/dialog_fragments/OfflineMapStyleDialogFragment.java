/*
 * Fills a list dialog with one display name per map style and forwards the tapped row's position,
 * together with the dialog, to the host activity.
 */
package com.altaza.ghostracer.dialog_fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.altaza.ghostracer.shared.mapbox.MapStyle;

/**
 * Lists the map styles; the picked index, which indexes MapStyle's tables, goes to the host
 * activity.
 */
public class OfflineMapStyleDialogFragment extends DialogFragment {

    public interface StyleDialogListener {
        void onClick(DialogInterface dialog, int which);
    }

    private StyleDialogListener listener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement StyleDialogListener; otherwise attaching fails with a
        // ClassCastException.
        listener = (StyleDialogListener) activity;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // One name for each STYLE_URL entry, so row i of the list stands for style i.
        String[] names = new String[MapStyle.STYLE_URL.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = MapStyle.getStyleName(getActivity(), i);
        }
        return new AlertDialog.Builder(getActivity())
                .setItems(names, (dialog, which) -> listener.onClick(dialog, which))
                .create();
    }
}
