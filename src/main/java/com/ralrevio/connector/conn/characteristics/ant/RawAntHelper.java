/*
 * Turns raw ANT packets from a device characteristic into listener callbacks and marks the RawAnt
 * capability as present. processPacket ignores every packet type except 303. For that type it
 * registers the capability on each packet, then hands the packet straight to every listener on the
 * calling thread, with no handler in between.
 */
package com.ralrevio.connector.conn.characteristics.ant;

import androidx.annotation.NonNull;

import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.ant.RawAnt.AntPacket;
import com.ralrevio.connector.conn.characteristics.CharacteristicHelper;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.ant.RawAntPacket;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Connection to a devices ANT RAW characteristic.
 */
public class RawAntHelper extends CharacteristicHelper implements Capability {

    @NonNull
    public final Set<RawAntListener> mListeners = new CopyOnWriteArraySet<>();

    public RawAntHelper(@NonNull Observer observer) {
        super(observer);
    }

    @Override
    public void processPacket(@NonNull Packet packet) {
        switch (packet.getPacketType()) {
            default:
                return;

            case 303:
                registerCapability(CapabilityType.RawAnt);
                notifyRawAntPacket((RawAntPacket) packet);
                return;
        }
    }

    public final void notifyRawAntPacket(@NonNull final AntPacket antPacket) {
        for (final RawAntListener listener : mListeners) {
            listener.onRawAntPacket(antPacket);
        }
    }

    @Override
    public void clearListeners() {
        mListeners.clear();
    }
}
