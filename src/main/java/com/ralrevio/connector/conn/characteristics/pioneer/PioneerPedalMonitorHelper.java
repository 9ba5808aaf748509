/*
 * Turns decoded ANT packets from one pedal-monitor sensor into listener callbacks, and sends the
 * sensor a few acknowledged requests. processPacket dispatches on the packet type. Setting
 * responses update state and notify listeners, payload types 296, 297 and 298 form a three-part
 * blob that ends in one PioneerPedalMonitor.Data, and type 299 reports coasting. Mutable state
 * lives in the single MustLock instance ML, which the methods lock before writing it.
 * Notifications are posted to mCallbackHandler rather than called inline, and onDeviceConnected
 * and onDeviceNotConnected open and close a session.
 */
package com.ralrevio.connector.conn.characteristics.pioneer;

import com.ralrevio.common.datatypes.AngularSpeed;
import com.ralrevio.common.datatypes.Power;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.Log;
import com.ralrevio.common.log.ToString;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.pioneer.PioneerPedalMonitor;
import com.ralrevio.connector.conn.characteristics.ANTHelper;
import com.ralrevio.connector.conn.connections.params.ANTSensorType;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.ppm.PPM_AutoZeroModeCodec;
import com.ralrevio.connector.packets.ppm.PPM_CrankLengthCodec;
import com.ralrevio.connector.packets.ppm.PPM_MagnetCalibModeCodec;
import com.ralrevio.connector.packets.ppm.PPM_MagnetStatusCodec;
import com.ralrevio.connector.packets.ppm.PPM_ManualZeroCodec;
import com.ralrevio.connector.packets.ppm.PPM_PedalMonitorCodec;
import com.ralrevio.connector.packets.ppm.PPM_SensorModeCodec;

import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Receives packets through processPacket and registers the PioneerPedalMonitor capability on
 * connect; one instance serves the one sensor identified by mAntSensorType.
 */
public final class PioneerPedalMonitorHelper extends ANTHelper implements Capability {

    /**
     * Built once from the sensor type's short name; used as the log tag and returned by toString.
     */
    public final String TAG;

    /**
     * Holds the mutable fields shared by packet processing and the setters; writers lock the ML
     * instance first, and the private constructor leaves ML as the only instance.
     */
    public static class MustLock {
        /**
         * Latest auto-zero GetRsp, replaced on each packet of type 287.
         */
        public PPM_AutoZeroModeCodec.GetRsp autoZeroMode_GetRsp;

        /**
         * Previous manual-zero result; case 285 compares each new response with it so that only
         * changes are notified. It is null until the first response.
         */
        public PioneerPedalMonitor.ManualZeroCalibrationResult manualZeroResult;

        // Blob State
        public int lastBlobId = -1;
        /**
         * The blob being assembled and the last part of it accepted (0, 1 or 2); starting at -1
         * means the first packet 0 is always accepted and a leading packet 1 or 2 is rejected.
         */
        public int lastBlobPacketId = -1;

        /**
         * Parts 0 and 1 of the current blob, kept because packet 1 needs part 0's normal bytes and
         * packet 2 needs part 1's tangential bytes plus part 0's torque, cadence and efficiency.
         */
        public PPM_PedalMonitorCodec.PPM_PayloadPacket0 p0;
        public PPM_PedalMonitorCodec.PPM_PayloadPacket1 p1;

        // Normal State
        public int magnetStatus = 2;
        /**
         * These defaults (status 2, mode 0, sensor mode 255 below) are the same values
         * onDeviceNotConnected restores.
         */
        public int magnetCalibMode = 0;
        /**
         * Turn count read from packet 0 while the mode is 2 or 3; setMagnetCalibrationMode resets
         * it on a change into modes 255, 0, 1, 2, 4 or 5 but not into 3, so the count survives the
         * move from 2 to 3.
         */
        public int magnetCalibTurns;

        public int sensorMode = 255;

        /**
         * Most recent assembled blob, replaced after each complete packet 2 and set to null by a
         * coasting packet.
         */
        public PioneerPedalMonitor.Data data;

        /**
         * Twelve normal components decoded from nibbles in packets 0 and 1; allocated on first use
         * and then overwritten in place for every blob.
         */
        public float[] normalComponents;
        /**
         * Twelve tangential components unpacked from 7-bit fields in packets 1 and 2; also
         * allocated once and reused.
         */
        public float[] tangentialComponents;

        private MustLock() {}
    }

    /**
     * Passed to most listener callbacks so that listeners can tell sensors apart.
     */
    public final ANTSensorType mAntSensorType;

