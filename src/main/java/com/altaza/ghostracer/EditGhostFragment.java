/*
 * Dialog for editing one ghost row in the "main" table of the ghosts database. newInstance stores
 * the row id in the arguments, and onCreate reads it back. onCreateDialog inflates the form and
 * starts an async query to fill it. Save writes the name, the auto-cancel flag and the type back
 * to that row, and Cancel only closes the dialog.
 */
package com.altaza.ghostracer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.altaza.ghostracer.shared.database.GetCursor;
import com.altaza.ghostracer.shared.database.GhostsDatabaseHelper;
import com.altaza.ghostracer.shared.ghost.Ghost;

public class EditGhostFragment extends DialogFragment {

	private EditText mEditName;
	private CheckBox mCheckGuide;
	private CheckBox mCheckCancel;

	/**
	 * The _id of the row being edited, taken from the arguments.
	 */
	private int id;
	
	public static EditGhostFragment newInstance(int id) {
	    EditGhostFragment f = new EditGhostFragment();
	    // Supply the ghost id as an argument.
	    Bundle args = new Bundle();
	    args.putInt("id", id);
	    f.setArguments(args);
	    return f;
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 1 is used when the fragment was created without arguments.
        id = 1;
        if(getArguments() != null) id = getArguments().getInt("id");
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
    	
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.fragment_edit_ghost, null);
        mEditName = (EditText) view.findViewById(R.id.editText);
        mCheckGuide = (CheckBox) view.findViewById(R.id.checkBoxGuide);
        mCheckCancel = (CheckBox) view.findViewById(R.id.checkBoxCancel);

        // The query is asynchronous, so the fields stay blank until its result arrives and fills
        // them.
        UpdateGhost();

    	DialogInterface.OnClickListener listenerSave = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				SQLiteDatabase db = GhostsDatabaseHelper.getInstance(getActivity()).getWritableDatabase();

		        // Create a new map of values, where column names are the keys
		        ContentValues values = new ContentValues();
		        values.put("name", mEditName.getText().toString());
		        // The checkboxes are stored as 1/0 and as GUIDE/NORMAL. Any other ghost type is
		        // saved as NORMAL here.
		        values.put("auto_cancel", (mCheckCancel.isChecked() ? 1 : 0));
		        values.put("type", (mCheckGuide.isChecked() ? Ghost.GUIDE : Ghost.NORMAL));

		        // Only the row with this _id is updated. If no row matches, nothing changes.
		        db.update("main", values, "_id=?",new String[]{String.valueOf(id)} );
			}
    		
    	};

    	DialogInterface.OnClickListener listenerCancel = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
    		
    	};

        builder.setView(view);
        builder.setTitle("Edit Ghost");
        builder.setNegativeButton(R.string.cancel, listenerCancel);
        builder.setPositiveButton(R.string.save, listenerSave);
        
        return builder.create();
    }



	private void UpdateGhost() {
		SQLiteDatabase db = GhostsDatabaseHelper.getInstance(getActivity()).getReadableDatabase();
		// Column order sets the cursor indices used below: 1 type, 2 name, 3 auto_cancel.
		String[] statement = new String[]{"SELECT _id , type , name ,auto_cancel FROM main WHERE _id=" + id};
		new GetCursor(db) {
        	@Override
            public void onPostExecute(Cursor cursor) {
        		// A null or empty result leaves the form at its inflated defaults.
        		if(cursor != null) {
        			if(cursor.getCount() > 0) {
	        			cursor.moveToFirst();
	        			mEditName.setText(cursor.getString(2));
	        			boolean isChecked = (cursor.getInt(1) == Ghost.GUIDE ? true : false);
	        			mCheckGuide.setChecked(isChecked);
	        			// Only the value 1 counts as auto-cancel on, matching how Save writes it.
	        			isChecked = (cursor.getInt(3) == 1 ? true : false);
	        			mCheckCancel.setChecked(isChecked);
        			}
        			cursor.close();
        		}
            }
        }.execute(statement);
	}
}
