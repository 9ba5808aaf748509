/*
 * Turns barometric pressure readings into pressure and elevation data and pushes it to listeners.
 * Readings arrive either directly through onPressureChanged or in DWE packets of type 144, which
 * are converted back to millibar and sent through the same method. Each accepted reading is stored
 * under the lock together with a standard elevation and, when a calibration pressure is set, a
 * calibrated elevation. The capability is then registered and listeners are notified
 * synchronously.
 */
package com.ralrevio.connector.conn.characteristics;

import com.ralrevio.common.datatypes.Distance;
import com.ralrevio.common.datatypes.ElevationHelper;
import com.ralrevio.common.datatypes.Pressure;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.CapabilityData;
import com.ralrevio.connector.capabilities.PressureCapability;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.dwe.DWE_Packet;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class BaromHelper extends CharacteristicHelper
        implements PressureCapability {

    public static final Logger L = new Logger("BaromHelper");

    /**
     * Immutable snapshot of one reading: pressure in N/m², elevations in metres, and calibElevM
     * null when no calibration pressure was known.
     */
    public static class PressureCapabilityData extends CapabilityData implements
            PressureCapability.Data {

        public final double pressureNpM2;

        public final double stdElevM;

        public final Double calibElevM;

        public final long timeNs;

        public PressureCapabilityData(long timeMs, double pressureNpM2, double stdElevM,
                                      Double calibElevM, long timeNs) {
            super(timeMs);
            this.pressureNpM2 = pressureNpM2;
            this.stdElevM = stdElevM;
            this.calibElevM = calibElevM;
            this.timeNs = timeNs;
        }

        @Override
        public Pressure getPressure() {
            return Pressure.fromNpM2(pressureNpM2);
        }

        @Override
        public Distance getStandardElevation() {
            // Distance is built from centimetres, so metres are multiplied by 100; for example,
            // 12.5 m becomes 1250 cm.
            return Distance.fromCentimeters(stdElevM * 100);
        }

        @Override
        public String toString() {
            return "PressureCapabilityData [pressureNpM2=" + pressureNpM2 + " stdElevM=" + stdElevM
                    + " calibElevM=" + calibElevM + "]";
        }
    }


    /**
     * Shared between the reading path and getPressureData; access it only while synchronized on
     * ML.
     */
    public static class MustLock {
        public PressureCapability.Data data;
        public Double calibPressureNpM2;

        private MustLock() {
        }
    }

    public final MustLock ML = new MustLock();

    public final Set<Listener> mListeners = new CopyOnWriteArraySet<>();

    public BaromHelper(Observer observer) {
        super(observer);
    }

    @Override
    public void addListener(Listener listener) {
        mListeners.add(listener);
    }

    @Override
    public PressureCapability.Data getPressureData() {
        synchronized (ML) {
            return ML.data;
        }
    }

    public void onPressureChanged(double pressureMillibar, long timeNs) {
        // Readings outside 466 to 1128 millibar are logged and dropped, so the previous data stays
        // in place and no notification is sent.
        if (pressureMillibar > 1128 || pressureMillibar < 466) {
            L.e("onPressureChanged invalid pressureMillibar", pressureMillibar);
            return;
        }

        final double pressureNpM2 = Pressure.millibar_to_NpM2(pressureMillibar);

        synchronized (ML) {
            final double stdElevM = ElevationHelper.calcElevationFromPressure(pressureNpM2);
            final Double calibPressureNpM2 = ML.calibPressureNpM2;

            final Double calibElevM;
            // The calibrated elevation is computed relative to the stored calibration pressure;
            // without one, only the standard elevation is available.
            if (calibPressureNpM2 != null) {
                calibElevM = ElevationHelper.calcElevationFromPressure(pressureNpM2, calibPressureNpM2);
            } else {
                calibElevM = null;
            }

            ML.data =
                    new PressureCapabilityData(TimeInstant.nowMs(), pressureNpM2, stdElevM, calibElevM, timeNs);
            registerCapability(CapabilityType.PressureCapability);
            notifyPressureData(ML.data);
        }
    }

    @Override
    public void processPacket(Packet packet) {
        switch (packet.getPacketType()) {
            case 144:
                final DWE_Packet p = (DWE_Packet) packet;
                final Double pressureNpM2 = p.getPressureNpM2();
                if (pressureNpM2 != null) {
                    // The packet supplies no timestamp, so the monotonic nanosecond clock at the
                    // time of handling is used. The pressure is converted to millibar so
                    // onPressureChanged can range-check it.
                    final long timeNs = System.nanoTime();
                    onPressureChanged(Pressure.NpM2_to_millibar(pressureNpM2), timeNs);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Listeners are called on the caller's thread; when called from onPressureChanged, that
     * happens while the ML lock is held.
     */
    public final void notifyPressureData(PressureCapability.Data data) {
        L.v("notifyPressureData", data);
        for (Listener listener : mListeners) {
            listener.onPressureData(data);
        }
    }

    @Override
    public void clearListeners() {
        mListeners.clear();
    }

}
