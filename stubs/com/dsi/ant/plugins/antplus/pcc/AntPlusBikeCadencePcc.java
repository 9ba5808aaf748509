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
 * Bike cadence sensor, alone or as the cadence half of a combined speed and cadence sensor: the simulated sensor
 * is combined when access asks for a combined one. Its crank turns steadily at CADENCE rpm.
 */
public class AntPlusBikeCadencePcc extends AntPlusLegacyCommonPcc {

    public static final int CADENCE = 90;

    public interface ICalculatedCadenceReceiver {
        void onNewCalculatedCadence(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal calculatedCadence);
    }

    public interface IRawCadenceDataReceiver {
        void onNewRawCadenceData(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal timestampOfLastEvent,
                long cumulativeRevolutions);
    }

    private final boolean combined;
    private ICalculatedCadenceReceiver calculatedCadenceReceiver;
    private IRawCadenceDataReceiver rawCadenceDataReceiver;

    private AntPlusBikeCadencePcc(boolean combined) {
        this.combined = combined;
    }

    public static PccReleaseHandle requestAccess(Context context, int antDeviceNumber, int searchProximityThreshold,
            boolean isSpdCadCombinedSensor, IPluginAccessResultReceiver<AntPlusBikeCadencePcc> resultReceiver,
            IDeviceStateChangeReceiver stateReceiver) {
        return startAccess(new AntPlusBikeCadencePcc(isSpdCadCombinedSensor), resultReceiver, stateReceiver);
    }

    public boolean isSpeedAndCadenceCombinedSensor() {
        return combined;
    }

    public void subscribeCalculatedCadenceEvent(ICalculatedCadenceReceiver receiver) {
        calculatedCadenceReceiver = receiver;
    }

    public void subscribeRawCadenceDataEvent(IRawCadenceDataReceiver receiver) {
        rawCadenceDataReceiver = receiver;
    }

    @Override
    protected void handlePluginEvent(Message msg) {
        super.handlePluginEvent(msg);
        final long now = System.currentTimeMillis();
        if (rawCadenceDataReceiver != null) {
            // the revolutions completed by now, and the time the last of them ended
            final long revolutions = (long) msg.arg1 * CADENCE / 60;
            rawCadenceDataReceiver.onNewRawCadenceData(now, EnumSet.noneOf(EventFlag.class),
                    BigDecimal.valueOf(revolutions * 60).divide(BigDecimal.valueOf(CADENCE), MathContext.DECIMAL64),
                    revolutions);
        }
        if (calculatedCadenceReceiver != null) {
            calculatedCadenceReceiver.onNewCalculatedCadence(now, EnumSet.noneOf(EventFlag.class),
                    BigDecimal.valueOf(CADENCE));
        }
    }
}
