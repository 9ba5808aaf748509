/*
 * Drives an ANT+ sensor connection through a state machine in which each Event is passed, under
 * the ML lock, to the current State object, whose handleEvent may call setState to move between
 * the Ready, Discovering, Requesting, Connected, Recovering and Disconnected states. Plugin
 * callbacks, discovery results and the init and disconnect calls post their work onto a per-device
 * handler thread, which also hosts a one-second Poller that the states use for timeouts and
 * retries. setState sends state_exit to the old state, swaps in the new one, starts or stops the
 * poller, sets the wake lock and reports any change of SensorConnectionState. Interrupt clients
 * registered with expiry times block new access requests until they expire or are pruned.
 * Subclasses supply requestAccess, whose outcome onRequestAccessResult turns into request_result
 * events, and sendAcknowledgedData.
 */
package com.ralrevio.connector.conn.devices.ant;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.Log;
import com.ralrevio.common.threading.HandlerThreadPoster;
import com.ralrevio.common.threading.Poller;
import com.ralrevio.connector.HardwareConnectorEnums;
import com.ralrevio.connector.HardwareConnectorEnums.SensorConnectionState;
import com.ralrevio.connector.HardwareConnectorTypes.NetworkType;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.Capability.CapabilityType;
import com.ralrevio.connector.conn.characteristics.ANTHelper;
import com.ralrevio.connector.conn.characteristics.Batt_Helper;
import com.ralrevio.connector.conn.characteristics.DeviceInfo_Helper;
import com.ralrevio.connector.conn.characteristics.FirmwareVersionHelper;
import com.ralrevio.connector.conn.connections.params.ANTConnectionParams;
import com.ralrevio.connector.conn.connections.params.ANTSensorType;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.conn.devices.BaseDevice;
import com.ralrevio.connector.listeners.discovery.DiscoveryListener;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.batt.BatteryStatePacket;
import com.ralrevio.connector.util.PowerPartialWakeLock;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

/**
 * ANTDevice wraps the ANT pcc and implements the State pattern to manage its
 * state
 */
public abstract class ANTDevice extends BaseDevice {

    /**
     * Each State's handleEvent has a case for every one of these constants; if control ever falls
     * out of a switch, it is reported through Log.assert_ and false is returned.
     */
    public enum Event {
        /** poll every 1000 ms (long pollCountSec) */
        poll,

        /** request access succeeded (AntPluginPcc antPluginPcc) */
        request_result_ok,

        /** request access failed */
        request_result_failed,

        /** disconnect */
        disconnect,

        /** pcc closed or dead */
        pcc_closed_dead,

        /** pcc searching or tracking */
        pcc_searching_tracking,

        /** a packet was processed */
        packet_processed,

        /** the sensor was discovered */
        discovered,

        /** during exit */
        state_exit,

        /** connect received */
        connect,

        /** interrupt received */
        interrupt,
    }

    /**
     * Being a non-static inner class, each state instance reaches the enclosing device's setState,
     * releaseAccess and timers, and the private constructor limits subclasses to the nested states
     * declared here.
     */
    public abstract class State {

        private State() {}

        @Override
        abstract public String toString();

        abstract public
        HardwareConnectorEnums.SensorConnectionState getSensorConnectionState();

        /** If true we will poll in State */
        abstract public boolean polls();

        /** If true we will hold a wakelock in State */
        abstract public boolean hasWakeLock();

        /**
         * handleEvent should return true if successfully handled.
         */
        abstract public boolean handleEvent(Event event, Object... params);

        /** Event is expected, but not useful */
        public boolean ignore(Event event) {
            // Returns true, so the event counts as handled even though it changes nothing.
            Log.i(TAG(), "handleEvent ignore", event, "in", toString());
            return true;
        }

        /** Event is unexpected (shouldn't happen) */
        public boolean unexpected(Event event) {
            // Returns false, but ANTDevice.handleEvent discards the result, so the only effect is
            // the warning log.
            Log.w(TAG(), "handleEvent unexpected", event, "in", toString());
            return false;
        }

    }

    /** Ready to connect() */
    public class State_Ready extends State {

        private State_Ready() {}

        @Override
        public String toString() {
            return "Ready";
        }

        @Override
        public
        HardwareConnectorEnums.SensorConnectionState getSensorConnectionState() {
            return SensorConnectionState.DISCONNECTED;
        }

        @Override
        public boolean polls() {
            return false;
        }

        @Override
        public boolean hasWakeLock() {
            return false;
        }

