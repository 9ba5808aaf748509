// Stand-in for the ANT+ plugin library (com.dsi.ant.plugins), a host program that no registry serves: only what
// the project calls, written from its callers.
package com.dsi.ant.plugins.antplus.pcc;

import android.content.Context;
import android.os.Message;

import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusLegacyCommonPcc;
import com.dsi.ant.plugins.antplus.pccbase.PccReleaseHandle;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.EnumSet;

/**
 * Bike speed sensor, alone or as the speed half of a combined speed and cadence sensor. The simulated wheel turns
 * WHEEL_REVOLUTIONS_PER_SECOND times a second, a revolution ending on each message.
 */
public class AntPlusBikeSpeedDistancePcc extends AntPlusLegacyCommonPcc {

    public static final int WHEEL_REVOLUTIONS_PER_SECOND = 3;

    public interface IRawSpeedAndDistanceDataReceiver {
        void onNewRawSpeedAndDistanceData(long estTimestamp, EnumSet<EventFlag> eventFlags,
                BigDecimal timestampOfLastEvent, long cumulativeRevolutions);
    }

    /**
     * Turns the revolutions between two messages into a speed in m/s with the given wheel circumference in m.
     */
    public abstract static class CalculatedSpeedReceiver implements IRawSpeedAndDistanceDataReceiver {

        private final BigDecimal wheelCircumference;
        private BigDecimal lastEventTime = BigDecimal.ZERO;
        private long lastRevolutions;

        public CalculatedSpeedReceiver(BigDecimal wheelCircumference) {
            this.wheelCircumference = wheelCircumference;
        }

        public abstract void onNewCalculatedSpeed(long estTimestamp, EnumSet<EventFlag> eventFlags,
                BigDecimal calculatedSpeed);

        @Override
        public void onNewRawSpeedAndDistanceData(long estTimestamp, EnumSet<EventFlag> eventFlags,
                BigDecimal timestampOfLastEvent, long cumulativeRevolutions) {
            final BigDecimal distance = wheelCircumference.multiply(BigDecimal.valueOf(cumulativeRevolutions - lastRevolutions));
            final BigDecimal time = timestampOfLastEvent.subtract(lastEventTime);
            lastEventTime = timestampOfLastEvent;
            lastRevolutions = cumulativeRevolutions;
            onNewCalculatedSpeed(estTimestamp, eventFlags, distance.divide(time, MathContext.DECIMAL64));
        }
    }

    private IRawSpeedAndDistanceDataReceiver rawSpeedAndDistanceDataReceiver;
    private CalculatedSpeedReceiver calculatedSpeedReceiver;

    public static PccReleaseHandle requestAccess(Context context, int antDeviceNumber, int searchProximityThreshold,
            boolean isSpdCadCombinedSensor, IPluginAccessResultReceiver<AntPlusBikeSpeedDistancePcc> resultReceiver,
            IDeviceStateChangeReceiver stateReceiver) {
        // This stub ignores the combined-sensor flag, device number and proximity threshold,
        // unlike the plugin, which uses them to choose the sensor it connects to.
        return startAccess(new AntPlusBikeSpeedDistancePcc(), resultReceiver, stateReceiver);
    }

    public void subscribeRawSpeedAndDistanceDataEvent(IRawSpeedAndDistanceDataReceiver receiver) {
        rawSpeedAndDistanceDataReceiver = receiver;
    }

    public void subscribeCalculatedSpeedEvent(CalculatedSpeedReceiver receiver) {
        calculatedSpeedReceiver = receiver;
    }

    @Override
    protected void handlePluginEvent(Message msg) {
        super.handlePluginEvent(msg);
        final long now = System.currentTimeMillis();
        final BigDecimal eventTime = BigDecimal.valueOf(msg.arg1);
        // The data is made up from arg1 alone rather than decoded from a sensor. For example, arg1
        // = 2 gives an event time of 2 s and 6 revolutions. After a message at arg1 = 1, a 2.1 m
        // circumference then yields (6 − 3) × 2.1 / 1 = 6.3 m/s.
        final long revolutions = (long) msg.arg1 * WHEEL_REVOLUTIONS_PER_SECOND;
        if (rawSpeedAndDistanceDataReceiver != null) {
            rawSpeedAndDistanceDataReceiver.onNewRawSpeedAndDistanceData(now, EnumSet.noneOf(EventFlag.class),
                    eventTime, revolutions);
        }
        if (calculatedSpeedReceiver != null) {
            calculatedSpeedReceiver.onNewRawSpeedAndDistanceData(now, EnumSet.noneOf(EventFlag.class), eventTime,
                    revolutions);
        }
    }
}
