// Stand-in for the ANT+ plugin library (com.dsi.ant.plugins), a host program that no registry serves: only what
// the project calls, written from its callers.
package com.dsi.ant.plugins.antplus.pcc;

import android.content.Context;
import android.os.Message;

import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestStatus;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusCommonPcc;
import com.dsi.ant.plugins.antplus.pccbase.PccReleaseHandle;

import java.math.BigDecimal;
import java.util.EnumSet;

/**
 * Bike power meter. The simulated meter is a power-only meter: it sends POWER watts at CADENCE rpm with an even
 * left/right balance, and no torque, CTF or pedal smoothness pages, so those receivers are kept but never called.
 * A manual calibration succeeds with CALIBRATION_DATA; the cranks are the default CRANK_LENGTH mm.
 */
public class AntPlusBikePowerPcc extends AntPlusCommonPcc {

    public static final int POWER = 200;
    public static final int CADENCE = 90;
    public static final int CALIBRATION_DATA = 500;
    public static final BigDecimal CRANK_LENGTH = new BigDecimal("172.5");

    /**
     * What a calculated value was computed from. The SDK tells them apart by ordinal: the sources that carry a
     * power are 1, 2, 3, 6, 7 and 8 (a first torque or CTF message has no earlier event to compute a power from),
     * and 10 means the CTF meter needs a calibration first.
     */
    public enum DataSource {
        UNRECOGNIZED,
        INITIAL_VALUE_POWER_ONLY_DATA,
        POWER_ONLY_DATA,
        WHEEL_TORQUE_DATA,
        INITIAL_VALUE_WHEEL_TORQUE_DATA,
        INITIAL_VALUE_CRANK_TORQUE_DATA,
        CRANK_TORQUE_DATA,
        CTF_DATA,
        COAST_OR_STOP_DETECTED,
        INITIAL_VALUE_CTF_DATA,
        INVALID_CTF_CAL_REQ
    }

    public enum CalibrationId {
        GENERAL_CALIBRATION_SUCCESS,
        GENERAL_CALIBRATION_FAIL,
        CTF_ZERO_OFFSET
    }

    public static class CalibrationMessage {
        public final CalibrationId calibrationId;
        public final Integer calibrationData;
        public final Integer ctfOffset;

        public CalibrationMessage(CalibrationId calibrationId, Integer calibrationData, Integer ctfOffset) {
            this.calibrationId = calibrationId;
            this.calibrationData = calibrationData;
            this.ctfOffset = ctfOffset;
        }
    }

    public enum CrankLengthStatus {
        INVALID_CRANK_LENGTH,
        DEFAULT_USED,
        SET_MANUALLY,
        SET_AUTOMATICALLY
    }

    public static class CrankParameters {
        private final CrankLengthStatus crankLengthStatus;
        private final BigDecimal fullCrankLength;
        private final boolean autoCrankLengthSupported;

        public CrankParameters(CrankLengthStatus crankLengthStatus, BigDecimal fullCrankLength,
                boolean autoCrankLengthSupported) {
            this.crankLengthStatus = crankLengthStatus;
            this.fullCrankLength = fullCrankLength;
            this.autoCrankLengthSupported = autoCrankLengthSupported;
        }

        public CrankLengthStatus getCrankLengthStatus() {
            return crankLengthStatus;
        }

        /** In mm. */
        public BigDecimal getFullCrankLength() {
            return fullCrankLength;
        }

        public boolean isAutoCrankLengthSupported() {
            return autoCrankLengthSupported;
        }
    }

    public interface ICalculatedPowerReceiver {
        void onNewCalculatedPower(long estTimestamp, EnumSet<EventFlag> eventFlags, DataSource dataSource,
                BigDecimal calculatedPower);
    }

    public interface ICalculatedCrankCadenceReceiver {
        void onNewCalculatedCrankCadence(long estTimestamp, EnumSet<EventFlag> eventFlags, DataSource dataSource,
                BigDecimal calculatedCrankCadence);
    }

    public interface ICalculatedTorqueReceiver {
        void onNewCalculatedTorque(long estTimestamp, EnumSet<EventFlag> eventFlags, DataSource dataSource,
                BigDecimal calculatedTorque);
    }

    public interface IInstantaneousCadenceReceiver {
        void onNewInstantaneousCadence(long estTimestamp, EnumSet<EventFlag> eventFlags, DataSource dataSource,
                int instantaneousCadence);
    }

    public interface IRawPowerOnlyDataReceiver {
        void onNewRawPowerOnlyData(long estTimestamp, EnumSet<EventFlag> eventFlags, long powerOnlyUpdateEventCount,
                int instantaneousPower, long accumulatedPower);
    }

