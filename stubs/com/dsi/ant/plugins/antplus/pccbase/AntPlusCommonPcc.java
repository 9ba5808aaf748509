// Stand-in for the ANT+ plugin library (com.dsi.ant.plugins), a host program that no registry serves: only what
// the project calls, written from its callers.
package com.dsi.ant.plugins.antplus.pccbase;

import android.os.Message;

import com.dsi.ant.plugins.antplus.pcc.defines.BatteryStatus;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestStatus;

import java.math.BigDecimal;
import java.util.EnumSet;

/**
 * PCC of a sensor that sends the ANT+ common pages. The simulated sensor reports its signal strength with every
 * message and its common pages (manufacturer, product, battery) with its first message and every 64th after.
 */
public abstract class AntPlusCommonPcc extends AntPluginPcc {

    /** The common pages by their ANT+ page numbers. */
    public enum CommonDataPage {
        MANUFACTURER_IDENTIFICATION(80),
        PRODUCT_INFORMATION(81),
        BATTERY_STATUS(82),
        UNRECOGNIZED(-1);

        private final int intValue;

        CommonDataPage(int intValue) {
            this.intValue = intValue;
        }

        public static CommonDataPage getValueFromInt(int intValue) {
            for (CommonDataPage page : values()) {
                if (page.intValue == intValue) {
                    return page;
                }
            }
            return UNRECOGNIZED;
        }
    }

    public interface IRequestFinishedReceiver {
        void onNewRequestFinished(RequestStatus requestStatus);
    }

    public interface IRssiReceiver {
        void onRssiData(long estTimestamp, EnumSet<EventFlag> eventFlags, int rssi);
    }

    public interface IBatteryStatusReceiver {
        void onNewBatteryStatus(long estTimestamp, EnumSet<EventFlag> eventFlags, long cumulativeOperatingTime,
                BigDecimal batteryVoltage, BatteryStatus batteryStatus, int cumulativeOperatingTimeResolution,
                int numberOfBatteries, int batteryIdentifier);
    }

    public interface IManufacturerIdentificationReceiver {
        void onNewManufacturerIdentification(long estTimestamp, EnumSet<EventFlag> eventFlags, int hardwareRevision,
                int manufacturerID, int modelNumber);
    }

    public interface IProductInformationReceiver {
        void onNewProductInformation(long estTimestamp, EnumSet<EventFlag> eventFlags, int softwareRevisionMain,
                int softwareRevisionSupplemental, long serialNumber);
    }

    public interface IManufacturerSpecificDataReceiver {
        void onNewManufacturerSpecificData(long estTimestamp, EnumSet<EventFlag> eventFlags, byte[] manSpecificData);
    }

    /** What the simulated sensor reports about itself: 255 is the ANT+ manufacturer ID for development. */
    static final int RSSI_DBM = -60;
    static final int MANUFACTURER_ID = 255;
    static final int HARDWARE_REVISION = 1;
    static final int MODEL_NUMBER = 1;
    static final int SOFTWARE_REVISION = 1;
    static final long SERIAL_NUMBER = 12345;

    private IRssiReceiver rssiReceiver;
    private IBatteryStatusReceiver batteryStatusReceiver;
    private IManufacturerIdentificationReceiver manufacturerIdentificationReceiver;
    private IProductInformationReceiver productInformationReceiver;

    /** Receives the manufacturer's own pages, which the simulated sensor does not send. */
    private IManufacturerSpecificDataReceiver manufacturerSpecificDataReceiver;

    public boolean subscribeRssiEvent(IRssiReceiver rssiReceiver) {
        this.rssiReceiver = rssiReceiver;
        return true;
    }

    public void subscribeBatteryStatusEvent(IBatteryStatusReceiver batteryStatusReceiver) {
        this.batteryStatusReceiver = batteryStatusReceiver;
    }

    public void subscribeManufacturerIdentificationEvent(IManufacturerIdentificationReceiver receiver) {
        this.manufacturerIdentificationReceiver = receiver;
    }

    public void subscribeProductInformationEvent(IProductInformationReceiver receiver) {
        this.productInformationReceiver = receiver;
    }

    public void subscribeManufacturerSpecificDataEvent(IManufacturerSpecificDataReceiver receiver) {
        this.manufacturerSpecificDataReceiver = receiver;
    }

    @Override
    protected void handlePluginEvent(Message msg) {
        final long now = System.currentTimeMillis();
        final EnumSet<EventFlag> flags = EnumSet.noneOf(EventFlag.class);
        if (rssiReceiver != null) {
            rssiReceiver.onRssiData(now, flags, RSSI_DBM);
        }
        if (msg.arg1 % 64 != 1) {
            return;
        }
        if (manufacturerIdentificationReceiver != null) {
            manufacturerIdentificationReceiver.onNewManufacturerIdentification(now, flags, HARDWARE_REVISION,
                    MANUFACTURER_ID, MODEL_NUMBER);
        }
        if (productInformationReceiver != null) {
            productInformationReceiver.onNewProductInformation(now, flags, SOFTWARE_REVISION, 0, SERIAL_NUMBER);
        }
        if (batteryStatusReceiver != null) {
            // one new 3 V battery, operating time counted in 2 s steps
            batteryStatusReceiver.onNewBatteryStatus(now, flags, msg.arg1, new BigDecimal("3.0"), BatteryStatus.NEW,
                    2, 1, 0);
        }
    }
}
