package com.ralrevio.crux.product_specific.bolt;

import com.ralrevio.crux.CruxObject;

/**
 * The Bolt computer's preferences, decoded by the native library. Without it nothing decodes.
 */
public class CruxBoltPrefs extends CruxObject {

    private static final String TAG = "CruxBoltPrefs";

    @Override
    public String TAG() {
        return TAG;
    }

    @Override
    public void onDestroyCppObj(long cpp_obj) {
        if (CRUX_OK) {
            destroy_cpp_obj(cpp_obj);
        }
    }

    public CruxBoltPrefs() {
        if (CRUX_OK) {
            initCppObj(create_cpp_obj());
        }
    }

    /**
     * @return true if the data was successfully decoded.
     */
    public boolean decode(byte[] data) {
        return CRUX_OK && decode(mCppObj, data, data.length);
    }

    //
    // JNI methods
    //

    private native long create_cpp_obj();

    private native void destroy_cpp_obj(long cpp_obj);

    private native boolean decode(long cpp_obj, byte[] data, int data_length);

}
