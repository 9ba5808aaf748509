/*
 * Handles responses that arrive on a trainer control-point characteristic. processPacket switches
 * on each packet's type code, records the outcome in the shared MustLock state, and then passes it
 * on to spin-down or trainer-control listeners. Every state change happens while holding the ML
 * monitor. Listener callbacks are instead posted to mCallbackHandler, so they run later and
 * outside that lock. When the device connects, the helper registers the trainer capability and,
 * for most of those product types, the spin-down capability, based on the product type the
 * observer reports.
 */
package com.ralrevio.connector.conn.characteristics;

import android.content.Context;

import com.ralrevio.common.datatypes.Circle;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.DeviceInfo;
import com.ralrevio.connector.capabilities.Kickr.BikeTrainerMode;
import com.ralrevio.connector.capabilities.SpinDown.ErrorCode;
import com.ralrevio.connector.capabilities.SpinDown.SpinDownResult;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.cpm_csc.cpmcpw.CPMCPWR_InitSpindownPacket;
import com.ralrevio.connector.packets.cpm_csc.cpmcpw.CPMCPWR_Packet;
import com.ralrevio.connector.packets.cpm_csc.cpmcpw.CPMCPWR_ReadModePacket;
import com.ralrevio.connector.packets.cpm_csc.cpmcpw.CPMCPWR_SetGradePacket;
import com.ralrevio.connector.packets.cpm_csc.cpmcpw.CPMCPWR_SetModeErgPacket;
import com.ralrevio.connector.packets.cpm_csc.cpmcpw.CPMCPWR_SetModeResPacket;
import com.ralrevio.connector.packets.cpm_csc.cpmcpw.CPMCPWR_SetModeSimPacket;
import com.ralrevio.connector.packets.cpm_csc.cpmcpw.CPMCPWR_SetModeStdPacket;
import com.ralrevio.connector.packets.cpm_csc.cpmcpw.CPMCPWR_SetRollingResistancePacket;
import com.ralrevio.connector.packets.cpm_csc.cpmcpw.CPMCPWR_SetWheelCircumferencePacket;
import com.ralrevio.connector.packets.cpm_csc.cpmcpw.CPMCPWR_SetWindResistancePacket;
import com.ralrevio.connector.packets.cpm_csc.cpmcpw.CPMCPWR_SetWindSpeedPacket;
import com.ralrevio.connector.packets.cpm_csc.cpmcpw.CPMCPW_SpindownResultPacket;
import com.ralrevio.connector.packets.device.SerialNumberPacket;
import com.ralrevio.connector.util.PendingValue;
import com.ralrevio.connector.util.log.GoogleAnalytics;

import java.util.concurrent.CopyOnWriteArraySet;

public class CPMCPW_Helper extends ControlPointHelper {

    public static final Logger L = new Logger("CPMCPW_Helper");

    public static final Circle DEFAULT_WHEEL = Circle.fromCircumferenceM(2.07);

    /**
     * These are copy-on-write sets, so each posted runnable iterates over a snapshot. Listeners
     * can therefore be added or removed on other threads while callbacks are being delivered, and
     * adding the same listener twice keeps only one entry.
     */
    public final CopyOnWriteArraySet<SpinDownListener> mSpinDownListeners = new CopyOnWriteArraySet<SpinDownListener>();

    public final CopyOnWriteArraySet<KickrListener> mKickrListeners = new CopyOnWriteArraySet<KickrListener>();

    public final Context mContext;

    /**
     * This is the single monitor for all mutable device state. processPacket holds it for the
     * whole dispatch, and the class name states the rule that MustLock fields are touched only
     * while synchronized on ML.
     */
    public final MustLock ML = new MustLock();

