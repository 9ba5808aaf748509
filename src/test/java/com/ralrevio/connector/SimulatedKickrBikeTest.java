/*
 * Builds a HardwareConnector with empty callbacks and requests a connection to the simulated KICKR
 * bike. The test keeps the returned SensorConnection and queries it directly rather than waiting
 * on callbacks. After five seconds of main-looper time the connection must be connected and must
 * list crank revolutions, wheel revolutions and bike power among its capabilities. The finally
 * block disconnects and shuts down the connector even when an assertion fails.
 */
package com.ralrevio.connector;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.ralrevio.connector.capabilities.Capability.CapabilityType;
import com.ralrevio.connector.conn.connections.SensorConnection;
import com.ralrevio.connector.conn.devices.sim.SIMDeviceKickrBike;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.Collection;
import java.util.EnumSet;

/**
 * A simulated KICKR bike, connected through a HardwareConnector as the app connects a sensor,
 * reports the trainer's capabilities: crank and wheel revolutions and power.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SimulatedKickrBikeTest {

    @Test
    public void simulatedKickrBikeReportsItsCapabilities() {
        HardwareConnector connector = new HardwareConnector(RuntimeEnvironment.getApplication(), new HardwareConnector.Listener() {
            @Override
            public void onFirmwareUpdateRequired(SensorConnection sensorConnection, String currentVersion, String recommendedVersion) {
            }

            @Override
            public void onHardwareConnectorStateChanged(HardwareConnectorTypes.NetworkType networkType, HardwareConnectorEnums.HardwareConnectorState state) {
            }
        });
        try {
            // The returned connection is queried directly, which is why every callback of its
            // listener is left empty.
            SensorConnection connection = connector.requestSensorConnection(SIMDeviceKickrBike.CP, new SensorConnection.Listener() {
                @Override
                public void onNewCapabilityDetected(SensorConnection sensorConnection, CapabilityType capabilityType) {
                }

                @Override
                public void onSensorConnectionStateChanged(SensorConnection sensorConnection, HardwareConnectorEnums.SensorConnectionState state) {
                }

                @Override
                public void onSensorConnectionError(SensorConnection sensorConnection, HardwareConnectorEnums.SensorConnectionError error) {
                }
            });
            // Connecting and capability detection finish within these five seconds of looper time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

            assertTrue(connection.isConnected());
            Collection<CapabilityType> capabilities = connection.getCurrentCapabilities();
            // containsAll still passes when other capabilities are also reported, and the failure
            // message shows the full list.
            assertTrue(capabilities.toString(), capabilities.containsAll(
                    EnumSet.of(CapabilityType.CrankRevs, CapabilityType.WheelRevs, CapabilityType.BikePower)));
        } finally {
            // Runs on every path, so no simulated connection outlives the test.
            connector.disconnectAllSensors();
            connector.shutdown();
        }
    }
}
