/*
 * Wraps a native sensor object so Java can feed it ANT packets, polls, config, workout and
 * connection changes, and turns its replies into packets and events for a Parent. The constructor
 * creates the native object with create_cpp_obj and hands the handle to initCppObj. Every later
 * call passes the inherited mCppObj handle to a native method. Readings come back through the
 * putCruxResponse overloads as a series of calls keyed by CallbackId: type and time calls fill
 * private staging fields, then a value call builds a CruxInstantPacket or CruxDeltaPacket for
 * Parent.onPacket. Events, including battery reports, arrive through putCruxResponseDouble4.
 */
package com.ralrevio.crux.sensor;

import static com.ralrevio.crux.sensor.CruxSensor.CallbackId.*;

import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.Log;
import com.ralrevio.common.util.ReadOnlyHashMap;
import com.ralrevio.connector.HardwareConnectorEnums.SensorConnectionState;
import com.ralrevio.connector.capabilities.Battery.BatteryLevel;
import com.ralrevio.connector.capabilities.CruxCapability.CruxCapabilityCallback;
import com.ralrevio.connector.capabilities.SensorComponent;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.batt.BatteryPercentPacket;
import com.ralrevio.connector.packets.batt.BatteryStatePacket;
import com.ralrevio.connector.packets.crux.CruxDeltaPacket;
import com.ralrevio.connector.packets.crux.CruxInstantPacket;
import com.ralrevio.crux.CruxObject;
import com.ralrevio.crux.data_types.CruxBikeRadarTarget;
import com.ralrevio.crux.track.CruxDataType;

import java.util.HashMap;

public class CruxSensor extends CruxObject {
    private static final String TAG = "CruxSensor";

    public static class CruxSensorGetValueId {

        public static final int RADAR_DEVICE_STATE = 0;

        public static final int RADAR_ERROR_CODE = 1;

        public static final int RADAR_ERROR_LEVEL = 2;

    }

    /**
     * Ids fall into ranges: 1 to 3 for instant data, 11 to 16 for rate plus accumulated data, 21
     * to 24 for accumulated data, and 31 to 35 for events. They are statically imported, so the
     * switch cases below use bare names.
     */
    public static class CallbackId {
        static final int ON_INSTANT_DATA_DATA_TYPE = 1;
        static final int ON_INSTANT_DATA_UP_TIME_MS = 2;
        static final int ON_INSTANT_DATA_VALUE = 3;

        static final int ON_RATE_ACCUM_DATA_RATE_DATA_TYPE = 11;
        static final int ON_RATE_ACCUM_DATA_ACCUM_DATA_TYPE = 12;
        static final int ON_RATE_ACCUM_DATA_UP_TIME_MS = 13;
        static final int ON_RATE_ACCUM_DATA_DELTA_MS = 14;
        static final int ON_RATE_ACCUM_DATA_RATE_VALUE = 15;
        static final int ON_RATE_ACCUM_DATA_ACCUM_VALUE = 16;

        static final int ON_ACCUM_DATA_DATA_TYPE = 21;
        static final int ON_ACCUM_DATA_UP_TIME_MS = 22;
        static final int ON_ACCUM_DATA_DELTA_MS = 23;
        static final int ON_ACCUM_DATA_VALUE = 24;

        static final int ON_SENSOR_EVENT_COMPLETE = 31;
        static final int ON_SENSOR_SEND_ANT_ACK_DATA = 32;

        static final int ON_CRUX_DEFN_GET_VALUE = 35;

        /**
         * putCruxResponseDouble ignores any id at or above this value, so a cfg id added to it
         * cannot collide with the ranges above.
         */
        static final int ON_CRUX_CFG_GET_VALUE_OFFSET = 1000; // Offset each CruxCfgId
    }

    /**
     * onPacket gets assembled data and battery packets, onCruxEvent gets the event codes decoded
     * in putCruxResponseDouble4, and onSendAntAckData gets the bytes sent to putCruxResponseBytes.
     */
    public interface Parent {
        void onPacket(Packet packet);