        @Override
        public boolean handleEvent(Event event, Object... params) {
            switch (event) {
                case connect:
                    Log.i(TAG(), "handleEvent", event);
                    // If an interrupt client is active, no request is made; Recovering polls and
                    // retries through checkRequest once isConnectionAllowed turns true.
                    if (isConnectionAllowed()) {
                        return checkRequest();
                    } else {
                        return setState(new State_Recovering());
                    }
                case request_result_ok:
                    // A result that arrives with no request outstanding still holds a pcc, so it
                    // is released before the event is rejected.
                    AntPluginPcc antPluginPcc = (AntPluginPcc) params[0];
                    Log.e(TAG(), "handleEvent", event, "unexpected", className(antPluginPcc));
                    releaseAccess(antPluginPcc);
                    return false;
                case discovered:
                case disconnect:
                case pcc_closed_dead:
                case pcc_searching_tracking:
                case packet_processed:
                case poll:
                case request_result_failed:
                    return unexpected(event);
                case interrupt:
                // Nothing is acquired in Ready, so neither an interrupt nor leaving the state
                // needs cleanup.
                case state_exit:
                    return true;
            }
            Log.assert_(event);
            return false;
        }

    }

    /** Sensor disconnected */
    public class State_Disconnected extends State {

        private State_Disconnected() {}

        @Override
        public String toString() {
            return "Disconnected";
        }

        @Override
        public
        HardwareConnectorEnums.SensorConnectionState getSensorConnectionState() {
            return SensorConnectionState.DISCONNECTED;
        }

        @Override
        public boolean polls() {
            return false;
        }

        @Override
        public boolean hasWakeLock() {
            return false;
        }

        @Override
        public boolean handleEvent(Event event, Object... params) {
            switch (event) {
                case request_result_ok:
                    // Late access results after a disconnect are released here but counted as
                    // handled, unlike in Ready.
                    AntPluginPcc antPluginPcc = (AntPluginPcc) params[0];
                    Log.e(TAG(), "handleEvent", event, "unexpected", className(antPluginPcc));
                    releaseAccess(antPluginPcc);
                    return true;
                // Closed or dead reports are expected here because Connected releases its pccs
                // just before entering this state.
                case pcc_closed_dead:
                    return ignore(event);
                // None of these cases calls setState, so once disconnected this state is left only
                // by an outside call such as checkRequest.
                case connect:
                case discovered:
                case disconnect:
                case packet_processed:
                case pcc_searching_tracking:
                case poll:
                case request_result_failed:
                    return unexpected(event);
                case interrupt:
                case state_exit:
                    return true;
            }
            Log.assert_(event);
            return false;
        }
    }

    /** Sensor is in the process of re-connecting */
    public class State_Recovering extends State {

        private State_Recovering() {}

        @Override
        public String toString() {
            return "Recovering";
        }

        @Override
        public
        HardwareConnectorEnums.SensorConnectionState getSensorConnectionState() {
            return SensorConnectionState.CONNECTING;
        }

        @Override
        public boolean polls() {
            return true;
        }

        @Override
        public boolean hasWakeLock() {
            return true;
        }

        @Override
        public boolean handleEvent(Event event, Object... params) {
            switch (event) {
                case request_result_ok:
                    AntPluginPcc antPluginPcc = (AntPluginPcc) params[0];
                    Log.e(TAG(), "handleEvent", event, "unexpected", className(antPluginPcc));
                    releaseAccess(antPluginPcc);
                    return false;
                case poll:
                    // onPoll passes a primitive long through the varargs, so it arrives boxed as a
                    // Long.
                    long pollCountSec = (Long) params[0];
                    if (isConnectionAllowed()) {
                        // The poll count comes from the Poller, which setState restarts on entry.
                        // From a count of 5 onward checkRequest runs, and because every
                        // checkRequest branch calls setState, the retry moves the device out of
                        // Recovering.
                        if (pollCountSec >= 5) {
                            Log.i(TAG(), "handleEvent", event, "timeout");
                            checkRequest();
                        }
                    } else {
                        // While interrupts block the connection, the wait is logged only at counts
                        // 20, 40, 60 and so on.
                        if ((pollCountSec % 20) == 0) {
                            Log.i(TAG(), "handleEvent", event, "connection not allowed");
                        }
                    }
                    return true;
                case interrupt:
                case state_exit:
                    return true;
                case disconnect:
                    Log.i(TAG(), "handleEvent", event);
                    return setState(new State_Disconnected());
                // pcc_closed_dead is expected here because Connected releases its pccs before
                // switching to Recovering.
                case pcc_closed_dead:
                    return ignore(event);
                case connect:
                case discovered:
                case packet_processed:
                case pcc_searching_tracking:
                case request_result_failed:
                    return unexpected(event);
            }
            Log.assert_(event);
            return false;
        }

    }

    /** In the process of discovering the sensor */
    public class State_Discovering extends State {

        private State_Discovering() {}

        @Override
        public String toString() {
            return "Discovering";
        }

        @Override
        public
        HardwareConnectorEnums.SensorConnectionState getSensorConnectionState() {
            return SensorConnectionState.CONNECTING;
        }

        @Override
        public boolean polls() {
            return true;
        }

        @Override
        public boolean hasWakeLock() {
            return true;
        }