    /**
     * The constructor is private, so the only instance is the ML field of the enclosing helper.
     */
    public static class MustLock {
        public boolean isSpindownRunning;
        public SerialNumberPacket serialNumberPacket;
        public BikeTrainerMode bikeTrainerMode;
        /**
         * These track settings awaiting device confirmation. processPacket calls confirm on them,
         * sometimes with the value the device echoed and sometimes with no argument.
         */
        public final PendingValue wheelCircumference = new PendingValue();
        public final PendingValue simModeGrade = new PendingValue();
        public final PendingValue simModeRollRes = new PendingValue();
        public final PendingValue simModeWindRes = new PendingValue();
        public final PendingValue simModeWindSpeed = new PendingValue();
        public final PendingValue simModeWeight = new PendingValue();
        public final PendingValue resModeResistance = new PendingValue(); // Resistance Mode
        public final PendingValue ergModePower = new PendingValue(); // ERG Mode - Watts
        public final PendingValue stdModeLevel = new PendingValue(); // Standard Mode level
        /**
         * Holds the last spin-down result. It is kept even when the outcome is reported as a
         * failure because time and temperature are both zero.
         */
        public SpinDownResultImplem spindownResult;

        private MustLock() {}
    }

    /**
     * The characteristic type is fixed here. The Context is used by the analytics call in
     * notifySpindownComplete.
     */
    public CPMCPW_Helper(Observer observer, Context context) {
        super(observer, BTLECharacteristic.Type.CYC_POWER_METER_WAHOO_CONTROL_POINT);
        mContext = context;
    }

    // ======================================================================================
    // ControlPointHelper Overrides
    // ======================================================================================

