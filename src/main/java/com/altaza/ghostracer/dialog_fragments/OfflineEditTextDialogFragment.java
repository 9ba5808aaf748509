/*
 * Shows a single-line text field in an alert dialog and, on OK, passes the typed text to the
 * listener set through setListener.
 */
package com.altaza.ghostracer.dialog_fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.EditText;

import com.altaza.ghostracer.R;

/**
 * Asks for the name of an offline map area before its download starts.
 */
public class OfflineEditTextDialogFragment extends DialogFragment {

    public interface Listener {
        void onDownloadClicked(String title);
    }

    /**
     * Kept only in memory, so a dialog that the system recreates has no listener, and OK then does
     * nothing.
     */
    private Listener listener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final EditText name = new EditText(getActivity());
        // Single-line, so the Enter key cannot put a line break into the name.
        name.setSingleLine(true);
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.title_activity_map_box_offline)
                .setView(name)
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    if (listener != null) {
                        // The text is passed exactly as typed: untrimmed, and possibly empty.
                        listener.onDownloadClicked(name.getText().toString());
                    }
                })
                .setNegativeButton(R.string.cancel, (dialog, which) -> dialog.dismiss())
                .create();
    }
}