        @Override
        public boolean handleEvent(Event event, Object... params) {
            switch (event) {
                case discovered:
                    Log.i(TAG(), "handleEvent", event);
                    Log.i(TAG(), ">> PCC requestAccess");
                    // Access is requested as soon as the matching device is seen, and the move to
                    // Requesting fires state_exit here first, which stops discovery.
                    requestAccess(getContext());
                    return setState(new State_Requesting());
                case poll:
                    long pollCountSec = (Long) params[0];
                    if (isConnectionAllowed()) {
                        // Every 10 poll seconds discovery is started again. If that start fails,
                        // the device falls back to Recovering.
                        if ((pollCountSec % 10) == 0) {
                            Log.v(TAG(), "handleEvent still", this);
                            if (!startDiscovery()) {
                                Log.e(TAG(), "handleEvent", event, "restartDiscovery FAILED");
                                return setState(new State_Recovering());
                            }
                        }
                    } else {
                        // The setState result is ignored, and the event is still reported as
                        // handled.
                        setState(new State_Recovering());
                    }
                    return true;
                case interrupt:
                    return true;
                case state_exit:
                    Log.i(TAG(), "handleEvent", event, "stop discovery");
                    // setState sends state_exit before swapping states, so discovery is stopped on
                    // every way out of Discovering, including success.
                    getObserver().stopDiscovery(mDiscoveryListener);
                    return true;
                case disconnect:
                    Log.i(TAG(), "handleEvent", event);
                    return setState(new State_Disconnected());
                case connect:
                case packet_processed:
                case pcc_closed_dead:
                case pcc_searching_tracking:
                case request_result_ok:
                case request_result_failed:
                    return unexpected(event);
            }
            Log.assert_(event);
            return false;
        }

    }

    /** In the process of bonding with the PCC */
    public class State_Requesting extends State {

        private State_Requesting() {}

        @Override
        public String toString() {
            return "Requesting";
        }

        @Override
        public
        HardwareConnectorEnums.SensorConnectionState getSensorConnectionState() {
            return SensorConnectionState.CONNECTING;
        }

        @Override
        public boolean polls() {
            return true;
        }

        @Override
        public boolean hasWakeLock() {
            return true;
        }

        @Override
        public boolean handleEvent(Event event, Object... params) {
            switch (event) {
                case poll:
                    long pollCountSec = (Long) params[0];
                    // After more than 60 poll seconds without a result the request is abandoned. A
                    // result that arrives later reaches Recovering, which releases its pcc.
                    if (pollCountSec > 60) {
                        Log.e(TAG(), "handleEvent", event, "timeout");
                        setState(new State_Recovering());
                    } else {
                        if ((pollCountSec % 5) == 0) {
                            Log.i(TAG(), "handleEvent", event, "still", toString());
                        }
                    }
                    return true;
                // A discovery callback posted before requestAccess can still be queued on the
                // thread, so it is ignored here.
                case discovered: // could happen after requestAccess
                    ignore(event);
                    return true;
                case request_result_ok:
                    AntPluginPcc antPluginPcc = (AntPluginPcc) params[0];
                    Log.i(TAG(), "handleEvent", event, className(antPluginPcc));
                    // The new state takes the granted pcc, and its constructor registers the RSSI,
                    // device-info and battery receivers on it.
                    return setState(new State_Connected(antPluginPcc));
                case request_result_failed:
                    Log.e(TAG(), "handleEvent", event);
                    return setState(new State_Recovering());
                case disconnect:
                    Log.i(TAG(), "handleEvent", event);
                    setState(new State_Disconnected());
                    return true;
                case interrupt:
                case state_exit:
                    return true;
                case connect:
                case packet_processed:
                case pcc_closed_dead:
                case pcc_searching_tracking:
                    return unexpected(event);
            }
            Log.assert_(event);
            return false;
        }

    }

    /** Connected to the PCC */
    public class State_Connected extends State {

        /**
         * Seconds without a packet_processed event before Connected gives up and recovers.
         */
        private static final long TIMEOUT_SEC = 60;

        /**
         * Keyed by the pcc's class, so it holds one pcc per plugin type. Access is guarded by
         * synchronizing on the map itself.
         */
        public final Map<Class<? extends AntPluginPcc>, AntPluginItem> antPluginPccItems = new HashMap<>();

        /**
         * Set when the state is built, so the packet timeout counts from the moment of connection
         * even if no packet ever arrives.
         */
        public long lastPacketTimeMs = TimePeriod.upTimeMs();

        public State_Connected(AntPluginPcc antPluginPcc) {
            // Only the pcc passed here is registered with the three receivers. Pccs added later
            // through request_result_ok are only tracked.
            antPluginPccItems.put(antPluginPcc.getClass(), new AntPluginItem(antPluginPcc));
            mANTReceiverRssi.registerForRssiUpdates(antPluginPcc);
            mANTReceiverDeviceInfo.registerForDeviceInfoUpdates(antPluginPcc);
            mANTReceiverBatteryStatus.registerForBatteryUpdates(antPluginPcc);
        }