        void onCruxEvent(int responseCode, int a, Object b);

        boolean onSendBtleReadData(BTLECharacteristic.Type type);

        boolean onSendBtleWriteData(BTLECharacteristic.Type type, byte[] data);

        void onSendAntAckData(byte[] data);
    }

    /**
     * Kept because add_packet_ant needs the device type on every packet, not only at creation.
     */
    private final int mAntDeviceType;
    private final Parent mParent;


    /**
     * The fields are assigned first; then the native object is created for this ANT device type
     * and registered with initCppObj. sensorName is not stored.
     */
    public CruxSensor(String sensorName, int antDeviceType, Parent parent) {
        mAntDeviceType = antDeviceType;
        mParent = parent;

        long cppObj = create_cpp_obj(antDeviceType);
        initCppObj(cppObj);
    }

    /**
     * The byte count is passed explicitly. A null dataBytes throws at .length before anything
     * reaches native code.
     */
    public void addPacketAnt(long timestamp, byte[] dataBytes) {
        add_packet_ant(mCppObj, mAntDeviceType, timestamp, dataBytes, dataBytes.length);
    }

    /**
     * @param callbackId as found in {@link CallbackId}
     */
    @Override
    public double getJavaDouble(int callbackId) {
        // No callback id is served here: it logs an error and returns 0 for every id.
        Log.e(TAG, "getJavaDouble no callback");
        return 0;
    }

    public double getValueDouble(int id) {
        return get_value_double(mCppObj, id);
    }

    public int getValueInt(int id) {
        return get_value_int(mCppObj, id);
    }

    public int manualzero_getManualZeroCalibrationResult() {
        return get_manual_zero_calibration_result(mCppObj);
    }

    /**
     * A null upTimeMs is replaced by the current uptime before it is unboxed, so callers may pass
     * null for "now".
     */
    public boolean manualzero_sendStartManualZeroCalibration(Long upTimeMs) {
        if (upTimeMs == null) {
            upTimeMs = TimePeriod.upTimeMs();
        }

        return send_start_manual_zero_calibration(mCppObj, upTimeMs);
    }

    /**
     * Same as onPoll(long), but stamped with the current uptime.
     */
    public void onPoll() {
        on_poll(mCppObj, TimePeriod.upTimeMs());
    }

    public void onPoll(long upTimeMs) {
        on_poll(mCppObj, upTimeMs);
    }

    public void onSensorCfgChanged(int sensorCfgCode) {
        on_sensor_cfg_changed(mCppObj, sensorCfgCode);
    }

    /**
     * The uptime is taken at the moment of the call; the three ints are passed through unchanged.
     */
    public void onWorkoutStateChanged(int workoutState, int energyUnit, int batterLevel) {
        on_workout_state_changed(mCppObj, TimePeriod.upTimeMs(), workoutState, energyUnit, batterLevel);
    }

    /**
     * @param callbackId as found in {@link CallbackId}
     */
    @Override
    public int putCruxResponseBytes(int callbackId, String payload, byte[] bytes) {
        // Only ANT ack bytes are forwarded to the parent. Every other id is ignored, and the
        // result is 0 in all cases.
        switch (callbackId) {
            case ON_SENSOR_SEND_ANT_ACK_DATA:
                mParent.onSendAntAckData(bytes);
                break;
        }
        return 0;
    }