    @Override
    public void processPacket(Packet packet) {
        // The whole dispatch runs under ML, so a mode change and its pending-value confirmation
        // are seen together by any other code that locks ML. The notify calls only post runnables,
        // so no listener runs while the lock is held.
        synchronized (ML) {
            // Each case casts to the concrete packet class for its type code, so a packet whose
            // class does not match its code throws ClassCastException here. Codes without a case
            // fall through with no effect.
            switch (packet.getPacketType()) {
            case 45: // serial number
                ML.serialNumberPacket = (SerialNumberPacket) packet;
                break;
            case 52: // spindown init
                CPMCPWR_Packet initSpindownPacket = (CPMCPWR_InitSpindownPacket) packet;
                // A successful init marks the spin-down as running. A failed init leaves it false
                // and is reported to listeners as a connection error.
                ML.isSpindownRunning = initSpindownPacket.success();
                if (ML.isSpindownRunning) {
                    notifySpindownStarted();
                } else {
                    notifySpindownFailed(ErrorCode.CONNECTION_ERROR);
                }
                break;
            case 49: { // spindown result
                CPMCPW_SpindownResultPacket rsPacket = (CPMCPW_SpindownResultPacket) packet;
                String serial = null;
                String version = null;
                // Serial number and firmware revision are read from the DeviceInfo capability at
                // the moment the result arrives. If that capability is absent, both stay null in
                // the stored result.
                DeviceInfo deviceInfoCap = (DeviceInfo) getObserver().getCurrentCapability(Capability.CapabilityType.DeviceInfo);
                if (deviceInfoCap != null) {
                    serial = deviceInfoCap.getDeviceInfo(DeviceInfo.Type.SERIAL_NUMBER);
                    version = deviceInfoCap.getDeviceInfo(DeviceInfo.Type.FIRMWARE_REVISION);
                }
                // This replaces any earlier result, whether or not this one counts as a success.
                ML.spindownResult = new SpinDownResultImplem(rsPacket.getResultOffset(),
                        rsPacket.getResultTemp(), rsPacket.getResultTime(), version, serial);
                // The flag is cleared before the outcome check, so any result packet ends the
                // spin-down.
                ML.isSpindownRunning = false;
                // Only zero time together with zero temperature counts as failure. For example,
                // time 0 with temp 21.5 is still reported as complete.
                if ((rsPacket.getResultTime() == 0) && (rsPacket.getResultTemp() == 0)) {
                    notifySpindownFailed(ErrorCode.CONTINUED_SPEEDUP_DURING_SPINDOWN);
                } else {
                    notifySpindownComplete(ML.spindownResult);
                }

                break;
            }
            case 64: // standard mode
                // The standard, resistance and ERG cases share one pattern. On success they switch
                // ML.bikeTrainerMode and confirm the pending value, using the echoed value when
                // the packet has one. On failure neither the mode nor the pending value changes,
                // and listeners receive (false, null).
                CPMCPWR_SetModeStdPacket stdModePacket = (CPMCPWR_SetModeStdPacket) packet;
                if (stdModePacket.success()) {
                    ML.bikeTrainerMode = BikeTrainerMode.STANDARD;
                    if (stdModePacket.hasLevel()) {
                        ML.stdModeLevel.confirm(stdModePacket.getLevel());
                    } else {
                        ML.stdModeLevel.confirm();
                    }
                    notifySetBikeTrainerModeResponse(true, ML.bikeTrainerMode);
                } else {
                    notifySetBikeTrainerModeResponse(false, null);
                }
                break;
            case 60: // resistance mode
                CPMCPWR_SetModeResPacket resModePacket = (CPMCPWR_SetModeResPacket) packet;
                if (resModePacket.success()) {
                    ML.bikeTrainerMode = BikeTrainerMode.RESISTANCE;
                    if (resModePacket.hasResistance()) {
                        ML.resModeResistance.confirm(resModePacket.getResistance());
                    } else {
                        ML.resModeResistance.confirm();
                    }
                    notifySetBikeTrainerModeResponse(true, ML.bikeTrainerMode);
                } else {
                    notifySetBikeTrainerModeResponse(false, null);
                }
                break;
            case 58: // ERG mode
                CPMCPWR_SetModeErgPacket ergModePacket = (CPMCPWR_SetModeErgPacket) packet;
                if (ergModePacket.success()) {
                    ML.bikeTrainerMode = BikeTrainerMode.ERG;
                    if (ergModePacket.hasErgWatts()) {
                        ML.ergModePower.confirm(ergModePacket.getErgWatts());
                    } else {
                        ML.ergModePower.confirm();
                    }
                    notifySetBikeTrainerModeResponse(true, ML.bikeTrainerMode);
                } else {
                    notifySetBikeTrainerModeResponse(false, null);
                }
                break;
            case 62: // simulation mode
                // Simulation mode confirms weight, rolling resistance and wind resistance
                // together. Grade and wind speed are confirmed only by their own responses.
                CPMCPWR_Packet simModepacket = (CPMCPWR_SetModeSimPacket) packet;
                if (simModepacket.success()) {
                    ML.bikeTrainerMode = BikeTrainerMode.SIM;
                    ML.simModeWeight.confirm();
                    ML.simModeRollRes.confirm();
                    ML.simModeWindRes.confirm();
                    notifySetBikeTrainerModeResponse(true, ML.bikeTrainerMode);
                } else {
                    notifySetBikeTrainerModeResponse(false, null);
                }
                break;
            case 59: { // simulation grade
                // Grade is confirmed only on success, so a failed response leaves simModeGrade
                // pending.
                CPMCPWR_SetGradePacket gradePacket = (CPMCPWR_SetGradePacket) packet;
                if (gradePacket.success()) {
                    ML.simModeGrade.confirm();
                    notifySetGradeResponse(true);
                } else {
                    notifySetGradeResponse(false);
                }
            }
                break;
            case 72: // grade confirmed without a response packet to inspect
                // There is no success flag on this path, so listeners are always told true.
                ML.simModeGrade.confirm();
                notifySetGradeResponse(true);
                break;
            case 61: { // simulation rolling resistance
                // Rolling resistance, wind resistance, wind speed and wheel circumference confirm
                // their pending value whether or not the response reports success. Only the
                // listener callback carries the success flag.
                CPMCPWR_Packet rollingResistancePacket = (CPMCPWR_SetRollingResistancePacket) packet;
                ML.simModeRollRes.confirm();
                notifySetRollingResistanceResponse(rollingResistancePacket.success());
            }
                break;
            case 73: // rolling resistance reported as successful without a response packet to inspect
                // Unlike case 61, simModeRollRes is not confirmed here; listeners are only
                // notified.
                notifySetRollingResistanceResponse(true);
                break;
            case 67: { // simulation wind resistance
                CPMCPWR_Packet windResistancePacket = (CPMCPWR_SetWindResistancePacket) packet;
                ML.simModeWindRes.confirm();
                notifySetWindResistanceResponse(windResistancePacket.success());
            }
                break;
            case 68: { // simulation wind speed
                CPMCPWR_Packet windSpeedPacket = (CPMCPWR_SetWindSpeedPacket) packet;
                ML.simModeWindSpeed.confirm();
                notifySetWindSpeedResponse(windSpeedPacket.success());
            }
                break;
            case 66: // wheel circumference
                CPMCPWR_Packet wheelCircumferencePacket = (CPMCPWR_SetWheelCircumferencePacket) packet;
                ML.wheelCircumference.confirm();
                notifySetWheelCircumferenceResponse(wheelCircumferencePacket.success());
                break;
            case 55: // read mode
                CPMCPWR_ReadModePacket readModePacket = (CPMCPWR_ReadModePacket) packet;
                if (readModePacket.success()) {
                    // The mode comes from the device's report, so it can overwrite a mode recorded
                    // by an earlier mode-set response.
                    ML.bikeTrainerMode = readModePacket.getBikeTrainerMode();
                    notifyReadModeResponse(true, ML.bikeTrainerMode);
                } else {
                    notifyReadModeResponse(false, null);
                }
                break;
            }
        }
    }