        @Override
        public String toString() {
            return "Connected";
        }

        @Override
        public
        HardwareConnectorEnums.SensorConnectionState getSensorConnectionState() {
            // A fresh item has tracking false, so a new Connected state reports CONNECTING until
            // refreshTrackingStates sees TRACKING for every pcc. An empty map would report
            // CONNECTED, but the constructor always adds one item.
            synchronized (antPluginPccItems) {
                for (AntPluginItem antPluginItem : antPluginPccItems.values()) {
                    if (!antPluginItem.tracking) {
                        return SensorConnectionState.CONNECTING;
                    }
                }
                return SensorConnectionState.CONNECTED;
            }
        }

        @Override
        public boolean polls() {
            return true;
        }

        @Override
        public boolean hasWakeLock() {
            return true;
        }

        @Override
        public boolean handleEvent(Event event, Object... params) {
            switch (event) {
                case poll:
                    if (isConnectionAllowed()) {
                        // For example, a last packet at uptime 100,000 ms makes the check trip on
                        // a poll at about 160,000 ms. Then every pcc is released and the device
                        // recovers.
                        if (TimePeriod.upTimeHasElapsed(lastPacketTimeMs, TIMEOUT_SEC * 1000)) {
                            Log.i(TAG(), "handleEvent packet timeout / connection paused");
                            releaseAccessAllPccs();
                            setState(new State_Recovering());
                        } else {
                            // Refreshing on each poll picks up tracking changes even when no
                            // device-state callback arrives.
                            refreshTrackingStates();
                        }
                    } else {
                        Log.i(TAG(), "handleEvent packet timeout / connection paused");
                        releaseAccessAllPccs();
                        setState(new State_Recovering());
                    }
                    return true;
                case packet_processed:
                    // Each processed packet pushes the 60-second timeout forward.
                    lastPacketTimeMs = TimePeriod.upTimeMs();
                    return true;
                case request_result_ok:
                    synchronized (antPluginPccItems) {
                        AntPluginPcc antPluginPcc = (AntPluginPcc) params[0];
                        // put returns the earlier item of the same class, whose pcc is then
                        // released, so the newest grant wins.
                        AntPluginItem replaced = antPluginPccItems.put(antPluginPcc.getClass(),
                                new AntPluginItem(antPluginPcc));
                        if (replaced == null) {
                            Log.i(TAG(), "handleEvent", event, "adding", className(antPluginPcc));
                        } else {
                            Log.w(TAG(), "handleEvent", event, "replacing existing",
                                    className(antPluginPcc));
                            releaseAccess(replaced.antPluginPcc);
                        }
                        refreshTrackingStates();
                    }
                    return true;
                case disconnect:
                    Log.i(TAG(), "handleEvent", event);
                    releaseAccessAllPccs();
                    setState(new State_Disconnected());
                    return true;
                // An interrupt or a lost pcc drops every pcc. Recovering then waits for
                // isConnectionAllowed before requesting again.
                case interrupt:
                case pcc_closed_dead:
                    Log.w(TAG(), "handleEvent", event);
                    releaseAccessAllPccs();
                    setState(new State_Recovering());
                    return true;
                case pcc_searching_tracking:
                    Log.i(TAG(), "handleEvent", event);
                    refreshTrackingStates();
                    return true;
                case state_exit:
                    return true;
                case request_result_failed:
                    // A failed extra request does not affect pccs already held.
                    return ignore(event);
                case connect:
                case discovered:
                    return unexpected(event);
            }
            Log.assert_(event);
            return false;
        }

        /**
         * The releases are posted to the device thread and the map is left as it is. Every caller
         * replaces this state immediately afterwards.
         */
        public void releaseAccessAllPccs() {
            Log.i(TAG(), "releaseAccessAllPccs");
            synchronized (antPluginPccItems) {
                for (AntPluginItem antPluginItem : antPluginPccItems.values()) {
                    releaseAccess(antPluginItem.antPluginPcc);
                }
            }
        }

        /**
         * Reads the aggregate state before and after updating each item's tracking flag from the
         * pcc, and calls onSensorConnectionStateChanged only when it differs.
         * getSensorConnectionState locks the same map again, which Java monitors allow.
         */
        public
        HardwareConnectorEnums.SensorConnectionState refreshTrackingStates() {
            synchronized (antPluginPccItems) {
                SensorConnectionState oldState = getSensorConnectionState();

                for (AntPluginItem antPluginItem : antPluginPccItems.values()) {
                    DeviceState deviceState = antPluginItem.antPluginPcc.getCurrentDeviceState();
                    // A null device state leaves that item's previous tracking flag unchanged.
                    if (deviceState == null) {
                        Log.e(TAG(), "refreshTrackingStates getCurrentDeviceState returned null",
                                className(antPluginItem.antPluginPcc));
                    } else {
                        switch (deviceState) {
                            case SEARCHING:
                                antPluginItem.tracking = false;
                                continue;
                            case TRACKING:
                                antPluginItem.tracking = true;
                                continue;
                            case CLOSED:
                            case DEAD:
                            case UNRECOGNIZED:
                                Log.e(TAG(), "refreshTrackingStates",
                                        className(antPluginItem.antPluginPcc), deviceState);
                                // Closed, dead or unrecognised pccs count as not tracking, which
                                // keeps the aggregate state at CONNECTING.
                                antPluginItem.tracking = false;
                                continue;
                        }
                    }
                }

                SensorConnectionState newState = getSensorConnectionState();
                if (oldState != newState) {
                    Log.i(TAG(), "refreshTrackingStates", oldState, "to", newState);
                    onSensorConnectionStateChanged(newState);
                }

                return newState;
            }
        }
    }

