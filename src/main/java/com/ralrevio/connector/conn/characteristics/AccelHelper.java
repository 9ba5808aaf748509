/*
 * Keeps the latest accelerometer reading and passes it on to listeners. onAccelerometerChanged
 * stamps each reading with the current wall-clock time and stores it in the locked holder. While
 * still holding that lock, it notifies every listener and then registers the Accelerometer
 * capability. Incoming packets are ignored.
 */
package com.ralrevio.connector.conn.characteristics;

import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Accelerometer;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.CapabilityData;
import com.ralrevio.connector.packets.Packet;

import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class AccelHelper extends CharacteristicHelper implements Capability {

    public static final Logger L = new Logger("AccelHelper");

    public static class AccelerometerData extends CapabilityData implements Accelerometer.Data {

        public final float[] accel;

        public final float[] accel_nogravity;

        public final long timeNs;

        public AccelerometerData(long timeMs, float[] accel, float[] accel_nogravity, long timeNs) {
            super(timeMs);
            this.accel = accel;
            this.accel_nogravity = accel_nogravity;
            this.timeNs = timeNs;
        }

        @Override
        public String toString() {
            return "AccelerometerData [" + Arrays.toString(accel) + ", timeNs=" + timeNs + "]";
        }
    }

    /**
     * Guards the latest reading; read or replace data only while synchronized on this object.
     */
    public final MustLock ML = new MustLock();

    public static class MustLock {
        public Accelerometer.Data data;

        private MustLock() {
        }
    }

    /**
     * Copy-on-write, so listeners can be added or cleared while a notification loop iterates,
     * without a ConcurrentModificationException.
     */
    public final Set<Accelerometer.Listener> mListeners = new CopyOnWriteArraySet<>();

    public AccelHelper(Observer observer) {
        super(observer);
    }

    /**
     * The arrays are stored as passed in, not copied, so callers should not reuse them afterwards.
     * Listeners run on the calling thread while the ML lock is held.
     */
    public void onAccelerometerChanged(float[] accel, float[] accel_nogravity, long timeNs) {
        synchronized (ML) {
            ML.data = new AccelerometerData(TimeInstant.nowMs(), accel, accel_nogravity, timeNs);
            notifyAccelerometerData(ML.data);
            registerCapability(CapabilityType.Accelerometer);
        }
    }

    public final void notifyAccelerometerData(Accelerometer.Data data) {
        for (Accelerometer.Listener listener : mListeners) {
            listener.onAccelerometerData(data);
        }
    }

    @Override
    public void clearListeners() {
        mListeners.clear();
    }

    @Override
    public void processPacket(Packet packet) {
    }
}
