/*
 * Keeps a crash marker in the default shared preferences: onStart stores saved_ok as false and
 * onComplete stores it as true. A false value at construction therefore means a recording ended
 * without completing, and the constructor then runs recover unless skipOk is set. A missing value
 * defaults to true, so that case triggers no recovery.
 */
package com.altaza.ghostracer.shared.components;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.altaza.ghostracer.shared.Utils.PreferencesUtils;
import com.altaza.ghostracer.shared.database.TrackingDatabaseHelper;

public class SavedManager implements RecordComponent {
	public final static String TAG = "savedmanager";
	public final static String SAVEDOK = "saved_ok";
	
	protected SharedPreferences sharedPreferences;
	protected Context context;
	
	public SavedManager(Context context, boolean skipOk){
		this.context = context;
		
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		if(!sharedPreferences.getBoolean(SAVEDOK, true) && !skipOk){
			recover();
		}
	}
	
	/***
	 * we set saved_ok to false during recording, after recording we set it back to true
	 * therefore if it is false some has crashed and we should recover.
	 */
	public void recover(){
		TrackingDatabaseHelper storage = TrackingDatabaseHelper.getInstance(context);
		// Recovers the track whose ID was stored for the recording, together with its activity
		// type, then stores -1 so the same track is not recovered twice.
		long trackId = PreferencesUtils.getRecordingTrackID(context);
		int activityType = PreferencesUtils.getActivityType(context);
		storage.saveTrackRecovery(context,trackId,activityType);
		PreferencesUtils.setRecordingTrackID(context,-1);
		// Mark the state as saved again
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean(SAVEDOK, true);
		// commit writes synchronously, so the flag is stored before recover returns.
		editor.commit();
	}

	@Override
	public void onStart() {
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean(SAVEDOK, false);
		editor.commit();
	}

	@Override
	public void onPause() {
	}

	@Override
	public void onResume() {
	}

	@Override
	public void onComplete(boolean success) {
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean(SAVEDOK, true);
		editor.commit();
	}

	@Override
	public void onDestroy(){
		this.context = null;
		this.sharedPreferences = null;
	}
}
