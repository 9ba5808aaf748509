package com.ralrevio.crux.codecs.bolt;

import com.ralrevio.common.log.Log;
import com.ralrevio.crux.CruxObject;

public class CruxBoltPairedElemnt extends CruxObject {

    private static final String TAG = "CruxBoltPairedElemnt";

    @Override
    public String TAG() {
        return TAG;
    }

    @Override
    public void onDestroyCppObj(long cpp_obj) {
        destroy_cpp_obj(cpp_obj);
    }

    /**
     * Create new empty CPP object.
     * 
     * @param ant_network
     *            ANT network #
     * @param device_number
     *            ANT device number
     */
    public CruxBoltPairedElemnt(int ant_network, int device_number) {
        initCppObj(create_cpp_obj(ant_network, device_number));
    }

    /**
     * Create new CPP object with the value of cpp_obj.
     */
    public CruxBoltPairedElemnt(long cpp_obj) {
        // This instance destroys only the handle returned by create_cpp_obj_from_c_obj, not the
        // cpp_obj passed in.
        initCppObj(create_cpp_obj_from_c_obj(cpp_obj));
    }

    /**
     * Decodes data into this CPP object.
     * 
     * @return true if successful.
     */
    public boolean decode(byte[] data) {
        // A null array throws NullPointerException before the native call.
        return decode(mCppObj, data, data.length);
    }

    /**
     * Encodes this CPP object into a byte array.
     * 
     * @return encoded data or null if there was a problem.
     */
    public byte[] encode() {
        // The output is read back from request 0, key "", as an array. getCruxResponse removes
        // that entry, so one call's bytes are not mixed into the next.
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

    /**
     * 
     * @return btle_advertising_name
     */
    public String getBtleAdvertisingName() {
        // Maps a null native name to "", so toString never prints "null".
        String btle_advertising_name = get_btle_advertising_name(mCppObj);
        return (btle_advertising_name != null) ? btle_advertising_name : "";
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(super.toString()).append(" [ ");
        sb.append(getBtleAdvertisingName());
        sb.append(" ]");
        return sb.toString();
    }

    //
    // JNI methods
    //

    private native long create_cpp_obj(int ant_network, int device_number);

    private native long create_cpp_obj_from_c_obj(long cpp_obj);

    private native void destroy_cpp_obj(long cpp_obj);

    private native boolean decode(long cpp_obj, byte[] data, int data_length);

    private native void encode(long cpp_obj);

    private native String get_btle_advertising_name(long cpp_obj);

}