    /**
     * The copy-on-write set lets each posted Runnable iterate a snapshot while listeners are added
     * or removed on other threads.
     */
    public final CopyOnWriteArraySet<PioneerPedalMonitor.Listener> mListeners = new CopyOnWriteArraySet<>();

    public final MustLock ML = new MustLock();

    /**
     * getShortName is called on antSensorType, so it must not be null.
     */
    public PioneerPedalMonitorHelper(ANTSensorType antSensorType, Observer observer) {
        super(observer);
        mAntSensorType = antSensorType;
        TAG = "PioneerPedalMonitorHelper:" + antSensorType.getShortName();
    }

    @Override
    public String toString() {
        return TAG;
    }

    @Override
    public void clearListeners() {
        // Runnables that were already posted read the set when they run, so after this they reach
        // no one.
        mListeners.clear();
    }

    @Override
    public void onDeviceConnected() {
        Log.v(TAG, "onDeviceConnected");
        super.onDeviceConnected();

        // Registers the capability, then sends three acknowledged requests; the sensor-mode and
        // magnet-status replies come back through processPacket as GetRsp packets.
        registerCapability(Capability.CapabilityType.PioneerPedalMonitor);

        sendGetSensorMode();
        // A successful send sets mode 5 and a failed one sets mode 0; a later packet of type 290
        // that arrives in mode 5 moves the mode to 0.
        sendExitMagnetCalibMode(false);    // Always exit calibration mode on connect
        sendGetMagnetStatus();

        // Posted after any mode-change notification that the steps above queued from this thread.
        notifyConnectionStateChanged(true);
    }

    @Override
    public void onDeviceNotConnected() {
        Log.v(TAG, "onDeviceNotConnected");
        super.onDeviceNotConnected();

        // Restores the MustLock defaults. The status and sensor-mode setters always notify, and
        // the calibration setter notifies only if the mode was not already 0.
        setSensorMode(255);
        setMagnetCalibrationMode(0);
        setMagnetStatus(2);

        notifyConnectionStateChanged(false);
    }

