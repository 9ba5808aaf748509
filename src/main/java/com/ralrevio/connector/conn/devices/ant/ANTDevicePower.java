/*
 * Turns ANT+ bike power plugin callbacks into CPMM packets for the connector's packet pipeline.
 * After requestAccess succeeds, the access-result receiver hands the plugin connection to the
 * crank-length helper and subscribes every data receiver below. Each receiver first calls
 * onPacketReceived, then folds its page into the shared MustLock state ML while holding ML's
 * monitor. Calculated power, coasting on crank or CTF pages, and pedal balance pages for
 * power-only sensors call reportPower, which turns ML into one CPMM_Packet and passes it to
 * processPacket. Manufacturer identification packets seen in processPacket decide whether the
 * crank-length helper is told that setting crank length is supported.
 */
package com.ralrevio.connector.conn.devices.ant;

import android.content.Context;

import com.dsi.ant.plugins.antplus.pcc.AntPlusBikePowerPcc;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusCommonPcc;
import com.ralrevio.common.log.Log;
import com.ralrevio.connector.capabilities.BikeTorque;
import com.ralrevio.connector.conn.characteristics.ANTHelper;
import com.ralrevio.connector.conn.characteristics.CPMCPA_Helper2;
import com.ralrevio.connector.conn.characteristics.CPMM_Helper;
import com.ralrevio.connector.conn.characteristics.CrankSpeedHelper;
import com.ralrevio.connector.conn.connections.params.ANTConnectionParams;
import com.ralrevio.connector.conn.devices.BaseDevice;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.cpm_csc.CpmCtfCalibrationRequiredPacket;
import com.ralrevio.connector.packets.cpm_csc.CrankSpeedPacket;
import com.ralrevio.connector.packets.cpm_csc.cpmm.CPMM_Packet;
import com.ralrevio.connector.packets.general.ANTManufacturerIdentificationPacket;

import java.math.BigDecimal;
import java.util.EnumSet;

public class ANTDevicePower extends ANTDevice {

    /**
     * Per-instance log tag that carries the ANT device number, so logs from several power sensors
     * can be told apart; set once in the constructor.
     */
    public final String TAG;

    public ANTDevicePower(Context context, ANTConnectionParams params, BaseDevice.Observer observer) {
        super(context, params, observer, true);
        int deviceNumber = params.getDeviceNumber();
        TAG = "ANTDevicePower:" + deviceNumber;
        // The field is final with no initializer, so it must be assigned here. processPacket and
        // the access-result receiver both use it, and init later registers this same instance as a
        // helper.
        mCpmControlHelper = new CPMCPA_Helper2(deviceNumber, getHelperObserver());
    }

    @Override
    public String TAG() {
        return TAG;
    }

    @Override
    public void init() {
        // The base setup runs before the three helpers are registered on top of it.
        super.init();

        ANTHelper.Observer helperObserver = getHelperObserver();
        registerHelper(new CPMM_Helper(helperObserver));
        registerHelper(new CrankSpeedHelper(getHelperObserver()));
        registerHelper(mCpmControlHelper); // See if F/W supports setting crank length
    }

    @Override
    public void processPacket(Packet packet) {
        // The base class handles every packet first. Only a manufacturer identification packet
        // gets extra handling here; other packet types pass through the switch untouched.
        super.processPacket(packet);

        switch (packet.getPacketType()) {
            case 234: // ANT manufacturer identification
                // The cast relies on packet type 234 being carried by an
                // ANTManufacturerIdentificationPacket; any other class reporting that type would
                // throw ClassCastException.
                ANTManufacturerIdentificationPacket manufacturerIdentificationPacket = (ANTManufacturerIdentificationPacket) packet;
                ANTPlusManufacturer antPlusManufacturer = manufacturerIdentificationPacket.getAntPlusManufacturer();
                int modelNumber = manufacturerIdentificationPacket.getModelNumber();
                // Only a matching manufacturer and model turns crank-length support on. A
                // non-match does nothing here, so a confirmation already given is not withdrawn by
                // this method.
                if (isSupportsCrankLength(antPlusManufacturer, modelNumber)) {
                    mCpmControlHelper.onCrankLengthSupportConfirmed();
                }
                break;
        }
    }

    //=============================================================================================
    // Pcc Plugin
    //=============================================================================================

    @Override
    public void requestAccess(Context context) {
        Log.d(TAG, ">> PCC requestAccess AntPlusBikePowerPcc");
        // The result receiver passed here subscribes to all data events once access is granted.
        AntPlusBikePowerPcc.requestAccess(context, getDeviceNumber(), 0, mPluginAccessResultReceiver, mDeviceStateChangeReceiver);
    }

    @Override
    public boolean sendAcknowledgedData(Object data, byte[] array) {
        // Acknowledged writes are not supported for this device type. The call only logs an error
        // and returns false, so callers must not expect the data to be sent.
        Log.e(TAG, "sendAcknowledgedData unexpected");
        return false;
    }

