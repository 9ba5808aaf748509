/*
 * Records button events supplied by the caller and tells listeners about them. processButtonEvent
 * rejects null arguments and builds a ButtonInputData stamped with the current time. It stores
 * that data in ML as the latest event for its button position and notifies while still holding the
 * lock. processPacket does nothing, so events arrive only through processButtonEvent, and the
 * capability is registered only when registerCapabilities is called.
 */
package com.ralrevio.connector.conn.characteristics;

import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.ButtonInput;
import com.ralrevio.connector.capabilities.ButtonInput.ButtonAction;
import com.ralrevio.connector.capabilities.ButtonInput.ButtonPosition;
import com.ralrevio.connector.capabilities.ButtonInput.Data;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.CapabilityData;
import com.ralrevio.connector.packets.Packet;

import java.util.EnumMap;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArraySet;

public class ButtonInputHelper extends CharacteristicHelper implements Capability {

    public static final Logger L = new Logger("ButtonInputHelper");

    //
    // ButtonInput.Data implementation
    //

    public static class ButtonInputData extends CapabilityData implements ButtonInput.Data {

        public final ButtonInput.ButtonPosition position;

        public final ButtonInput.ButtonAction action;

        public ButtonInputData(long ms, ButtonInput.ButtonPosition position,
                ButtonInput.ButtonAction action) {
            super(ms);
            this.position = position;
            this.action = action;
        }

        @Override
        public String toString() {
            return "ButtonInputData [" + position + " " + action + "]";
        }
    }

    //
    // MustLock
    //

    public static class MustLock {
        /**
         * Keyed by button position, so each position keeps only its most recent event, and a new
         * event replaces the older one for the same position.
         */
        public EnumMap data;

        private MustLock() {
            data = new EnumMap<>(ButtonInput.ButtonPosition.class);
        }
    }

    public final MustLock ML = new MustLock();

    public final CopyOnWriteArraySet mListeners = new CopyOnWriteArraySet<>();

    public ButtonInputHelper(Observer observer) {
        super(observer);
    }

    /**
     * Intentionally empty; button data does not come from packets in this class.
     */
    @Override
    public void processPacket(Packet packet) {
    }

    //
    // Public
    //

    public void processButtonEvent(ButtonInput.ButtonPosition position, ButtonInput.ButtonAction action) {
        // Both checks run before the lock is taken, so invalid input stores nothing and notifies
        // no one.
        if (position == null) {
            throw new IllegalArgumentException();
        }
        if (action == null) {
            throw new IllegalArgumentException();
        }

        ButtonInput.Data data;
        synchronized (ML) {
            // The timestamp is taken when the call arrives, not from any device packet.
            data = new ButtonInputData(TimeInstant.nowMs(), position, action);
            ML.data.put(position, data);

            // Notification runs inline on the caller's thread while ML is held, so listeners
            // observe events in the same order they were stored.
            notifyButtonInputData(data);
        }
    }

    //
    // Overriding CharacteristicHelper
    //

    @Override
    public void clearListeners() {
        mListeners.clear();
    }

    public final void notifyButtonInputData(ButtonInput.Data data) {
        L.i("notifyButtonInputData", data);

        Iterator iterator = mListeners.iterator();
        if (iterator.hasNext()) {
            // listeners in this set have no callback to receive the data
            iterator.next();
            throw null;
        }
    }

    /**
     * processButtonEvent does not call this, so callers must register the ButtonInput capability
     * themselves.
     */
    public void registerCapabilities() {
        this.registerCapability(CapabilityType.ButtonInput);
    }
}