    @Override
    public void processPacket(Packet packet) {
        // Each type is cast to the codec class it implies, so a packet whose class does not match
        // its type throws ClassCastException; types not listed are ignored.
        final int packetType = packet.getPacketType();
        switch (packetType) {
            case 287:
                Log.v(TAG, "processPacket", packet);
                final PPM_AutoZeroModeCodec.GetRsp azRsp = (PPM_AutoZeroModeCodec.GetRsp) packet;
                synchronized (ML) {
                    ML.autoZeroMode_GetRsp = azRsp;
                }
                // The stored copy is written under the lock, but the notification is built from
                // the packet's own flags and posted outside the lock.
                notifyAutoZeroMode(azRsp.isAutoZeroModeSupported(),
                                   azRsp.isInAutoZeroMode());
                break;
            case 288:
                Log.v(TAG, "processPacket", packet);
                break;
            case 294:
                Log.v(TAG, "processPacket", packet);
                final PPM_CrankLengthCodec.GetRsp clsp = (PPM_CrankLengthCodec.GetRsp) packet;
                // Crank length in millimetres goes straight to listeners and is not stored.
                notifyCrankLength(clsp.getCrankLengthMm());
                break;
            case 286:
                Log.v(TAG, "processPacket", packet);
                break;

            case 285:
                Log.v(TAG, "processPacket", packet);
                final PPM_ManualZeroCodec.Rsp mzrsp = (PPM_ManualZeroCodec.Rsp) packet;
                final PioneerPedalMonitor.ManualZeroCalibrationResult oldResult;
                final PioneerPedalMonitor.ManualZeroCalibrationResult newResult;
                synchronized (ML) {
                    oldResult = ML.manualZeroResult;
                    ML.manualZeroResult = mzrsp;
                    newResult = ML.manualZeroResult;
                }
                // Objects.equals decides, so a repeated response that compares equal to the stored
                // one is not reported again.
                if (!Objects.equals(oldResult, newResult)) {
                    notifyManualZeroCalibrationResult(newResult);
                }
                break;

            case 289:
                final PPM_MagnetCalibModeCodec.EnterRsp enterRsp = (PPM_MagnetCalibModeCodec.EnterRsp) packet;
                // On an OK EnterRsp only mode 1 moves to 2 and mode 2 is left alone. In modes 0,
                // 3, 4, 5 and 255, or when the response is not OK, the helper sends an exit that
                // discards the calibration.
                if (enterRsp.isOk()) {
                    synchronized (ML) {
                        switch (ML.magnetCalibMode) {
                            case 255:
                                Log.w(TAG, "processPacket OK unexpected", packet, "in",
                                      PioneerPedalMonitor.MagnetCalibMode.toString(ML.magnetCalibMode));
                                sendExitMagnetCalibMode(false);    // HACK if we get out of sync then exit
                                break;
                            case 0:
                                Log.w(TAG, "processPacket OK unexpected", packet, "in",
                                      PioneerPedalMonitor.MagnetCalibMode.toString(ML.magnetCalibMode));
                                sendExitMagnetCalibMode(false);    // HACK if we get out of sync then exit
                                break;
                            case 1:
                                Log.v(TAG, "processPacket OK", packet, "in",
                                      PioneerPedalMonitor.MagnetCalibMode.toString(ML.magnetCalibMode));
                                setMagnetCalibrationMode(2);
                                break;
                            case 2:
                                Log.v(TAG, "processPacket OK", packet, "in",
                                      PioneerPedalMonitor.MagnetCalibMode.toString(ML.magnetCalibMode),
                                      "ignore");
                                break;
                            case 3:
                                Log.w(TAG, "processPacket OK unexpected", packet, "in",
                                      PioneerPedalMonitor.MagnetCalibMode.toString(ML.magnetCalibMode));
                                sendExitMagnetCalibMode(false);    // HACK if we get out of sync then exit
                                break;
                            case 5:
                                Log.w(TAG, "processPacket OK unexpected", packet, "in",
                                      PioneerPedalMonitor.MagnetCalibMode.toString(ML.magnetCalibMode));
                                sendExitMagnetCalibMode(false);    // HACK if we get out of sync then exit
                                break;
                            case 4:
                                Log.w(TAG, "processPacket OK unexpected", packet, "in",
                                      PioneerPedalMonitor.MagnetCalibMode.toString(ML.magnetCalibMode));
                                sendExitMagnetCalibMode(false);    // HACK if we get out of sync then exit
                                break;
                        }
                    }
                } else {
                    Log.e(TAG, "processPacket FAILED", packet, "in",
                          PioneerPedalMonitor.MagnetCalibMode.toString(ML.magnetCalibMode));
                    sendExitMagnetCalibMode(false);    // HACK if we get out of sync then exit
                }
                break;
            case 290:
                // The packet body is not read here; only modes 4 and 5 react, by returning to 0,
                // and every other mode is just logged.
                synchronized (ML) {
                    switch (ML.magnetCalibMode) {
                        case 255:
                            Log.w(TAG, "processPacket OK unexpected", packet, "in",
                                  PioneerPedalMonitor.MagnetCalibMode.toString(ML.magnetCalibMode));
                            break;
                        case 0:
                            Log.v(TAG, "processPacket", packet, "in",
                                  PioneerPedalMonitor.MagnetCalibMode.toString(ML.magnetCalibMode),
                                  "ignore");
                            break;
                        case 1:
                            Log.w(TAG, "processPacket OK unexpected", packet, "in",
                                  PioneerPedalMonitor.MagnetCalibMode.toString(ML.magnetCalibMode));
                            break;
                        case 2:
                            Log.w(TAG, "processPacket OK unexpected", packet, "in",
                                  PioneerPedalMonitor.MagnetCalibMode.toString(ML.magnetCalibMode));
                            break;
                        case 3:
                            Log.w(TAG, "processPacket OK unexpected", packet, "in",
                                  PioneerPedalMonitor.MagnetCalibMode.toString(ML.magnetCalibMode));
                            break;
                        case 5:
                            Log.v(TAG, "processPacket", packet, "in",
                                  PioneerPedalMonitor.MagnetCalibMode.toString(ML.magnetCalibMode));
                            setMagnetCalibrationMode(0);
                            break;
                        case 4:
                            Log.v(TAG, "processPacket", packet, "in",
                                  PioneerPedalMonitor.MagnetCalibMode.toString(ML.magnetCalibMode));
                            setMagnetCalibrationMode(0);
                            break;
                    }
                }
                break;
            case 291:
                Log.v(TAG, "processPacket", packet);
                final PPM_MagnetCalibModeCodec.GetRsp gmcmRsp = (PPM_MagnetCalibModeCodec.GetRsp) packet;
                // Only an OK response that reports calibration mode forces mode 2; any other reply
                // leaves the current mode as it is.
                if (gmcmRsp.isOk() && gmcmRsp.isInMagCalMode()) {
                    setMagnetCalibrationMode(2);
                }
                break;
            case 295:
                Log.v(TAG, "processPacket", packet);
                final PPM_MagnetStatusCodec.GetRsp st = (PPM_MagnetStatusCodec.GetRsp) packet;
                // Stored and notified even when unchanged; the same holds for sensor mode below.
                setMagnetStatus(st.getStatus());
                break;
            case 292:
                Log.v(TAG, "processPacket", packet);
                final PPM_SensorModeCodec.GetRsp sresp = (PPM_SensorModeCodec.GetRsp) packet;
                setSensorMode(sresp.getSensorMode());
                break;
            case 293:
                Log.v(TAG, "processPacket", packet);
                break;
            case 296:
                // Parts 0, 1 and 2 of one blob must arrive in that order; the processPayload
                // methods enforce it through lastBlobId and lastBlobPacketId.
                processPayloadPacket0((PPM_PedalMonitorCodec.PPM_PayloadPacket0) packet);
                break;
            case 297:
                processPayloadPacket1((PPM_PedalMonitorCodec.PPM_PayloadPacket1) packet);
                break;
            case 298:
                processPayloadPacket2((PPM_PedalMonitorCodec.PPM_PayloadPacket2) packet);
                break;
            case 299:
                processCoastingPacket();
                break;
        }
    }

