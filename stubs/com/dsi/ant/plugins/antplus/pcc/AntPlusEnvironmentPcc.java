// Stand-in for the ANT+ plugin library (com.dsi.ant.plugins), a host program that no registry serves: only what
// the project calls, written from its callers.
package com.dsi.ant.plugins.antplus.pcc;

import android.content.Context;
import android.os.Message;

import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusCommonPcc;
import com.dsi.ant.plugins.antplus.pccbase.PccReleaseHandle;

import java.math.BigDecimal;
import java.util.EnumSet;

/**
 * Environment (temperature) sensor. The simulated sensor reads a steady TEMPERATURE in degrees Celsius, which is
 * also the lowest and highest of the last 24 hours.
 */
public class AntPlusEnvironmentPcc extends AntPlusCommonPcc {

    public static final BigDecimal TEMPERATURE = new BigDecimal("21.5");

    public interface ITemperatureDataReceiver {
        void onNewTemperatureData(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal currentTemperature,
                long eventCount, BigDecimal lowLast24Hours, BigDecimal highLast24Hours);
    }

    private ITemperatureDataReceiver temperatureDataReceiver;

    public static PccReleaseHandle requestAccess(Context context, int antDeviceNumber, int searchProximityThreshold,
            IPluginAccessResultReceiver<AntPlusEnvironmentPcc> resultReceiver,
            IDeviceStateChangeReceiver stateReceiver) {
        return startAccess(new AntPlusEnvironmentPcc(), resultReceiver, stateReceiver);
    }

    public void subscribeTemperatureDataEvent(ITemperatureDataReceiver receiver) {
        temperatureDataReceiver = receiver;
    }

    @Override
    protected void handlePluginEvent(Message msg) {
        super.handlePluginEvent(msg);
        if (temperatureDataReceiver != null) {
            temperatureDataReceiver.onNewTemperatureData(System.currentTimeMillis(), EnumSet.noneOf(EventFlag.class),
                    TEMPERATURE, msg.arg1, TEMPERATURE, TEMPERATURE);
        }
    }
}
