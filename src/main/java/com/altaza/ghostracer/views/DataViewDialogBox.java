package com.altaza.ghostracer.views;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.altaza.ghostracer.R;
import com.altaza.ghostracer.shared.Conversions;

/**
 * Lets the user pick which value a numbered data slot shows. The choice is saved per activity
 * type.
 */
public class DataViewDialogBox extends DialogFragment {
    /**
     * These are static, so every instance shares them; a click reads its slot and activity type
     * from the fragment's own arguments instead.
     */
    static int mNum;
    static int activityType;

    /**
     * Create a new instance of DataViewDialogBox, providing "num"
     * as an argument.
     */
    public static DataViewDialogBox newInstance(int num, int at) {
        DataViewDialogBox dataViewDialogBox = new DataViewDialogBox();

        mNum = num;
        activityType = at;
        // Supply num and at inputs as arguments.
        Bundle args = new Bundle();
        args.putInt("num", num);
        args.putInt("at", at);
        dataViewDialogBox.setArguments(args);

        return dataViewDialogBox;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        return new AlertDialog.Builder(getActivity())
                .setTitle("Data")
                .setCancelable(false)
                .setItems(R.array.data, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                        SharedPreferences.Editor editor = prefs.edit();
                        // The key is the activity string followed by "DataView" and the slot
                        // number, for example ending in "DataView3" for slot 3. The value saved is
                        // the index of the picked item in R.array.data.
                        editor.putInt(Conversions.getActivityString(getArguments().getInt("at"))+ "DataView" + getArguments().getInt("num"), which);
                        // commit writes synchronously, so the choice is saved before the dialog
                        // closes.
                        editor.commit();
                        getDialog().dismiss();
                        dismiss();
                    }
                })
                .create();

    }
}