    //  Magnet Calib

    /**
     * Exit the magnet calibration mode.
     *
     * @param keepCalibration
     *      - If <code>true</code> then save the magnet calibration.
     *      - If <code>false</code> then discard the magnet calibration.
     */
    public boolean sendExitMagnetCalibMode(boolean keepCalibration) {
        final byte[] data = PPM_MagnetCalibModeCodec.encodeExitReq(keepCalibration);
        Log.v(TAG, "sendExitMagnetCalibMode save=" + keepCalibration, ToString.hex(data));
        final boolean sendOk = sendAcknowledgedData("sendExitMagnetCalibMode", data);
        // The mode follows the send result, not a device reply: an accepted send moves to 4 (save)
        // or 5 (discard) until a packet of type 290 returns it to 0, and a failed send drops
        // straight to 0.
        if (sendOk) {
            if (keepCalibration) {
                setMagnetCalibrationMode(4);
            } else {
                setMagnetCalibrationMode(5);
            }
        } else {
            setMagnetCalibrationMode(0);
        }
        return sendOk;
    }

    //  Magnet Status

    public boolean sendGetMagnetStatus() {
        // Only sends the request; the reply is handled as a MagnetStatus GetRsp in processPacket.
        // Returns whether sendAcknowledgedData accepted it.
        final byte[] data = PPM_MagnetStatusCodec.encodeGetReq();
        Log.v(TAG, "sendGetMagnetStatus", ToString.hex(data));
        return sendAcknowledgedData("sendGetMagnetStatus", data);
    }

    //  Sensor Mode

    public boolean sendGetSensorMode() {
        // Only sends the request; the reply is handled as a SensorMode GetRsp in processPacket.
        final byte[] data = PPM_SensorModeCodec.encodeGetReq();
        Log.v(TAG, "sendGetSensorMode", ToString.hex(data));
        return sendAcknowledgedData("sendGetSensorMode", data);
    }

    //  Helpers
    public void setMagnetStatus(int magnetStatus) {
        // Notifies on every call, so listeners also see repeated values.
        synchronized (ML) {
            ML.magnetStatus = magnetStatus;
        }
        notifyMagnetStatus(magnetStatus);
    }

    /**
     * Returns without notifying when the mode is unchanged. Otherwise it resets magnetCalibTurns
     * for the listed modes, stores the mode and posts the change outside its own synchronized
     * block. Callers such as processPacket and processPayloadPacket0 may already hold ML, which
     * works because Java monitors are reentrant. Example: with 7 turns in mode 3, a move to 0 sets
     * turns to 0 and notifies 0.
     */
    public void setMagnetCalibrationMode(int magnetCalibrationMode) {
        synchronized (ML) {
            if (ML.magnetCalibMode == magnetCalibrationMode) {
                Log.v(TAG, "setMagnetCalibrationMode no change", PioneerPedalMonitor.MagnetCalibMode.toString(magnetCalibrationMode));
                return;
            }
            Log.v(TAG, "setMagnetCalibrationMode", PioneerPedalMonitor.MagnetCalibMode.toString(magnetCalibrationMode));

            switch (magnetCalibrationMode) {
                case 255:
                case 0:
                case 1:
                case 2:
                case 5:
                case 4:
                    ML.magnetCalibTurns = 0;
                    break;
            }
            ML.magnetCalibMode = magnetCalibrationMode;
        }
        notifyMagnetCalibrationMode(magnetCalibrationMode);
    }

    public void setSensorMode(int sensorMode) {
        synchronized (ML) {
            ML.sensorMode = sensorMode;
        }
        notifySensorMode(sensorMode);
    }