    @Override
    public void clearListeners() {
        // Posted runnables iterate the sets only when they run. Clearing here therefore also
        // silences callbacks that were queued but not yet delivered.
        mSpinDownListeners.clear();
        mKickrListeners.clear();
    }

    @Override
    public void onDeviceConnected() {
        // The superclass connection handling runs before any capability is registered.
        super.onDeviceConnected();
        final ProductType productType = getObserver().getProductType();
        // The trainer capability is enabled for types accepted by isKickr(true) plus one further
        // product type. Spin-down is added for all of those except the single type excluded by the
        // inner check.
        if (productType.isKickr(true) || (productType == ProductType.KINETIC_IN_RIDE)) {
            registerCapability(Capability.CapabilityType.Kickr);

            if (productType != ProductType.WAHOO_KICKR_BIKE) {
                registerCapability(Capability.CapabilityType.SpinDown);
            }
        }
    }

    // ======================================================================================
    // Listeners
    // ======================================================================================

    private void notifySpindownStarted() {
        // All notify methods follow one pattern. Each logs, returns at once if no listener is
        // registered at call time, and otherwise posts one runnable that calls every listener
        // present when it runs. A listener added after the empty check misses that event.
        L.i("notifySpindownStarted");
        if (mSpinDownListeners.isEmpty()) {
            return;
        }
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (SpinDownListener mSpindownCapabilityListener : mSpinDownListeners) {
                    mSpindownCapabilityListener.onSpinDownStarted();
                }
            }
        });
    }

    /**
     * This is public, unlike the started and failed variants, so a result can be announced from
     * outside processPacket as well.
     */
    public final void notifySpindownComplete(final SpinDownResultImplem spindownResult) {
        L.i("notifySpindownComplete", spindownResult);
        if (mSpinDownListeners.isEmpty()) {
            return;
        }
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                // Because of the early return above, analytics is sent only when at least one
                // spin-down listener exists. The time is cast to long, which truncates toward
                // zero, so 12.7 becomes 12. The product type is read when the runnable runs.
                GoogleAnalytics.spindownComplete(mContext, getObserver().getProductType(), (long) spindownResult.getResultTime());
                for (SpinDownListener mSpindownCapabilityListener : mSpinDownListeners) {
                    mSpindownCapabilityListener.onSpinDownComplete(spindownResult);
                }
            }
        });
    }

    private void notifySpindownFailed(final ErrorCode reason) {
        L.i("notifySpindownFailed", reason);
        if (mSpinDownListeners.isEmpty()) {
            return;
        }
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (SpinDownListener mSpindownCapabilityListener : mSpinDownListeners) {
                    mSpindownCapabilityListener.onSpinDownFailed(reason);
                }
            }
        });
    }

    /**
     * This is called both on success, with the new mode, and on failure, with a null mode, so
     * listeners have to accept null.
     */
    public final void notifySetBikeTrainerModeResponse(final boolean success, final BikeTrainerMode mode) {
        L.i("notifySetBikeTrainerModeResponse", success, mode);
        if (mKickrListeners.isEmpty())
            return;
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (KickrListener mKickrCapabilityListener : mKickrListeners) {
                    mKickrCapabilityListener.onSetBikeTrainerModeResponse(success, mode);
                }
            }
        });
    }

    public final void notifySetGradeResponse(final boolean success) {
        L.i("notifySetGradeResponse", success);
        if (mKickrListeners.isEmpty())
            return;
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (KickrListener mKickrCapabilityListener : mKickrListeners) {
                    mKickrCapabilityListener.onSetGradeResponse(success);
                }
            }
        });

    }

    public final void notifySetRollingResistanceResponse(final boolean success) {
        L.i("notifySetRollingResistanceResponse", success);
        if (mKickrListeners.isEmpty())
            return;
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (KickrListener mKickrCapabilityListener : mKickrListeners) {
                    mKickrCapabilityListener.onSetRollingResistanceResponse(success);
                }
            }
        });

    }

    public final void notifySetWheelCircumferenceResponse(final boolean success) {
        L.i("notifySetWheelCircumferenceResponse", success);
        if (mKickrListeners.isEmpty())
            return;
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (KickrListener mKickrCapabilityListener : mKickrListeners) {
                    mKickrCapabilityListener.onSetWheelCircumferenceResponse(success);
                }
            }
        });
    }

    public final void notifySetWindResistanceResponse(final boolean success) {
        L.i("notifySetWindResistanceResponse", success);
        if (mKickrListeners.isEmpty())
            return;
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (KickrListener mKickrCapabilityListener : mKickrListeners) {
                    mKickrCapabilityListener.onSetWindResistanceResponse(success);
                }
            }
        });
    }

    public final void notifySetWindSpeedResponse(final boolean success) {
        L.i("notifySetWindSpeedResponse", success);
        if (mKickrListeners.isEmpty())
            return;
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (KickrListener mKickrCapabilityListener : mKickrListeners) {
                    mKickrCapabilityListener.onSetWindSpeedResponse(success);
                }
            }
        });
    }

    /**
     * A failed read reports (false, null) and leaves the stored mode unchanged.
     */
    public final void notifyReadModeResponse(final boolean success, final BikeTrainerMode mode) {
        L.i("notifyReadModeResponse", success, mode);
        if (mKickrListeners.isEmpty())
            return;
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (KickrListener mKickrCapabilityListener : mKickrListeners) {
                    mKickrCapabilityListener.onReadModeResponse(success, mode);
                }
            }
        });
    }

    // ======================================================================================
    // SpinDown Result Impl
    // ======================================================================================

    public static class SpinDownResultImplem implements SpinDownResult {
        /**
         * These are immutable values taken from the result packet. The serial and version fields
         * may be null when no DeviceInfo capability was available.
         */
        public final int offset;
        public final float temp;
        public final float time;

        public final String serial;
        public final String version;

        /**
         * The constructor is private, so only the enclosing helper builds results. Version comes
         * before serial in the parameters, the reverse of the field order.
         */
        private SpinDownResultImplem(int offset, float temp, float time, String version, String serial) {
            this.offset = offset;
            this.temp = temp;
            this.time = time;
            this.version = version;
            this.serial = serial;
        }

        /**
         * This time value is also what the analytics call reports when a spin-down completes.
         */
        public float getResultTime() {
            return time;
        }

        @Override
        public String toString() {
            return "SpinDownResultImplem [offset=" + offset + ", temp=" + temp + ", time=" + time + ", version=" + version + ", serial=" + serial
                    + "]";
        }
    }

}