    /**
     * Pairs a pcc with the last tracking flag seen by refreshTrackingStates. The flag starts
     * false.
     */
    public static class AntPluginItem {
        public boolean tracking = false;
        public final
        AntPluginPcc antPluginPcc;

        public AntPluginItem(AntPluginPcc antPluginPcc) {
            this.antPluginPcc = antPluginPcc;
        }
    }

    /**
     * Holds the fields that must be read and written only while synchronized on ML. state starts
     * as Ready, and interruptClients maps each client to the uptime in ms at which its interrupt
     * expires.
     */
    public class MustLock {
        public State state = new State_Ready();
        public Map<Object, Long> interruptClients = new HashMap<>();

        private MustLock() {}
    }

    /**
     * Null-tolerant label for logging a pcc, using its toString rather than its class name.
     */
    public static String className(AntPluginPcc antPluginPcc) {
        return antPluginPcc != null ? antPluginPcc.toString() : "null";
    }

    /**
     * Each thread that calls get receives its own Decoder, created over an empty byte array the
     * first time it asks.
     */
    public static final ThreadLocal<Decoder> sDecoderRef = new ThreadLocal<Decoder>() {
        @Override
        public Decoder initialValue() {
            return new Decoder(new byte[]{});
        }
    };

    /////////////////////////////////////////////////////////////////////////
    // Observers
    /////////////////////////////////////////////////////////////////////////

    public final
    AntPluginPcc.IDeviceStateChangeReceiver mDeviceStateChangeReceiver = new AntPluginPcc.IDeviceStateChangeReceiver() {

        @Override
        public void onDeviceStateChange(final DeviceState deviceState) {
            // A null state cannot be switched on, so it is logged and dropped before anything is
            // posted.
            if (deviceState == null) {
                Log.e(TAG(), "<< PCC onDeviceStateChange deviceState null");
                return;
            }
            Log.i(TAG(), "<< PCC onDeviceStateChange", deviceState);

            Log.i(TAG(), ">> Thread handleEvent in onDeviceStateChange", deviceState);
            // The callback may arrive on a plugin thread, so the event is posted to run on the
            // device thread.
            mThread.post(new Runnable() {
                @Override
                public void run() {
                    Log.i(TAG(), "<< Thread handleEvent in onDeviceStateChange", deviceState);

                    switch (deviceState) {
                        case SEARCHING:
                        case TRACKING:
                            handleEvent(Event.pcc_searching_tracking);
                            return;
                        case CLOSED:
                        case DEAD:
                            handleEvent(Event.pcc_closed_dead);
                            return;
                        // Any other device state is dropped without an event.
                        default:
                            return;
                    }
                }
            });
        }
    };

    public final
    ANTReceiverRssi mANTReceiverRssi = new ANTReceiverRssi() {

        @Override
        public String TAG() {
            return ANTDevice.this.TAG();
        }

        @Override
        public void onRssi(int rssiDbm) {
            // The RSSI is stored on the connection params, where checkRequest later reads its age
            // through getRssiAgeMs.
            getConnectionParams().setRssi(rssiDbm);
        }

    };

    /**
     * Built in the constructor rather than inline because it needs the sensor type from the
     * connection params.
     */
    public final
    ANTReceiverDeviceInfo mANTReceiverDeviceInfo;

    public final
    ANTReceiverBatteryStatus mANTReceiverBatteryStatus;

    /**
     * Adapter that gives helpers access to the device. isConnected is true only when the state
     * reports CONNECTED, meaning Connected with every pcc tracking.
     */
    public final
    ANTHelper.Observer mANTHelperObserver = new ANTHelper.Observer() {

        @Override
        public boolean sendAcknowledgedData(Object client, byte[] abData) {
            return ANTDevice.this.sendAcknowledgedData(client, abData);
        }

        @Override
        public Capability getCurrentCapability(CapabilityType capabilityType) {
            return ANTDevice.this.getCurrentCapability(capabilityType);
        }

        @Override
        public void onNewCapabilityDetected(CapabilityType capabilityType) {
            getObserver().onNewCapabilityDetected(ANTDevice.this, capabilityType);
        }

        @Override
        public boolean isConnected() {
            return getConnectionState() == SensorConnectionState.CONNECTED;
        }

        @Override
        public ProductType getProductType() {
            return ANTDevice.this.getProductType();
        }
    };

