// Stand-in for the ANT+ plugin library (com.dsi.ant.plugins), a host program that no registry serves: only what
// the project calls, written from its callers.
package com.dsi.ant.plugins.antplus.pccbase;

import android.os.Message;

import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;

import java.util.EnumSet;

/**
 * PCC of an older sensor profile, whose background pages carry manufacturer and serial, and version and model.
 * The simulated sensor reports its signal strength with every message and those pages with its first message and
 * every 64th after, with the values of AntPlusCommonPcc.
 */
public abstract class AntPlusLegacyCommonPcc extends AntPluginPcc {

    public interface IManufacturerAndSerialReceiver {
        void onNewManufacturerAndSerial(long estTimestamp, EnumSet<EventFlag> eventFlags, int manufacturerID,
                int serialNumber);
    }

    public interface IVersionAndModelReceiver {
        void onNewVersionAndModel(long estTimestamp, EnumSet<EventFlag> eventFlags, int hardwareVersion,
                int softwareVersion, int modelNumber);
    }

    private AntPlusCommonPcc.IRssiReceiver rssiReceiver;
    private IManufacturerAndSerialReceiver manufacturerAndSerialReceiver;
    private IVersionAndModelReceiver versionAndModelReceiver;

    public boolean subscribeRssiEvent(AntPlusCommonPcc.IRssiReceiver rssiReceiver) {
        this.rssiReceiver = rssiReceiver;
        return true;
    }

    public void subscribeManufacturerAndSerialEvent(IManufacturerAndSerialReceiver receiver) {
        this.manufacturerAndSerialReceiver = receiver;
    }

    public void subscribeVersionAndModelEvent(IVersionAndModelReceiver receiver) {
        this.versionAndModelReceiver = receiver;
    }

    @Override
    protected void handlePluginEvent(Message msg) {
        final long now = System.currentTimeMillis();
        final EnumSet<EventFlag> flags = EnumSet.noneOf(EventFlag.class);
        if (rssiReceiver != null) {
            rssiReceiver.onRssiData(now, flags, AntPlusCommonPcc.RSSI_DBM);
        }
        if (msg.arg1 % 64 != 1) {
            return;
        }
        if (manufacturerAndSerialReceiver != null) {
            manufacturerAndSerialReceiver.onNewManufacturerAndSerial(now, flags, AntPlusCommonPcc.MANUFACTURER_ID,
                    (int) AntPlusCommonPcc.SERIAL_NUMBER);
        }
        if (versionAndModelReceiver != null) {
            versionAndModelReceiver.onNewVersionAndModel(now, flags, AntPlusCommonPcc.HARDWARE_REVISION,
                    AntPlusCommonPcc.SOFTWARE_REVISION, AntPlusCommonPcc.MODEL_NUMBER);
        }
    }
}