    /**
     * @param callbackId as found in {@link CallbackId}
     */
    @Override
    public int putCruxResponseDouble(int callbackId, String payload, double value) {
        // Any cfg id shifted by the offset lands here and is dropped with 0.
        if (callbackId >= ON_CRUX_CFG_GET_VALUE_OFFSET) {
            // Cfg values are not handled here
            return 0;
        }

        switch (callbackId) {
            // Uses the type set by putCruxResponseInteger and the time set by putCruxResponseLong,
            // so those calls must come first. For example, type T, then uptime 5000, then value
            // 12.5 gives CruxInstantPacket(T, 5000, 12.5). If no type has arrived yet, the value
            // is dropped with a log.
            case ON_INSTANT_DATA_VALUE:
                if (mInstantDataType == null) {
                    Log.e(TAG, "putCruxResponseDouble mInstantDataType is null");
                    return 0;
                }
                mParent.onPacket(new CruxInstantPacket(mInstantDataType, mInstantUpTimeMs, value));
                break;
            // Same as the instant case, but it also carries the stored delta. For example, uptime
            // 8000, delta 1000 and value 0.3 give CruxDeltaPacket(type, 8000, 1000, 0.3).
            case ON_ACCUM_DATA_VALUE:
                if (mAccumDataType == null) {
                    Log.e(TAG, "putCruxResponseDouble mAccumDataType is null");
                    return 0;
                }
                mParent.onPacket(new CruxDeltaPacket(mAccumDataType, mAccumUpTimeMs, mAccumDeltaMs, value));
                break;

            case ON_RATE_ACCUM_DATA_RATE_VALUE: // Store this data since rate and associated accum are "sent together"
                mRateAccumRateValue = value;
                break;

            // Emits two packets that share the rate-accum uptime and delta: an instant packet for
            // the stored rate and a delta packet for this accum value. For example, rate 30,
            // uptime 10000, delta 1000 and accum 0.5 give Instant(rateType, 10000, 30) and
            // Delta(accumType, 10000, 1000, 0.5). Without a preceding rate call, the previous rate
            // (initially 0) is reused.
            case ON_RATE_ACCUM_DATA_ACCUM_VALUE:
                if (mRateAccumRateDataType == null) {
                    Log.e(TAG, "putCruxResponseDouble mRateAccumRateDataType is null");
                    return 0;
                }
                if (mRateAccumAccumDataType == null) {
                    Log.e(TAG, "putCruxResponseDouble mRateAccumAccumDataType is null");
                    return 0;
                }
                mParent.onPacket(new CruxInstantPacket(mRateAccumRateDataType, mRateAccumRateUpTimeMs, mRateAccumRateValue));
                mParent.onPacket(new CruxDeltaPacket(mRateAccumAccumDataType, mRateAccumRateUpTimeMs, mRateAccumRateDeltaMs, value));
                break;

            // These ids are not expected as doubles, so each one reaches Log.assert_. An id
            // outside every case falls through silently and still returns 0.
            case ON_INSTANT_DATA_DATA_TYPE:
            case ON_INSTANT_DATA_UP_TIME_MS:

            case ON_RATE_ACCUM_DATA_RATE_DATA_TYPE:
            case ON_RATE_ACCUM_DATA_ACCUM_DATA_TYPE:
            case ON_RATE_ACCUM_DATA_UP_TIME_MS:
            case ON_RATE_ACCUM_DATA_DELTA_MS:

            case ON_ACCUM_DATA_DATA_TYPE:
            case ON_ACCUM_DATA_UP_TIME_MS:
            case ON_ACCUM_DATA_DELTA_MS:

            case ON_SENSOR_EVENT_COMPLETE:
            case ON_SENSOR_SEND_ANT_ACK_DATA:
            case ON_CRUX_DEFN_GET_VALUE:
                Log.assert_(callbackId);
                break;

        }

        return 0;
    }