    public final
    DiscoveryListener mDiscoveryListener = new DiscoveryListener() {

        @Override
        public void onDeviceDiscovered(ConnectionParams connectionParams) {
            handleDiscoveryResult(connectionParams);
        }

        // An RSSI change on a discovered device is treated the same as a fresh discovery.
        @Override
        public void onDiscoveredDeviceRssiChanged(ConnectionParams connectionParams, int rssiDbm) {
            handleDiscoveryResult(connectionParams);
        }

        @Override
        public void onDiscoveredDeviceLost(ConnectionParams connectionParams) {
        }

        @Override
        public String toString() {
            return getConnectionParams().toString();
        }

        public final void handleDiscoveryResult(ConnectionParams discovered) {
            // Only ANT params carry a device number, so any other kind is logged and skipped.
            if (!(discovered instanceof ANTConnectionParams)) {
                Log.e(TAG(), "handleDiscoveryResult unexpected class", discovered);
                return;
            }

            ANTConnectionParams disov = (ANTConnectionParams) discovered;
            ANTConnectionParams conn = (ANTConnectionParams) getConnectionParams();
            // Matching uses the device number alone. On a match, discovered is posted to the
            // device thread and handled by the current state.
            if (disov.getDeviceNumber() == conn.getDeviceNumber()) {
                Log.v(TAG(), ">> Thread post in handleDiscoveryResult", discovered);
                // getThread falls back to a new Handler if the device thread has stopped.
                getThread().post(new Runnable() {
                    @Override
                    public void run() {
                        Log.v(TAG(), "<< Thread run in handleDiscoveryResult");
                        handleEvent(Event.discovered);
                    }
                });
            }
        }

    };

    /////////////////////////////////////////////////////////////////////////
    // Members
    /////////////////////////////////////////////////////////////////////////

    public final boolean mPreDiscover;

    /**
     * Single thread per device on which posted events, releases and polls run.
     */
    public final
    HandlerThreadPoster mThread;

    public final
    Poller mPoller;

    public final
    PowerPartialWakeLock mWakeLock;

    /**
     * Monitor for all state-machine access. Because it is taken again inside setState and
     * handleEvent, the calls must stay on one thread or rely on Java's reentrant locking.
     */
    public final MustLock ML = new MustLock();

    public ANTDevice(Context context, ANTConnectionParams connectionParams,
                     Observer observer, boolean preDiscover) {
        super(context, connectionParams, observer);
        mPreDiscover = preDiscover;

        // The receivers are built first because their constructors take the sensor type.
        ANTSensorType antSensorType = connectionParams.getANTSensorType();
        mANTReceiverBatteryStatus = new ANTReceiverBatteryStatus(antSensorType) {
            @Override
            public String TAG() {
                return ANTDevice.this.TAG();
            }

            @Override
            public void processPacket(BatteryStatePacket packet) {
                ANTDevice.this.processPacket(packet);
            }
        };
        mANTReceiverDeviceInfo = new ANTReceiverDeviceInfo(antSensorType) {
            @Override
            public String TAG() {
                return ANTDevice.this.TAG();
            }

            @Override
            public void processPacket(Packet packet) {
                ANTDevice.this.processPacket(packet);
            }
        };

        // For example, device number 12345 gives the thread and the wake lock the name
        // "ANTDevice-12345".
        String baseName = "ANTDevice-" + connectionParams.getDeviceNumber();
        mThread = new HandlerThreadPoster(baseName);
        // The thread must be started before getLooper, because the Poller below runs on that
        // looper.
        mThread.start();

        Looper looper = mThread.getLooper();
        // Ticks every 1000 ms on the device thread and forwards the Poller's second count to
        // onPoll.
        mPoller = new Poller(1000, looper, "ANTDevice") {
            @Override
            public void onPoll() {
                ANTDevice.this.onPoll(mPoller.getPollCountSec());
            }
        };

        mWakeLock = new PowerPartialWakeLock(baseName);
    }

    /////////////////////////////////////////////////////////////////////////
    // public
    /////////////////////////////////////////////////////////////////////////

    public ANTHelper.Observer getHelperObserver() {
        return mANTHelperObserver;
    }

    /**
     * Get the thread's handler, or a new Handler if the thread is stopped
     */
    public Handler getThread() {
        // Returns null after the thread is stopped, as disconnect does, so posts then go to a
        // fresh Handler.
        Handler handler = mThread.getHandler();
        if (handler != null) {
            return handler;
        } else {
            Log.e(TAG(), "getHandler called while thread stopped");
            return new Handler();
        }
    }

    public void onPacketReceived() {
        // Same effect as processPacket but without passing a packet to the base class. It runs on
        // the caller's thread.
        handleEvent(Event.packet_processed);
    }

