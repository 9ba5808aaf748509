/*
 * Provides the firmware-debug capability. Each type-48 control-point packet is wrapped with its
 * timestamp and bytes as FirmwareDebugData, kept as the latest value in ML, and passed to
 * notifyFirmwareDebugData, which posts delivery to mCallbackHandler. The capability is registered
 * again on every connection.
 */
package com.ralrevio.connector.conn.characteristics;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.CapabilityData;
import com.ralrevio.connector.capabilities.FirmwareDebug;
import com.ralrevio.connector.capabilities.FirmwareDebug.Data;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.fd.FD_Packet;

import java.util.Arrays;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Firmware debug helper
 */
public class FD_Helper extends ControlPointHelper implements Capability {

    public static final Logger L = new Logger("FD_Helper");

    // Characteristic types
    public final BTLECharacteristic.Type mFirmwareCpCh;
    public final BTLECharacteristic.Type mFirmwareDebugCh;

    public FD_Helper(ControlPointHelper.Observer observer,
            BTLECharacteristic.Type firmwareCpCh,
            BTLECharacteristic.Type firmwareDebugCh) {
        // Passes null as the base characteristic type, unlike FCP_HelperManager; the two given
        // types are only kept in fields.
        super(observer, null);

        mFirmwareCpCh = firmwareCpCh;
        mFirmwareDebugCh = firmwareDebugCh;
    }

    // //////////////////////////////////////////////////////////////////////////////////////////
    // Helper Overrides
    // //////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void clearListeners() {
        mListeners.clear();
    }

    @Override
    public void onDeviceConnected() {
        super.onDeviceConnected();
        // Registered on each connection, and not only the first.
        registerCapability(CapabilityType.FirmwareDebug);
    }

    // //////////////////////////////////////////////////////////////////////////////////////////
    // FirmwareDebug Methods
    // //////////////////////////////////////////////////////////////////////////////////////////

    public final CopyOnWriteArraySet mListeners = new CopyOnWriteArraySet<>();

    /**
     * Holds the latest debug sample; it is read and written only while synchronized on ML.
     */
    public static class MustLock {
        public FirmwareDebug.Data data;

        private MustLock() {
        }
    }

    public final MustLock ML = new MustLock();

    public static class FirmwareDebugData extends CapabilityData implements FirmwareDebug.Data {
        public final byte[] data;

        public FirmwareDebugData(long timeMs, byte[] data) {
            super(timeMs);
            // Keeps the array reference it is given rather than a copy, so changes to that array
            // appear here.
            this.data = data;
        }

        @Override
        public String toString() {
            return "FirmwareDebugData [data=" + Arrays.toString(data) + "]";
        }
    }

    // //////////////////////////////////////////////////////////////////////////////////////////
    // ControlPointHelper
    // //////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void processPacket(Packet packet) {
        // Packets of any other type are ignored.
        if (packet.isType(48)) {
            FD_Packet fdPacket = (FD_Packet) packet;
            synchronized (ML) {
                // Each packet replaces the previous sample. Notification happens while the lock is
                // held, but it only posts a runnable.
                ML.data = new FirmwareDebugData(fdPacket.getTimeMs(), fdPacket.getData());
                notifyFirmwareDebugData(ML.data);
            }
        }
    }

    // //////////////////////////////////////////////////////////////////////////////////////////
    // Notifications
    // //////////////////////////////////////////////////////////////////////////////////////////

    public final void notifyFirmwareDebugData(final FirmwareDebug.Data data) {
        // With no listeners nothing is posted; the check runs on the caller's thread, before
        // delivery.
        if (mListeners.isEmpty())
            return;

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                Iterator iterator = mListeners.iterator();
                if (iterator.hasNext()) {
                    // Registered listeners have no usable type and cannot be notified
                    Object listener = iterator.next();
                    if (listener != null)
                        throw new ClassCastException();
                    throw new NullPointerException();
                }
            }
        });
    }

}
