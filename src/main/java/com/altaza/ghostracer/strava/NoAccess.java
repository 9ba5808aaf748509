/*
 * Dialog fragment that asks whether to enable access to a Strava account. Its positive button
 * starts the StravaAuth activity for a result with request code 0 and then dismisses the dialog;
 * its negative button only dismisses. newInstance takes no arguments and just creates a fragment,
 * so the dialog's title and message are fixed text while the button labels come from string
 * resources.
 */
package com.altaza.ghostracer.strava;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.altaza.ghostracer.R;
import com.altaza.ghostracer.accounts.StravaAuth;

public class NoAccess extends DialogFragment {

    public static NoAccess newInstance(){
        return new NoAccess();
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        DialogInterface.OnClickListener enable  = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent i = new Intent(getActivity(), StravaAuth.class);
                // Started from the fragment rather than the activity, so the result is delivered
                // to this fragment under request code 0.
                startActivityForResult(i, 0);

                dialog.dismiss();

            }
        };

        DialogInterface.OnClickListener cancel  = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        };


        builder.setTitle("No access to Strava");
        builder.setMessage("Do you want to enable access to your Strava account?");
        builder.setNegativeButton(R.string.cancel, cancel);
        builder.setPositiveButton(R.string.enable, enable);

        return builder.create();

    }

}