    //  Process Payload packets

    /**
     * Reports zero power and clears the current pedal monitor data.
     */
    public void processCoastingPacket() {
        Log.v(TAG, "processCoastingPacket");

        // All four values are zero and carry the current wall-clock and uptime, because the
        // coasting packet's own times are not read.
        notifyPowerValues(TimeInstant.nowMs(), TimePeriod.upTimeMs(), 0, 0, 0, 0);

        synchronized (ML) {
            ML.data = null;
        }

        // Listeners receive null Data here, so they must accept null.
        notifyPioneerPedalMonitorData(null);
    }

    public void processPayloadPacket0(PPM_PedalMonitorCodec.PPM_PayloadPacket0 p0) {
        final long timeMs = p0.getTimeMs();
        final long upTimeMs = p0.getUpTimeMs();

        synchronized (ML) {
            // In calibration the packet carries a turn count in its torque2 field and yields no
            // power. Once the count reaches 5, mode 2 becomes 3, and later counts change nothing
            // because the mode is already 3. Blob state is not touched.
            if (ML.magnetCalibMode == 2 || ML.magnetCalibMode == 3) {    // magnet calibration mode active
                ML.magnetCalibTurns = p0.getTorque2();

                if (ML.magnetCalibTurns >= 5) {
                    setMagnetCalibrationMode(3);
                }
                return;
            }

            final int blobId = p0.getBlobId();
            // A packet 0 is a duplicate only if its blob is current and no later part was
            // accepted. Example: blob 4 part 0 gives (4, 0) and a repeat is dropped; after part 1
            // gives (4, 1), another part 0 of blob 4 restarts the blob at (4, 0).
            if (ML.lastBlobId == blobId && ML.lastBlobPacketId == 0) {
                Log.v(TAG, "processPayloadPacket0 duplicate", p0);
                return;
            } else {
                ML.lastBlobId = blobId;
                ML.lastBlobPacketId = 0;
                ML.p0 = p0;
            }
        }

        // Computed outside the lock because only the packet's own fields are read.
        final double newtonMeters = p0.getTorqueNm();
        final double rps = AngularSpeed.rpm_to_rps(p0.getCadenceRpm());

        final double powerValue = Power.fromTorqueNm_rps(newtonMeters, rps);
        notifyPowerValues(timeMs, upTimeMs, powerValue, newtonMeters, rps, p0.getEfficiencyPercent());
    }

    public void processPayloadPacket1(PPM_PedalMonitorCodec.PPM_PayloadPacket1 p1) {
        // Accepted only when it directly follows packet 0 of the same blob; anything else,
        // including a second copy, is logged and dropped.
        synchronized (ML) {
            final int blobId = p1.getBlobId();
            if (ML.lastBlobId != blobId || ML.lastBlobPacketId != 0) {
                Log.v(TAG, "processPayloadPacket1 duplicate", p1);
                return;
            } else {
                ML.lastBlobId = blobId;
                ML.lastBlobPacketId = 1;
            }

            if (ML.p0 == null) {
                Log.v(TAG, "processPayloadPacket1 no p0");
                return;
            }

            if (ML.normalComponents == null) {
                ML.normalComponents = new float[12];
            }

            final int p0normb0 = ML.p0.getNormByte0();
            final int p0normb1 = ML.p0.getNormByte1();
            final int p0normb2 = ML.p0.getNormByte2();
            final int p1normb3 = p1.getNormByte3();
            final int p1normb4 = p1.getNormByte4();
            final int p1normb5 = p1.getNormByte5();

            // Six bytes hold twelve 4-bit fields, high nibble first. Example: byte 0x9A gives 9,
            // which becomes -1/7, and 10, which becomes -2/7, at indices 0 and 1.
            ML.normalComponents[0] = convertNormVal((p0normb0 & 0xF0) >> 4);
            ML.normalComponents[1] = convertNormVal(p0normb0 & 0x0F);
            ML.normalComponents[2] = convertNormVal((p0normb1 & 0xF0) >> 4);
            ML.normalComponents[3] = convertNormVal(p0normb1 & 0x0F);
            ML.normalComponents[4] = convertNormVal((p0normb2 & 0xF0) >> 4);
            ML.normalComponents[5] = convertNormVal(p0normb2 & 0x0F);
            ML.normalComponents[6] = convertNormVal((p1normb3 & 0xF0) >> 4);
            ML.normalComponents[7] = convertNormVal(p1normb3 & 0x0F);
            ML.normalComponents[8] = convertNormVal((p1normb4 & 0xF0) >> 4);
            ML.normalComponents[9] = convertNormVal(p1normb4 & 0x0F);
            ML.normalComponents[10] = convertNormVal((p1normb5 & 0xF0) >> 4);
            ML.normalComponents[11] = convertNormVal(p1normb5 & 0x0F);

            // Kept so that packet 2 can read the first four tangential bytes from it.
            ML.p1 = p1;
        }
    }

