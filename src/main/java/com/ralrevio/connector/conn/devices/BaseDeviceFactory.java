/*
 * Builds the concrete BaseDevice for a ConnectionParams by switching on its network type, and for
 * INTERNAL also on its sensor type. It then casts the params to the matching subclass before
 * passing context, params and observer on. ANT variants and SIM are handed to their own factories,
 * while BTLE, GPS and the internal barometer, temperature and accelerometer types are constructed
 * directly. Any type without a branch is logged through Log.assert_ and gets a StubDevice, which
 * stays disconnected and does nothing, so create() never returns null.
 */
package com.ralrevio.connector.conn.devices;

import android.content.Context;

import com.ralrevio.common.log.Log;
import com.ralrevio.connector.HardwareConnectorEnums;
import com.ralrevio.connector.HardwareConnectorEnums.SensorConnectionState;
import com.ralrevio.connector.HardwareConnectorTypes;
import com.ralrevio.connector.HardwareConnectorTypes.NetworkType;
import com.ralrevio.connector.HardwareConnectorTypes.SensorType;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.conn.characteristics.CharacteristicHelper;
import com.ralrevio.connector.conn.connections.params.ANTConnectionParams;
import com.ralrevio.connector.conn.connections.params.AccelConnectionParams;
import com.ralrevio.connector.conn.connections.params.BTLEConnectionParams;
import com.ralrevio.connector.conn.connections.params.BaromConnectionParams;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;
import com.ralrevio.connector.conn.connections.params.GPSConnectionParams;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.conn.connections.params.SIMConnectionParams;
import com.ralrevio.connector.conn.connections.params.TempConnectionParams;
import com.ralrevio.connector.conn.devices.ant.ANTDeviceFactory;
import com.ralrevio.connector.conn.devices.btle.BTLEDevice;
import com.ralrevio.connector.conn.devices.internal.AccelDevice;
import com.ralrevio.connector.conn.devices.internal.BaromDevice;
import com.ralrevio.connector.conn.devices.internal.GPSDevice;
import com.ralrevio.connector.conn.devices.internal.TempDevice;
import com.ralrevio.connector.conn.devices.sim.SIMDeviceFactory;

/**
 * Factory for creating all devices belonging to NetworkType's supported by the hc.
 * <p/>
 * Unsupported network or sensor types produce a {@link StubDevice}.
 */
public abstract class BaseDeviceFactory {

    public static BaseDevice create(Context context, ConnectionParams connectionParams, BaseDevice.Observer observer) {
        final HardwareConnectorTypes.NetworkType networkType = connectionParams.getNetworkType();

        // Switching on a null network type throws NullPointerException, so getNetworkType() must
        // return a value.
        switch (networkType) {
        case ANT:
        case ANT_SHIMANO:
        case ANT_PIONEER: {
            // Each cast assumes the params class matches its network type; for example,
            // ANT_SHIMANO params that are not ANTConnectionParams throw ClassCastException here
            // rather than falling back to a stub.
            final ANTConnectionParams p = (ANTConnectionParams)connectionParams;
            return ANTDeviceFactory.create(context, p, observer);
        }
        case BTLE: {
            final BTLEConnectionParams p = (BTLEConnectionParams)connectionParams;
            return new BTLEDevice(context, p, observer);
        }
        case GPS: {
            final GPSConnectionParams p = (GPSConnectionParams)connectionParams;
            return new GPSDevice(context, p, observer);
        }
        case SIM: {
            final SIMConnectionParams p = (SIMConnectionParams)connectionParams;
            return SIMDeviceFactory.create(context, p, observer);
        }
        case INTERNAL: {
            final HardwareConnectorTypes.SensorType st = connectionParams.getSensorType();

            // Only BAROM, TEMP and ACCEL are built for INTERNAL; any other sensor type reaches the
            // default branch.
            switch (st) {
            case BAROM:
                final BaromConnectionParams bcp = (BaromConnectionParams)connectionParams;
                return new BaromDevice(context, bcp, observer);
            case TEMP:
                final TempConnectionParams tcp = (TempConnectionParams)connectionParams;
                return new TempDevice(context, tcp, observer);
            case ACCEL:
                final AccelConnectionParams acp = (AccelConnectionParams)connectionParams;
                return new AccelDevice(context, acp, observer);
            default:
                Log.assert_("Invalid sensorType", st);
                // Returning a stub after the assertion keeps create() from returning null for an
                // unknown sensor type.
                return new StubDevice(context, connectionParams, observer);
            }
        }
        default:
            // Should NEVER get here
            Log.assert_("Invalid networkType", networkType);
            return new StubDevice(context, connectionParams, observer);
        }

    }

    /**
     * Placeholder device: init() registers no helpers, so capability queries on it return an empty
     * set or null. Because it reports DISCONNECTED, registerHelper never pushes CONNECTED to a
     * helper.
     */
    public static class StubDevice extends BaseDevice {

        public StubDevice(Context context, ConnectionParams connectionParams, Observer observer) {
            super(context, connectionParams, observer);
        }

        /**
         * This field hides the inherited BaseDevice.mObserver inside StubDevice's code;
         * getObserver() still returns the BaseDevice.Observer passed to the constructor.
         */
        public final CharacteristicHelper.Observer mObserver = new CharacteristicHelper.Observer() {

            @Override
            public void onNewCapabilityDetected(Capability.CapabilityType capabilityType) {
            }

            @Override
            public ProductType getProductType() {
                // A fixed product type, independent of the connection params the stub was created
                // with.
                return ProductType.GENERIC_HEARTRATE;
            }

            @Override
            public boolean isConnected() {
                return false;
            }

            @Override
            public Capability getCurrentCapability(Capability.CapabilityType capabilityType) {
                return null;
            }

        };

        @Override
        public HardwareConnectorEnums.SensorConnectionState getConnectionState() {
            // The state is constant because there is no connection to change, so disconnect() and
            // init() are empty.
            return HardwareConnectorEnums.SensorConnectionState.DISCONNECTED;
        }

        @Override
        public void disconnect() {
        }

        @Override
        public void init() {
        }

        @Override
        public String TAG() {
            return "StubDevice";
        }
    }
}
