/*
 * Collects the firmware revision string and the numeric hardware revision from device-info packets
 * and reports the firmware version to listeners. Once both values and a product type are present,
 * it starts a single firmware check and forwards the check's update-required result to the same
 * listeners. Both packet handlers write into ML under its lock and then call checkFirmware, which
 * returns early until every input is set, so the two packets may arrive in either order.
 * productType is never assigned in this class, so it must be set in ML before the last packet
 * arrives, or the check is skipped with a warning.
 */
package com.ralrevio.connector.conn.characteristics;

import android.content.Context;
import com.ralrevio.common.log.Log;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.FirmwareVersion;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.firmware.FirmwareChecker2;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.device.FirmwareRevisionPacket;
import com.ralrevio.connector.packets.device.HardwareRevisionPacket;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Query DeviceInfo for firmware_version and hardware version.
 */
public class FirmwareVersionHelper extends CharacteristicHelper {

    private static final String TAG = "FirmwareVersionHelper";

    /**
     * Mutable state shared by packet handling and the checker callback, always read and written
     * inside synchronized(ML). A null firmwareVersion and a hardwareVersion of -1 mean "not
     * received yet" to checkFirmware.
     */
    public static class MustLock {
        public String firmwareVersion = null;
        public int hardwareVersion = -1;
        public ProductType productType;
        public FirmwareChecker2 firmwareChecker;

        public String recommendedVersion;

        private MustLock() {}
    }

    public final MustLock ML = new MustLock();

    public final CopyOnWriteArraySet mListeners = new CopyOnWriteArraySet<>();

    public final Context mContext;

    public FirmwareVersionHelper(Context context, Observer observer) {
        super(observer);
        mContext = context;
    }

    @Override
    public void clearListeners() {
        mListeners.clear();
    }

    @Override
    public void processPacket(Packet packet) {
        switch (packet.getPacketType()) {
            // Listeners are told the firmware version on every such packet, even after a check has
            // already been started.
            case 37:
                synchronized (ML) {
                    FirmwareRevisionPacket firmwareRevisionPacket = (FirmwareRevisionPacket) packet;
                    ML.firmwareVersion = firmwareRevisionPacket.getFirmwareRevisionName();
                    notifyFirmwareVersion(ML.firmwareVersion);
                    checkFirmware();
                    return;
                }

            // The hardware revision arrives as text, for example "3", which is stored as 3.
            case 38:
                synchronized (ML) {
                    HardwareRevisionPacket hardwareRevisionPacket = (HardwareRevisionPacket) packet;
                    String name = hardwareRevisionPacket.getHardwareRevision();
                    // A non-numeric revision string is logged and ignored, and hardwareVersion
                    // keeps its previous value.
                    try {
                        ML.hardwareVersion = Integer.parseInt(name);
                    } catch (NumberFormatException e) {
                        Log.w(TAG, "unparseable hardware revision: " + name);
                    }

                    // The check is attempted even when parsing failed; it then waits, because
                    // hardwareVersion is still -1.
                    checkFirmware();
                    return;
                }
        }
    }

    @Override
    public void onDeviceConnected() {
        registerCapability(Capability.CapabilityType.FirmwareVersion);
    }

    /**
     * Runs at most one check per helper: once firmwareChecker is set, every later call returns at
     * once. For example, if the firmware packet comes first, the call returns on hardwareVersion
     * == -1; when a hardware packet "2" follows, all inputs are set and the checker is created.
     */
    private void checkFirmware() {
        synchronized (ML) {
            if (ML.firmwareChecker != null) {
                return;
            }
            if (ML.firmwareVersion == null) {
                Log.v(TAG, "checkFirmware waiting on firmwareVersion");
                return;
            }
            if (ML.hardwareVersion == -1) {
                Log.v(TAG, "checkFirmware waiting on hardwareVersion");
                return;
            }
            if (ML.productType == null) {
                Log.w(TAG, "checkFirmware forgot to set productType");
                return;
            }

            Log.v(TAG, "checkFirmware", ML.productType, "fw=" + ML.firmwareVersion, "hw=" + ML.hardwareVersion);

            Log.v(TAG, ">> FirmwareChecker2 checkFirmwareUsingDeviceInfo in checkFirmware");
            // The anonymous subclass stores the recommended version under ML before notifying.
            // Java monitors are reentrant, so a callback made synchronously from inside this block
            // does not deadlock on ML.
            ML.firmwareChecker = new FirmwareChecker2(mContext, ML.productType) {

                @Override
                public void onFirmwareUpdateRequired(String currentVersion, String recommendedVersion) {
                    Log.v(TAG, "<< FirmwareChecker2 onFirmwareUpdateRequired in checkFirmware", currentVersion, recommendedVersion);
                    synchronized (FirmwareVersionHelper.this.ML) {
                        FirmwareVersionHelper.this.ML.recommendedVersion = recommendedVersion;
                    }
                    notifyFirmwareUpgradeRequired(currentVersion, recommendedVersion);
                }
            };

            // firmwareChecker is assigned before this call, so any re-entry into checkFirmware
            // returns early instead of starting a second check.
            ML.firmwareChecker.checkFirmwareUsingDeviceInfo(ML.firmwareVersion, ML.hardwareVersion);
        }
    }

    /**
     * Iterating a CopyOnWriteArraySet walks a snapshot, so listeners added or removed during a
     * callback cause no exception. Listeners are called on the caller's thread.
     */
    private void notifyFirmwareUpgradeRequired(String currentVersion, String recommendedVersion) {
        Log.v(TAG, "notifyFirmwareUpgradeRequired", currentVersion, recommendedVersion);
        if (!mListeners.isEmpty()) {
            Iterator listeners = mListeners.iterator();
            while (listeners.hasNext()) {
                ((FirmwareVersion.Listener) listeners.next()).onFirmwareUpgradeRequired(currentVersion, recommendedVersion);
            }
        }
    }

    /**
     * Called while ML is held, so listener callbacks run under that lock, and other packet
     * handling waits until they return.
     */
    private void notifyFirmwareVersion(String firmwareVersion) {
        Log.v(TAG, "notifyFirmwareVersion", firmwareVersion);
        if (!mListeners.isEmpty()) {
            Iterator listeners = mListeners.iterator();
            while (listeners.hasNext()) {
                ((FirmwareVersion.Listener) listeners.next()).onFirmwareVersion(firmwareVersion);
            }
        }
    }

}