    public void processPayloadPacket2(PPM_PedalMonitorCodec.PPM_PayloadPacket2 p2) {
        final PioneerPedalMonitor.Data data;

        // Completes a blob only directly after packet 1 of the same blob, builds one Data from
        // stored parts 0 and 1 plus this packet inside the lock, and posts it once the lock is
        // released.
        synchronized (ML) {
            final int blobId = p2.getBlobId();
            if (ML.lastBlobId != blobId || ML.lastBlobPacketId != 1) {
                Log.v(TAG, "processPayloadPacket2 unexpected", p2);
                return;
            } else {
                ML.lastBlobId = blobId;
                ML.lastBlobPacketId = 2;
            }

            if (ML.p1 == null) {
                Log.v(TAG, "processPayloadPacket bad p1");
                return;
            }

            if (ML.normalComponents == null) {
                Log.v(TAG, "processPayloadPacket bad normalComponents");
                return;
            }

            if (ML.p0 == null) {
                Log.v(TAG, "processPayloadPacket bad p0");
                return;
            }

            // Eleven tangential bytes: four from packet 1 and seven from packet 2.
            int[] tanBytes = new int[]{
                    ML.p1.getTanByte0(), ML.p1.getTanByte1(), ML.p1.getTanByte2(),
                    ML.p1.getTanByte3(), p2.getTanByte4(), p2.getTanByte5(), p2.getTanByte6(),
                    p2.getTanByte7(), p2.getTanByte8(), p2.getTanByte9(), p2.getTanByte10()
            };

            if (ML.tangentialComponents == null) {
                ML.tangentialComponents = new float[12];
            }

            // Unpack twelve 7-bit tangential values packed into 11 bytes
            int tanCompsIndex = 0;
            // Bytes 0-6 and bytes 7-10 are two separate bit streams, each value taking the next 7
            // bits, high bit first. Bytes 0-6 hold 56 bits and so 8 values, with byte 6 giving two
            // of them; bytes 7-10 give 4 values and leave the low 4 bits of byte 10 unread.
            for (int i = 0; i < 11; i++) {
                if (i == 0 || i == 7) {
                    int val = (tanBytes[i] & 0xFE) >> 1;  // Note that val is treated as an unsigned integer
                    ML.tangentialComponents[tanCompsIndex++] = convertTanValue(val);   // Convert [0*** ****] to a real between -1 and 1
                } else {
                    switch (i) {
                        case 1:
                        case 8: {
                            // Example: bytes 0x81 and 0x04 give value 0 = 0x81 >> 1 = 64, which
                            // becomes 0, and value 1 = (1 << 6) | (0x04 >> 2) = 65, which becomes
                            // -1/63.
                            byte b0 = (byte) ((tanBytes[i - 1] & 0x01) << 6);
                            byte b1 = (byte) ((tanBytes[i] & 0xFC) >> 2);
                            // Both parts are masked so that the sum is at most 127, so the byte
                            // never turns negative and convertTanValue always gets 0 to 127.
                            byte val = (byte) (b0 | b1);       // 7-bit unsigned number [0*** ****]
                            ML.tangentialComponents[tanCompsIndex++] = convertTanValue(val);   // Convert [0*** ****] to a real
                            break;
                        }
                        case 2:
                        case 9: {
                            byte b0 = (byte) ((tanBytes[i - 1] & 0x03) << 5);
                            byte b1 = (byte) ((tanBytes[i] & 0xF8) >> 3);
                            byte val = (byte) (b0 | b1);       // 7-bit unsigned number [0*** ****]
                            ML.tangentialComponents[tanCompsIndex++] = convertTanValue(val);   // Convert [0*** ****] to a real
                            break;
                        }
                        case 3:
                        case 10: {
                            byte b0 = (byte) ((tanBytes[i - 1] & 0x07) << 4);
                            byte b1 = (byte) ((tanBytes[i] & 0xF0) >> 4);
                            byte val = (byte) (b0 | b1);       // 7-bit unsigned number [0*** ****]
                            ML.tangentialComponents[tanCompsIndex++] = convertTanValue(val);   // Convert [0*** ****] to a real
                            break;
                        }
                        case 4: {
                            byte b0 = (byte) ((tanBytes[i - 1] & 0x0F) << 3);
                            byte b1 = (byte) ((tanBytes[i] & 0xE0) >> 5);
                            int val = b0 | b1;  // 7-bit unsigned number [0*** ****]
                            ML.tangentialComponents[tanCompsIndex++] = convertTanValue(val);   // Convert [0*** ****] to a real
                            break;
                        }
                        case 5: {
                            byte b0 = (byte) ((tanBytes[i - 1] & 0x1F) << 2);
                            byte b1 = (byte) ((tanBytes[i] & 0xC0) >> 6);
                            byte val = (byte) (b0 | b1);       // 7-bit unsigned number [0*** ****]
                            ML.tangentialComponents[tanCompsIndex++] = convertTanValue(val);   // Convert [0*** ****] to a real
                            break;
                        }
                        case 6: {    // This byte yields two values
                            byte b0 = (byte) ((tanBytes[i - 1] & 0x3F) << 1);
                            byte b1 = (byte) ((tanBytes[i] & 0x80) >> 7);
                            byte val = (byte) (b0 | b1);       // 7-bit unsigned number [0*** ****]
                            ML.tangentialComponents[tanCompsIndex++] = convertTanValue(val);   // Convert [0*** ****] to a real
                            // Convert the last 7 bits
                            val = (byte) (tanBytes[i] & (byte) 0x7F);
                            ML.tangentialComponents[tanCompsIndex++] = convertTanValue(val);   // Convert [0*** ****] to a real
                        }
                    }
                }
            }

            // Each (n, t) pair is a vector: the magnitude is its length and atan2(n, t) is the
            // angle in radians from the tangential axis. For example n = 0, t = 1 gives 1 and 0,
            // and n = 1, t = 0 gives 1 and π/2.
            final double[] magnitudes = new double[12];
            final double[] angles = new double[12];
            for (int i = 0; i < 12; i++) {
                final double n = ML.normalComponents[i];
                final double t = ML.tangentialComponents[i];
                magnitudes[i] = Math.sqrt(n * n + t * t);
                angles[i] = Math.atan2(n, t);
            }

            // Both component arrays are copied, because the next blob rewrites them in place.
            // Every Data therefore keeps its own values.
            ML.data = new MyData(TimeInstant.nowMs(),
                                    mAntSensorType,
                                    ML.p0.getTorqueNm(),
                                    (short) ML.p0.getCadenceRpm(),
                                    (short) ML.p0.getEfficiencyPercent(),
                                    magnitudes,
                                    angles,
                                    ML.normalComponents.clone(),
                                    ML.tangentialComponents.clone());

            // Copied to a local so that the notification can be posted after the lock is released.
            data = ML.data;
        }

        notifyPioneerPedalMonitorData(data);
    }

