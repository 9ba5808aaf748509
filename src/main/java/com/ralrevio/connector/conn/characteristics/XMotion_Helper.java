/*
 * Turns X-counting motion packets into cumulative motion data and pushes it to listeners.
 * processPacket routes type 103 packets whose activity is X_COUNTING to processPacket_xmotion,
 * which, under a single lock, feeds each raw counter into a persistent accumulator that spans
 * counter wrap-around. When any accumulator reports a change, it builds an XMotionData snapshot,
 * registers the XMotion capability and posts the snapshot to listeners on the callback handler.
 * All accumulator state lives in MustLock and is only touched inside that synchronized block.
 */
package com.ralrevio.connector.conn.characteristics;

import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.ActivityType;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.CapabilityData;
import com.ralrevio.connector.capabilities.XMotion;
import com.ralrevio.connector.capabilities.XMotion.Data;
import com.ralrevio.connector.capabilities.XMotion.DeviceOrientation;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.mam.MAM_Packet;
import com.ralrevio.connector.packets.mam.MAM_XCountInfo;
import com.ralrevio.connector.util.CodedValueAccumulator;
import com.ralrevio.connector.util.WFTimestamp3;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArraySet;

public class XMotion_Helper extends CharacteristicHelper implements Capability {
    public static final Logger L = new Logger("XMotion_Helper");

    /**
     * Raw set cast to XMotion.Listener at dispatch; copy-on-write iteration lets listeners change
     * while a notification is running.
     */
    public final CopyOnWriteArraySet mListeners = new CopyOnWriteArraySet<>();

    /**
     * Single monitor guarding every field of MustLock; processPacket_xmotion reads and writes them
     * only while holding it.
     */
    public final MustLock mMustLock = new MustLock();

    public static class MustLock {
        /**
         * Latest snapshot; stays null until the first packet has been processed.
         */
        public XMotion.Data data;
        public WFTimestamp3 deviceTimeAccumulator;
        public CodedValueAccumulator accumMotionCount;
        public CodedValueAccumulator accumMovingTime_1024s;
        public CodedValueAccumulator accumCorrectPosTime_1024s;
        public CodedValueAccumulator accumIncorrectPosTime_1024s;
        /**
         * Null marks that no packet has been seen yet, which selects creation of the device time
         * and motion count accumulators instead of updating them.
         */
        public MAM_Packet lastPacket;

        private MustLock() {}
    }

    public XMotion_Helper(CharacteristicHelper.Observer observer) {
        super(observer);
    }

    //
    // CharacteristicHelper
    //

    @Override
    public void processPacket(Packet packet) {
        // Other packet types, and type 103 packets with any other activity type, are ignored.
        switch (packet.getPacketType()) {
            case 103:
                MAM_Packet mamPacket = (MAM_Packet) packet;
                if (mamPacket.getActivityType() == ActivityType.X_COUNTING) {
                    processPacket_xmotion(mamPacket);
                }
                break;
        }
    }

    @Override
    public void clearListeners() {
        mListeners.clear();
    }

    //
    // Handle XCountInfo
    //