    //=============================================================================================
    // PCC Callbacks
    //=============================================================================================

    public final AntPluginPcc.IPluginAccessResultReceiver<AntPlusBikePowerPcc> mPluginAccessResultReceiver = new AntPluginPcc.IPluginAccessResultReceiver<AntPlusBikePowerPcc>() {

        // Like every receiver here, this anonymous instance is created during field
        // initialization, before the constructor body sets TAG. It reads TAG and ML only when
        // invoked, so it relies on being called after construction finishes.
        @Override
        public void onResultReceived(AntPlusBikePowerPcc antPlusBikePowerPcc, RequestAccessResult requestAccessResult, DeviceState deviceState) {
            Log.i(TAG, "<< PCC onResultReceived", requestAccessResult, deviceState);

            // A null result cannot be classified, so the handler stops before touching base state
            // or the helper.
            if (requestAccessResult == null) {
                Log.e(TAG, "onResultReceived requestAccessResult null");
                return;
            }

            // The base class processes every non-null result, including failures that come with a
            // null connection.
            onRequestAccessResult(antPlusBikePowerPcc, requestAccessResult, deviceState);

            // The helper is handed the connection even when it is null, so after a failed request
            // it receives null as well.
            mCpmControlHelper.setAntPlusBikePowerPcc(antPlusBikePowerPcc);

            // Subscriptions happen only when a connection object came back. Every receiver is one
            // of this class's final fields, so a later access result reuses the same instances and
            // their per-receiver event counters.
            if (antPlusBikePowerPcc != null) {
                Log.d(TAG, ">> PCC subscribeRawCrankTorqueDataEvent");
                antPlusBikePowerPcc.subscribeRawCrankTorqueDataEvent(mRawCrankTorqueDataReceiver);
                Log.d(TAG, ">> PCC subscribeRawWheelTorqueDataEvent");
                antPlusBikePowerPcc.subscribeRawWheelTorqueDataEvent(mRawWheelTorqueDataReceiver);

                Log.d(TAG, ">> PCC subscribeRawCtfDataEvent");
                antPlusBikePowerPcc.subscribeRawCtfDataEvent(mRawCtfDataReceiver);

                Log.d(TAG, ">> PCC subscribeRawPowerOnlyDataEvent");
                antPlusBikePowerPcc.subscribeRawPowerOnlyDataEvent(mRawPowerOnlyDataReceiver);
                Log.d(TAG, ">> PCC subscribePedalPowerBalanceEvent");
                antPlusBikePowerPcc.subscribePedalPowerBalanceEvent(mPedalPowerBalanceReceiver);
                Log.d(TAG, ">> PCC subscribePedalSmoothnessEvent");
                antPlusBikePowerPcc.subscribePedalSmoothnessEvent(mPedalSmoothnessReceiver);
                Log.d(TAG, ">> PCC subscribeTorqueEffectivenessEvent");
                antPlusBikePowerPcc.subscribeTorqueEffectivenessEvent(mTorqueEffectivenessReceiver);

                Log.d(TAG, ">> PCC subscribeCalculatedPowerEvent");
                antPlusBikePowerPcc.subscribeCalculatedPowerEvent(mCalculatedPowerReceiver);
                Log.d(TAG, ">> PCC subscribeCalculatedTorqueEvent");
                antPlusBikePowerPcc.subscribeCalculatedTorqueEvent(mCalculatedTorqueReceiver);

                Log.d(TAG, ">> PCC subscribeInstantaneousCadenceEvent");
                antPlusBikePowerPcc.subscribeInstantaneousCadenceEvent(mInstantaneousCadenceReceiver);

                Log.d(TAG, ">> PCC subscribeManufacturerSpecificDataEvent");
                antPlusBikePowerPcc.subscribeManufacturerSpecificDataEvent(mManufacturerSpecificDataReceiver);
            } else {
                Log.e(TAG, "onResultReceived antPlusBikePowerPcc null");
            }
        }
    };

    public final AntPlusCommonPcc.IManufacturerSpecificDataReceiver mManufacturerSpecificDataReceiver = new AntPlusCommonPcc.IManufacturerSpecificDataReceiver() {
        @Override
        public void onNewManufacturerSpecificData(long estTimestamp, EnumSet<EventFlag> eventFlags, byte[] manSpecificData) {
            if (Log.isv()) Log.v(TAG, "<< PCC onNewManufacturerSpecificData", estTimestamp, eventFlags, manSpecificData);
            // These pages only count as traffic through onPacketReceived; their bytes are not
            // parsed.
            onPacketReceived();
        }
    };