    /**
     * @param callbackId as found in {@link CallbackId}
     */
    @Override
    public int putCruxResponseDouble4(int callbackId, double a, double b,
                                      double c, double d) {

        // Here callbackId selects the meaning of a to d. For events, a holds the event code and b,
        // c and d hold its arguments.
        switch (callbackId) {
            case ON_SENSOR_EVENT_COMPLETE:
                // Each code is truncated to int. Codes 0 to 5, 7 and 8 are forwarded with b as the
                // second argument and no object.
                switch((int)a) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 7:
                    case 8: {
                        mParent.onCruxEvent((int)a, (int)b, null);
                        break;
                    }
                    // Code 6 is a battery report, and b selects its kind.
                    case 6: {
                        int battStatus = (int) b;
                        switch (battStatus) {
                            // Battery state of one component: level (0) or voltage (2)
                            case 0:
                            case 2:
                                // c names the component, which is built with 0 as its second
                                // argument, and d holds the reading.
                                int componentCode = (int) c;
                                double value = d;

                                SensorComponent component = new SensorComponent(componentCode, 0);

                                final HashMap<SensorComponent, BatteryLevel> batteryLevels = new HashMap<>();
                                final HashMap<SensorComponent, Float> batteryVoltages = new HashMap<>();
                                // Exactly one map gets an entry and the other stays empty. For
                                // example, status 2, c 1 and d 3.9 put 3.9f under component 1 in
                                // the voltages map only.
                                if (battStatus == 2) {
                                    batteryVoltages.put(component, (float) value);
                                } else {
                                    // The level code is d truncated to int, so 2.0 becomes
                                    // fromCode(2).
                                    BatteryLevel batteryLevel = BatteryLevel.fromCode((int) value);
                                    batteryLevels.put(component, batteryLevel);
                                }

                                // Both maps are wrapped read-only before they go to the parent.
                                mParent.onPacket(new BatteryStatePacket(1, new ReadOnlyHashMap<>(batteryLevels), new ReadOnlyHashMap<>(batteryVoltages)));
                                break;
                            case 1: // Battery percent
                                // The value is truncated, not rounded: d of 87.6 is sent as 87.
                                int percent = (int) d;
                                mParent.onPacket(new BatteryPercentPacket(percent));
                                break;
                        }
                        break;
                    }
                    // Code 9 is forwarded only when b is 0, with c truncated and boxed as the
                    // event object. Any other b is dropped.
                    case 9: {
                        int provideCode = (int) b;
                        switch (provideCode) {
                            case 0:
                                mParent.onCruxEvent((int) a, provideCode, (int) c);
                                break;
                        }
                        break;
                    }
                    // Unknown event codes, like unknown battery kinds above, are ignored without
                    // logging.
                    default:
                        break ;
                }
                break;
            case ON_CRUX_DEFN_GET_VALUE:
                // It logs, then replies to the native object through set_crux_defn_value with
                // fixed arguments instead of a looked-up value.
                Log.e(TAG, "onGetCruxDefnValue no callback");
                set_crux_defn_value(mCppObj, 4, 0, 0);
                break;

            // The data ids never arrive in four-double form, so each one asserts.
            case ON_RATE_ACCUM_DATA_RATE_DATA_TYPE:
            case ON_RATE_ACCUM_DATA_ACCUM_DATA_TYPE:
            case ON_RATE_ACCUM_DATA_UP_TIME_MS:
            case ON_RATE_ACCUM_DATA_DELTA_MS:
            case ON_RATE_ACCUM_DATA_RATE_VALUE:
            case ON_RATE_ACCUM_DATA_ACCUM_VALUE:
            case ON_ACCUM_DATA_DATA_TYPE:
            case ON_ACCUM_DATA_UP_TIME_MS:
            case ON_ACCUM_DATA_DELTA_MS:
            case ON_ACCUM_DATA_VALUE:
            case ON_SENSOR_SEND_ANT_ACK_DATA:
            case ON_INSTANT_DATA_DATA_TYPE:
            case ON_INSTANT_DATA_UP_TIME_MS:
            case ON_INSTANT_DATA_VALUE:
                Log.assert_(callbackId);
                break;
        }