    public final void processPacket_xmotion(MAM_Packet lastPacket) {
        // The packet time serves as the receive time for every accumulator and as the snapshot's
        // timestamp.
        long packetTimeMs = lastPacket.getTimeMs();

        // processPacket only sends X_COUNTING packets here, and this cast depends on those packets
        // carrying MAM_XCountInfo.
        MAM_XCountInfo xCountInfo =
                (MAM_XCountInfo) lastPacket.getActivityInfo();


        // Collects the change flags from each accumulator; the |= assignments keep it true once
        // any one reports a change.
        boolean dataChanged = false;

        synchronized (mMustLock) {
            if (mMustLock.lastPacket == null) {
                // Created from the first packet's last-motion event time.
                mMustLock.deviceTimeAccumulator =
                        new WFTimestamp3(64000, 1024, "TXMAC_Helper");
                mMustLock.deviceTimeAccumulator.updateTimestamp(
                        lastPacket.getLastMotionEventTime_1024s(),
                        packetTimeMs);

                // Seeded with the first motion count and the rollover value the packet reports.
                mMustLock.accumMotionCount =
                        new CodedValueAccumulator(lastPacket.getMotionCount(),
                                packetTimeMs,
                                lastPacket.getMotionCountRollover());
                // The first packet always counts as a change, so listeners get an initial
                // snapshot.
                dataChanged = true;
            } else {
                // The boolean results of updateTimestamp and registerValue are taken as change
                // flags.
                dataChanged |= mMustLock.deviceTimeAccumulator.updateTimestamp(
                        lastPacket.getLastMotionEventTime_1024s(),
                        packetTimeMs);
                dataChanged |= mMustLock.accumMotionCount.registerValue(lastPacket.getMotionCount(), packetTimeMs);

            }

            // Each optional time stays null in the snapshot when this packet lacks it, even if
            // earlier packets carried it; its accumulator is kept for later packets.
            TimePeriod accumMovingTime = null;
            if (xCountInfo.hasAccumMovingTime()) {
                int lastCode = xCountInfo.getAccumMovingTime_1024s();

                // Created lazily the first time the field appears with a 16-bit rollover, and that
                // first appearance counts as a change.
                if (mMustLock.accumMovingTime_1024s == null) {
                    mMustLock.accumMovingTime_1024s = new CodedValueAccumulator(lastCode, packetTimeMs,
                            0xffffL);  // 16-bit
                    dataChanged = true;
                } else {
                    dataChanged |= mMustLock.accumMovingTime_1024s.registerValue(lastCode, packetTimeMs);
                }

                // Dividing by 1024d gives fractional seconds, e.g. an accumulated 1536 becomes 1.5
                // s rather than being truncated to 1.
                accumMovingTime = TimePeriod.fromSeconds(mMustLock.accumMovingTime_1024s.getAccumulatedValue() / 1024d);
            }

            TimePeriod accumCorrectPosTime = null;
            if (xCountInfo.hasAccumCorrectPosTime()) {
                int lastCode = xCountInfo.getAccumCorrectPosTime_1024s();

                // Same lazy creation and 16-bit rollover as the moving time accumulator.
                if (mMustLock.accumCorrectPosTime_1024s == null) {
                    mMustLock.accumCorrectPosTime_1024s = new CodedValueAccumulator(lastCode, packetTimeMs,
                            0xffffL);  // 16-bit
                    dataChanged = true;
                } else {
                    dataChanged |= mMustLock.accumCorrectPosTime_1024s.registerValue(lastCode, packetTimeMs);
                }

                // Same conversion as moving time, e.g. 5120 becomes 5.0 s.
                accumCorrectPosTime = TimePeriod.fromSeconds(mMustLock.accumCorrectPosTime_1024s.getAccumulatedValue() / 1024d);
            }

            TimePeriod accumIncorrectPosTime = null;
            if (xCountInfo.hasAccumIncorrectPosTime()) {
                int lastCode = xCountInfo.getAccumIncorrectPosTime_1024s();

                // Same lazy creation and 16-bit rollover as the other time accumulators.
                if (mMustLock.accumIncorrectPosTime_1024s == null) {
                    mMustLock.accumIncorrectPosTime_1024s = new CodedValueAccumulator(lastCode, packetTimeMs,
                            0xffffL);  // 16-bit
                    dataChanged = true;
                } else {
                    dataChanged |= mMustLock.accumIncorrectPosTime_1024s.registerValue(lastCode, packetTimeMs);
                }

                accumIncorrectPosTime = TimePeriod.fromSeconds(mMustLock.accumIncorrectPosTime_1024s.getAccumulatedValue() / 1024d);
            }

            // Stored whether or not anything changed, so later packets take the update branch.
            mMustLock.lastPacket = lastPacket;

            // Packets that change nothing produce no snapshot or notification, and data keeps the
            // previous snapshot.
            if (dataChanged) {
                long accumMotionCount = mMustLock.accumMotionCount.getAccumulatedValue();

                long deviceTimeMs = mMustLock.deviceTimeAccumulator.getCurrentDeviceTimeMs();
                TimeInstant lastMotionDeviceTime = TimeInstant.fromMs(deviceTimeMs);

                // Orientation is taken from the current packet as is, not accumulated.
                XMotion.DeviceOrientation deviceOrientation = xCountInfo.getDeviceOrientation();
                mMustLock.data =
                        new XMotionData(packetTimeMs,
                                accumMotionCount, lastMotionDeviceTime,
                                accumMovingTime, accumCorrectPosTime, accumIncorrectPosTime,
                                deviceOrientation);

                // Runs on every changed packet while the lock is still held.
                registerCapability(Capability.CapabilityType.XMotion);
                // notifyXMotionData only posts a runnable, so listeners run later on the handler
                // and not under this lock.
                notifyXMotionData(mMustLock.data);
            }

        }
    }

    //
    // Listeners
    //

    public final void notifyXMotionData(final XMotion.Data data) {
        L.v("notifyXMotionData", data);
        // Nothing is posted when no listener is registered.
        if (mListeners.isEmpty())
            return;
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                Iterator iterator = XMotion_Helper.this.mListeners.iterator();
                while (iterator.hasNext()) {
                    ((XMotion.Listener) iterator.next()).onXMotionData(data);
                }
            }
        });
    }

    //
    // XMotionData
    //

    public static class XMotionData extends CapabilityData implements XMotion.Data {

        /**
         * Snapshot passed to listeners; the three TimePeriod fields are null when the source
         * packet lacked them.
         */
        public final long accumMotionCount;
        public final TimeInstant lastMotionDeviceTime;
        public final TimePeriod accumMovingTime;
        public final TimePeriod accumCorrectPosTime;
        public final TimePeriod accumIncorrectPosTime;
        public final XMotion.DeviceOrientation deviceOrientation;

        public XMotionData(long timeMs,
                           long accumMotionCount,
                           TimeInstant lastMotionDeviceTime,
                           TimePeriod accumMovingTime,
                           TimePeriod accumCorrectPosTime,
                           TimePeriod accumIncorrectPosTime,
                           XMotion.DeviceOrientation deviceOrientation) {

            super(timeMs);
            this.accumMotionCount = accumMotionCount;
            this.lastMotionDeviceTime = lastMotionDeviceTime;
            this.accumMovingTime = accumMovingTime;
            this.accumCorrectPosTime = accumCorrectPosTime;
            this.accumIncorrectPosTime = accumIncorrectPosTime;
            this.deviceOrientation = deviceOrientation;

        }

        //
        // Object
        //

        @Override
        public String toString() {
            return "XMotionData [" +
                    "accumCorrectPosTime=" + accumCorrectPosTime +
                    " accumIncorrectPosTime=" + accumIncorrectPosTime +
                    " accumMotionCount=" + accumMotionCount +
                    " accumMovingTime=" + accumMovingTime +
                    " deviceOrientation=" + deviceOrientation +
                    " lastMotionDeviceTime=" + lastMotionDeviceTime +
                    " " + getTimeMs() +
                    "]";
        }
    }
}