    /**
     * Tracks crank torque pages by event count. A new count updates accumulated torque, crank
     * revolutions and crank time in ML. A repeated count is treated as a rest and may advance
     * crank time while coasting.
     */
    public final AntPlusBikePowerPcc.IRawCrankTorqueDataReceiver mRawCrankTorqueDataReceiver = new AntPlusBikePowerPcc.IRawCrankTorqueDataReceiver() {
        // -1 marks that no page has been handled yet by this receiver.
        public long lastEventCount = -1;

        @Override
        public void onNewRawCrankTorqueData(long estTimestamp, EnumSet<EventFlag> eventFlags, long eventCount, long crankTicksValue, BigDecimal crankPeriodSecBig, BigDecimal accumCrankTorqueNmBig) {
            if (Log.isv()) Log.v(TAG, "<< PCC onNewRawCrankTorqueData " + estTimestamp + " " + eventFlags, eventCount, crankTicksValue, crankPeriodSecBig, accumCrankTorqueNmBig);
            onPacketReceived();

            // Both values are needed to update torque and timing. A page missing either is
            // dropped, but it has already been counted by onPacketReceived.
            if (accumCrankTorqueNmBig == null) {
                Log.e(TAG, "onNewRawCrankTorqueData no accumCrankTorqueNmBig");
                return;
            }

            if (crankPeriodSecBig == null) {
                Log.e(TAG, "onNewRawCrankTorqueData no crankPeriodSecBig");
                return;
            }

            double accumCrankTorqueNm = accumCrankTorqueNmBig.doubleValue();
            double crankPeriodSec = crankPeriodSecBig.doubleValue();

            // ML is shared by all receivers and reportPower, so its fields are read and written
            // only under its monitor. reportPower locks it again, which Java's reentrant monitors
            // allow.
            synchronized (ML) {

                if (eventCount == lastEventCount) {
                    // Rest detected - coasting!
                    double timeDeltaSec = (estTimestamp - ML.crankTimeMs) / 1000.0;
                    // Crank time only advances when calculated power is exactly zero and at least
                    // one second has passed since the last crank event. For example, a 2500 ms gap
                    // adds (int)(2.5 * 1024) = 2560 ticks, and crankTimeMs moves forward so the
                    // next gap is measured from this page.
                    if ((ML.powerCalcWatts == 0) && (timeDeltaSec >= 1)) {
                        Log.v(TAG, "onNewRawCrankTorqueData coasting, increment the crankRevTicks");
                        ML.crankRevsTicks_1_1024Sec += ((int) (timeDeltaSec * 1024.0));
                        ML.crankTimeMs = estTimestamp;
                        reportPower();
                    }
                } else {
                    // The delta is taken before lastEventCount is overwritten. It is used below to
                    // rescale the period change when revolutions and events moved by different
                    // amounts.
                    long eventCountDelta = eventCount - lastEventCount;
                    lastEventCount = eventCount;

                    ML.crankTimeMs = estTimestamp;
                    // Torque is stored in 1/32 Nm and masked to 16 bits, so it wraps. For example,
                    // 100.5 Nm gives 3216, while 2100 Nm gives 67200 & 0xFFFF = 1664.
                    ML.accumTorque_1_32Nm = ((int) (accumCrankTorqueNm * 32.0)) & 0xFFFF;
                    ML.torqueSource = BikeTorque.TorqueSource.CRANK;

                    // The first usable page only seeds the revolution count, tick time and period;
                    // later pages add deltas on top of these.
                    if ((ML.crankRevs == null) || (ML.crankPeriodSec == null)) {
                        ML.crankRevs = (int) crankTicksValue;
                        ML.crankRevsTicks_1_1024Sec = ((int) (crankPeriodSec * 1024.0));
                        ML.crankPeriodSec = crankPeriodSec;
                    } else {
                        long crankRevTicksDelta = crankTicksValue - ML.crankRevs;
                        double crankPeriodSecDelta = crankPeriodSec - ML.crankPeriodSec;
                        double scaledCrankPeriodSecDelta = crankPeriodSecDelta;
                        // When revolutions and events advanced by different amounts, the period
                        // change is divided per event and multiplied per revolution. For example,
                        // a period change of 2.0 s over 2 events and 1 revolution becomes (2.0 /
                        // 2) * 1 = 1.0 s, which adds 1024 ticks.
                        if (crankRevTicksDelta != eventCountDelta) {
                            scaledCrankPeriodSecDelta = (crankPeriodSecDelta / eventCountDelta) * crankRevTicksDelta;
                        }
                        ML.crankRevs = (int) crankTicksValue;
                        // The tick total accumulates across pages, and each (int) cast truncates
                        // the sub-tick fraction of that page's step.
                        ML.crankRevsTicks_1_1024Sec += ((int) (scaledCrankPeriodSecDelta * 1024.0));
                        ML.crankPeriodSec = crankPeriodSec;
                        Log.v(TAG, "onNewRawCrankTorqueData",
                                crankPeriodSecBig, ML.crankRevsTicks_1_1024Sec, crankPeriodSecDelta, scaledCrankPeriodSecDelta);
                    }
                }
            }
        }
    };