    public interface IPedalPowerBalanceReceiver {
        void onNewPedalPowerBalance(long estTimestamp, EnumSet<EventFlag> eventFlags, boolean rightPedalIndicator,
                int pedalPowerPercentage);
    }

    public interface IRawCrankTorqueDataReceiver {
        void onNewRawCrankTorqueData(long estTimestamp, EnumSet<EventFlag> eventFlags, long crankTorqueUpdateEventCount,
                long accumulatedCrankTicks, BigDecimal accumulatedCrankPeriod, BigDecimal accumulatedCrankTorque);
    }

    public interface IRawWheelTorqueDataReceiver {
        void onNewRawWheelTorqueData(long estTimestamp, EnumSet<EventFlag> eventFlags, long wheelTorqueUpdateEventCount,
                long accumulatedWheelTicks, BigDecimal accumulatedWheelPeriod, BigDecimal accumulatedWheelTorque);
    }

    public interface IRawCtfDataReceiver {
        void onNewRawCtfData(long estTimestamp, EnumSet<EventFlag> eventFlags, long ctfUpdateEventCount,
                BigDecimal instantaneousSlope, BigDecimal accumulatedTimeStamp, long accumulatedTorqueTicksStamp);
    }

    public interface IPedalSmoothnessReceiver {
        void onNewPedalSmoothness(long estTimestamp, EnumSet<EventFlag> eventFlags, long powerOnlyUpdateEventCount,
                boolean separatePedalSmoothnessSupport, BigDecimal leftOrCombinedPedalSmoothness,
                BigDecimal rightPedalSmoothness);
    }

    public interface ITorqueEffectivenessReceiver {
        void onNewTorqueEffectiveness(long estTimestamp, EnumSet<EventFlag> eventFlags, long powerOnlyUpdateEventCount,
                BigDecimal leftTorqueEffectiveness, BigDecimal rightTorqueEffectiveness);
    }

    public interface ICalibrationMessageReceiver {
        void onNewCalibrationMessage(long estTimestamp, EnumSet<EventFlag> eventFlags,
                CalibrationMessage calibrationMessage);
    }

    public interface IMeasurementOutputDataReceiver {
        void onNewMeasurementOutputData(long estTimestamp, EnumSet<EventFlag> eventFlags, int numOfDataTypes,
                int dataType, BigDecimal timeStamp, BigDecimal measurementValue);
    }

    public interface ICrankParametersReceiver {
        void onNewCrankParameters(long estTimestamp, EnumSet<EventFlag> eventFlags, CrankParameters crankParameters);
    }

    private ICalculatedPowerReceiver calculatedPowerReceiver;
    private ICalculatedCrankCadenceReceiver calculatedCrankCadenceReceiver;
    private IInstantaneousCadenceReceiver instantaneousCadenceReceiver;
    private IRawPowerOnlyDataReceiver rawPowerOnlyDataReceiver;
    private IPedalPowerBalanceReceiver pedalPowerBalanceReceiver;
    private ICalculatedTorqueReceiver calculatedTorqueReceiver;
    private IRawCrankTorqueDataReceiver rawCrankTorqueDataReceiver;
    private IRawWheelTorqueDataReceiver rawWheelTorqueDataReceiver;
    private IRawCtfDataReceiver rawCtfDataReceiver;
    private IPedalSmoothnessReceiver pedalSmoothnessReceiver;
    private ITorqueEffectivenessReceiver torqueEffectivenessReceiver;

    /**
     * This stub ignores the context, device number and proximity threshold and builds a meter at
     * once, unlike the ANT+ plugin, which searches for a meter matching that device number (0 for
     * any) within the threshold before granting access.
     */
    public static PccReleaseHandle requestAccess(Context context, int antDeviceNumber, int searchProximityThreshold,
            IPluginAccessResultReceiver<AntPlusBikePowerPcc> resultReceiver, IDeviceStateChangeReceiver stateReceiver) {
        return startAccess(new AntPlusBikePowerPcc(), resultReceiver, stateReceiver);
    }

    public void subscribeCalculatedPowerEvent(ICalculatedPowerReceiver receiver) {
        calculatedPowerReceiver = receiver;
    }

    public void subscribeCalculatedCrankCadenceEvent(ICalculatedCrankCadenceReceiver receiver) {
        calculatedCrankCadenceReceiver = receiver;
    }

    public void subscribeInstantaneousCadenceEvent(IInstantaneousCadenceReceiver receiver) {
        instantaneousCadenceReceiver = receiver;
    }

    public void subscribeRawPowerOnlyDataEvent(IRawPowerOnlyDataReceiver receiver) {
        rawPowerOnlyDataReceiver = receiver;
    }

