/*
 * Connects an ANT+ speed, cadence or combined speed-and-cadence sensor through the ANT+ plugin:
 * requestAccess asks for a speed-distance and/or a cadence plugin connection according to
 * mHasSpeed and mHasCadence. Each access-result receiver hands the result to onRequestAccessResult
 * and, given a non-null pcc, subscribes a raw-data receiver. That receiver turns readings into
 * CSCM_Packet objects and sends them through processPacket to the CSCM_Helper registered in
 * init(). For a combined sensor the cadence request is deferred: requestAccess stores the device
 * number in ML.pendingAccessDeviceNumber, and the speed result receiver makes the cadence request
 * and clears the number, both under the ML lock.
 */
package com.ralrevio.connector.conn.devices.ant;

import android.content.Context;

import com.dsi.ant.plugins.antplus.pcc.AntPlusBikeCadencePcc;
import com.dsi.ant.plugins.antplus.pcc.AntPlusBikeSpeedDistancePcc;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.ralrevio.common.log.Log;
import com.ralrevio.connector.conn.characteristics.CSCM_Helper;
import com.ralrevio.connector.conn.connections.params.ANTConnectionParams;
import com.ralrevio.connector.conn.devices.BaseDevice;
import com.ralrevio.connector.packets.cpm_csc.cscm.CSCM_Packet;

import java.math.BigDecimal;
import java.util.EnumSet;

/**
 * Complicated class that deals only with ANT devices that have:
 * 
 * <pre>
 * - Speed 
 * OR
 * - Cadence 
 * OR
 * - Speed and Cadence
 * </pre>
 */
public abstract class ANTDeviceBaseSpeedCadence extends ANTDevice {

    public ANTDeviceBaseSpeedCadence(Context context, ANTConnectionParams connectionParams, BaseDevice.Observer observer, boolean hasSpeed,
            boolean hasCadence) {
        super(context, connectionParams, observer, true);
        mHasSpeed = hasSpeed;
        mHasCadence = hasCadence;
    }

    public final boolean mHasSpeed;

    public final boolean mHasCadence;

    /**
     * Holds state that every access in this class reads or writes while synchronized on ML, its
     * only instance; the private constructor keeps other classes from creating one.
     */
    public class MustLock {

        /**
         * For combined speed and cadence sensors the AntPlusBikeCadencePcc access is requested
         * from within the onResultReceived() of the AntPlusBikeSpeedDistancePcc, once the speed
         * data event has been subscribed. Holds the device number of that pending request, or -1.
         */
        public int pendingAccessDeviceNumber = -1;

        private MustLock() {}
    }

    public final MustLock ML = new MustLock();

    @Override
    public void init() {
        super.init();
        registerHelper(new CSCM_Helper(getHelperObserver()));
    }

    @SuppressWarnings("deprecation")
    @Override
    public void requestAccess(Context context) {

        final boolean combined = mHasSpeed && mHasCadence;
        final int deviceNumber = getDeviceNumber();

        synchronized (ML) {

            // Cleared first so that a number left by an earlier call whose speed result never came
            // is not reused; it is set again below only for combined sensors.
            ML.pendingAccessDeviceNumber = -1;

            if (mHasSpeed) {
                Log.i(TAG(), ">> PCC requestAccess AntPlusBikeSpeedDistancePcc");
                AntPlusBikeSpeedDistancePcc.requestAccess(context, deviceNumber, // Device 
                        0,
                        combined, // Receive combined data 
                        mSpeedPluginAccessResultReceiver, // Receives result code 
                        mDeviceStateChangeReceiver); // Connection state updates
            }

            // The number is stored inside the same lock as the speed request, so if the speed
            // result arrives on another thread first, its synchronized block waits until the
            // pending number is set.
            if (combined) {
                // Wait from within the onResultReceived() of the AntPlusBikeSpeedDistancePcc
                ML.pendingAccessDeviceNumber = deviceNumber;
            } else if (mHasCadence) {
                Log.i(TAG(), ">> PCC requestAccess AntPlusBikeCadencePcc");
                AntPlusBikeCadencePcc.requestAccess(context, deviceNumber, // Device 
                        0,
                        false, // Receive combined data 
                        mCadencePluginAccessResultReceiver, // Receives result code 
                        mDeviceStateChangeReceiver); // Connection state updates
            }
        }
    }

    /**
     * Ignores every state change. The deferred cadence request of a combined sensor uses it, which
     * leaves state updates to the speed request's mDeviceStateChangeReceiver.
     */
    public static final AntPluginPcc.IDeviceStateChangeReceiver DEVICE_STATE_CHANGE_RCVER_STUB = new AntPluginPcc.IDeviceStateChangeReceiver() {

        @Override
        public void onDeviceStateChange(DeviceState deviceState) {
        }
    };

