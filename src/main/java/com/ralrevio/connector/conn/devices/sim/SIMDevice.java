/*
 * Base for simulated sensors: a poller that ticks every 100 ms feeds generated values into
 * characteristic helpers as if a real device had sent packets. On every tick it calls onPollFast;
 * on ticks whose poll time is a multiple of 1000 ms it first calls onPollSlow and sends a battery
 * reading. Connection state is kept in mState and changed only through setSensorConnectionState,
 * which posts the change to the observer on the main handler. Subclasses register their own
 * helpers in init after calling super.init.
 */
package com.ralrevio.connector.conn.devices.sim;

import android.content.Context;

import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.Log;
import com.ralrevio.common.test.valuegenerators.IValueGenerator;
import com.ralrevio.common.test.valuegenerators.LinearValueGenerator;
import com.ralrevio.common.threading.Handler;
import com.ralrevio.common.threading.RunPoller;
import com.ralrevio.connector.HardwareConnectorEnums;
import com.ralrevio.connector.HardwareConnectorEnums.SensorConnectionState;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.conn.characteristics.ANTHelper;
import com.ralrevio.connector.conn.characteristics.Batt_Helper;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.conn.devices.BaseDevice;
import com.ralrevio.connector.packets.batt.BatteryLevelPacket;
import com.ralrevio.connector.packets.batt.BatteryPercentPacket;

/**
 * Base class for simulated devices; also simulates the battery level.
 */
public abstract class SIMDevice extends BaseDevice {

    /**
     * Adapts helper callbacks to this device: capability reports go to the device observer, and
     * connection, send, capability and product queries are answered by the device itself.
     */
    public final MyHelperObserver mHelperObserver = new MyHelperObserver();

    public final Handler mHandler = Handler.main("SIMDevice");

    // Battery simulation
    public final IValueGenerator mGeneratorBatteryPercent = new LinearValueGenerator(0, 100, 60000, 2);

    /**
     * Uptime at construction; battery values are generated from time elapsed since this point, so
     * every simulated device starts at the same point on the battery curve.
     */
    public final long mConnectionTimeMs;

    /**
     * The Runnable reads mDataPoller only when it runs, after the field has been assigned, so
     * referring to the field inside its own initializer is allowed.
     */
    public final RunPoller mDataPoller = RunPoller.main(100, "SIMDevice.Data", new Runnable() {
        @Override
        public void run() {
            final long nowMs = TimeInstant.nowMs();
            final long upTimeMs = TimePeriod.upTimeMs();
            final long pollTimeMs = mDataPoller.getPollCountMs();
            final long upTimeElapsedMs = TimePeriod.upTimeElapsedMs(mConnectionTimeMs);

            // With a 100 ms period this branch is taken on every tenth tick, assuming the poll
            // count advances in steps of the period; onPollSlow runs before the battery reading is
            // sent.
            if (pollTimeMs % 1000 == 0) {
                onPollSlow(nowMs, upTimeMs, pollTimeMs);
                simHelperSensorBattery(upTimeElapsedMs);
            }

            // Runs on every tick, after the slow work on ticks where both happen.
            onPollFast(nowMs, upTimeMs, pollTimeMs);
        }
    });

    public HardwareConnectorEnums.SensorConnectionState mState;

    public final Batt_Helper mHelperBattery;

    public SIMDevice(Context context, ConnectionParams connectionParams, Observer observer) {
        super(context, connectionParams, observer);

        mState = HardwareConnectorEnums.SensorConnectionState.DISCONNECTED;
        mHelperBattery = new Batt_Helper(mHelperObserver);
        // Assigned before the poller starts, so the battery helper and elapsed-time base are set
        // before any tick.
        mConnectionTimeMs = TimePeriod.upTimeMs();

        // Polling starts at construction, before init, so subclasses must tolerate ticks that
        // arrive before their helpers exist.
        mDataPoller.start();
    }

    @Override
    public void init() {
        registerHelper(mHelperBattery);
        // Goes through both states so observers receive the same CONNECTING then CONNECTED
        // sequence a real connection would produce.
        setSensorConnectionState(HardwareConnectorEnums.SensorConnectionState.CONNECTING);
        setSensorConnectionState(HardwareConnectorEnums.SensorConnectionState.CONNECTED);
    }

    @Override
    public void disconnect() {
        // Stopped first so no further simulated packets are produced while the device reports
        // DISCONNECTING and DISCONNECTED.
        mDataPoller.stop();
        setSensorConnectionState(HardwareConnectorEnums.SensorConnectionState.DISCONNECTING);
        setSensorConnectionState(HardwareConnectorEnums.SensorConnectionState.DISCONNECTED);
    }

    /**
     * Simulated devices accept no outgoing data and always report the send as failed.
     */
    public boolean sendAcknowledgedData(Object sendDataRequest, byte[] data) {
        return false;
    }

    @Override
    public HardwareConnectorEnums.SensorConnectionState getConnectionState() {
        return mState;
    }

    public boolean isConnected() {
        return mState.isConnected();
    }

    public abstract void onPollFast(long nowMs, long upTimeMs, long pollTimeMs);

    public abstract void onPollSlow(long nowMs, long upTimeMs, long pollTimeMs);

    public final void setSensorConnectionState(HardwareConnectorEnums.SensorConnectionState sensorConnectionState) {
        // Setting the current state again does nothing, so calling init or disconnect twice does
        // not notify again.
        if (sensorConnectionState != mState) {
            mState = sensorConnectionState;
            // mState changes immediately, but the notification is posted to the main handler, so
            // observers hear about it later than getConnectionState reflects it.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    onSensorConnectionStateChanged(sensorConnectionState);
                }
            });
        }
    }

    /**
     * Forwards helper callbacks to this device.
     */
    public class MyHelperObserver implements ANTHelper.Observer {

        @Override
        public void onNewCapabilityDetected(Capability.CapabilityType capabilityType) {
            getObserver().onNewCapabilityDetected(SIMDevice.this, capabilityType);
        }

        @Override
        public boolean isConnected() {
            return SIMDevice.this.isConnected();
        }

        @Override
        public boolean sendAcknowledgedData(Object request, byte[] message) {
            return SIMDevice.this.sendAcknowledgedData(request, message);
        }

        @Override
        public Capability getCurrentCapability(Capability.CapabilityType capabilityType) {
            return SIMDevice.this.getCurrentCapability(capabilityType);
        }

        @Override
        public ProductType getProductType() {
            return SIMDevice.this.getProductType();
        }
    }

    public final void simHelperSensorBattery(long upTimeElapsedMs) {
        final double batteryPercent = mGeneratorBatteryPercent.get(upTimeElapsedMs);
        final ProductType productType = getProductType();

        // Gear-selection and DI2 products get a percent packet; every other product gets a level
        // packet. In both cases the value is truncated to an int, so 57.9 is sent as 57.
        if (productType != ProductType.GENERIC_GEAR_SELECTION && productType != ProductType.SHIMANO_DI2) {
            final BatteryLevelPacket packet = new BatteryLevelPacket((int) batteryPercent);
            Log.v("SIMDevice", "SIMULATING", packet);
            mHelperBattery.processPacket(packet);
        } else {
            final BatteryPercentPacket packet = new BatteryPercentPacket((int) batteryPercent);
            Log.v("SIMDevice", "SIMULATING", packet);
            mHelperBattery.processPacket(packet);
        }
    }

}
