/*
 * Wraps a native FIT decoder: the constructor builds it from a file path and an option code, and
 * parseSync, or parseAsync on a background task, runs the whole parse in one native call. Decoded
 * messages come back through putCruxResponseLong. It clones each message, wraps the clone in a
 * typed message object chosen by FIT message number, and hands it to an on...Mesg hook. Records
 * with a position also reach onLocation, and timer and gear events reach their own hooks. Every
 * hook is empty here, so a subclass overrides the ones it needs, and onDestroyCppObj releases the
 * decoder.
 */
package com.ralrevio.crux.fit;

import android.annotation.SuppressLint;

import com.ralrevio.common.android.AsyncTask;
import com.ralrevio.common.datatypes.Angle;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.Log;
import com.ralrevio.common.log.ToString;
import com.ralrevio.connector.capabilities.GearSelection.GearType;
import com.ralrevio.crux.CruxObject;

/**
 * Parse FIT file.
 */
public class CruxFitParser extends CruxObject {
    private final static String TAG = "CruxFitParser";

    /**
     * Returns the native decoder handle that the constructor stores with initCppObj; options
     * arrive as their integer code, for example 2 for SKIP_HEADER.
     */
    private native long create_cpp_obj(String path, int options);

    private native void destroy_cpp_obj(long cppObj);

    /**
     * Runs the full decode on the calling thread; the messages it decodes arrive through the JNI
     * callbacks below, and its result becomes parseSync's success flag.
     */
    private native boolean parse_all(long cppObj);

    /**
     * Clone a mesg.
     *
     * @param msgNumber FIT mesg number
     * @param fitMesg   The mesg to clone.
     * @return a pointer to the clone'ed mesg.
     */
    private native static long clone_mesg(long msgNumber, long fitMesg);

    public interface CruxFitParserCallback {
        void onComplete(boolean success);
    }


    private final String mPath;
    /**
     * Non-null only while a parseAsync task is running; it is the guard that stops a second parse
     * on the same native decoder.
     */
    private AsyncTask mTask;


    // region Constructor

    public CruxFitParser(String path, CruxFitParserOptions options) {
        Log.v(TAG, "CruxFitParser", path, options);
        mPath = path;
        initCppObj(create_cpp_obj(path, options.getCode()));
    }

    public String getPath() {
        return mPath;
    }

    @SuppressLint("StaticFieldLeak")
    public void parseAsync(final CruxFitParserCallback callback) {
        // A call made while a task is already running is logged and dropped, and its callback is
        // never invoked.
        if (mTask != null) {
            Log.e(TAG, "parseAsync busy");
            return;
        }

        mTask = new AsyncTask(TAG, "parseAsync") {

            @Override
            public Object onBackground(Object[] params) {
                return parseSync();
            }

            @Override
            public void onComplete(Object result, boolean cancelled) {
                // Mapping a null result to FALSE keeps the unboxing into
                // callback.onComplete(boolean) from throwing, and a null result counts as failure.
                Boolean success = result == null ? Boolean.FALSE : (Boolean) result;
                // Cleared before the callback runs, so the callback itself may start another
                // parseAsync.
                mTask = null;
                callback.onComplete(success);
            }
        }.start(new Void[0]);
    }

    /**
     * Parse synchronously - do not run on the main thread.
     */
    public boolean parseSync() {
        final long start = TimePeriod.upTimeMs();

        // Blocks until the native parse returns, so every hook for this file has fired before the
        // elapsed uptime milliseconds are logged.
        final boolean success = parse_all(mCppObj);

        Log.de(TAG, success, "parseSync", ToString.ok(success),
                "took", TimePeriod.upTimeElapsedMs(start) + " ms");

        return success;
    }

    // endregion

    // region JNI callbacks
    // -------------------------------------------------------------------------------
    // JNI callbacks

    public void onProgressPercent(int percent) {

    }

