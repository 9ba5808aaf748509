/*
 * Requests the trainer's calibration capabilities over a control point and hands each reply to
 * listeners. On connect it registers the CalibrationStatus capability and queues a request
 * expecting packet type 57. processPacket picks that type out of incoming packets and stores a
 * successful reply. It then passes that reply, or null on failure, to every listener on the
 * calling thread.
 */
package com.ralrevio.connector.conn.characteristics;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.CalibrationStatus;
import com.ralrevio.connector.capabilities.CalibrationStatus.Data;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.conn.devices.btle.BTLEQueueResult;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.cpm_csc.cpmcpw.CPMCPWR_ReadTrainerCalibrationCapabilitiesPacket;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArraySet;

@SuppressWarnings("CanBeFinal")
public class CalibrationStatusHelper extends ControlPointHelper {
    
    public final static Logger L = new Logger("CalibrationStatusHelper");

    /**
     * A separate lock from the inherited ML of the same name. It guards only the last successful
     * reply, which a failed reply leaves unchanged.
     */
    public final MustLock ML = new MustLock();
    
    public class MustLock {
        public CalibrationStatus.Data calibrationStatusData;

        private MustLock() {
        }
    }

    /**
     * Raw set whose elements are each cast to CalibrationStatus.Listener when notified, so adding
     * anything else makes notification throw. Iteration works on a snapshot, so listeners may be
     * added or removed during a notification.
     */
    public CopyOnWriteArraySet mListeners = new CopyOnWriteArraySet<>();

    public CalibrationStatusHelper(Observer obs, BTLECharacteristic.Type iType) {
        super(obs, iType);
    }

    @Override
    public void processPacket(Packet iPacket) {
        if (iPacket.getPacketType() != 57) return;

        CPMCPWR_ReadTrainerCalibrationCapabilitiesPacket ctrlPacket = (CPMCPWR_ReadTrainerCalibrationCapabilitiesPacket) iPacket;

        if (ctrlPacket.success()) {
            synchronized (ML) {
                ML.calibrationStatusData = ctrlPacket;
                notifyReadCalibrationStatus(ML.calibrationStatusData);
            }
        } else {
            notifyReadCalibrationStatus(null);
        }
    }

    public boolean sendGetCalibrationStatus() {
        L.i("sendGetCalibrationStatus");
        final byte[] data = CPMCPWR_ReadTrainerCalibrationCapabilitiesPacket.encodeRequest();
        final BTLEQueueResult queueResult = executeWriteCommand(data, 57);
        // Reports queueResult.success() for the queued write; any reply arrives later through
        // processPacket as type 57.
        return queueResult.success();
    }
    
    @Override
    public void clearListeners() {
        L.i("clearListeners");
        mListeners.clear();
    }
    
    @Override
    public void onDeviceConnected() {
        super.onDeviceConnected();
        registerCapability(Capability.CapabilityType.CalibrationStatus);
        sendGetCalibrationStatus();
    }
    
    public final void notifyReadCalibrationStatus(CalibrationStatus.Data iData) {
        L.i("notifyReadCalibrationStatus", iData);
        Iterator iterator = mListeners.iterator();
        while (iterator.hasNext()) {
            ((CalibrationStatus.Listener) iterator.next()).onCalibrationStatus(iData);
        }
    }
}
