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
 * Heart-rate strap. The simulated strap beats steadily at HEART_RATE.
 */
public class AntPlusHeartRatePcc extends AntPlusLegacyCommonPcc {

    public static final int HEART_RATE = 120;

    public enum DataState {
        LIVE_DATA
    }

    public interface IHeartRateDataReceiver {
        void onNewHeartRateData(long estTimestamp, EnumSet<EventFlag> eventFlags, int computedHeartRate,
                long heartBeatCount, BigDecimal heartBeatEventTime, DataState dataState);
    }

    private IHeartRateDataReceiver heartRateDataReceiver;

    public static PccReleaseHandle requestAccess(Context context, int antDeviceNumber, int searchProximityThreshold,
            IPluginAccessResultReceiver<AntPlusHeartRatePcc> resultReceiver,
            IDeviceStateChangeReceiver stateReceiver) {
        return startAccess(new AntPlusHeartRatePcc(), resultReceiver, stateReceiver);
    }

    public void subscribeHeartRateDataEvent(IHeartRateDataReceiver receiver) {
        heartRateDataReceiver = receiver;
    }

    @Override
    protected void handlePluginEvent(Message msg) {
        super.handlePluginEvent(msg);
        if (heartRateDataReceiver != null) {
            // Messages are a second apart, so at 120 bpm the last of each second's two beats falls on the second.
            heartRateDataReceiver.onNewHeartRateData(System.currentTimeMillis(), EnumSet.noneOf(EventFlag.class),
                    HEART_RATE, msg.arg1 * HEART_RATE / 60L, BigDecimal.valueOf(msg.arg1), DataState.LIVE_DATA);
        }
    }
}