    /**
     * Converts raw speed data into CSCM packets.
     */
    public final AntPlusBikeSpeedDistancePcc.IRawSpeedAndDistanceDataReceiver mRawSpeedAndDistanceDataReceiver = new AntPlusBikeSpeedDistancePcc.IRawSpeedAndDistanceDataReceiver() {
        @Override
        public void onNewRawSpeedAndDistanceData(long estTimestamp, EnumSet eventFlags,
                                                 BigDecimal absoluteDistanceMeters, long cumulativeDistanceCount) {

            if (absoluteDistanceMeters == null) {
                return;
            }

            // Metres are scaled by 1024 and truncated, so 2.5 m becomes 2560. A null distance
            // returns before this with no packet. Values above about 2,097,152 m exceed int range,
            // and the cast clamps them to Integer.MAX_VALUE.
            final int cumulativeDistance = (int) (absoluteDistanceMeters.doubleValue() * 1024);
            // Speed packets fill only the last two constructor arguments, the cumulative count and
            // the scaled distance, and leave the cadence pair null.
            final CSCM_Packet packet = new CSCM_Packet(null, null, cumulativeDistanceCount, cumulativeDistance);

            processPacket(packet);
        }
    };

    /**
     * Converts raw cadence data into CSCM packets.
     */
    public final AntPlusBikeCadencePcc.IRawCadenceDataReceiver mRawCadenceDataReceiver = new AntPlusBikeCadencePcc.IRawCadenceDataReceiver() {
        @Override
        public void onNewRawCadenceData(long estTimestamp,
                                        EnumSet eventFlags,
                                        BigDecimal cadenceRevolutionCount,
                                        long cumulativeCadenceRevolutionCount) {

            if (cadenceRevolutionCount == null) {
                return;
            }

            // Uses the same 1024 scaling as distance, so 3.25 revolutions becomes 3328; a null
            // count returns before this.
            final int cumulativeCadence = (int) (cadenceRevolutionCount.doubleValue() * 1024);
            // The long revolution count is narrowed to int, keeping its low 32 bits, and the speed
            // pair stays null.
            final CSCM_Packet packet = new CSCM_Packet((int) cumulativeCadenceRevolutionCount, cumulativeCadence, null, null);

            processPacket(packet);
        }
    };

    /**
     * Serves both the cadence-only request and the deferred cadence request of a combined sensor;
     * a null result is logged and dropped without calling onRequestAccessResult.
     */
    public final AntPluginPcc.IPluginAccessResultReceiver<AntPlusBikeCadencePcc> mCadencePluginAccessResultReceiver = new AntPluginPcc.IPluginAccessResultReceiver<AntPlusBikeCadencePcc>() {

        @Override
        public void onResultReceived(AntPlusBikeCadencePcc pcc, RequestAccessResult requestAccessResult,
                DeviceState deviceState) {
            Log.i(TAG(), "<< PCC onResultReceived", requestAccessResult, deviceState);
            if (requestAccessResult == null) {
                Log.e(TAG(), "onResultReceived requestAccessResult null");
                return;
            }

            onRequestAccessResult(pcc, requestAccessResult, deviceState);

            if (pcc != null) {
                Log.d(TAG(), ">> PCC subscribeRawCadenceDataEvent");
                pcc.subscribeRawCadenceDataEvent(mRawCadenceDataReceiver);
            } else {
                Log.e(TAG(), "onResultReceived antPlusBikeCadencePcc null");
            }
        }
    };

    /**
     * Receives the speed access result and, for combined sensors, requests the pending cadence access.
     */
    public final AntPluginPcc.IPluginAccessResultReceiver<AntPlusBikeSpeedDistancePcc> mSpeedPluginAccessResultReceiver = new AntPluginPcc.IPluginAccessResultReceiver<AntPlusBikeSpeedDistancePcc>() {

        @Override
        public void onResultReceived(AntPlusBikeSpeedDistancePcc pcc, RequestAccessResult requestAccessResult,
                DeviceState deviceState) {
            Log.i(TAG(), "<< PCC onResultReceived", requestAccessResult, deviceState);
            if (requestAccessResult == null) {
                Log.e(TAG(), "onResultReceived requestAccessResult null");
                return;
            }

            onRequestAccessResult(pcc, requestAccessResult, deviceState);

            // Checked and cleared under ML so that it pairs with the value requestAccess stores.
            synchronized (ML) {
                if (pcc != null) {
                    Log.d(TAG(), ">> PCC subscribeRawSpeedAndDistanceDataEvent");
                    pcc.subscribeRawSpeedAndDistanceDataEvent(mRawSpeedAndDistanceDataReceiver);

                    if (ML.pendingAccessDeviceNumber != -1) {

                        // The cadence access of a combined sensor is only requested once the
                        // speed data event has been subscribed.

                        Log.i(TAG(), "onResultReceived pendingAccessDeviceNumber found", ML.pendingAccessDeviceNumber);

                        // The device's own context is used because requestAccess does not keep the
                        // context it was given.
                        final Context context = getContext();

                        Log.i(TAG(), ">> PCC requestAccess AntPlusBikeCadencePcc");
                        AntPlusBikeCadencePcc.requestAccess(context, ML.pendingAccessDeviceNumber, // Device 
                                0,
                                true, // Receive combined data 
                                mCadencePluginAccessResultReceiver, // Receives result code 
                                DEVICE_STATE_CHANGE_RCVER_STUB); // Connection state updates
                    }

                } else {
                    Log.e(TAG(), "onResultReceived antPlusBikeSpeedPcc null");
                }

                // Cleared whether or not the speed pcc was obtained, so each requestAccess makes
                // at most one deferred cadence request, and none when speed access gave no pcc.
                ML.pendingAccessDeviceNumber = -1;
            }
        }
    };
}
