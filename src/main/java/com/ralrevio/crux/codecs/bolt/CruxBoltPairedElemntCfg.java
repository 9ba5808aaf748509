/*
 * Wraps a native configuration that holds a list of paired elements. It is built empty or from
 * encoded bytes, can be filled with decode or addPariedElemnt, and is turned back into bytes by
 * encode, which calls the native encode and reads request id 0 with key "" from the response map.
 * getPairedElemnts wraps each native element pointer in a new CruxBoltPairedElemnt, and toString
 * uses those wrappers to list advertising names.
 */
package com.ralrevio.crux.codecs.bolt;

import com.ralrevio.common.log.Log;
import com.ralrevio.common.util.Array;
import com.ralrevio.crux.CruxObject;

import java.util.Iterator;

public class CruxBoltPairedElemntCfg extends CruxObject {

    private static final String TAG = "CruxBoltPairedElemntCfg";

    @Override
    public String TAG() {
        return TAG;
    }

    @Override
    public void onDestroyCppObj(long cpp_obj) {
        destroy_cpp_obj(cpp_obj);
    }

    public CruxBoltPairedElemntCfg() {
        initCppObj(create_cpp_obj());
    }

    /**
     * The boolean returned by decode is dropped here; a caller who needs to know whether the data
     * parsed can use the no-argument constructor and call decode itself.
     */
    public CruxBoltPairedElemntCfg(byte[] data) {
        initCppObj(create_cpp_obj());
        decode(data);
    }

    /**
     * Each call builds a new Array of new wrappers, each with its own native handle, its own
     * alloc-counter increment and its own finalizer. Zero pointers are skipped, so with a count of
     * 3 and one zero pointer the result holds 2 elements.
     */
    public Array getPairedElemnts() {
        Array retVal = new Array();
        int count = get_paired_elemnt_count(mCppObj);
        for (int i = 0; i < count; i++) {
            long cpp_obj = get_paired_elemnt_c_obj(mCppObj, i);
            if (cpp_obj != 0) {
                CruxBoltPairedElemnt element = new CruxBoltPairedElemnt(cpp_obj);
                retVal.add(element);
            }
        }
        return retVal;
    }

    /**
     * Adds a CruxBoltPairedElemnt at index.
     * 
     * @return true if successful
     */
    public boolean addPariedElemnt(int index, long cpp_obj) {
        // The index and the raw handle are passed through unchanged; success is reported by the
        // native call.
        return add_paired_elemnt(mCppObj, index, cpp_obj);
    }

    /**
     * Decodes data into this CPP object.
     * 
     * @return true if successful.
     */
    public boolean decode(byte[] data) {
        return decode(mCppObj, data, data.length);
    }

    /**
     * Encodes this CPP object into a byte array.
     * 
     * @return encoded data or null if there was a problem.
     */
    public byte[] encode() {
        // The native encode runs first; the bytes are then read from request id 0. Because
        // getCruxResponse removes that entry, each encode consumes its own output, and if no
        // output is there the method returns null.
        encode(mCppObj);

        CruxResponse cruxResponse = getCruxResponse(0);
        if (cruxResponse == null) {
            Log.e(TAG, "encode no CruxResponse");
            return null;
        }

        // "" is also the key addCruxResponseValue uses for a null key.
        CruxResponseArray cruxResponseArray = cruxResponse.getArray("");
        if (cruxResponseArray == null) {
            Log.e(TAG, "encode no CruxResponseArray");
            return null;
        }

        return cruxResponseArray.asByteArray();
    }

    @Override
    public String toString() {
        // Calls getPairedElemnts, so every call creates fresh wrappers. Every name is followed by
        // ", ", so two elements named a and b give "CruxBoltPairedElemntCfg [a, b, ]".
        StringBuilder sb = new StringBuilder();
        sb.append(TAG).append(" [");
        Iterator iterator = getPairedElemnts().iterator();
        while (iterator.hasNext()) {
            CruxBoltPairedElemnt p = (CruxBoltPairedElemnt) iterator.next();
            sb.append(p.getBtleAdvertisingName()).append(", ");
        }
        sb.append("]");
        return sb.toString();
    }

    //
    // JNI methods
    //

    private native long create_cpp_obj();

    private native void destroy_cpp_obj(long cpp_obj);

    private native boolean decode(long cpp_obj, byte[] data, int data_length);

    private native void encode(long cpp_obj);

    private native int get_paired_elemnt_count(long cpp_obj);

    private native long get_paired_elemnt_c_obj(long cpp_obj, int element_index);

    private native boolean add_paired_elemnt(long cpp_obj, int element_index, long active_cfg_c_obj);

}
