/*
 * Tracks a device's connection state, its total time spent connected and its latest signal
 * strength, and tells listeners of changes. The state hooks inherited from CharacteristicHelper
 * feed setState. setState banks the connected time of the state being left before switching, so
 * getAccumConnectedTimeMs only has to add the current stretch.
 */
package com.ralrevio.connector.conn.characteristics;

import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.Connection;
import com.ralrevio.connector.capabilities.Connection.State;
import com.ralrevio.connector.packets.Packet;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArraySet;

public class Conn_Helper extends CharacteristicHelper implements Capability {

    public interface Observer extends CharacteristicHelper.Observer {
        // NOP
    }

    public static final Logger L = new Logger("Conn_Helper");

    /**
     * Hides the inherited lock of the same name. State starts as CONNECTING, with timeMs stamped
     * at construction.
     */
    public static class MustLock {
        public Connection.State state = Connection.State.CONNECTING;
        public long timeMs = TimePeriod.upTimeMs();
        public long accumConnectedTimeMs;
        public int rssi = 0;

        private MustLock() {
        }
    }

    public final MustLock ML = new MustLock();

    public final CopyOnWriteArraySet mListeners = new CopyOnWriteArraySet<>();

    public Conn_Helper(Observer obs) {
        super(obs);
    }

    public long getAccumConnectedTimeMs() {
        long accum;
        synchronized (ML) {
            accum = ML.accumConnectedTimeMs;
            // Only a stretch spent in CONNECTED is counted. Example: with a banked total of 5000
            // and upTimeElapsedMs giving 3000 since the last stamp, the result is 8000.
            if (ML.state == Connection.State.CONNECTED) {
                accum += TimePeriod.upTimeElapsedMs(ML.timeMs);
            }
        }
        return accum;
    }

    public void onRssi(int rssi) {
        L.i("onRssi", rssi);
        // Listeners are called on this thread while the lock is held, unlike state changes, which
        // are posted to the handler.
        synchronized (ML) {
            ML.rssi = rssi;
            Iterator iterator = mListeners.iterator();
            while (iterator.hasNext()) {
                ((Connection.Listener) iterator.next()).onRssi(rssi);
            }
        }
    }

    @Override
    public void onDeviceConnected() {
        super.onDeviceConnected();
        setState(Connection.State.CONNECTED);
    }

    @Override
    public void onDeviceConnecting() {
        super.onDeviceConnecting();
        setState(Connection.State.CONNECTING);
    }

    @Override
    public void onDeviceDisconnected() {
        super.onDeviceDisconnected();
        setState(Connection.State.DISCONNECTED);
    }

    @Override
    public void onDeviceDisconnecting() {
        super.onDeviceDisconnecting();
        setState(Connection.State.DISCONNECTING);
    }

    public final void notifyStateChanged(final Connection.State newState, final Connection.State oldState) {
        L.i("notifyStateChanged", newState, oldState);
        // Posting is skipped only when no listener exists at call time; listeners added before the
        // posted task runs are still called. onStateChanged takes the old state first, the reverse
        // of this method's parameter order.
        if (mListeners.isEmpty()) return;
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                Iterator iterator = mListeners.iterator();
                while (iterator.hasNext()) {
                    ((Connection.Listener) iterator.next()).onStateChanged(oldState, newState);
                }
            }
        });
    }

    public final void setState(Connection.State newState) {
        synchronized (ML) {
            final Connection.State oldState = ML.state;
            if (newState != oldState) {
                // This must run before state and timeMs change, because it reads the old state and
                // stamp to fold the finished CONNECTED stretch into the total. Java monitors are
                // reentrant, so the nested synchronized block does not deadlock.
                ML.accumConnectedTimeMs = getAccumConnectedTimeMs();
                ML.state = newState;
                ML.timeMs = TimePeriod.upTimeMs();
                notifyStateChanged(ML.state, oldState);
            }
        }
    }

 // CharacteristicHelper

    @Override
    public void clearListeners() {
        mListeners.clear();
    }

    @Override
    public void processPacket(Packet iPacket) {
        // NOP
    }

    public void registerCapability() {
        registerCapability(Capability.CapabilityType.Connection);
    }

}