    @Override
    public void processPacket(Packet packet) {
        // The packet is handled by the base class first, and then the event resets the Connected
        // timeout. In any other state packet_processed is logged as unexpected.
        super.processPacket(packet);
        handleEvent(Event.packet_processed);
    }

    /**
     * Are we allowed to re-start PCC requests.
     *
     * @return true if no active interrupts
     */
    public final boolean isConnectionAllowed() {
        boolean isConnectionAllowed;

        long nowMs = TimePeriod.upTimeMs();

        synchronized (ML) {
            Iterator<Entry<Object, Long>> iterator = ML.interruptClients.entrySet().iterator();
            while (iterator.hasNext()) {
                Entry<Object, Long> e = iterator.next();
                // Expired entries are pruned on every check. For example, a client registered at
                // uptime 10,000 ms with a 5,000 ms duration is removed by a check at 15,000 ms or
                // later.
                if (nowMs >= e.getValue()) {
                    Log.v(TAG(), "isConnectionAllowed auto-releasing", e.getKey());
                    iterator.remove();
                }
            }

            // No clients left
            isConnectionAllowed = ML.interruptClients.isEmpty();
        }

        return isConnectionAllowed;
    }

    /**
     * Let the provided client interrupt the reconnection process. In order not to leave
     * clients "holding the bag" for too long, supply an autoReleaseDuration.
     *
     * @param autoReleaseDurationMs -- if null then never auto released
     */
    public void registerInterrupt(Object client,
                                  Long autoReleaseDurationMs) {
        Log.i(TAG(), "registerInterrupt", client, "autoReleaseDurationMs=" + autoReleaseDurationMs);
        // Long.MAX_VALUE is never reached by uptime, so a null duration keeps the client until it
        // is removed another way.
        long releaseTimeMs = Long.MAX_VALUE;
        if (autoReleaseDurationMs != null) {
            releaseTimeMs = TimePeriod.upTimeMs() + autoReleaseDurationMs;
        }
        synchronized (ML) {
            // Registering the same client again overwrites its expiry time. Registering does not
            // send an event; the states see it through isConnectionAllowed.
            ML.interruptClients.put(client, releaseTimeMs);
        }
    }

    @Override
    public void interrupt(String reason) {
        // reason is not used. The event is handled synchronously on the caller's thread, and only
        // Connected reacts to it, by releasing its pccs and recovering.
        Log.v(TAG(), "interrupt");
        handleEvent(Event.interrupt);
    }

