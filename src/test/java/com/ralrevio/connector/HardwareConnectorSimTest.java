/*
 * Each test builds a HardwareConnector whose own callbacks do nothing, connects one simulated
 * sensor through connect(), and lets five seconds of main-looper time pass. connect() adds the
 * test's listener only when the connection reports the requested capability type, so readings are
 * collected only after that point. After each test every sensor is disconnected and the connector
 * is shut down.
 */
package com.ralrevio.connector;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.ralrevio.connector.capabilities.BikePower;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.Heartrate;
import com.ralrevio.connector.conn.connections.SensorConnection;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;
import com.ralrevio.connector.conn.devices.sim.SIMDeviceHrm;
import com.ralrevio.connector.conn.devices.sim.SIMDevicePwr;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Simulated sensors connected through a HardwareConnector, made as the app's WahooManager makes
 * it, deliver their readings to the capability listeners the app adds.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HardwareConnectorSimTest {

    private HardwareConnector connector;

    @Before
    public void createConnector() {
        // Both connector callbacks are empty, because the tests read only capability data.
        connector = new HardwareConnector(RuntimeEnvironment.getApplication(), new HardwareConnector.Listener() {
            @Override
            public void onFirmwareUpdateRequired(SensorConnection sensorConnection, String currentVersion, String recommendedVersion) {
            }

            @Override
            public void onHardwareConnectorStateChanged(HardwareConnectorTypes.NetworkType networkType, HardwareConnectorEnums.HardwareConnectorState state) {
            }
        });
    }

    @After
    public void shutdown() {
        // Sensors are disconnected before the connector is shut down.
        connector.disconnectAllSensors();
        connector.shutdown();
    }

    /** Connects the sensor; once it reports the capability, adds the listener to it. */
    private void connect(ConnectionParams params, Capability.CapabilityType type, CapabilityUser user) {
        connector.requestSensorConnection(params, new SensorConnection.Listener() {
            @Override
            public void onNewCapabilityDetected(SensorConnection sensorConnection, Capability.CapabilityType capabilityType) {
                // Other capability types are ignored. The capability of the matching type is
                // handed to the test, which casts it to its own class.
                if (capabilityType == type) user.use(sensorConnection.getCurrentCapability(type));
            }

            @Override
            public void onSensorConnectionStateChanged(SensorConnection sensorConnection, HardwareConnectorEnums.SensorConnectionState state) {
            }

            @Override
            public void onSensorConnectionError(SensorConnection sensorConnection, HardwareConnectorEnums.SensorConnectionError error) {
            }
        });
        // Connection, capability detection and the readings all happen within these five seconds
        // of looper time. Only readings from this window are checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    /**
     * Lets each test cast the capability and add its listener in a single lambda.
     */
    private interface CapabilityUser {
        void use(Capability capability);
    }

    @Test
    public void simulatedHeartrateReachesHeartrateListener() {
        final List<Heartrate.Data> readings = new ArrayList<>();
        // readings::add keeps every reading in arrival order, so the last one is the newest.
        connect(SIMDeviceHrm.CP, Capability.CapabilityType.Heartrate, c -> ((Heartrate) c).addListener(readings::add));

        assertFalse(readings.isEmpty());
        final double bpm = readings.get(readings.size() - 1).getHeartrate().asEventsPerMinute();
        // Only the range 100 to 200 bpm is checked, not an exact value.
        assertTrue("bpm " + bpm, bpm >= 100 && bpm <= 200);
    }

    @Test
    public void simulatedPowerReachesBikePowerListener() {
        final List<BikePower.Data> readings = new ArrayList<>();
        connect(SIMDevicePwr.CP, Capability.CapabilityType.BikePower, c -> ((BikePower) c).addListener(readings::add));

        assertFalse(readings.isEmpty());
        final double watts = readings.get(readings.size() - 1).getPowerWatts();
        // The power reading must fall between 100 and 230 W.
        assertTrue("watts " + watts, watts >= 100 && watts <= 230);
    }
}