    /**
     * Uses the same event-count scheme as the crank receiver, but keeps wheel time in 1/2048 s
     * ticks and only logs a repeated count. Nothing here calls reportPower, so wheel values reach
     * a packet on the next report triggered elsewhere.
     */
    public final AntPlusBikePowerPcc.IRawWheelTorqueDataReceiver mRawWheelTorqueDataReceiver = new AntPlusBikePowerPcc.IRawWheelTorqueDataReceiver() {
        public long lastEventCount = -1;

        @Override
        public void onNewRawWheelTorqueData(long estTimestamp, EnumSet<EventFlag> eventFlags, long eventCount, long wheelTicksValue, BigDecimal wheelPeriodSecBig, BigDecimal accumWheelTorqueNmBig) {
            if (Log.isv()) Log.v(TAG, "<< PCC onNewRawWheelTorqueData " + estTimestamp + " " + eventFlags, eventCount, wheelTicksValue, wheelPeriodSecBig, accumWheelTorqueNmBig);
            onPacketReceived();

            if (accumWheelTorqueNmBig == null) {
                Log.e(TAG, "onNewRawWheelTorqueData no accumWheelTorqueNmBig");
                return;
            }

            if (wheelPeriodSecBig == null) {
                Log.e(TAG, "onNewRawWheelTorqueData no wheelPeriodSecBig");
                return;
            }

            double accumWheelTorqueNm = accumWheelTorqueNmBig.doubleValue();
            double wheelPeriodSec = wheelPeriodSecBig.doubleValue();

            synchronized (ML) {
                if (eventCount != lastEventCount) {
                    long eventCountDelta = eventCount - lastEventCount;
                    lastEventCount = eventCount;

                    ML.accumTorque_1_32Nm = ((int) (accumWheelTorqueNm * 32.0)) & 0xFFFF;
                    ML.torqueSource = BikeTorque.TorqueSource.WHEEL;

                    // The first page seeds wheel revolutions, ticks and period. For example, a 0.5
                    // s period seeds (int)(0.5 * 2048) = 1024 ticks.
                    if ((ML.wheelRevs == null) || (ML.wheelPeriodSec == null)) {
                        ML.wheelRevs = wheelTicksValue;
                        ML.wheelTicks_1_2048Sec = ((int) (wheelPeriodSec * 2048.0));
                        ML.wheelPeriodSec = wheelPeriodSec;
                    } else {
                        double wheelPeriodSecDelta = wheelPeriodSec - ML.wheelPeriodSec;
                        long wheelRevTicksDelta = wheelTicksValue - ML.wheelRevs;

                        // Rescales the period change exactly as the crank receiver does when wheel
                        // revolutions and events moved by different amounts.
                        if (wheelRevTicksDelta != eventCountDelta) {
                            wheelPeriodSecDelta = (wheelPeriodSecDelta / eventCountDelta) * wheelRevTicksDelta;
                        }

                        ML.wheelRevs = wheelTicksValue;
                        ML.wheelTicks_1_2048Sec += ((int) (wheelPeriodSecDelta * 2048.0));
                        ML.wheelPeriodSec = wheelPeriodSec;
                    }
                } else {
                    Log.v(TAG, "onNewRawWheelTorqueData ignore", eventCount);
                }
            }
        }
    };

    /**
     * Handles crank torque frequency pages. A new event count sets crank revolutions and time
     * directly from the page. A repeated count runs the same coasting rule as the crank torque
     * receiver. Every page that has a period is also fed to the torque accumulator.
     */
    public final AntPlusBikePowerPcc.IRawCtfDataReceiver mRawCtfDataReceiver = new AntPlusBikePowerPcc.IRawCtfDataReceiver() {
        public long lastEventCount = -1;

        @Override
        public void onNewRawCtfData(long estTimestamp, EnumSet<EventFlag> eventFlags, long eventCount, BigDecimal accumCtfTorqueNmBig, BigDecimal crankPeriodSecBig, long ctfCounter) {
            if (Log.isv()) Log.v(TAG, "<< PCC onNewRawCtfData " + estTimestamp + " " + eventFlags, eventCount, accumCtfTorqueNmBig, crankPeriodSecBig, ctfCounter);
            onPacketReceived();

            if (crankPeriodSecBig == null) {
                Log.e(TAG, "onNewRawCtfData no crankPeriodSecBig");
                return;
            }

            double crankPeriodSec = crankPeriodSecBig.doubleValue();

            synchronized (ML) {
                if (eventCount == lastEventCount) {
                    // Rest detected - coasting!
                    double timeDeltaSec = (estTimestamp - ML.crankTimeMs) / 1000.0;
                    if ((ML.powerCalcWatts == 0) && (timeDeltaSec >= 1)) {
                        Log.v(TAG, "onNewRawCtfData coasting, increment the crankRevTicks");
                        ML.crankRevsTicks_1_1024Sec += ((int) (timeDeltaSec * 1024.0));
                        ML.crankTimeMs = estTimestamp;
                        reportPower();
                    }
                } else {
                    lastEventCount = eventCount;

                    ML.crankTimeMs = estTimestamp;
                    // Here the event count itself serves as the crank revolution count, and the
                    // tick value is replaced rather than accumulated. For example, a 0.75 s period
                    // sets (int)(0.75 * 1024) = 768 ticks.
                    ML.crankRevs = (int) eventCount;
                    ML.crankRevsTicks_1_1024Sec = ((int) (crankPeriodSec * 1024.0));
                }

                // Runs for repeated and new event counts alike while ML is still held. If the
                // accumulator calls onAccumTorqueNm from here, that method's lock on ML nests
                // inside this one.
                mCtfTorqueAccumulator.addRawCtfData(estTimestamp, eventCount);
            }
        }
    };

