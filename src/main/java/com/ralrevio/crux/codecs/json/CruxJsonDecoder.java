/*
 * Java handle for a native JSON decoder. The constructor creates the native object and
 * onDestroyCppObj releases it; no decoding methods are exposed here.
 */
package com.ralrevio.crux.codecs.json;

import com.ralrevio.crux.CruxObject;

/**
 * JNI wrapper around a native JSON decoder.
 */
public class CruxJsonDecoder extends CruxObject {
    private static final String TAG = CruxJsonDecoder.class.getSimpleName();

    @Override // CruxObject
    public String TAG() {
        return TAG;
    }

    @Override // CruxObject
    public void onDestroyCppObj(long cppObj) {
        destroy_cpp_obj(cppObj);
    }

    /**
     * Ctor
     */
    public CruxJsonDecoder() {
        // The native decoder is created at construction and takes no settings.
        initCppObj(create_cpp_obj());
    }

    //
    // JNI
    //

    private native long create_cpp_obj();

    private native void destroy_cpp_obj(long cppObj);

}