        return 0;
    }

    /**
     * @param callbackId as found in {@link CallbackId}
     */
    @Override
    public int putCruxResponseInteger(int callbackId, String payload, int value) {
        // The integer form carries only data-type codes. They are mapped by CruxDataType.fromCode
        // and stored until the matching value call uses them. Every other listed id asserts.
        switch (callbackId) {
            case ON_INSTANT_DATA_DATA_TYPE: {
                mInstantDataType = CruxDataType.fromCode(value);
                break;
            }
            case ON_ACCUM_DATA_DATA_TYPE: {
                mAccumDataType = CruxDataType.fromCode(value);
                break;
            }
            case ON_RATE_ACCUM_DATA_RATE_DATA_TYPE: {
                mRateAccumRateDataType = CruxDataType.fromCode(value);
                break;
            }
            case ON_RATE_ACCUM_DATA_ACCUM_DATA_TYPE: {
                mRateAccumAccumDataType = CruxDataType.fromCode(value);
                break;
            }

            case ON_INSTANT_DATA_UP_TIME_MS:
            case ON_INSTANT_DATA_VALUE:

            case ON_ACCUM_DATA_UP_TIME_MS:
            case ON_ACCUM_DATA_DELTA_MS:
            case ON_ACCUM_DATA_VALUE:

            case ON_RATE_ACCUM_DATA_UP_TIME_MS:
            case ON_RATE_ACCUM_DATA_DELTA_MS:
            case ON_RATE_ACCUM_DATA_RATE_VALUE:
            case ON_RATE_ACCUM_DATA_ACCUM_VALUE:

            case ON_SENSOR_EVENT_COMPLETE:
            case ON_SENSOR_SEND_ANT_ACK_DATA:
            case ON_CRUX_DEFN_GET_VALUE:
                Log.assert_(callbackId);
                break;
        }
        return 0;
    }

    /**
     * @param callbackId as found in {@link CallbackId}
     */
    @Override
    public int putCruxResponseLong(int callbackId, String payload, long value) {
        // The long form carries only uptimes and deltas. The rate-accum pair is shared by both
        // packets emitted when the accum value arrives.
        switch (callbackId) {
            case ON_RATE_ACCUM_DATA_UP_TIME_MS:
                mRateAccumRateUpTimeMs = value;
                break;
            case ON_RATE_ACCUM_DATA_DELTA_MS:
                mRateAccumRateDeltaMs = value;
                break;

            case ON_ACCUM_DATA_UP_TIME_MS:
                mAccumUpTimeMs = value;
                break;
            case ON_ACCUM_DATA_DELTA_MS:
                mAccumDeltaMs = value;
                break;
            case ON_INSTANT_DATA_UP_TIME_MS:
                mInstantUpTimeMs = value;
                break;

            case ON_RATE_ACCUM_DATA_RATE_DATA_TYPE:
            case ON_RATE_ACCUM_DATA_ACCUM_DATA_TYPE:
            case ON_RATE_ACCUM_DATA_RATE_VALUE:
            case ON_RATE_ACCUM_DATA_ACCUM_VALUE:

            case ON_ACCUM_DATA_DATA_TYPE:
            case ON_ACCUM_DATA_VALUE:

            case ON_INSTANT_DATA_DATA_TYPE:
            case ON_INSTANT_DATA_VALUE:

            case ON_SENSOR_EVENT_COMPLETE:
            case ON_SENSOR_SEND_ANT_ACK_DATA:
            case ON_CRUX_DEFN_GET_VALUE:
                Log.assert_(callbackId);
                break;
        }

        return 0;
    }

    /**
     * @param callbackId as found in {@link CallbackId}
     */
    @Override
    public int putCruxResponseVoid(int callbackId, String payload) {
        // No id carries a void response, so every listed id asserts.
        switch (callbackId) {
            case ON_ACCUM_DATA_DATA_TYPE:
            case ON_ACCUM_DATA_UP_TIME_MS:
            case ON_ACCUM_DATA_DELTA_MS:
            case ON_ACCUM_DATA_VALUE:

            case ON_RATE_ACCUM_DATA_RATE_DATA_TYPE:
            case ON_RATE_ACCUM_DATA_ACCUM_DATA_TYPE:
            case ON_RATE_ACCUM_DATA_UP_TIME_MS:
            case ON_RATE_ACCUM_DATA_DELTA_MS:
            case ON_RATE_ACCUM_DATA_RATE_VALUE:
            case ON_RATE_ACCUM_DATA_ACCUM_VALUE:

            case ON_INSTANT_DATA_DATA_TYPE:
            case ON_INSTANT_DATA_UP_TIME_MS:
            case ON_INSTANT_DATA_VALUE:

            case ON_CRUX_DEFN_GET_VALUE:
            case ON_SENSOR_EVENT_COMPLETE:
            case ON_SENSOR_SEND_ANT_ACK_DATA:
                Log.assert_(callbackId);
                break;
        }

        return 0;
    }

    /**
     * Staging state written by the integer, long and double responses and read when a value id
     * arrives. Nothing resets it after a packet is sent, so a later value reuses the old type and
     * times unless new ones arrive first.
     */
    private CruxDataType mInstantDataType = null;
    private long mInstantUpTimeMs = 0;

    private long mRateAccumRateUpTimeMs = 0;
    private long mRateAccumRateDeltaMs = 0;
    private CruxDataType mRateAccumRateDataType = null;
    private CruxDataType mRateAccumAccumDataType = null;
    private double mRateAccumRateValue = 0;

    private long mAccumUpTimeMs = 0;
    private long mAccumDeltaMs = 0;
    private CruxDataType mAccumDataType = null;

    /**
     * Register and deregister pass the lock name straight to the native object, which matches them
     * by that name.
     */
    public void radar_deregisterWakeLock(String lockName) {
        radar_deregister_wake_lock(mCppObj, lockName);
    }

    /**
     * A zero handle from radar_clone_target means there is no target at that index and yields
     * null. Any non-zero handle is wrapped in a new CruxBikeRadarTarget.
     */
    public CruxBikeRadarTarget radar_getBikeRadarTarget(int index) {
        long cppObjBikeRadarTarget = radar_clone_target(mCppObj, index);
        if (cppObjBikeRadarTarget != 0) {
            return new CruxBikeRadarTarget(cppObjBikeRadarTarget);
        } else {
            return null;
        }
    };

    public void radar_registerWakeLock(String lockName) {
        radar_register_wake_lock(mCppObj, lockName);
    }

    public void radar_requestShutdown() {
        radar_request_shutdown(mCppObj);
    }

    public void setCruxCapabilityCallback(CruxCapabilityCallback callback) {

    }

    /**
     * Sends the state's numeric code along with the current uptime.
     */
    public void setConnectionState(SensorConnectionState sensorConnectionState) {
        set_connection_state(mCppObj, TimePeriod.upTimeMs(), sensorConnectionState.getCode());
    }

    @Override
    public String TAG() {
        return TAG;
    }

    /**
     * Frees the native object for the handle it is given, which is the one set up through
     * initCppObj.
     */
    @Override
    public void onDestroyCppObj(long cppObj) {
        destroy_cpp_obj(cppObj);
    }

    /**
     * Each native method takes the object handle as its first argument.
     */
    private native void set_connection_state(long cppObj, long currUptimeMs, final int state);

    private native void radar_register_wake_lock(long cppObj, String lockName);

    private native void radar_deregister_wake_lock(long cppObj, String lockName);

    private native void radar_request_shutdown(long cppObj);

    private native long radar_clone_target(long cppObj, int targetIdx);

    private native void set_crux_defn_value(long cppObj, int defn, long ts, float value);

    private native boolean send_start_manual_zero_calibration(long cppObj, long upTimeMs);

    private native void on_workout_state_changed(long cppObj, long upTimeMs, final int state, int a, int b);

    private native void on_sensor_cfg_changed(long cppObj, int sensorId);

    private native void on_poll(long cppObj, long upTimeMs);

    private native int get_manual_zero_calibration_result(long cppObj);

    private native int get_value_int(long cppObj, int id);

    private native double get_value_double(long cppObj, int id);

    private native void add_packet_ant(long cppObj, int deviceType, long timestamp, byte[] dataBytes, int length);

    private native void destroy_cpp_obj(long cppObj);

    /**
     * Returns the handle that the constructor passes to initCppObj.
     */
    private native long create_cpp_obj(int antDeviceId);
}