    /**
     * Dispatches one decoded message by its FIT message number and always returns 0. The clone's
     * ownership passes to the wrapper through initCppObj. Numbers with no wrapper (206, 207 and
     * any unknown number) must free the clone at once, or it would never be released.
     */
    @SuppressLint("SwitchIntDef")
    @Override
    public int putCruxResponseLong(int msgNumber, String msgName, long fitMsgProxy) {
        final long fitMesg = clone_mesg(msgNumber, fitMsgProxy);

        switch (msgNumber) {
            case 0: {
                CruxFitFileIdMesg mesg = new CruxFitFileIdMesg(fitMesg);
                onFileIdMesg(mesg);
                break;
            }

            case 23: {
                CruxFitDeviceInfoMesg mesg = new CruxFitDeviceInfoMesg(fitMesg);
                onDeviceInfoMesg(mesg);
                break;
            }

            case 8: {
                CruxFitHrZoneMesg mesg = new CruxFitHrZoneMesg(fitMesg);
                onHrZoneMesg(mesg);
                break;
            }

            case 9: {
                CruxFitPowerZoneMesg mesg = new CruxFitPowerZoneMesg(fitMesg);
                onPowerZoneMesg(mesg);
                break;
            }

            case 53: {
                CruxFitSpeedZoneMesg mesg = new CruxFitSpeedZoneMesg(fitMesg);
                onSpeedZoneMesg(mesg);
                break;
            }

            case 12: {
                CruxFitSportMesg mesg = new CruxFitSportMesg(fitMesg);
                onSportMesg(mesg);
                break;
            }

            case 20:
            case 65280: {
                // Messages 20 and 65280 share one wrapper type; isActive is true only for 20, so a
                // 65280 record reports false.
                final boolean isActive = msgNumber == 20;
                CruxFitRecordMesg mesg = new CruxFitRecordMesg(fitMesg, isActive);
                // notifyLocation runs first, so onLocation for a record always fires ahead of that
                // record's onRecordMesg.
                notifyLocation(mesg);
                onRecordMesg(mesg);
                break;
            }

            case 34: {
                CruxFitActivityMesg mesg = new CruxFitActivityMesg(fitMesg);
                onActivityMesg(mesg);
                break;
            }

            case 18: {
                CruxFitSessionMesg mesg = new CruxFitSessionMesg(fitMesg);
                onSessionMesg(mesg);
                break;
            }

            case 142: {
                CruxFitSegmentLapMesg mesg = new CruxFitSegmentLapMesg(fitMesg);
                onSegmentLapMesg(mesg);
                break;
            }

            case 19: {
                CruxFitLapMesg mesg = new CruxFitLapMesg(fitMesg);
                onLapMesg(mesg);
                break;
            }

            case 21: {
                ICruxFitEventMesg mesg = new CruxFitEventMesg(fitMesg);
                onEventMesg(mesg);
                // onEventMesg sees every event; notifyEventMesgs then raises a narrower hook only
                // for timer start, stop and stop-all and for front or rear gear changes.
                notifyEventMesgs(mesg.getEvent().getValue(), mesg);
                break;
            }

            case 65281: {
                CruxFitWahooIdMesg mesg = new CruxFitWahooIdMesg(fitMesg);
                onWahooIdMesg(mesg);
                break;
            }

            case 65282: {
                CruxFitWahooSegmentLeaderboardEntryMesg mesg = new CruxFitWahooSegmentLeaderboardEntryMesg(
                        fitMesg);
                onWahooSegmentLeaderboardEntryMesg(mesg);
                break;
            }

            // Developer field mesgs are not reported
            case 206:
            case 207:
                CruxObject.crux_free(fitMesg);
                break;

            // The default sits mid-switch, but Java picks cases by value, not by position, so 31,
            // 32 and 26 below are still dispatched.
            default: {
                Log.e(TAG, "putCruxResponseLong unexpected fitMesgNum", msgNumber);
                CruxObject.crux_free(fitMesg);
                break;
            }

            case 31: {
                CruxFitCourseMesg mesg = new CruxFitCourseMesg(fitMesg);
                onCourseMesg(mesg);
                break;
            }

            case 32: {
                CruxFitCoursePointMesg mesg = new CruxFitCoursePointMesg(fitMesg);
                onCoursePointMesg(mesg);
                break;
            }

            case 26: {
                CruxFitWorkoutMesg mesg = new CruxFitWorkoutMesg(fitMesg);
                onWorkoutMesg(mesg);
                break;
            }

        }
        return 0;
    }