    /**
     * A single shared instance that both the torque and power receivers pass to processPacket
     * whenever calibration is reported as required.
     */
    public static final CpmCtfCalibrationRequiredPacket CPM_CTF_CALIBRATION_REQUIRED_PACKET = new CpmCtfCalibrationRequiredPacket();

    public final AntPlusBikePowerPcc.ICalculatedTorqueReceiver mCalculatedTorqueReceiver = new AntPlusBikePowerPcc.ICalculatedTorqueReceiver() {

        @Override
        public void onNewCalculatedTorque(long estTimestamp, EnumSet<EventFlag> eventFlags, AntPlusBikePowerPcc.DataSource dataSource, BigDecimal calculatedTorqueBig) {
            if (Log.isv()) Log.v(TAG, "<< PCC onNewCalculatedTorque", estTimestamp, eventFlags, dataSource, calculatedTorqueBig);
            onPacketReceived();

            // Calculated torque only feeds the CTF accumulator; torque from data sources not named
            // in the switch is ignored.
            if (dataSource == null) {
                Log.e(TAG, "onNewCalculatedTorque dataSource null");
                return;
            }

            if (calculatedTorqueBig == null) {
                Log.e(TAG, "onNewCalculatedTorque torqueNm null");
                return;
            }

            double calculatedTorqueNm = calculatedTorqueBig.doubleValue();

            switch (dataSource) {
                case CTF_DATA:
                case INITIAL_VALUE_CTF_DATA:
                    mCtfTorqueAccumulator.addTorqueNm(estTimestamp, calculatedTorqueNm);
                    break;

                // Instead of torque, the shared calibration-required packet is pushed through
                // processPacket.
                case INVALID_CTF_CAL_REQ:
                    Log.d(TAG, "onNewCalculatedTorque calibration required before torque can be calculated");
                    processPacket(CPM_CTF_CALIBRATION_REQUIRED_PACKET);
                    break;
            }
        }
    };

    public final ANTDevicePowerTorqueAccumulator mCtfTorqueAccumulator = new ANTDevicePowerTorqueAccumulator() {
        // Stores accumulated CTF torque in the same 16-bit, 1/32 Nm field that the raw crank and
        // wheel receivers use, so whichever path wrote last decides what reportPower sends.
        @Override
        public void onAccumTorqueNm(double accumCalculatedTorqueNm, BikeTorque.TorqueSource torqueSource) {
            synchronized (ML) {
                ML.accumTorque_1_32Nm = ((int) (accumCalculatedTorqueNm * 32.0)) & 0xFFFF;
                ML.torqueSource = torqueSource;
            }
        }
    };

    public final AntPlusBikePowerPcc.IRawPowerOnlyDataReceiver mRawPowerOnlyDataReceiver = new AntPlusBikePowerPcc.IRawPowerOnlyDataReceiver() {
        @Override
        public void onNewRawPowerOnlyData(long estTimestamp, EnumSet<EventFlag> eventFlags, long eventCount, int powerOnlyWatts, long accumPowerOnlyWatts) {
            if (Log.isv()) Log.v(TAG, "<< PCC onNewRawPowerOnlyData " + estTimestamp, eventFlags, eventCount, powerOnlyWatts, accumPowerOnlyWatts);
            onPacketReceived();

            synchronized (ML) {
                // Power-only pages are de-duplicated by event count and only stored here. The
                // pedal balance receiver watches powerOnlyEventCount to decide when to report
                // them.
                if (eventCount != ML.powerOnlyEventCount) {
                    ML.powerOnlyEventCount = eventCount;
                    ML.powerOnlyWatts = powerOnlyWatts;
                } else {
                    Log.v(TAG, "onNewRawPowerOnlyData ignore", eventCount);
                }
            }
        }
    };

