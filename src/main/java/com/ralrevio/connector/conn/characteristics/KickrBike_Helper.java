/*
 * Caches the configuration and health data that a KICKR bike reports on its bike control point,
 * and passes each reply on to registered listeners. When the device connects and feature flag 22
 * is on, onDeviceConnected registers the KickrBike capability and sends five get requests. Their
 * replies, and health updates, come back through processPacket. processPacket stores known values
 * in ML while holding its monitor, then calls a notify method. Each notify method posts a Runnable
 * to mCallbackHandler, so listeners run later on that handler's thread rather than on the thread
 * that processed the packet.
 */
package com.ralrevio.connector.conn.characteristics;

import com.ralrevio.common.log.Log;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.KickrBike;
import com.ralrevio.connector.capabilities.KickrBike.HealthData;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.bcp.BCPE_HealthDataPacket;
import com.ralrevio.connector.packets.bcp.BCPR_BikeConfigPacket;
import com.ralrevio.connector.packets.bcp.BCPR_GetHealthDataPacket;
import com.ralrevio.connector.util.Features;
import com.ralrevio.crux.data_types.CruxBikeGearCfg;
import com.ralrevio.crux.product_specific.kickr_bike.CruxKickrBikeBrakeLocation;
import com.ralrevio.crux.product_specific.kickr_bike.CruxKickrBikeShiftingCfgType;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * A helper class to handle KICKR bike specific control point communication.
 */
public class KickrBike_Helper extends ControlPointHelper {

    private static final String TAG = "KickrBike_Helper";

    /**
     * Last known bike state. processPacket only writes these fields while synchronized on the ML
     * instance, so readers should take the same lock to see a consistent set.
     */
    public class MustLock {

        /**
         * Stays UNKNOWN until a 307 reply carries a known brake location; a later UNKNOWN reply
         * never resets it.
         */
        public int brakeLocation = CruxKickrBikeBrakeLocation.UNKNOWN;

        public int shiftingType = CruxKickrBikeShiftingCfgType.UNKNOWN;

        public CruxBikeGearCfg gearCfgFront;

        public CruxBikeGearCfg gearCfgRear;

        /**
         * Null until the first accepted 311 reply or the first 312 update; after that it is
         * replaced by the newest packet object.
         */
        public KickrBike.HealthData healthData;

        private MustLock() {
        }
    }

    public final MustLock ML = new MustLock();

    /**
     * Raw set whose elements are cast to KickrBike.Listener when notifying. Copy-on-write lets the
     * callback thread iterate while listeners are added or removed elsewhere.
     */
    public final CopyOnWriteArraySet mListeners;

    public KickrBike_Helper(ControlPointHelper.Observer observer) {
        super(observer, BTLECharacteristic.Type.WAHOO_BIKE_CONTROL_POINT);
        mListeners = new CopyOnWriteArraySet<>();
    }

    @Override
    public void processPacket(Packet packet) {
        switch (packet.getPacketType()) {
            case 307:
                BCPR_BikeConfigPacket bikeCfgDataPkt = (BCPR_BikeConfigPacket) packet;
                synchronized (ML) {
                    // Each field is overwritten only when the reply holds a known value. A reply
                    // that leaves a field UNKNOWN or null keeps what was stored before.
                    final int brakeLocation = bikeCfgDataPkt.getBrakeLocation();
                    if (brakeLocation != CruxKickrBikeBrakeLocation.UNKNOWN) {
                        ML.brakeLocation = brakeLocation;
                    }

                    final int shiftingType = bikeCfgDataPkt.getShiftingCfgType();
                    if (shiftingType != CruxKickrBikeShiftingCfgType.UNKNOWN) {
                        ML.shiftingType = shiftingType;
                    }

                    final CruxBikeGearCfg frontCfg = bikeCfgDataPkt.getGearCfgFront();
                    if (frontCfg != null) {
                        ML.gearCfgFront = frontCfg;
                    }

                    final CruxBikeGearCfg rearCfg = bikeCfgDataPkt.getGearCfgRear();
                    if (rearCfg != null) {
                        ML.gearCfgRear = rearCfg;
                    }
                    // Listeners get this packet's raw values, including UNKNOWN or null, not the
                    // merged state held in ML.
                    notifyBikeConfigDataResponse(
                            bikeCfgDataPkt.getEventType(),
                            brakeLocation, shiftingType, frontCfg, rearCfg);
                }
                break;
            case 311:
                BCPR_GetHealthDataPacket healthDataPacket = (BCPR_GetHealthDataPacket) packet;
                // If shifter variant 1 reads 0xffff, ML.healthData stays as it was and listeners
                // get status 4 with null. Otherwise the packet is stored and sent with status 3.
                if (healthDataPacket.getShifterVariant(1) != 0xffff) {
                    synchronized (ML) {
                        ML.healthData = healthDataPacket;
                        notifyGetHealthData(
                                3,
                                healthDataPacket);
                    }
                } else {
                    notifyGetHealthData(
                            4,
                            null);
                }
                break;
            case 312:
                // Update packets have no variant check: they always replace the stored health data
                // and notify with status 0.
                BCPE_HealthDataPacket healthDataUpdate = (BCPE_HealthDataPacket) packet;
                synchronized (ML) {
                    ML.healthData = healthDataUpdate;
                    notifyGetHealthData(
                            0,
                            healthDataUpdate);
                }
                break;
        }
    }

