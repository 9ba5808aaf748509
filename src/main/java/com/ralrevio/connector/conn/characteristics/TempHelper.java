/*
 * Turns temperature readings from packets of type 144 into throttled TemperatureCapabilityData and
 * passes them to listeners. processPacket extracts Celsius values and calls onTempChanged.
 * onTempChanged stores the latest data under the ML lock, then registers the capability and
 * notifies listeners after leaving the lock. getTemperatureData reads the same stored value.
 */
package com.ralrevio.connector.conn.characteristics;

import com.ralrevio.common.datatypes.Temperature;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.log.Log;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.CapabilityData;
import com.ralrevio.connector.capabilities.TemperatureCapability;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.dwe.DWE_Packet;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class TempHelper extends CharacteristicHelper implements TemperatureCapability {

    /**
     * Carries the converted temperature, the wall-clock millisecond time handed to the base class,
     * and the System.nanoTime stamp taken when the packet was handled.
     */
    public static class TemperatureCapabilityData extends CapabilityData implements TemperatureCapability.Data {

        public final Temperature temperature;
        public final long timeNs;

        public TemperatureCapabilityData(long timeMs, Temperature temperature, long timeNs) {
            super(timeMs);
            this.temperature = temperature;
            this.timeNs = timeNs;
        }

        @Override
        public Temperature getTemperature() {
            return temperature;
        }

        @Override
        public String toString() {
            return "TemperatureCapabilityData [" + temperature + "]";
        }

    }

    public static class MustLock {
        public TemperatureCapability.Data data;

        private MustLock() {}
    }

    /**
     * Copy-on-write, so notifyTemperatureData can iterate while listeners are added or cleared
     * from other threads; a listener added twice is kept once.
     */
    public final Set<Listener> mListeners = new CopyOnWriteArraySet<>();

    public final MustLock ML;

    public TempHelper(Observer observer) {
        super(observer);

        ML = new MustLock();
    }

    @Override
    public void addListener(Listener listener) {
        mListeners.add(listener);
    }

    @Override
    public TemperatureCapability.Data getTemperatureData() {
        // Returns null until the first reading is accepted.
        synchronized (ML) {
            return ML.data;
        }
    }

    public void onTempChanged(double deg_c, long timeNs) {
        TemperatureCapability.Data data = null;

        synchronized (ML) {
            long nowMs = TimeInstant.nowMs();

            // Throttle updates to at most one every 5 seconds
            if (ML.data == null || nowMs - ML.data.getTimeMs() >= 5000) {
                data = new TemperatureCapabilityData(nowMs, Temperature.fromDegreesCelsius(deg_c), timeNs);
                ML.data = data;
            }
        }

        // A throttled reading leaves data null; registration and callbacks run after the lock is
        // released, so listeners never run while ML is held.
        if (data != null) {
            registerCapability(Capability.CapabilityType.TemperatureCapability);
            notifyTemperatureData(data);
        }
    }

    @Override
    public void processPacket(Packet packet) {
        switch (packet.getPacketType()) {
            case 144:
                DWE_Packet dwe_packet = (DWE_Packet) packet;

                Double tempC = dwe_packet.getTemperatureDegC();
                // Packets without a temperature are ignored.
                if (tempC != null) {
                    onTempChanged(tempC.doubleValue(), System.nanoTime());
                }
                break;

        }
    }

    @Override
    public void clearListeners() {
        mListeners.clear();
    }

    public final void notifyTemperatureData(final TemperatureCapability.Data d) {
            Log.v("TempHelper", "notifyTemperatureData", d);
            for (Listener listener : mListeners) {
                listener.onTemperatureData(d);
            }
    }
}