    public final AntPlusBikePowerPcc.ICalculatedPowerReceiver mCalculatedPowerReceiver = new AntPlusBikePowerPcc.ICalculatedPowerReceiver() {
        @Override
        public void onNewCalculatedPower(long estTimestamp, EnumSet<EventFlag> eventFlags, AntPlusBikePowerPcc.DataSource dataSource, BigDecimal calculatedPowerBig) {
            if (Log.isv()) Log.v(TAG, "<< PCC onNewCalculatedPower", estTimestamp, eventFlags, dataSource, calculatedPowerBig);
            onPacketReceived();

            if (dataSource == null) {
                Log.e(TAG, "onNewCalculatedPower no dataSource");
                return;
            }

            if (calculatedPowerBig == null) {
                Log.e(TAG, "onNewCalculatedPower no powerWattsBig");
                return;
            }

            // intValue truncates toward zero, so 250.9 W is stored as 250 W.
            int calculatedPowerWatts = calculatedPowerBig.intValue();

            // Readings above 2000 W are discarded before any state changes, so a value such as
            // 2500 leaves the last stored power in place.
            if (calculatedPowerWatts > 2000) {
                Log.e(TAG, "onNewCalculatedPower invalid calculatedPowerWatts", calculatedPowerWatts);
                return;
            }

            // Data sources identified by ordinal; only these carry a usable power value
            switch (dataSource.ordinal()) {
                case 1:
                case 2:
                case 3:
                case 6:
                case 7:
                case 8:
                    // Negative values from an accepted source are logged and dropped, and
                    // powerCalcWatts keeps its previous value.
                    if (calculatedPowerWatts >= 0) {
                        synchronized (ML) {
                            // This is the only assignment of powerCalcWatts, and it only stores
                            // values of 0 or more. Once set, hasPowerFromCalc stays true for the
                            // life of this object.
                            ML.powerCalcWatts = calculatedPowerWatts;
                        }
                        reportPower();
                    } else {
                        Log.d(TAG, "onNewCalculatedPower invalid calculatedPower", calculatedPowerBig);
                    }
                    break;

                // This source needs calibration first, so the shared calibration-required packet
                // goes through processPacket instead of a power value.
                case 10:
                    Log.d(TAG, "onNewCalculatedPower calibration required before power can be calculated");
                    processPacket(CPM_CTF_CALIBRATION_REQUIRED_PACKET);
                    break;
            }
        }
    };

    public final AntPlusBikePowerPcc.IInstantaneousCadenceReceiver mInstantaneousCadenceReceiver = new AntPlusBikePowerPcc.IInstantaneousCadenceReceiver() {
        @Override
        public void onNewInstantaneousCadence(long estTimestamp, EnumSet<EventFlag> eventFlags, AntPlusBikePowerPcc.DataSource dataSource, int instantaneousCadenceRpm) {
            if (Log.isv()) Log.v(TAG, "<< PCC onNewInstantaneousCadence", estTimestamp, eventFlags, dataSource, instantaneousCadenceRpm);
            onPacketReceived();

            if (dataSource == null) {
                Log.e(TAG, "onNewInstantaneousCadence no dataSource");
                return;
            }

            // -1 marks a missing cadence, and the page is dropped before any packet is built.
            if (instantaneousCadenceRpm == -1) {
                Log.e(TAG, "onNewInstantaneousCadence no crankSpeedRpm");
                return;
            }

            // Only the listed sources produce a CrankSpeedPacket; cadence from any other source is
            // ignored. The packet goes straight to processPacket and does not touch ML.
            switch (dataSource) {
                case INITIAL_VALUE_POWER_ONLY_DATA:
                case POWER_ONLY_DATA:
                case INITIAL_VALUE_WHEEL_TORQUE_DATA:
                case WHEEL_TORQUE_DATA:
                case COAST_OR_STOP_DETECTED:
                    CrankSpeedPacket packet = new CrankSpeedPacket(instantaneousCadenceRpm);
                    processPacket(packet);
                    break;
            }
        }
    };