    //
    // Get
    //

    public void sendGetBrakeLocation() {
        // The four config getters all pass 307 as the expected response type. They differ only in
        // the encoded request and the last argument to executeWriteCommand.
        Log.d(TAG, "sendGetBrakeLocation");
        executeWriteCommand(
                BCPR_BikeConfigPacket.encodeGetBrakeLocation(),
                307,
                1);
    }

    public void sendGetShiftingCfgType() {
        Log.d(TAG, "sendGetShiftingCfgType");
        executeWriteCommand(
                BCPR_BikeConfigPacket.encodeGetShiftingCfgTypeConfig(),
                307,
                2);
    }

    public void sendGetGearCfgFront() {
        Log.d(TAG, "sendGetGearCfgFront");
        executeWriteCommand(
                BCPR_BikeConfigPacket.encodeGetGearCfgFront(),
                307,
                3);
    }

    public void sendGetGearCfgRear() {
        Log.d(TAG, "sendGetGearCfgRear");
        executeWriteCommand(
                BCPR_BikeConfigPacket.encodeGetGearCfgRear(),
                307,
                4);
    }

    public void sendGetHealthData() {
        Log.d(TAG, "sendGetHealthData");
        // Uses the two-argument form, passing 311 as the expected response type that processPacket
        // handles.
        executeWriteCommand(
                BCPR_GetHealthDataPacket.encode(),
                311
        );
    }


    //
    // ControlPointHelper
    //

    @Override
    public void clearListeners() {
        mListeners.clear();
    }

    @Override
    public void onDeviceConnected() {
        super.onDeviceConnected();

        // With flag 22 off, super.onDeviceConnected has already run, but no capability is
        // registered and no requests are sent.
        if (!Features.isEnabled(22)) {
            return;
        }
        registerCapability(Capability.CapabilityType.KickrBike);

        // Replies to these requests arrive later through processPacket, which fills ML field by
        // field.
        sendGetBrakeLocation();
        sendGetShiftingCfgType();
        sendGetGearCfgFront();
        sendGetGearCfgRear();
        sendGetHealthData();
    }

    /**
     * Logs the status and data, then posts delivery to all listeners. The parameters are final
     * because the posted Runnable captures them.
     */
    public final void notifyGetHealthData(final int status,
                                          final KickrBike.HealthData healthData) {
        Log.v(TAG, "notifyGetHealthData",
                status, healthData);

        // Skips posting a Runnable when nobody is listening.
        if (mListeners.isEmpty()) {
            return;
        }
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                // The iterator is created when the Runnable runs, not when it is posted. A
                // listener added in between is therefore also called.
                Iterator iterator = mListeners.iterator();
                while (iterator.hasNext()) {
                    ((KickrBike.Listener) iterator.next()).onGetHealthData(status, healthData);
                }
            }
        });
    }

    /**
     * Same posting pattern as notifyGetHealthData. eventType comes straight from the packet and is
     * passed through without being checked.
     */
    public final void notifyBikeConfigDataResponse(final int eventType,
                                                   final int brakeLocation,
                                                   final int shiftingType,
                                                   final CruxBikeGearCfg gearCfgFront,
                                                   final CruxBikeGearCfg gearCfgRear) {
        Log.v(TAG, "notifyBikeConfigDataResponse",
                brakeLocation, shiftingType, gearCfgFront, gearCfgRear);

        if (mListeners.isEmpty()) {
            return;
        }
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                Iterator iterator = mListeners.iterator();
                while (iterator.hasNext()) {
                    ((KickrBike.Listener) iterator.next()).onBikeConfigResponse(eventType, brakeLocation, shiftingType, gearCfgFront, gearCfgRear);
                }
            }
        });
    }
}
