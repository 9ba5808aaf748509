/*
 * Shows a list of page templates in a dialog and reports the chosen row's index to the host
 * activity through NewPageListener. onAttach casts the host to that interface before the dialog is
 * built, so the click handler can rely on the listener being set.
 */
package com.altaza.ghostracer.wear;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.altaza.ghostracer.R;

public class NewPageDialog extends DialogFragment {

    NewPageListener newPageListener;

    /**
     * Receives the zero-based row index, in the order of the list that onCreateDialog builds.
     */
    public interface NewPageListener {
        public void pageTemplateSelected(int page);
    }

    /**
     * Fails straight away with a ClassCastException when the host activity does not implement
     * NewPageListener.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            // Keep the host as listener so we can send events to it
            newPageListener = (NewPageListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement NoticeDialogListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The array order defines the indices sent to pageTemplateSelected, so reordering it
        // changes what each index means to the host.
        String[] templateNames = {
                getResources().getString(R.string.template_wear_page_default),
                getResources().getString(R.string.template_wear_page_ghost),
                getResources().getString(R.string.template_wear_page_lap),
                getResources().getString(R.string.template_wear_page_last),
                getResources().getString(R.string.map)
        };


        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(R.string.template)
                .setItems(templateNames, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the zero-based position of the tapped row.
                        newPageListener.pageTemplateSelected(which);
                    }
                });
        return builder.create();
    }
}