    public final AntPlusBikePowerPcc.IPedalPowerBalanceReceiver mPedalPowerBalanceReceiver = new AntPlusBikePowerPcc.IPedalPowerBalanceReceiver() {
        // Remembers the power-only event count seen at the last balance update, so each power-only
        // event yields at most one balance update and report.
        public long lastPowerOnlyEventCount = -1;

        @Override
        public void onNewPedalPowerBalance(long estTimestamp, EnumSet<EventFlag> eventFlags, boolean pedalPowerBalanceKnownLeft, int pedalPowerBalanceRightPercent) {
            if (Log.isv()) Log.v(TAG, "<< PCC onNewPedalPowerBalance", estTimestamp, eventFlags, pedalPowerBalanceKnownLeft, pedalPowerBalanceRightPercent);
            onPacketReceived();

            synchronized (ML) {
                // Balance pages that arrive before powerOnlyEventCount changes are ignored, even
                // if their values differ.
                if (lastPowerOnlyEventCount != ML.powerOnlyEventCount) {
                    lastPowerOnlyEventCount = ML.powerOnlyEventCount;
                    if (pedalPowerBalanceRightPercent >= 0) {
                        ML.pedalPowerBalanceKnownLeft = pedalPowerBalanceKnownLeft;
                        // The stored percentage is the complement of the right-side value; for
                        // example, 48 on the right becomes 52.
                        ML.pedalPowerBalancePercent = 100f - pedalPowerBalanceRightPercent;
                    } else {
                        // A negative right value clears the balance, so reportPower leaves it out
                        // of the packet.
                        ML.pedalPowerBalanceKnownLeft = false;
                        ML.pedalPowerBalancePercent = null;
                    }
                    // Power-only sensors have no calculated power to trigger reports, so this path
                    // reports for them. Once calculated power exists, reports come from the
                    // calculated power receiver instead.
                    if (!ML.hasPowerFromCalc()) {
                        reportPower(); // Report on power only event
                    }
                } else {
                    Log.v(TAG, "onNewPedalPowerBalance (ignore)", lastPowerOnlyEventCount);
                }
            }
        }
    };

    public final AntPlusBikePowerPcc.IPedalSmoothnessReceiver mPedalSmoothnessReceiver = new AntPlusBikePowerPcc.IPedalSmoothnessReceiver() {
        @Override
        public void onNewPedalSmoothness(long estTimestamp, EnumSet<EventFlag> eventFlags, long eventCount, boolean seperatePedalSmoothness, BigDecimal leftOrCombinedPedalSmoothnessBig, BigDecimal rightPedalSmoothnessBig) {
            if (Log.isv()) Log.v(TAG, "<< PCC onNewPedalSmoothness " + estTimestamp + " " + eventFlags, eventCount, seperatePedalSmoothness, leftOrCombinedPedalSmoothnessBig, rightPedalSmoothnessBig);
            onPacketReceived();

            synchronized (ML) {
                // Left/right smoothness and combined smoothness are kept mutually exclusive in ML:
                // filling one set clears the other.
                if (seperatePedalSmoothness) {
                    // combined is invalid
                    ML.pedalSmoothLeftPercent = leftOrCombinedPedalSmoothnessBig != null ? leftOrCombinedPedalSmoothnessBig.floatValue() : null;
                    ML.pedalSmoothRightPercent = rightPedalSmoothnessBig != null ? rightPedalSmoothnessBig.floatValue() : null;
                    ML.pedalSmoothCombinedPercent = null;
                } else {
                    // left and right are invalid
                    ML.pedalSmoothLeftPercent = null;
                    ML.pedalSmoothRightPercent = null;
                    ML.pedalSmoothCombinedPercent = leftOrCombinedPedalSmoothnessBig != null ? leftOrCombinedPedalSmoothnessBig.floatValue() : null;
                }
            }
        }
    };

    public final AntPlusBikePowerPcc.ITorqueEffectivenessReceiver mTorqueEffectivenessReceiver = new AntPlusBikePowerPcc.ITorqueEffectivenessReceiver() {
        @Override
        public void onNewTorqueEffectiveness(long estTimestamp, EnumSet<EventFlag> eventFlags, long eventCount, BigDecimal leftTorqueEffectivenessBig, BigDecimal rightTorqueEffectivenessBig) {
            if (Log.isv()) Log.v(TAG, "<< PCC onNewTorqueEffectiveness " + estTimestamp, eventFlags, eventCount, leftTorqueEffectivenessBig, rightTorqueEffectivenessBig);
            onPacketReceived();

            synchronized (ML) {
                // Both sides are stored as received, nulls included. reportPower adds torque
                // effectiveness only when both sides are present.
                ML.torqueEffectLeftPercent = leftTorqueEffectivenessBig != null ? leftTorqueEffectivenessBig.floatValue() : null;
                ML.torqueEffectRightPercent = rightTorqueEffectivenessBig != null ? rightTorqueEffectivenessBig.floatValue() : null;
            }
        }
    };


    //=============================================================================================

