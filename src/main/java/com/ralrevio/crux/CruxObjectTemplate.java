/*
 * Smallest concrete CruxObject: its constructor creates a native object and stores the handle, and
 * its destroy hook frees that object during finalization.
 */
package com.ralrevio.crux;

public class CruxObjectTemplate extends CruxObject {

    private static final String TAG = "CruxObjectTemplate";

    @Override
    public String TAG() {
        return TAG;
    }

    public CruxObjectTemplate() {
        initCppObj(create_cpp_obj());
    }

    @Override
    public void onDestroyCppObj(long cpp_obj) {
        destroy_cpp_obj(cpp_obj);
    }

    //
    // JNI methods
    //

    private native long create_cpp_obj();

    private native void destroy_cpp_obj(long cpp_obj);

}