    public void subscribePedalPowerBalanceEvent(IPedalPowerBalanceReceiver receiver) {
        pedalPowerBalanceReceiver = receiver;
    }

    public void subscribeCalculatedTorqueEvent(ICalculatedTorqueReceiver receiver) {
        calculatedTorqueReceiver = receiver;
    }

    public void subscribeRawCrankTorqueDataEvent(IRawCrankTorqueDataReceiver receiver) {
        rawCrankTorqueDataReceiver = receiver;
    }

    public void subscribeRawWheelTorqueDataEvent(IRawWheelTorqueDataReceiver receiver) {
        rawWheelTorqueDataReceiver = receiver;
    }

    public void subscribeRawCtfDataEvent(IRawCtfDataReceiver receiver) {
        rawCtfDataReceiver = receiver;
    }

    public void subscribePedalSmoothnessEvent(IPedalSmoothnessReceiver receiver) {
        pedalSmoothnessReceiver = receiver;
    }

    public void subscribeTorqueEffectivenessEvent(ITorqueEffectivenessReceiver receiver) {
        torqueEffectivenessReceiver = receiver;
    }

    /**
     * The meter zeroes itself and answers on the plugin thread: the request finishes, then the result comes.
     */
    public boolean requestManualCalibration(final IRequestFinishedReceiver requestFinishedReceiver,
            final ICalibrationMessageReceiver calibrationMessageReceiver,
            IMeasurementOutputDataReceiver measurementOutputDataReceiver) {
        // Unlike the plugin, which sends the request to the meter and passes on what the meter
        // answers, this stub contacts no meter. It queues a fixed success carrying
        // CALIBRATION_DATA, ignores the measurement output receiver and always returns true.
        radio.post(new Runnable() {
            @Override
            public void run() {
                requestFinishedReceiver.onNewRequestFinished(RequestStatus.SUCCESS);
                calibrationMessageReceiver.onNewCalibrationMessage(System.currentTimeMillis(),
                        EnumSet.noneOf(EventFlag.class),
                        new CalibrationMessage(CalibrationId.GENERAL_CALIBRATION_SUCCESS, CALIBRATION_DATA, null));
            }
        });
        return true;
    }

    public boolean requestCrankParameters(final IRequestFinishedReceiver requestFinishedReceiver,
            final ICrankParametersReceiver crankParametersReceiver) {
        // The stub answers with fixed parameters (DEFAULT_USED, CRANK_LENGTH, auto length
        // unsupported) rather than ones read from a meter, and always returns true.
        radio.post(new Runnable() {
            @Override
            public void run() {
                requestFinishedReceiver.onNewRequestFinished(RequestStatus.SUCCESS);
                crankParametersReceiver.onNewCrankParameters(System.currentTimeMillis(), EnumSet.noneOf(EventFlag.class),
                        new CrankParameters(CrankLengthStatus.DEFAULT_USED, CRANK_LENGTH, false));
            }
        });
        return true;
    }

    @Override
    protected void handlePluginEvent(Message msg) {
        super.handlePluginEvent(msg);
        final long now = System.currentTimeMillis();
        final EnumSet<EventFlag> flags = EnumSet.noneOf(EventFlag.class);
        // one power-only page a second: event count, instantaneous and accumulated power, cadence, balance
        if (rawPowerOnlyDataReceiver != null) {
            // The stub reads nothing from the message but arg1, which it treats as the count of
            // pages so far, where the plugin decodes each event from the meter. The accumulated
            // power is therefore arg1 × POWER: the third message gives 3 × 200 = 600.
            rawPowerOnlyDataReceiver.onNewRawPowerOnlyData(now, flags, msg.arg1, POWER, (long) msg.arg1 * POWER);
        }
        if (pedalPowerBalanceReceiver != null) {
            pedalPowerBalanceReceiver.onNewPedalPowerBalance(now, flags, true, 50);
        }
        // Only the message with arg1 of 1 is marked as an initial value. Every later one reports
        // plain power-only data, whatever the meter would send.
        final DataSource source = msg.arg1 == 1 ? DataSource.INITIAL_VALUE_POWER_ONLY_DATA : DataSource.POWER_ONLY_DATA;
        if (instantaneousCadenceReceiver != null) {
            instantaneousCadenceReceiver.onNewInstantaneousCadence(now, flags, source, CADENCE);
        }
        if (calculatedPowerReceiver != null) {
            calculatedPowerReceiver.onNewCalculatedPower(now, flags, source, BigDecimal.valueOf(POWER));
        }
        if (calculatedCrankCadenceReceiver != null) {
            calculatedCrankCadenceReceiver.onNewCalculatedCrankCadence(now, flags, source, BigDecimal.valueOf(CADENCE));
        }
    }
}