    /** Builds a CPMM packet from the current power state and processes it. */
    public final void reportPower() {
        Log.v(TAG, "reportPower");
        synchronized (ML) {
            // Calculated power wins once any has arrived. Otherwise the latest power-only value is
            // used, which is still -1 if no power-only page has been stored either.
            int powerWatts = ML.hasPowerFromCalc() ? ML.powerCalcWatts : ML.powerOnlyWatts;
            CPMM_Packet packet = new CPMM_Packet().setPower(powerWatts);

            // Each optional field is added only when its inputs are present, so a packet can carry
            // power alone.
            if (ML.pedalPowerBalancePercent != null) {
                packet.setPedalPowerBalance(ML.pedalPowerBalanceKnownLeft, ML.pedalPowerBalancePercent);
            }

            // Combined smoothness is preferred. Left and right are used only when no combined
            // value exists and both sides are known.
            if (ML.pedalSmoothCombinedPercent != null) {
                packet.setPedalSmoothnessCombined(ML.pedalSmoothCombinedPercent);
            } else if ((ML.pedalSmoothLeftPercent != null) && (ML.pedalSmoothRightPercent != null)) {
                packet.setPedalSmoothnessLeftRight(ML.pedalSmoothLeftPercent, ML.pedalSmoothRightPercent);
            }

            if ((ML.torqueEffectLeftPercent != null) && (ML.torqueEffectRightPercent != null)) {
                packet.setTorqueEffectiveness(ML.torqueEffectLeftPercent, ML.torqueEffectRightPercent);
            }

            if ((ML.accumTorque_1_32Nm != null) && (ML.torqueSource != null)) {
                packet.setAccumTorque(ML.accumTorque_1_32Nm, ML.torqueSource);
            }

            if ((ML.wheelRevs != null) && (ML.wheelTicks_1_2048Sec != null)) {
                // The last argument matches the 1/2048 s unit of the stored wheel time.
                packet.setWheelRevs(ML.wheelRevs, ML.wheelTicks_1_2048Sec, 32000, 2048);
            }

            if ((ML.crankRevs != null) && (ML.crankRevsTicks_1_1024Sec != null)) {
                // The last argument matches the 1/1024 s unit of the stored crank time.
                packet.setCrankRevs(ML.crankRevs, ML.crankRevsTicks_1_1024Sec, 64000, 1024);
            }

            // The packet is processed while ML is still locked, so no receiver can change state
            // until processing returns.
            processPacket(packet);
        }
    }

    /**
     * Holds all sensor state written by the receivers and read by reportPower. Every access in
     * this class happens inside synchronized (ML).
     */
    public class MustLock {
        // Set by raw power only data
        public long powerOnlyEventCount = -1;
        /**
         * -1 marks that no value has been stored yet; powerOnlyEventCount starts at -1 for the
         * same reason.
         */
        public int powerOnlyWatts = -1;

        // Set by calculated power
        public int powerCalcWatts = -1;

        /**
         * Private, so only the enclosing class can create an instance, as it does once for ML.
         */
        private MustLock() {
        }

        public boolean hasPowerFromCalc() {
            return powerCalcWatts != -1;
        }

        public Float pedalPowerBalancePercent;
        public boolean pedalPowerBalanceKnownLeft;

        public Float pedalSmoothCombinedPercent;

        public Float pedalSmoothLeftPercent;
        public Float pedalSmoothRightPercent;

        public Float torqueEffectLeftPercent;
        public Float torqueEffectRightPercent;

        public Integer accumTorque_1_32Nm;                     // 1/32 Nm
        /**
         * Starts as UNKNOWN, but reportPower also needs accumTorque_1_32Nm set before torque goes
         * into a packet.
         */
        public BikeTorque.TorqueSource torqueSource = BikeTorque.TorqueSource.UNKNOWN;

        public Long wheelRevs;                                 // Wheel rotations
        public Integer wheelTicks_1_2048Sec;                   // Time in 1/2048 sec
        public Double wheelPeriodSec;                          // last wheel period in sec

        public Integer crankRevs;                          // Crank rotations
        public Integer crankRevsTicks_1_1024Sec;           // Time in 1/1024 sec
        public Double crankPeriodSec;                      // last crank period in sec

        /**
         * Stays 0 until the first crank or CTF page with a new event count sets it.
         */
        public long crankTimeMs = 0;                       // The estimated timestamp of the last crank event
    }

    /**
     * One instance per device. Every receiver and reportPower lock on it.
     */
    public final MustLock ML = new MustLock();

    // ==========================================================

    public static boolean isSupportsCrankLength(ANTPlusManufacturer antPlusManufacturer, int modelNumber) {
        boolean rv;

        // A null manufacturer would make this enum switch throw NullPointerException. Unlisted
        // manufacturers and non-matching model numbers return false.
        switch (antPlusManufacturer) {
            case SARIS:
                rv = (modelNumber == 288) || (modelNumber == 289);
                break;
            case GARMIN:
                rv = (modelNumber == 2161);
                break;
            case FAVERO_ELECTRONICS:
                rv = (modelNumber == 12);
                break;
            default:
                rv = false;
                break;
        }

        return rv;
    }

    /**
     * Assigned once in the constructor and shared by init, processPacket and the access-result
     * receiver.
     */
    public final CPMCPA_Helper2 mCpmControlHelper;

}