    /**
     * Reads a 4-bit sign-and-magnitude value: bit 3 is the sign and the low three bits the size,
     * scaled by 1/7 into [-1, 1]. For example 7 gives 1, 9 gives -1/7 and 15 gives -1, while 8
     * gives 0, just as 0 does.
     */
    public static float convertNormVal(int val) {
        final int signed;
        if (val > 7) {
            signed = (val & 7) * -1;
        } else {
            signed = val;
        }
        return (float) signed / 7;
    }

    /**
     * Same scheme for 7 bits: bit 6 is the sign and the low six bits the size, scaled by 1/63. For
     * example 63 gives 1, 64 gives 0, 70 gives -6/63 and 127 gives -1.
     */
    public static float convertTanValue(int val) {
        final int signed;
        if (val > 63) {
            signed = (val & 0x3F) * -1;
        } else {
            signed = val;
        }
        return (float) signed / 63;
    }

    /**
     * A snapshot of one blob handed to listeners. The constructor keeps the array references it
     * receives, so each instance stays separate only because processPayloadPacket2 passes new
     * magnitude and angle arrays and clones of the component arrays.
     */
    public static class MyData implements PioneerPedalMonitor.Data {

        public final long mTimeMs;
        public final double[] mMagnitudes;
        public final double[] mAnglesRad;
        public final float[] mNormalComponents;
        public final float[] mTangentialComponents;

        public final ANTSensorType mANTSensorType;
        public final double mTorque;
        public final short mCadence;
        public final short mEfficiency;

        private MyData(long timeMs, ANTSensorType antSensorType, double torque, short cadence, short efficiency,
                       double[] magnitude, double[] rad, float[] normal, float[] tangential) {
            mTimeMs = timeMs;
            mMagnitudes = magnitude;
            mAnglesRad = rad;
            mNormalComponents = normal;
            mTangentialComponents = tangential;

            mANTSensorType = antSensorType;
            mTorque = torque;
            mCadence = cadence;
            mEfficiency = efficiency;
        }

