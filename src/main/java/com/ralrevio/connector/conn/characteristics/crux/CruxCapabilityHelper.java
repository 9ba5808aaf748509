/*
 * Forwards raw Crux data packets to CruxCapability listeners. processPacket picks the packet type,
 * casts the packet to delta or instant data and passes its fields to each listener. Unlike the
 * other helpers, this one calls listeners directly on the thread that delivers the packet, with no
 * posting step. The capability is registered as CruxCapability when the device connects.
 */
package com.ralrevio.connector.conn.characteristics.crux;

import com.ralrevio.common.log.Log;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.CruxCapability;
import com.ralrevio.connector.capabilities.CruxCapability.CruxDeltaData;
import com.ralrevio.connector.capabilities.CruxCapability.CruxInstantData;
import com.ralrevio.connector.conn.characteristics.CharacteristicHelper;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.crux.sensor.CruxSensor;

import java.util.concurrent.CopyOnWriteArraySet;

public class CruxCapabilityHelper extends CruxHelper implements Capability {

    private static final String TAG = "CruxCapabilityHelper";

    /**
     * Raw set whose elements are cast to CruxCapability.Listener when data arrives.
     */
    public final CopyOnWriteArraySet mListeners = new CopyOnWriteArraySet<>();

    public CruxCapabilityHelper(CruxSensor cruxSensor, CharacteristicHelper.Observer observer) {
        super(cruxSensor, observer);
    }

    @Override
    public void clearListeners() {
        mListeners.clear();
    }

    @Override
    public void onDeviceConnected() {
        super.onDeviceConnected();
        registerCapability(CapabilityType.CruxCapability);
    }

    @Override
    public void processPacket(Packet packet) {
        // A packet of type 284 must be a CruxDeltaData and one of type 283 a CruxInstantData, or
        // the cast throws ClassCastException. Other types are ignored.
        switch (packet.getPacketType()) {
            case 284: // crux delta data
                notifyCruxDeltaData((CruxCapability.CruxDeltaData) packet);
                break;
            case 283: // crux instant data
                notifyCruxInstantData((CruxCapability.CruxInstantData) packet);
                break;
        }
    }

    @Override
    public String toString() {
        return "CruxCapabilityHelper []";
    }

    public final void notifyCruxDeltaData(final CruxCapability.CruxDeltaData cruxDeltaData) {

        Log.v(TAG, "notifyCruxDeltaData", cruxDeltaData);

        // A listener that throws stops delivery to the rest, as nothing here catches it.
        for (Object listener : mListeners) {
            ((CruxCapability.Listener) listener).onCruxDeltaData(cruxDeltaData.getTimeMs(), cruxDeltaData.getDataType(), cruxDeltaData.getDeltaMs(), cruxDeltaData.getDeltaValue());
        }
    }

    public final void notifyCruxInstantData(final CruxCapability.CruxInstantData cruxInstantData) {

        Log.v(TAG, "notifyCruxInstantData", cruxInstantData);

        for (Object listener : mListeners) {
            ((CruxCapability.Listener) listener).onCruxInstantData(cruxInstantData.getTimeMs(), cruxInstantData.getDataType(), cruxInstantData.getValue());
        }
    }
}
