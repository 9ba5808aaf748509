/*
 * Wraps a native settings object that holds two boolean switches and a list of profile ids.
 * Getters and setters read and write the native object on every call, with no copy kept in Java.
 * decode fills the object from bytes, and encode produces bytes by calling the native encode and
 * reading request id 0 with key "" from the response map.
 */
package com.ralrevio.crux.codecs.bolt;

import com.ralrevio.common.log.Log;
import com.ralrevio.crux.CruxObject;

public class CruxBoltPmsCfg extends CruxObject {

    private static final String TAG = "CruxBoltPmsCfg";

    @Override
    public String TAG() {
        return TAG;
    }

    @Override
    public void onDestroyCppObj(long cpp_obj) {
        destroy_cpp_obj(cpp_obj);
    }

    public CruxBoltPmsCfg() {
        initCppObj(create_cpp_obj());
    }

    public boolean decode(byte[] data) {
        // data.length is passed as the length; a null array throws NullPointerException before the
        // native call.
        return decode(mCppObj, data, data.length);
    }

    /**
     * Encodes the data.
     * 
     * @return encoded data or null if there was a problem.
     */
    public byte[] encode() {
        // The native encode must run before getCruxResponse(0); that call removes the entry, so a
        // second read with no new encode logs an error and returns null.
        encode(mCppObj);

        CruxResponse cruxResponse = getCruxResponse(0);
        if (cruxResponse == null) {
            Log.e(TAG, "encode no CruxResponse");
            return null;
        }

        CruxResponseArray cruxResponseArray = cruxResponse.getArray("");
        if (cruxResponseArray == null) {
            Log.e(TAG, "encode no CruxResponseArray");
            return null;
        }

        return cruxResponseArray.asByteArray();
    }

    public boolean isTransitionSessionsEnabled() {
        return is_transition_sessions_enabled(mCppObj);
    }

    public void setTransitionSessionsEnabled(boolean is_transition_sessions_enabled) {
        set_transition_sessions_enabled(mCppObj, is_transition_sessions_enabled);
    }

    public boolean isAutoTransitionsEnabled() {
        return is_auto_transitions_enabled(mCppObj);
    }

    public void setAutoTransitionsEnabled(boolean is_auto_transitions_enabled) {
        set_auto_transitions_enabled(mCppObj, is_auto_transitions_enabled);
    }

    public int getProfileIdsCount() {
        return get_profile_ids_count(mCppObj);
    }

    /**
     * Use with getProfileIdsCount to walk the ids from index 0 up to count minus 1.
     */
    public int getProfileId(int index) {
        return get_profile_id(mCppObj, index);
    }

    public int addProfileId(int profile_id) {
        return add_profile_id(mCppObj, profile_id);
    }

    //
    // JNI methods
    //

    private native long create_cpp_obj();

    private native void destroy_cpp_obj(long cpp_obj);

    private native boolean decode(long cpp_obj, byte[] data, int data_length);

    private native void encode(long cpp_obj);

    private native boolean is_transition_sessions_enabled(long cpp_obj);

    private native void set_transition_sessions_enabled(long cpp_obj, boolean is_transition_sessions_enabled);

    private native boolean is_auto_transitions_enabled(long cpp_obj);

    private native void set_auto_transitions_enabled(long cpp_obj, boolean is_auto_transitions_enabled);

    private native int get_profile_ids_count(long cpp_obj);

    private native int get_profile_id(long cpp_obj, int index);

    private native int add_profile_id(long cpp_obj, int profile_id);

}
