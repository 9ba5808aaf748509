/*
 * Simulates an electronic shifting unit that reports front and rear gear positions. Once per
 * second the base class poller calls onPollSlow, which reads both sine-wave generators at the
 * current uptime, truncates them to gear indices and sends one GearSelectionPacket to the
 * gear-selection helper registered in init.
 */
package com.ralrevio.connector.conn.devices.sim;

import android.content.Context;

import com.ralrevio.common.test.valuegenerators.IValueGenerator;
import com.ralrevio.common.test.valuegenerators.SineWaveGenerator;
import com.ralrevio.connector.HardwareConnectorTypes;
import com.ralrevio.connector.HardwareConnectorTypes.SensorType;
import com.ralrevio.connector.capabilities.GearSelection;
import com.ralrevio.connector.capabilities.GearSelection.GearStatus;
import com.ralrevio.connector.capabilities.GearSelection.GearType;
import com.ralrevio.connector.conn.characteristics.GearSelectionHelper;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.conn.connections.params.SIMConnectionParams;
import com.ralrevio.connector.conn.devices.BaseDevice;
import com.ralrevio.connector.packets.shifting.GearSelectionPacket;

public class SIMDeviceDi2 extends SIMDevice {

    public static final ConnectionParams CP = new SIMConnectionParams(HardwareConnectorTypes.SensorType.GEAR_SELECTION, ProductType.SHIMANO_DI2, "DI2-1");

    public final IValueGenerator mGeneratorRearGear = new SineWaveGenerator(0, 9.99, 30000);
    public final IValueGenerator mGeneratorFrontGear = new SineWaveGenerator(0, 1.99, 20000);

    /**
     * Despite its name this holds the gear-selection helper; it is null until init creates and
     * registers it.
     */
    public GearSelectionHelper mGearSelectionBattery = null;

    public SIMDeviceDi2(Context context, ConnectionParams connectionParams, BaseDevice.Observer observer) {
        super(context, connectionParams, observer);
    }

    @Override
    public void init() {
        super.init();

        mGearSelectionBattery = new GearSelectionHelper(mHelperObserver);
        registerHelper(mGearSelectionBattery);
    }

    @Override
    public String TAG() {
        return "SIMDeviceDi2";
    }

    @Override
    public void onPollSlow(long nowMs, long upTimeMs, long pollTimeMs) {
        // Reads the generators at absolute uptime rather than time since connection, so the gear
        // pattern depends on when the device polls, not on when it was created.
        simHelperGearSelection(upTimeMs);
    }

    @Override
    public void onPollFast(long nowMs, long upTimeMs, long pollTimeMs) {}

    public final void simHelperGearSelection(long upTimeMs) {
        // The cast truncates toward zero, so a generated 1.7 becomes front gear 1; the last
        // argument is 2 for the front and 10 for the rear.
        final GearSelection.GearStatus frontGearStatus = new GearSelection.GearStatus(GearSelection.GearType.FRONT, (int) mGeneratorFrontGear.get(upTimeMs), 2);
        final GearSelection.GearStatus rearGearStatus = new GearSelection.GearStatus(GearSelection.GearType.REAR, (int) mGeneratorRearGear.get(upTimeMs), 10);
        final GearSelectionPacket packet = new GearSelectionPacket(frontGearStatus, rearGearStatus);
        // One packet carries both gears, so front and rear always change together in a single
        // update.
        mGearSelectionBattery.processPacket(packet);
    }

}
