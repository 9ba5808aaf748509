/*
 * Wraps a native radar configuration with five alert switches: overall alerts, top LEDs, left
 * LEDs, screen and sounds. Each public getter and setter calls its native method directly. encode
 * returns bytes by calling the native encode and reading request id 0 with key "" from the
 * response map, and decode loads bytes into the native object. Only the constructor and encode
 * check CRUX_OK: without the library, no native object is created, mCppObj stays 0, and encode
 * returns null.
 */
package com.ralrevio.crux.codecs.bolt;

import com.ralrevio.common.log.Log;
import com.ralrevio.crux.CruxObject;

public class CruxBoltRadarCfg extends CruxObject {

    private static final String TAG = "CruxBoltRadarCfg";

    @Override
    public String TAG() {
        return TAG;
    }

    @Override
    public void onDestroyCppObj(long cpp_obj) {
        destroy_cpp_obj(cpp_obj);
    }

    public CruxBoltRadarCfg() {
        // When the library failed to load, initCppObj is never called, so mCppObj keeps its
        // default of 0.
        if (CRUX_OK) {
            initCppObj(create_cpp_obj());
        }
    }

    /**
     * @return true if the data was successfully decoded.
     */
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
        // Returning null here matches the value returned for a missing response, so callers cannot
        // tell a missing library apart from an encode failure.
        if (!CRUX_OK)
            return null;

        encode(mCppObj);

        // getCruxResponse removes request 0, so each encode must run the native encode again
        // before its bytes can be read.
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

    //
    // JNI methods
    //

    private native long create_cpp_obj();

    private native void destroy_cpp_obj(long cpp_obj);

    private native boolean decode(long cpp_obj, byte[] data, int data_length);

    private native void encode(long cpp_obj);

    /**
     * The native alert accessors are private; the public methods below wrap each one, one wrapper
     * per name.
     */
    private native boolean is_alerts_enabled(long cpp_obj);

    private native void set_alerts_enabled(long cpp_obj, boolean alerts_enabled);

    private native boolean is_alerts_on_top_leds_enabled(long cpp_obj);

    private native void set_alerts_on_top_leds_enabled(long cpp_obj, boolean alerts_on_top_leds_enabled);

    private native boolean is_alerts_on_left_leds_enabled(long cpp_obj);

    private native void set_alerts_on_left_leds_enabled(long cpp_obj, boolean alerts_on_left_leds_enabled);

    private native boolean is_alerts_on_screen_enabled(long cpp_obj);

    private native void set_alerts_on_screen_enabled(long cpp_obj, boolean alerts_on_screen_enabled);

    private native boolean is_alert_sounds_enabled(long cpp_obj);

    private native void set_alert_sounds_enabled(long cpp_obj, boolean alert_sounds_enabled);

    //
    // radar alert settings
    //

    public boolean isAlertSoundsEnabled() {
        // The value is read from the native object on each call, so it reflects any earlier decode
        // or setter call on this instance.
        return is_alert_sounds_enabled(mCppObj);
    }

    public void setAlertSoundsEnabled(boolean alert_sounds_enabled) {
        set_alert_sounds_enabled(mCppObj, alert_sounds_enabled);
    }

    public boolean isAlertsEnabled() {
        return is_alerts_enabled(mCppObj);
    }

    public void setAlertsEnabled(boolean alerts_enabled) {
        // Changes only the native object; call encode afterwards to get bytes that carry the new
        // value.
        set_alerts_enabled(mCppObj, alerts_enabled);
    }

    public boolean isAlertsOnLeftLedsEnabled() {
        return is_alerts_on_left_leds_enabled(mCppObj);
    }

    public void setAlertsOnLeftLedsEnabled(boolean alerts_on_left_leds_enabled) {
        set_alerts_on_left_leds_enabled(mCppObj, alerts_on_left_leds_enabled);
    }

    public boolean isAlertsOnScreenEnabled() {
        return is_alerts_on_screen_enabled(mCppObj);
    }

    public void setAlertsOnScreenEnabled(boolean alerts_on_screen_enabled) {
        set_alerts_on_screen_enabled(mCppObj, alerts_on_screen_enabled);
    }

    public boolean isAlertsOnTopLedsEnabled() {
        return is_alerts_on_top_leds_enabled(mCppObj);
    }

    public void setAlertsOnTopLedsEnabled(boolean alerts_on_top_leds_enabled) {
        set_alerts_on_top_leds_enabled(mCppObj, alerts_on_top_leds_enabled);
    }

}
