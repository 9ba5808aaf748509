/*
 * Wraps a native registry of bike profiles. Profiles can be loaded from and saved to a file,
 * listed, selected by id and extended with new entries. Each lookup returns a fresh
 * CruxKickrBikeProfileCfg around a native handle, so two calls for the same id yield separate Java
 * objects with separate caches. commit must therefore be given the wrapper whose cached dimensions
 * and gear cfgs hold the edits. loadAsync and saveAsync run the sync versions on a background task
 * and discard the result.
 */
package com.ralrevio.crux.product_specific.kickr_bike;

import android.annotation.SuppressLint;

import com.ralrevio.common.android.AsyncTask;
import com.ralrevio.common.log.Log;
import com.ralrevio.common.log.ToString;
import com.ralrevio.common.util.ReadOnlyArray;
import com.ralrevio.crux.CruxObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class CruxKickrBikeProfileManager extends CruxObject {

	private static final String TAG = "CruxKickrBikeProfileManager";
	
    public CruxKickrBikeProfileManager() {
		super();

		initCppObj(create_cpp_obj());
	}

	public void commit(CruxKickrBikeProfileCfg cfg) {
		Log.v(TAG, "commit", cfg);
		cfg.commit();		// push cached values to the native cfg first
		// Runs after the cfg's own commit, so the native profile already holds the cached parts
		// when the manager commits its handle. The boolean from the native commit is discarded.
		commit(mCppObj, cfg.getCObj());
	}
    
    /**
     * Loads from the file's path; the native result is logged and returned, and nothing is thrown
     * on failure.
     */
    public boolean   loadSync(File cfgFile) {

    	boolean ok = load(mCppObj, cfgFile.getPath());

		Log.ve(TAG, ok, "loadSync", ToString.ok(ok));
		
        return ok;
    }

    public boolean   saveSync(File cfgFile) {

    	// A bare file name has no parent and is rejected. Missing directories are created, and a
    	// parent path that exists as a plain file fails at mkdirs. Both failures return false
    	// before any native save.
    	File parentDir = cfgFile.getParentFile();
    	if (parentDir == null) {
    		Log.e(TAG, "saveSync no parentFile", cfgFile);
    		return false;
    	}
    	if (!parentDir.isDirectory() && !parentDir.mkdirs()) {
    		Log.e(TAG, "saveSync mkdirs FAILED", parentDir);
    		return false;
    	}
    	
		boolean ok = save(mCppObj, cfgFile.getPath());

		Log.ve(TAG, ok, "saveSync", ToString.ok(ok));

		return ok;
    }
	
	/**
	 * Builds a new wrapper for every native handle on each call, so the returned objects share no
	 * cache with earlier ones. An empty native list yields an empty array.
	 */
	public ReadOnlyArray getProfiles() {
		
		List<CruxKickrBikeProfileCfg> list = new ArrayList<CruxKickrBikeProfileCfg>();
	
		for (long hBikeProfileCfg : get_profiles(mCppObj)) {
			list.add(new CruxKickrBikeProfileCfg(hBikeProfileCfg));
		}
		
		return new ReadOnlyArray(list);
	}

	public CruxKickrBikeProfileCfg   getSelectedProfileCfg() {
		
		String selectedProfileCfgId = getSelectedProfileCfgId();
		
		// A null selection returns null without a native lookup; an id the native side cannot
		// resolve gives null from getProfileCfg.
		if (selectedProfileCfgId == null) {
			return null;
		}
		
		return getProfileCfg(selectedProfileCfgId);
	}
	
	public String 	 getSelectedProfileCfgId() 							{ return get_selected_profile_cfg_id(mCppObj); 	 }
	public boolean   setSelectedProfileCfgId(String profileCfgId) 		{ return set_selected_profile_cfg_id(mCppObj, profileCfgId); 	}
	
	public CruxKickrBikeProfileCfg   registerNewProfileCfg() 		{

        Log.v(TAG, "registerNewProfileCfg");

		// Each new profile gets a random UUID string as its id.
		String cfgId = UUID.randomUUID().toString();
		
		long hBikeProfileCfg = register_new_profile_cfg(mCppObj, cfgId);
		
		// A 0 handle from native registration means failure and yields null.
		if (hBikeProfileCfg == 0) {
			Log.e(TAG, "registerNewProfileCfg FAILED");
			return null;
		}
		
		return new CruxKickrBikeProfileCfg(hBikeProfileCfg);
	}

	public CruxKickrBikeProfileCfg   getProfileCfg(String profileCfgId) {
		
		long hBikeProfileCfg = get_profile_cfg(mCppObj, profileCfgId);
	
		// A 0 handle means no profile with that id was found.
		if (hBikeProfileCfg == 0) {
			Log.e(TAG, "getProfileCfg FAILED");
			return null;
		}
		
		return new CruxKickrBikeProfileCfg(hBikeProfileCfg);
	}
	
    //==========================================================================================

	@Override
	public String TAG() {
    	return TAG;
    }
	
    @Override
	public void onDestroyCppObj(long cObj) {
    	destroy_cpp_obj(mCppObj);
    }

    //==========================================================================================
    
	@SuppressLint("StaticFieldLeak")
	public void loadAsync(final File cfgFile) {

		// Runs loadSync on a background task. The result is not returned to the caller, so a
		// failure shows only in the log.
		new AsyncTask<Void, Void>(TAG, "loadAsync") {

			@Override
			public Void onBackground(Void[] voids) {
				loadSync(cfgFile);
				return null;
			}
		}.start();
	}

	@SuppressLint("StaticFieldLeak")
	public void saveAsync(final File cfgFile) {

		// Same pattern for saving: the caller cannot tell when the write finishes or whether it
		// succeeded.
		new AsyncTask<Void, Void>(TAG, "saveAsync") {

			@Override
			public Void onBackground(Void[] voids) {
				saveSync(cfgFile);
				return null;
			}
		}.start();
	}
	
    //==========================================================================================
    // Native Methods
    //------------------------------------------------------------------------------------------

    private native long create_cpp_obj();

    private native void destroy_cpp_obj(long hBikeProfileManager);

    private native boolean load(long hBikeProfileManager, String cfgFile);

    private native boolean save(long hBikeProfileManager, String cfgFile);

    private native long[] get_profiles(long hBikeProfileManager);

    private native String get_selected_profile_cfg_id(long hBikeProfileManager);

    private native boolean set_selected_profile_cfg_id(long hBikeProfileManager, String profileCfgId);

    private native long get_profile_cfg(long hBikeProfileManager, String profileCfgId);

    private native long register_new_profile_cfg(long hBikeProfileManager, String profile_cfg_id);

    private native boolean commit(long hBikeProfileManager, long hBikeProfileCfg);

}