    /**
     * For timer events the event type picks the hook; any other event code or timer type returns
     * without a call.
     */
    private void notifyEventMesgs(int value, ICruxFitEventMesg mesg) {
        switch (value) {
            case 0:  //ENUM.EVENT_TIMER
                short eventTypeValue = mesg.getEventType().getValue();
                switch (eventTypeValue) {
                    case 0: //ENUM.EVENT_TYPE_START
                        onEventMesgTimerStart(mesg);
                        break;
                    case 1: //ENUM.EVENT_TYPE_STOP
                        onEventMesgTimerStop(mesg);
                        break;
                    case 4: //ENUM.EVENT_TYPE_STOP_ALL
                        onEventMesgTimerStopAll(mesg);
                        break;
                    default:
                        break;
                }
                break;
            case 42: //ENUM.EVENT_FRONT_GEAR_CHANGE
                onEventMesgGearChange(GearType.FRONT, mesg);
                break;
            case 43: //ENUM.EVENT_REAR_GEAR_CHANGE
                onEventMesgGearChange(GearType.REAR, mesg);
                break;
            default:
                return;
        }
    }

    /**
     * Both coordinates must be present, and only a latitude strictly between -90 and 90 degrees
     * reaches onLocation; longitude is not range-checked. For example, a latitude that converts to
     * exactly 90.0 fails the test and is logged instead.
     */
    private void notifyLocation(ICruxFitRecordMesg mesg) {
        // If the record message contains position, notify onLocation()
        final Integer lat = mesg.getPositionLat();
        final Integer lon = mesg.getPositionLong();
        if ((lat == null) || (lon == null)) return;

        final double latDeg = Angle.semi_to_deg(lat);
        final double lonDeg = Angle.semi_to_deg(lon);
        if ((latDeg < 90) && (latDeg > -90)) {
            onLocation(mesg.getTimeMs(), latDeg, lonDeg);
        } else {
            Log.e(TAG, "CruxFitParser junk lat", latDeg, lonDeg);
        }
    }

    /**
     * These on...Mesg hooks are empty defaults; a subclass overrides those it needs and receives
     * the typed wrapper built in putCruxResponseLong.
     */
    public void onWorkoutMesg(ICruxFitWorkoutMesg mesg) {

    }

    public void onCoursePointMesg(ICruxFitCoursePointMesg mesg) {

    }

    public void onCourseMesg(ICruxFitCourseMesg mesg) {

    }

    public void onWahooSegmentLeaderboardEntryMesg(ICruxFitWahooSegmentLeaderboardEntryMesg mesg) {

    }

    public void onWahooIdMesg(ICruxFitWahooIdMesg mesg) {

    }

    public void onEventMesgGearChange(GearType gearType, ICruxFitEventMesg mesg) {

    }

    public void onEventMesgTimerStart(ICruxFitEventMesg mesg) {

    }

    public void onEventMesgTimerStopAll(ICruxFitEventMesg mesg) {

    }

    public void onEventMesgTimerStop(ICruxFitEventMesg mesg) {

    }

    public void onEventMesg(ICruxFitEventMesg mesg) {

    }

    public void onLapMesg(ICruxFitLapMesg mesg) {

    }

    public void onSegmentLapMesg(ICruxFitSegmentLapMesg mesg) {

    }

    public void onSessionMesg(ICruxFitSessionMesg mesg) {

    }

    public void onActivityMesg(ICruxFitActivityMesg mesg) {

    }

    public void onRecordMesg(ICruxFitRecordMesg mesg) {

    }

    public void onSportMesg(ICruxFitSportMesg mesg) {

    }

    public void onSpeedZoneMesg(ICruxFitSpeedZoneMesg mesg) {

    }

    public void onPowerZoneMesg(ICruxFitPowerZoneMesg mesg) {
    }

    public void onHrZoneMesg(ICruxFitHrZoneMesg mesg) {
    }

    public void onDeviceInfoMesg(ICruxFitDeviceInfoMesg mesg) {

    }

    public void onFileIdMesg(ICruxFitFileIdMesg mesg) {

    }

    /**
     * Called from notifyLocation with the record's getTimeMs value and both coordinates already in
     * degrees.
     */
    public void onLocation(long timeMs, double latDeg, double lonDeg) {

    }

    @Override
    public String TAG() {
        return TAG;
    }

    /**
     * Releases the decoder handle created in the constructor; each message clone is released by
     * its own wrapper instead.
     */
    @Override
    public void onDestroyCppObj(long cppObj) {
        destroy_cpp_obj(cppObj);
    }

    // endregion
}
