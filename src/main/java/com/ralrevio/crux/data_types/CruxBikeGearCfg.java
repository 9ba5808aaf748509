/*
 * Wraps a native bike gear configuration: a list of cogs, each with a tooth count. It is either
 * built around an existing C object or created anew, optionally as a test configuration, and
 * getCObj returns the C-level handle for other native calls. All cog data lives in the native
 * object, and the Java methods only forward to it.
 */
package com.ralrevio.crux.data_types;

import com.ralrevio.crux.CruxObject;

/**
 * Wrapper around a CruxBikeGearCfg
 */
public class CruxBikeGearCfg extends CruxObject {
    private static final String TAG = CruxBikeGearCfg.class.getSimpleName();

    @Override // CruxObject
    public String TAG() {
        return TAG;
    }

    @Override // CruxObject
    public void onDestroyCppObj(long cppObj) {
        destroy_cpp_obj(cppObj);
    }

    /**
     * Construct from C obj
     */
    public CruxBikeGearCfg(long cObj) {
        // Builds a new native wrapper around the given C object, and this instance owns and later
        // destroys that wrapper.
        initCppObj(create_cpp_obj_from_c_obj(cObj));
    }

    public CruxBikeGearCfg(boolean createTestCfg, int cog1Size) {
        initCppObj(create_cpp_obj(createTestCfg, cog1Size));
    }

    public long getCObj() {
        return get_c_obj(mCppObj);
    }

    /**
     * Cog edits return the native call's boolean result unchanged.
     */
    public boolean addCog() {
        return add_cog(mCppObj);
    }


    public int getCogCount() {
        return get_cog_count(mCppObj);
    }

    public boolean removeCog() {
        return remove_cog(mCppObj);
    }

    /**
     * The cog index goes to native code without any Java-side range check.
     */
    public boolean setCogToothCount(int cog, int toothCount) {
        return set_cog_tooth_count(mCppObj, cog, toothCount);
    }

    public int getCogToothCount(int cog) {
        return get_cog_tooth_count(mCppObj, cog);
    }

    //
    // JNI
    //

    private native long create_cpp_obj(boolean createTestCfg, int cog1Size);

    private native long create_cpp_obj_from_c_obj(long cObj);

    private native void destroy_cpp_obj(long cppObj);

    private native long get_c_obj(long cppObj);

    private native boolean add_cog(long cppObj);

    private native boolean remove_cog(long cppObj);

    private native boolean set_cog_tooth_count(long cppObj, int cog, int toothCount);

    private native int get_cog_count(long cppObj);

    private native int get_cog_tooth_count(long cppObj, int cog);
}