        @Override
        public long getTimeMs() {
            return mTimeMs;
        }

        @Override
        public String toString() {
            // Prints only the time, magnitudes and angles; torque, cadence, efficiency and the
            // components are left out.
            return "PioneerPedalMonitor.Data [" + mTimeMs + " mags" + Arrays.toString(mMagnitudes) + " angles" + Arrays.toString(mAnglesRad) + "]";
        }
    }

    //  Notifications

    public void notifyAutoZeroMode(final boolean autoZeroModeSupported, final boolean inAutoZeroMode) {
        Log.v(TAG, "notifyAutoZeroMode", autoZeroModeSupported, inAutoZeroMode);
        // Every notify method follows this pattern: it logs, skips posting when no listener is
        // registered, and otherwise posts one Runnable through mCallbackHandler. That Runnable
        // calls each listener with the final parameters it captured.
        if (mListeners.isEmpty()) return;
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (PioneerPedalMonitor.Listener listener : mListeners) {
                    // The auto-zero and connection callbacks, unlike the others, receive no sensor
                    // type.
                    listener.onAutoZeroMode(autoZeroModeSupported, inAutoZeroMode);
                }
            }
        });
    }

    public void notifyConnectionStateChanged(final boolean connected) {
        Log.v(TAG, "notifyConnectionStateChanged connected=" + connected);
        if (mListeners.isEmpty()) return;
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (PioneerPedalMonitor.Listener listener : mListeners) {
                    listener.onConnectionStateChanged(connected);
                }
            }
        });
    }

    public void notifyCrankLength(final double crankLengthMm) {
        Log.v(TAG, "notifyCrankLength", crankLengthMm);
        if (mListeners.isEmpty()) return;
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (PioneerPedalMonitor.Listener listener : mListeners) {
                    listener.onCrankLength(mAntSensorType, crankLengthMm);
                }
            }
        });
    }

    public void notifyMagnetCalibrationMode(final int magnetCalibrationMode) {
        Log.v(TAG, "notifyMagnetCalibrationMode", PioneerPedalMonitor.MagnetCalibMode.toString(magnetCalibrationMode));
        if (mListeners.isEmpty()) return;
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (PioneerPedalMonitor.Listener listener : mListeners) {
                    listener.onMagnetCalibrationMode(mAntSensorType, magnetCalibrationMode);
                }
            }
        });
    }

    public void notifyMagnetStatus(final int magnetStatus) {
        Log.v(TAG, "notifyMagnetStatus", PioneerPedalMonitor.MagnetStatus.toString(magnetStatus));
        if (mListeners.isEmpty()) return;
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (PioneerPedalMonitor.Listener listener : mListeners) {
                    listener.onMagnetStatus(mAntSensorType, magnetStatus);
                }
            }
        });
    }

    public void notifyManualZeroCalibrationResult(final PioneerPedalMonitor.ManualZeroCalibrationResult result) {
        Log.v(TAG, "notifyManualZeroCalibrationResult", result, result);
        if (mListeners.isEmpty()) return;
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (PioneerPedalMonitor.Listener listener : mListeners) {
                    listener.onManualZeroCalibrationResult(mAntSensorType, result);
                }
            }
        });
    }

    public void notifyPioneerPedalMonitorData(final PioneerPedalMonitor.Data data) {
        Log.v(TAG, "notifyPioneerPedalMonitorData", data);
        if (mListeners.isEmpty()) return;
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (PioneerPedalMonitor.Listener listener : mListeners) {
                    // data is null after a coasting packet.
                    listener.onPioneerPedalMonitorData(mAntSensorType, data);
                }
            }
        });
    }

    public void notifyPowerValues(final long timeMs, final long uptimeMs, final double powerWatts, final double torqueNm,
                                   final double cadenceRps, final int efficiencyPercent) {

        // Called for every accepted packet 0 and every coasting packet; unlike the other notify
        // methods, it writes no log line.
        if (mListeners.isEmpty()) return;
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (PioneerPedalMonitor.Listener listener : mListeners) {
                    listener.onPowerValues(mAntSensorType, timeMs, uptimeMs, powerWatts, torqueNm, cadenceRps, efficiencyPercent);
                }
            }
        });
    }

    public void notifySensorMode(final int sensorMode) {
        Log.v(TAG, "notifySensorMode", PioneerPedalMonitor.SensorMode.toString(sensorMode));
        if (mListeners.isEmpty()) return;
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (PioneerPedalMonitor.Listener listener : mListeners) {
                    listener.onSensorMode(mAntSensorType, sensorMode);
                }
            }
        });
    }


}
