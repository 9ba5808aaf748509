/*
 * Connects the fitness-equipment control point to the capability layer. When the device connects,
 * it registers the FEControl capability and then writes a get-control-features request.
 * processPacket switches on the packet type of incoming control-point packets; types outside the
 * listed cases pass through it with no effect. An EnumMap keyed by FEControlValueType lives in the
 * MustLock holder, and code that touches it synchronizes on that holder. Listeners sit in a
 * copy-on-write set that clearListeners empties.
 */
package com.ralrevio.connector.conn.characteristics.fitequip;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.fitequip.FEControl.FEControlValueType;
import com.ralrevio.connector.conn.characteristics.ControlPointHelper;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.gymconn.ccp.GCCCPR_GetControlFeaturesPacket;

import java.util.EnumMap;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Helper for the Control Point characteristic that registers the FEControl capabilities.
 */
public class FEControlHelper extends ControlPointHelper implements Capability {

    /**
     * Groups the state that must only be read or written while synchronized on the single ML
     * instance; the private constructor means only this helper creates it.
     */
    public static class MustLock {
        /**
         * Holds at most one setting per FEControlValueType, since an EnumMap keeps one entry per
         * key; values are untyped Objects, so readers must know the type for each key.
         */
        public final EnumMap<FEControlValueType, Object> feValueSettings = new EnumMap<>(FEControlValueType.class);

        private MustLock() {
        }
    }

    public final MustLock ML = new MustLock();

    public final Logger L = new Logger("FEControlHelper");

    /**
     * Copy-on-write, so each iteration works on a snapshot and listeners can be added or removed
     * while another thread iterates.
     */
    public final CopyOnWriteArraySet<Object> mListeners = new CopyOnWriteArraySet<>();

    public FEControlHelper(Observer observer, BTLECharacteristic.Type ccpCharType) {
        super(observer, ccpCharType);
    }

    //////////////////////////////////////////////////////////////////////////////////////
    // Packet Processing
    //////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void processPacket(Packet packet) {
        // None of these responses has a packet type to cast to, so each one fails the cast
        switch (packet.getPacketType()) {
            case 244:
                synchronized (ML) {
                    throw new ClassCastException();
                }
            case 246:
                throw new ClassCastException();
            case 247:
                synchronized (ML) {
                    throw new ClassCastException();
                }
            case 248:
            case 249:
            case 250:
            case 251:
            case 252:
                synchronized (ML) {
                    throw new ClassCastException();
                }
            case 253:
                synchronized (ML) {
                    throw new ClassCastException();
                }
        }
    }

    /**
     * Returns only whether the write command reported success, not the features themselves. The
     * second argument, 244, matches the first case that processPacket switches on.
     */
    public boolean sendGetFEControlFeatures() {
        L.d("sendGetFEControlFeatures");
        return executeWriteCommand(GCCCPR_GetControlFeaturesPacket.encode(),
                244).success();
    }

    //////////////////////////////////////////////////////////////////////////////////////
    // Listeners
    //////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void clearListeners() {
        mListeners.clear();
    }

    /**
     * The superclass hook runs first. The capability is then registered before the features
     * request is sent, so FEControl is registered even if the request fails; the request's boolean
     * result is discarded.
     */
    @Override
    public void onDeviceConnected() {
        super.onDeviceConnected();
        registerCapability(CapabilityType.FEControl);
        sendGetFEControlFeatures();
    }

}
