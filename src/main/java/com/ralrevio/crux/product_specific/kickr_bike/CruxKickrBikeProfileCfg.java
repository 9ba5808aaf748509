/*
 * Wraps a native bike profile and caches Java wrappers for its dimensions and its front and rear
 * gear configs, creating each one on first request. The cache lives in the MustLock instance ML.
 * Every read or write of its fields happens inside synchronized (ML), so getDimensions, getGearCfg
 * and commit can run on different threads. commit passes the cached wrappers' native handles to
 * the native profile. Name, id, shifting type and brake location go straight to native calls
 * without any caching.
 */
package com.ralrevio.crux.product_specific.kickr_bike;

import com.ralrevio.common.log.Log;
import com.ralrevio.crux.CruxObject;
import com.ralrevio.crux.data_types.CruxBikeGearCfg;

public class CruxKickrBikeProfileCfg extends CruxObject {

    private static final String TAG = "CruxKickrBikeProfileCfg";

	/**
	 * Wraps a native profile handle, as CruxKickrBikeProfileManager does for every lookup;
	 * create_cpp_obj builds the object this wrapper owns from it.
	 */
	public CruxKickrBikeProfileCfg(long hBikeProfileCfg) {
		super();
		initCppObj(create_cpp_obj(hBikeProfileCfg));
	}

    /**
     * Pushes the cached dimensions and gear cfgs to the native profile cfg
     */
    public void commit() {
        Log.v(TAG, "commit");

    	// mCppObj is read once before locking; the lock guards only the cache, not this handle.
    	long hBikeProfileCfg = mCppObj;
        long dimensions;
        long gearCfgFront;
        long gearCfgRear;

        synchronized (ML) {
            // A null slot means that part was never fetched, so 0 is passed for it to the native
            // commit.
            dimensions = ML.dimensions != null ? ML.dimensions.getCObj() : 0;
            gearCfgFront = ML.gearCfgFront != null ? ML.gearCfgFront.getCObj() : 0;
            gearCfgRear = ML.gearCfgRear != null ? ML.gearCfgRear.getCObj() : 0;

            // The native call stays inside the lock, so no other thread can fill a still-empty
            // cache slot between reading the handles and committing them.
            commit(hBikeProfileCfg, dimensions, gearCfgFront, gearCfgRear);
        }
    }

	public CruxKickrBikeDimensions   getDimensions() 					{
		long hBikeProfileCfg = mCppObj;
		synchronized (ML) {
			// Built on first use only. Later calls return the same wrapper, so edits made through
			// it are the ones commit hands down.
			if (ML.dimensions == null) {
                ML.dimensions = new CruxKickrBikeDimensions(get_dimensions(hBikeProfileCfg));
			}
			return ML.dimensions;
		}
	}

	/**
	 * Front and rear configs have separate cache slots; the front flag picks both the slot and the
	 * side requested from get_gear_cfg.
	 */
	public CruxBikeGearCfg getGearCfg(boolean front) {
        long hBikeProfileCfg = mCppObj;
        synchronized (ML) {
            CruxBikeGearCfg gearCfg;
            if (front) {
                if (ML.gearCfgFront == null) {
                    ML.gearCfgFront = new CruxBikeGearCfg(get_gear_cfg(hBikeProfileCfg, front));
                }
                gearCfg = ML.gearCfgFront;
            } else {
                if (ML.gearCfgRear == null) {
                    ML.gearCfgRear = new CruxBikeGearCfg(get_gear_cfg(hBikeProfileCfg, front));
                }
                gearCfg = ML.gearCfgRear;
            }
            return gearCfg;
        }
    }
	
	public String    getName(boolean english)  	 					{ return get_name(mCppObj, english); }

    public int getShiftingCfgType()          { return get_shifting_cfg_type(mCppObj); }

    public String getId() { return get_id(mCppObj); }

    public int getBrakeLocation()           { return get_brake_location(mCppObj); }

    /**
     * Returns the native success flag; the brake location is not cached on the Java side.
     */
    public boolean setBrakeLocation(int brakeLocation) { return set_brake_location(mCppObj, brakeLocation); }

	/**
	 * Logs the name and the english flag, then sets the name slot that getName reads with the same
	 * flag.
	 */
	public void      setName(String name, boolean english) 	 			{ Log.v(TAG, "setName", name, "longName=" + english);
        set_name(mCppObj, name, english); }

    public void      setShiftingCfgType(int shiftingCfgType)            { set_shifting_cfg_type(mCppObj, shiftingCfgType); }

    //==========================================================================================

	@Override
	public String toString() {
        // Uses the English name.
        return "CruxKickrBikeProfileCfg [" + getName(true) + "]";
	}
	
    @Override
	public String TAG() {
    	return TAG;
    }
	
    @Override
	public void onDestroyCppObj(long cObj) {
    	destroy_cpp_obj(mCppObj);
    }

    //==========================================================================================
    // Native Methods
    //------------------------------------------------------------------------------------------

    public long getCObj() {
        // CruxKickrBikeProfileManager.commit passes this handle to its native commit after this
        // object's own commit has run.
        return get_c_obj(mCppObj);
    }
    
    private native long create_cpp_obj(long hCpp);

    private native void destroy_cpp_obj(long hBikeProfileCfg);

    private native long get_dimensions(long hBikeProfileCfg);

    private native long get_gear_cfg(long hBikeProfileCfg, boolean front);

    private native int get_shifting_cfg_type(long hBikeProfileCfg);

    private native String get_id(long hBikeProfileCfg);

    private native int get_brake_location(long hBikeProfileCfg);

    private native boolean set_brake_location(long hBikeProfileCfg, int brakeLocation);

    private native void set_shifting_cfg_type(long hBikeProfileCfg, int shiftingCfgType);

    private native void set_name(long hBikeProfileCfg, String name, boolean english);

    private native String get_name(long hBikeProfileCfg, boolean english);

    private native void commit(long hBikeProfileCfg, long dimensions, long gearCfgFront, long gearCfgRear);

    private native long get_c_obj(long hBikeProfileCfg);

    //==========================================================================================

    private final MustLock ML = new MustLock();

    /**
     * Its fields are read and written only inside synchronized (ML).
     */
    public static final class MustLock {

        /**
         * Synchronized cache
         */
        CruxBikeGearCfg         gearCfgFront;

        CruxBikeGearCfg         gearCfgRear;

        CruxKickrBikeDimensions dimensions;

        /**
         * The constructor is private, so only the enclosing profile creates the one ML instance it
         * locks on.
         */
        private MustLock() {}
    }
}
