/*
 * Forwards field-by-field writes to a native encoder through the handle kept in mCppObj. One of
 * the three constructors picks the matching native create overload; after that each write method
 * appends a value and returns the native boolean result, and finish, getData and reset act on the
 * encoder as a whole. Packets produced natively arrive through the final override of
 * putCruxResponseBytes and go straight to the subclass's onPacket, so they never enter the
 * response map. A subclass has to implement onPacket to receive them.
 */
package com.ralrevio.crux.codecs;

import com.ralrevio.crux.CruxObject;

public abstract class CruxEncoder extends CruxObject {

    private static final String TAG = "CruxEncoder";

    @Override
    public String TAG() {
        return TAG;
    }

    @Override
    public void onDestroyCppObj(long cpp_obj) {
        destroy_cpp_obj(cpp_obj);
    }

    public CruxEncoder(int stars) {
        initCppObj(create_cpp_obj(stars));
    }

    /**
     * max_stars is passed as the native parameter named write_buffer_size.
     */
    public CruxEncoder(int header, int footer, int max_stars) {
        initCppObj(create_cpp_obj(header, footer, max_stars));
    }

    public CruxEncoder(int header, int footer, int max_stars, int bytes_per_star) {
        initCppObj(create_cpp_obj(header, footer, max_stars, bytes_per_star));
    }

    /**
     * Override to receive a Crux data packet.
     * 
     * @param packet
     *            Data packet
     */
    public abstract void onPacket(byte[] packet);

    //
    // CruxEncoder methods
    //

    public boolean stringWithLen(String string) {
        return string_with_len(mCppObj, string);
    }

    /**
     * bytes.length is passed explicitly as the count; a null array throws NullPointerException
     * before any native call. The same holds for bytes(byte[]).
     */
    public boolean bytesWithLen(byte[] bytes) {
        return bytes_with_len(mCppObj, bytes, bytes.length);
    }

    public boolean bytes(byte[] bytes) {
        return bytes(mCppObj, bytes, bytes.length);
    }

    public boolean uint8(int v) {
        return uint8(mCppObj, v);
    }

    public boolean uint16(int v) {
        return uint16(mCppObj, v);
    }

    public boolean uint24(int v) {
        return uint24(mCppObj, v);
    }

    /**
     * Takes a long so that values above Integer.MAX_VALUE, such as 4294967295, can be passed;
     * sint32 takes a long as well.
     */
    public boolean uint32(long v) {
        return uint32(mCppObj, v);
    }

    public boolean sint8(int v) {
        return sint8(mCppObj, v);
    }

    public boolean sint16(int v) {
        return sint16(mCppObj, v);
    }

    public boolean sint32(long v) {
        return sint32(mCppObj, v);
    }

    public boolean float4(float v) {
        return float4(mCppObj, v);
    }

    public boolean double8(double v) {
        return double8(mCppObj, v);
    }

    public boolean bool(boolean v) {
        return bool(mCppObj, v);
    }

    /**
     * The eight flags are passed to the native method in order, v0 first and v7 last.
     */
    public boolean flags8(boolean v0, boolean v1, boolean v2, boolean v3, boolean v4, boolean v5, boolean v6, boolean v7) {
        return flags8(mCppObj, v0, v1, v2, v3, v4, v5, v6, v7);
    }

    public boolean finish() {
        return finish(mCppObj);
    }

    public byte[] getData() {
        return get_data(mCppObj);
    }

    public void reset() {
        reset(mCppObj);
    }

    //
    // JNI methods
    //

    private native long create_cpp_obj(int read_buffer_size);

    private native long create_cpp_obj(int header, int footer, int write_buffer_size);

    private native long create_cpp_obj(int header, int footer, int write_buffer_size, int bytes_per_star);

    private native void destroy_cpp_obj(long cpp_obj);

    private native boolean string_with_len(long cpp_obj, String string);

    private native boolean bytes_with_len(long cpp_obj, byte[] bytes, int num_bytes);

    private native boolean bytes(long cpp_obj, byte[] bytes, int num_bytes);

    private native boolean uint8(long cpp_obj, int v);

    private native boolean uint16(long cpp_obj, int v);

    private native boolean uint24(long cpp_obj, int v);

    private native boolean uint32(long cpp_obj, long v);

    private native boolean sint8(long cpp_obj, int v);

    private native boolean sint16(long cpp_obj, int v);

    private native boolean sint32(long cpp_obj, long v);

    private native boolean float4(long cpp_obj, float v);

    private native boolean double8(long cpp_obj, double v);

    private native boolean bool(long cpp_obj, boolean v);

    private native boolean flags8(long cpp_obj, boolean v0, boolean v1, boolean v2, boolean v3, boolean v4, boolean v5, boolean v6, boolean v7);

    private native boolean finish(long cpp_obj);

    private native byte[] get_data(long cpp_obj);

    private native void reset(long cpp_obj);

    /**
     * Receives data from the C++ layer and passes it to {@link #onPacket(byte[])}.
     * 
     * @param packet
     *            Data packet
     */
    @Override
    public final int putCruxResponseBytes(int requestId, String key, byte[] packet) {
        // requestId and key are ignored; because this override is final, byte arrays from the
        // native side always go to onPacket and never into the map that getCruxResponse reads.
        onPacket(packet);
        return 0;
    }

}
