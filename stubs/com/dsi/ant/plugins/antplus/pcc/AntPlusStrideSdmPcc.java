// Stand-in for the ANT+ plugin library (com.dsi.ant.plugins), a host program that no registry serves: only what
// the project calls, written from its callers.
package com.dsi.ant.plugins.antplus.pcc;

import android.content.Context;
import android.os.Message;

import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusLegacyCommonPcc;
import com.dsi.ant.plugins.antplus.pccbase.PccReleaseHandle;

import java.math.BigDecimal;
import java.util.EnumSet;

/**
 * Stride-based speed and distance monitor (foot pod). The simulated runner keeps a steady SPEED in m/s at
 * STRIDE_CADENCE strides a minute.
 */
public class AntPlusStrideSdmPcc extends AntPlusLegacyCommonPcc {

    public static final BigDecimal SPEED = new BigDecimal("3.0");
    public static final int STRIDE_CADENCE = 84;

    public interface IStrideCountReceiver {
        void onNewStrideCount(long estTimestamp, EnumSet<EventFlag> eventFlags, long cumulativeStrides);
    }

    public interface IInstantaneousCadenceReceiver {
        void onNewInstantaneousCadence(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal instantaneousCadence);
    }

    public interface IInstantaneousSpeedReceiver {
        void onNewInstantaneousSpeed(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal instantaneousSpeed);
    }

    public interface IDistanceReceiver {
        void onNewDistance(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal cumulativeDistance);
    }

    private IStrideCountReceiver strideCountReceiver;
    private IInstantaneousCadenceReceiver instantaneousCadenceReceiver;
    private IInstantaneousSpeedReceiver instantaneousSpeedReceiver;
    private IDistanceReceiver distanceReceiver;

    public static PccReleaseHandle requestAccess(Context context, int antDeviceNumber, int searchProximityThreshold,
            IPluginAccessResultReceiver<AntPlusStrideSdmPcc> resultReceiver, IDeviceStateChangeReceiver stateReceiver) {
        // This stub ignores the device number and proximity threshold, unlike the plugin, which
        // searches for a matching foot pod.
        return startAccess(new AntPlusStrideSdmPcc(), resultReceiver, stateReceiver);
    }

    public void subscribeStrideCountEvent(IStrideCountReceiver receiver) {
        strideCountReceiver = receiver;
    }

    public void subscribeInstantaneousCadenceEvent(IInstantaneousCadenceReceiver receiver) {
        instantaneousCadenceReceiver = receiver;
    }

    public void subscribeInstantaneousSpeedEvent(IInstantaneousSpeedReceiver receiver) {
        instantaneousSpeedReceiver = receiver;
    }

    public void subscribeDistanceEvent(IDistanceReceiver receiver) {
        distanceReceiver = receiver;
    }

    @Override
    protected void handlePluginEvent(Message msg) {
        super.handlePluginEvent(msg);
        final long now = System.currentTimeMillis();
        if (strideCountReceiver != null) {
            // Values come from arg1 taken as seconds elapsed, not from a foot pod as in the
            // plugin. For example, arg1 = 10 gives 10 × 84 / 60 = 14 strides and, below, 10 × 3.0
            // = 30.0 m.
            strideCountReceiver.onNewStrideCount(now, EnumSet.noneOf(EventFlag.class), (long) msg.arg1 * STRIDE_CADENCE / 60);
        }
        if (instantaneousCadenceReceiver != null) {
            instantaneousCadenceReceiver.onNewInstantaneousCadence(now, EnumSet.noneOf(EventFlag.class),
                    BigDecimal.valueOf(STRIDE_CADENCE));
        }
        if (instantaneousSpeedReceiver != null) {
            instantaneousSpeedReceiver.onNewInstantaneousSpeed(now, EnumSet.noneOf(EventFlag.class), SPEED);
        }
        if (distanceReceiver != null) {
            distanceReceiver.onNewDistance(now, EnumSet.noneOf(EventFlag.class), SPEED.multiply(BigDecimal.valueOf(msg.arg1)));
        }
    }
}