    @Override
    public void init() {
        Log.i(TAG(), "init");

        Context context = getContext();
        ANTConnectionParams connectionParams = getANTSensorConnectionParams();

        // Helpers are registered before the connect event, so they exist by the time any pcc data
        // arrives.
        registerHelper(new DeviceInfo_Helper(context, connectionParams.getId(), mANTHelperObserver));
        registerHelper(new Batt_Helper(mANTHelperObserver));
        registerHelper(new FirmwareVersionHelper(context, mANTHelperObserver));

        Log.i(TAG(), ">> Thread handleEvent in init");
        // connect is posted so that Ready's handling, and any requestAccess it starts, runs on the
        // device thread.
        mThread.post(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG(), "<< Thread handleEvent in init");
                handleEvent(Event.connect);
            }
        });
    }

    @Override
    public void disconnect() {
        Log.i(TAG(), ">> Thread handleEvent in disconnect");
        mThread.post(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG(), "<< Thread handleEvent in disconnect");
                // Connected posts its pcc releases during this call, and they are queued ahead of
                // the delayed stop below.
                handleEvent(Event.disconnect);

                Log.i(TAG(), ">> Thread stop thread in disconnect - 3s delay");
                // The 3000 ms delay lets the queued releases run before the thread stops.
                mThread.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Log.i(TAG(), "<< Thread stop thread in disconnect");
                        mThread.stop();
                    }
                }, 3000);
            }
        });
    }

    public ANTConnectionParams getANTSensorConnectionParams() {
        return (ANTConnectionParams) getConnectionParams();
    }

    @Override
    public
    HardwareConnectorEnums.SensorConnectionState getConnectionState() {
        synchronized (ML) {
            // Read under ML so the state cannot be swapped in the middle of the call.
            return ML.state.getSensorConnectionState();
        }
    }

    public final int getDeviceNumber() {
        return getANTSensorConnectionParams().getDeviceNumber();
    }

    public void onPoll(long pollTimeSec) {
        // The poll event goes first. Then, at counts 20, 40 and so on, the interrupt clients still
        // registered are logged.
        handleEvent(Event.poll, pollTimeSec);

        if ((pollTimeSec % 20) == 0) {
            synchronized (ML) {
                for (Entry<Object, Long> interruptingClientEntry : ML.interruptClients
                        .entrySet()) {
                    Object client = interruptingClientEntry.getKey();
                    Log.v(TAG(), "onPoll interruptClient", client);
                }
            }
        }
    }

    /**
     * Each device needs to check if it is in range before making a pcc request
     * but other than that the behavior should be the same.
     */
    public final boolean checkRequest() {
        // Time since the last RSSI update, used as evidence that the sensor is nearby.
        long msSinceInRoom = getConnectionParams().getRssiAgeMs();

        Log.i(TAG(), "checkRequest preDiscover=" + mPreDiscover, "msSinceInRoom=" + msSinceInRoom);
        if (mPreDiscover) {
            // With pre-discovery on, an RSSI 30,000 ms old is within the 60,000 ms window and
            // access is requested at once. At 90,000 ms, discovery runs first. Every branch ends
            // in setState, so this returns true.
            if (msSinceInRoom <= (1 * 60 * 1000)) {
                Log.i(TAG(), ">> PCC requestAccess");
                requestAccess(getContext());
                return setState(new State_Requesting());
            } else {
                if (startDiscovery()) {
                    Log.i(TAG(), "checkRequest startDiscovery OK");
                    return setState(new State_Discovering());
                } else {
                    // discover failed immediately
                    Log.e(TAG(), "checkRequest startDiscovery FAILED");
                    return setState(new State_Recovering());
                }
            }
        } else {
            Log.i(TAG(), ">> PCC requestAccess");
            requestAccess(getContext());
            return setState(new State_Requesting());
        }
    }

    public final boolean startDiscovery() {
        Observer observer = getObserver();
        NetworkType networkType = getConnectionParams().getNetworkType();
        Log.i(TAG(), ">> DISCOVERER startDiscovery", networkType);
        // Success is read from the result for this device's own network type.
        return observer.startDiscovery(mDiscoveryListener, networkType).getResult(networkType).success();
    }

    public final boolean setState(State newState) {
        synchronized (ML) {
            // state_exit reaches the outgoing state before the swap, which is how Discovering
            // stops discovery. A handler that calls setState keeps running in the old state object
            // after this returns.
            handleEvent(Event.state_exit);

            SensorConnectionState oldSensorConnectionState = ML.state
                    .getSensorConnectionState();
            SensorConnectionState newSensorConnectionState = newState
                    .getSensorConnectionState();

            Log.i(TAG(), "setState", ML.state, "to", newState);
            ML.state = newState;

            // The poller is restarted on every change into a polling state, even from another
            // polling state, and stopped otherwise.
            if (newState.polls()) {
                mPoller.restart();
            } else {
                mPoller.stop();
            }

            Context context = getContext();
            // Holds or releases the partial wake lock according to the new state.
            mWakeLock.acquire(context, newState.hasWakeLock());

            // The change is reported only after ML.state is swapped, so getConnectionState already
            // gives the new value.
            if (oldSensorConnectionState != newSensorConnectionState) {
                onSensorConnectionStateChanged(newSensorConnectionState);
            }
            return true;
        }
    }

    public final void handleEvent(Event event, Object... params) {
        synchronized (ML) {
            // Serialises every event under ML, whether it comes from the device thread or from
            // direct callers such as interrupt and processPacket.
            ML.state.handleEvent(event, params);
        }
    }

    public final void onRequestAccessResult(final AntPluginPcc antPluginPcc,
                                            RequestAccessResult requestAccessResult, DeviceState deviceState) {
        // Success needs both a non-null pcc and SUCCESS. deviceState is only logged.
        final boolean ok = antPluginPcc != null && requestAccessResult == RequestAccessResult.SUCCESS;
        Log.ve(TAG(), ok, ">> Thread post in onRequestAccessResult", antPluginPcc,
                requestAccessResult, deviceState);
        // Posted so the result is handled on the device thread, whichever thread delivered it.
        mThread.post(new Runnable() {
            @Override
            public void run() {
                if (ok) {
                    Log.v(TAG(), "<< Thread run in onRequestAccessResult OK");
                    handleEvent(Event.request_result_ok, antPluginPcc);
                } else {
                    Log.e(TAG(), "<< Thread run in onRequestAccessResult FAILED");
                    handleEvent(Event.request_result_failed);
                }
            }
        });
    }

    public final void releaseAccess(final AntPluginPcc antPluginPcc) {
        final String className = className(antPluginPcc);

        Log.i(TAG(), ">> Thread releaseAccess in releaseAccess", className);
        // The release itself is posted to the device thread, and its duration is logged.
        mThread.post(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG(), "<< Thread releaseAccess in releaseAccess", className);
                Log.i(TAG(), ">> PCC releaseAccess", className);

                long nowMs = TimePeriod.upTimeMs();

                antPluginPcc.releaseAccess();

                Log.v(TAG(), "releaseAccess took", (TimePeriod.upTimeMs() - nowMs), "ms");
            }
        });
    }

    ////////////////////////////////////////////////////////////////////////////
    // sub classes must implement
    ////////////////////////////////////////////////////////////////////////////

    public abstract void requestAccess(Context context);

    /**
     * Called by the helpers through mANTHelperObserver.
     */
    public abstract boolean sendAcknowledgedData(Object client, byte[] data);

}
