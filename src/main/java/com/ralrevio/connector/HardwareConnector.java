package com.ralrevio.connector;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.ralrevio.common.android.AppEnv;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.log.ToString;
import com.ralrevio.common.threading.Handler;
import com.ralrevio.connector.HardwareConnectorEnums.HardwareConnectorState;
import com.ralrevio.connector.HardwareConnectorTypes.NetworkType;
import com.ralrevio.connector.conn.connections.SensorConnection;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;
import com.ralrevio.connector.conn.devices.ant.ANTCmdQueue;
import com.ralrevio.connector.conn.devices.btle.BTLECmdQueue;
import com.ralrevio.connector.conn.stacks.Stack;
import com.ralrevio.connector.conn.stacks.ant.ANTStack;
import com.ralrevio.connector.conn.stacks.btle.BTLEStack;
import com.ralrevio.connector.conn.stacks.internal.GPSStack;
import com.ralrevio.connector.conn.stacks.internal.InternalStack;
import com.ralrevio.connector.conn.stacks.internal.SIMStack;
import com.ralrevio.connector.conn.stacks.internal.StubStack;
import com.ralrevio.connector.listeners.discovery.DiscoveryListener;
import com.ralrevio.connector.listeners.discovery.DiscoveryResult;
import com.ralrevio.connector.util.Features;
import com.ralrevio.connector.util.ant.ANTChecker;
import com.ralrevio.connector.util.ant.AppInstallStatus;
import com.ralrevio.connector.util.btle.BTLEChecker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * A HardwareConnector instance provides basic access to the hardware necessary for
 * discovering compatible {@link SensorConnection}s and their device capabilities. It also
 * manages the {@link Stack}s necessary for hardware abstraction.
 * 
 * <ul>
 * <li><b>BTLE</b> {@link BTLEStack} for interfacing with Bluetooth Low Energy (BTLE aka bt4) hardware.</li>
 * <li><b>ANT</b> {@link ANTStack} for interfacing with ANT+ hardware.</li>
 * <li><b>GPS</b> {@link GPSStack} for interfacing with your mobile GPS radio (internal or external)
 * for GPS location data (lat/long/elev/speed).</li>
 * <li><b>INTERNAL</b> {@link InternalStack} for interfacing with the mobile's internal sensors.</li>
 * <li><b>SIM</b> Simulated network.
 * </ul>
 * 
 * Application developers should do the following to gain access to sensor connections.
 * 
 * <ol>
 * <li>Create a {@code HardwareConnector} instance via the public constructor.</li>
 * <li>Register for discovery notifications via {@link #startDiscovery} by passing a
 * DiscoveryListener.</li>
 * <li>Establish connection to sensor(s) via {@link #requestSensorConnection} by passing the
 * corresponding connection params and a SensorConnection.Listener.</li>
 * </ol>
 * <br>
 * 
 * Shutdown is done in the reverse order.
 * <ol>
 * <li>Unregister from discovery notifications via {@link #stopDiscovery}.</li>
 * <li>Event dispatching will cease as soon as the last discovery request is removed.</li>
 * <li>Disconnect from sensor(s) by calling disconnect on the corresponding sensor connection(s).</li>
 * <li>Invoke {@link #shutdown} to clean up all resources.</li>
 * <li>Dereference the {@code HardwareConnector} instance on which shutdown was invoked.</li>
 * </ol>
 */
public class HardwareConnector {

    public static final Logger L = new Logger("HardwareConnector");

    /**
     * Callback handler for {@link HardwareConnector} operations.
     */
    public interface Listener {

        /**
         * Notification that updated firmware has been made available.
         * 
         * @param sensorConnection implementation
         * @param currentVersion firmware
         * @param recommendedVersion firmware
         */
        void onFirmwareUpdateRequired(SensorConnection sensorConnection, String currentVersion, String recommendedVersion);

        /**
         * Notification that the hardware state for the specified network type has changed.
         * 
         * @param networkType to be checked
         * @param state of the hardware
         */
        void onHardwareConnectorStateChanged(NetworkType networkType, HardwareConnectorState state);
    }

    /**
     * Discovery requests will result in notification to the DiscoveryListener implementation as
     * to whether or not discovery is enabled. The client should call
     * {@link HardwareConnector#startDiscovery} to begin receiving notifications and it should call
     * {@link HardwareConnector#stopDiscovery} immediately once discovery is no longer required.
     * 
     */
    public static class DiscoveryRequest {

        public final DiscoveryListener listener;

        public final NetworkType networkType;

        /**
         * Device ids already announced to this request's listener through onDeviceDiscovered. An
         * RSSI update for an id missing from this set first produces onDeviceDiscovered. Entries
         * are never removed, so a device that is lost and seen again gets no second announcement
         * from the RSSI path.
         */
        public final CopyOnWriteArraySet<String> onDeviceDiscoveredSent;

        /**
         * Private, so only startDiscovery creates requests.
         */
        private DiscoveryRequest(DiscoveryListener listener, NetworkType networkType) {
            this.onDeviceDiscoveredSent = new CopyOnWriteArraySet<String>();
            this.listener = listener;
            this.networkType = networkType;
        }

        @Override
        public String toString() {
            return "DiscoveryRequest [" + networkType + " " + listener + "]";
        }

        /**
         * Equality uses only listener and networkType, not onDeviceDiscoveredSent. Adding the same
         * pair to mDiscoveryRequests again is therefore a no-op, and the existing request keeps
         * its set of announced ids.
         */
        @Override
        public boolean equals(Object object) {
            if (this == object)
                return true;
            if (object == null)
                return false;
            if (getClass() != object.getClass())
                return false;
            DiscoveryRequest other = (DiscoveryRequest) object;
            if (!listener.equals(other.listener))
                return false;
            if (!networkType.equals(other.networkType))
                return false;
            return true;
        }

        /**
         * Must stay consistent with equals. For example, listener hash 7 and type hash 3 give 31 *
         * 7 + 3 = 220.
         */
        @Override
        public int hashCode() {
            int hash = listener.hashCode();
            hash = 31 * hash + networkType.hashCode();
            return hash;
        }
    }

    public final Listener mListener;

    /**
     * Copy-on-write, so the observer loops iterate a snapshot. Listener callbacks or stopDiscovery
     * calls made during dispatch do not throw ConcurrentModificationException. Set semantics use
     * DiscoveryRequest.equals, so there is at most one request per listener and network type.
     */
    public final CopyOnWriteArraySet<DiscoveryRequest> mDiscoveryRequests = new CopyOnWriteArraySet<DiscoveryRequest>();

    /**
     * Only the Listener callbacks are posted here. DiscoveryListener callbacks run directly on the
     * thread that calls the observer.
     */
    public final Handler mCallbackHandler = new Handler("HardwareConnector"); // A reasonable
                                                                              // looper on which to
                                                                              // serialize
                                                                              // user callbacks

    /**
     * Implementation of the Stack.Observer interface. Receives stack events and dispatches them
     * to the discovery listeners and the {@link Listener}.
     * 
     */
    public final Stack.Observer mStackObserver = new Stack.Observer() {

        @Override
        public void onDeviceDiscovered(final ConnectionParams connectionParams) {
            // Always notifies every matching request, even for an id it has already seen, and then
            // records the id so that the RSSI path does not announce it again.
            L.i("<< onDeviceDiscovered", connectionParams, mDiscoveryRequests.size(), "clients");

            for (DiscoveryRequest discoveryRequest : mDiscoveryRequests) {
                if (discoveryRequest.networkType == connectionParams.getNetworkType()) {
                    discoveryRequest.listener.onDeviceDiscovered(connectionParams);
                    discoveryRequest.onDeviceDiscoveredSent.add(connectionParams.getId());
                }
            }
        }

        @Override
        public void onDiscoveredDeviceLost(ConnectionParams connectionParams) {
            L.i("<< onDiscoveredDeviceLost", connectionParams, mDiscoveryRequests.size(), "clients");

            for (DiscoveryRequest discoveryRequest : mDiscoveryRequests) {
                if (discoveryRequest.networkType == connectionParams.getNetworkType()) {
                    discoveryRequest.listener.onDiscoveredDeviceLost(connectionParams);
                }
            }
        }

        @Override
        public void onDiscoveredDeviceRssiChanged(ConnectionParams connectionParams, int rssi) {
            // No logging here, unlike the other discovery events.
            for (DiscoveryRequest discoveryRequest : mDiscoveryRequests) {
                if (discoveryRequest.networkType == connectionParams.getNetworkType()) {

                    final String sensorConnectionID = connectionParams.getId();

                    // Send onDeviceDiscovered first if it was not yet sent for this device.
                    if (discoveryRequest.onDeviceDiscoveredSent.add(sensorConnectionID)) {
                        discoveryRequest.listener.onDeviceDiscovered(connectionParams);
                    }

                    discoveryRequest.listener.onDiscoveredDeviceRssiChanged(connectionParams, rssi);
                }
            }
        }

        @Override
        public void onFirmwareUpdateRequired(Stack stack, final SensorConnection sensorConnection,
                final String currentVersion, final String recommendedVersion) {
            L.d("<< onFirmwareUpdateRequired", currentVersion, recommendedVersion);

            // Posted rather than called directly, so all Listener callbacks are serialized on
            // mCallbackHandler.
            mCallbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    mListener.onFirmwareUpdateRequired(sensorConnection, currentVersion, recommendedVersion);
                }
            });
        }

        @Override
        public DiscoveryResult startDiscovery(DiscoveryListener listener, NetworkType... networkTypes) {
            return HardwareConnector.this.startDiscovery(listener, networkTypes);
        }

        @Override
        public void stopDiscovery(DiscoveryListener listener) {
            HardwareConnector.this.stopDiscovery(listener);
        }

        @Override
        public boolean isDiscovering(NetworkType networkType) {
            return HardwareConnector.this.isDiscovering(networkType);
        }

        @Override
        public void onHardwareStateChanged(Stack stack, final HardwareConnectorState hardwareState) {
            final NetworkType networkType = stack.getNetworkType();

            switch (hardwareState) {
            case HARDWARE_READY: {
                L.i("<< onHardwareStateChanged", networkType, hardwareState);
                break;
            }
            // Requests for this network type are dropped before the stacks are refreshed, so the
            // stacks stop discovering on it. After the hardware becomes ready again, clients must
            // call startDiscovery again.
            case HARDWARE_NOT_SUPPORTED:
            case HARDWARE_NOT_ENABLED:
                L.w("<< onHardwareStateChanged", networkType, hardwareState, "clearing discovery clients");
                removeDiscoveryRequests(networkType);
                refreshDiscoveryStates();
                break;
            default:
                break;
            }

            // Posted for every state, including HARDWARE_READY and the states that clear no
            // requests.
            mCallbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    mListener.onHardwareConnectorStateChanged(networkType, hardwareState);
                }
            });
        }
    };

    // *****************************************************************************************************************
    // STACKS
    // *****************************************************************************************************************

    public final Map<NetworkType, Stack> mStacks = new EnumMap<NetworkType, Stack>(NetworkType.class);

    /**
     * A lock object for protecting initialization and use of Android-related resources. All access
     * to system resources (e.g., Intents, PendingEvents, BLE, ANT, BT Radio, etc) should be
     * encapsulated in a synchronized lock on this object. Failure to do so may result in erratic
     * behavior.
     */
    public static class MustLock {
        /**
         * Null means shutdown. Every public entry point that checks it does so under a lock on ML.
         */
        public Context context = null;

        private MustLock() {
        }
    }

    public final MustLock ML = new MustLock();

    // *****************************************************************************************************************

    /**
     * Contact the OS driver for BTLE and ANT hardware in order to facilitate discovery of and
     * connection to BLE and ANT sensors.
     * 
     * @param context the Application (not Activity) Context.
     * @param listener to perform necessary callbacks during the sensor discovery process.
     */
    public HardwareConnector(Context context, Listener listener) {
        // The command queues are started before any stack is created and are stopped in shutdown
        // only after the stacks have shut down.
        BTLECmdQueue.start();
        ANTCmdQueue.start();

        // The application context is kept, not the caller's, so the connector does not hold an
        // Activity alive.
        Context appContext = context.getApplicationContext();
        ML.context = appContext;

        L.i("construct SDK:          ", Build.VERSION.SDK_INT);
        L.i("construct RELEASE:      ", Build.VERSION.RELEASE);
        L.i("construct CODENAME:     ", Build.VERSION.CODENAME);
        L.i("construct MANUFACTURER: ", Build.MANUFACTURER);
        L.i("construct MODEL:        ", Build.MODEL);
        L.i("construct API:          ", getVersion());
        L.i("construct APP:          ", appContext.getPackageName());
        L.i("construct ANDROID:      ", AppEnv.getAndroidIdLong(appContext));

        try {
            // Used only for logging. A failed lookup is logged, and construction continues.
            PackageInfo packageInfo = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
            L.i("construct APP.VER.NAME: ", packageInfo.versionName);
            L.i("construct APP.VER.CODE: ", packageInfo.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            L.e("construct NameNotFoundException", e.getMessage());
            e.printStackTrace();
        }

        // Only logs missing permissions and never throws, so construction goes ahead without them.
        checkPermissions(appContext);

        // -------------------------------------------------------------------------------------------------------------

        mListener = listener;

        // Decides below whether BTLE gets a real stack or a StubStack.
        final BTLEChecker.BTLEStatus btleStatus = BTLEChecker.checkStatus(appContext);
        L.i("construct BTLE Status", btleStatus);

        L.i("construct ANT+ Status", ANTChecker.checkStatus(appContext));
        L.v("construct ANT Library", "4.14.0");
        L.v("construct ANT+ Library", "3.8.0");

        for (AppInstallStatus appStatus : ANTChecker.getRequiredServicesStatus(appContext)) {

            L.i("construct Required:", appStatus.getName(appContext), appStatus.getStoreId(),
                    appStatus.getVersion(appContext));
        }

        for (AppInstallStatus appStatus : ANTChecker.getAddOnServicesStatus(appContext)) {
            L.i("construct Optional Add-on:", appStatus.getName(appContext), appStatus.getStoreId(),
                    appStatus.getVersion(appContext));
        }

        // -------------------------------------------------------------------------------------------------------------

        if (btleStatus.isSupported()) {
            // Every network type that is assigned here gets a stack, a stub if the hardware is
            // unsupported. Lookups in mStacks therefore succeed for these types until shutdown
            // clears the map.
            mStacks.put(NetworkType.BTLE, new BTLEStack(appContext, mStackObserver));
        } else {
            L.i("construct creating StubStack for BTLE");
            mStacks.put(NetworkType.BTLE, new StubStack(appContext, NetworkType.BTLE, mStackObserver));
        }

        // Feature 17: all ANT stacks disabled
        if (Features.isEnabled(17)) {
            L.i("construct creating StubStack for ANT");
            mStacks.put(NetworkType.ANT, new StubStack(appContext, NetworkType.ANT, mStackObserver));
            L.i("construct creating StubStack for ANT_SHIMANO");
            mStacks.put(NetworkType.ANT_SHIMANO, new StubStack(appContext, NetworkType.ANT_SHIMANO, mStackObserver));
            L.i("construct creating StubStack for ANT_PIONEER");
            mStacks.put(NetworkType.ANT_PIONEER, new StubStack(appContext, NetworkType.ANT_PIONEER, mStackObserver));
        } else {
            // One ANTStack instance is stored under two or three keys. Loops over mStacks.values()
            // visit it once per key, so it receives refreshDiscoveryState, disconnectAll and
            // shutdown more than once.
            ANTStack antStack = new ANTStack(appContext, mStackObserver);
            mStacks.put(NetworkType.ANT, antStack);
            mStacks.put(NetworkType.ANT_PIONEER, antStack);

            // Feature 19: ANT Shimano enabled
            if (Features.isEnabled(19)) {
                mStacks.put(NetworkType.ANT_SHIMANO, antStack);
            } else {
                L.i("construct creating StubStack for ANT_SHIMANO");
                mStacks.put(NetworkType.ANT_SHIMANO, new StubStack(appContext, NetworkType.ANT_SHIMANO, mStackObserver));
            }
        }

        if (GPSStack.getHardwareState(appContext).isSupported()) {
            mStacks.put(NetworkType.GPS, new GPSStack(appContext, mStackObserver));
        } else {
            L.i("construct creating StubStack for GPS");
            mStacks.put(NetworkType.GPS, new StubStack(appContext, NetworkType.GPS, mStackObserver));
        }

        // Internal and simulated stacks are always supported
        mStacks.put(NetworkType.INTERNAL, new InternalStack(appContext, mStackObserver));
        mStacks.put(NetworkType.SIM, new SIMStack(appContext, mStackObserver));

        // Notify the listener of the initial sensor hardware states.
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                // Runs after the constructor has returned. EnumMap iterates in enum order, and
                // each entry reports stack.getNetworkType(). The shared ANT stack therefore
                // reports its own type for every key that holds it.
                for (Stack stack : mStacks.values()) {
                    final NetworkType networkType = stack.getNetworkType();
                    final HardwareConnectorState hardwareState = stack.getHardwareState();
                    mListener.onHardwareConnectorStateChanged(networkType, hardwareState);
                }
            }
        });
    }

    /**
     * Get the current version of HardwareConnector.
     * 
     * @return Returns the version string.
     */
    public String getVersion() {
        // Fixed string, logged at construction.
        return "1.27.0.48";
    }

    // *****************************************************************************************************************
    // *****************************************************************************************************************
    // *****************************************************************************************************************

    /**
     * Starts discovery on all network types. You must call {@link #stopDiscovery} to terminate
     * discovery.
     * 
     * @param discoveryListener A {@link DiscoveryListener} implementation that provides callbacks
     * for all necessary device discovery events.
     * @return {@link DiscoveryResult} describing the current discovery states
     */
    public DiscoveryResult startDiscovery(DiscoveryListener discoveryListener) {
        // Covers every network type. Types disabled by feature flags are filtered out below.
        return startDiscovery(discoveryListener, NetworkType.VALUES);
    }

    /**
     * Starts discovery on the specified network types. You must call {@link #stopDiscovery} to
     * terminate discovery.
     * 
     * @param discoveryListener A {@link DiscoveryListener} implementation that provides callbacks
     * for all necessary device discovery events.
     * @param networkTypes the network types to discover on
     * @return {@link DiscoveryResult} describing the current discovery states
     */

    public DiscoveryResult startDiscovery(DiscoveryListener discoveryListener, NetworkType... networkTypes) {
        // An empty varargs call registers nothing and leaves the stacks untouched.
        if (networkTypes.length == 0) {
            L.e("startDiscovery no networkTypes", discoveryListener);
            return new DiscoveryResult();
        }

        // After shutdown, an empty result is returned and no request is stored.
        synchronized (ML) {
            if (ML.context == null) {
                L.e("startDiscovery HardwareConnector is shutdown", discoveryListener, Arrays.toString(networkTypes));
                return new DiscoveryResult();
            }
        }

        L.i("startDiscovery", discoveryListener, Arrays.toString(networkTypes));

        for (NetworkType networkType : networkTypes) {

            // A gated type is skipped with only a log line. SIM needs feature 14 enabled, ANT
            // types are dropped when 17 is enabled, ANT_SHIMANO needs 19, and BTLE is dropped when
            // 18 is enabled. Such a type does not reach the stacks, so the result has nothing for
            // it.
            if (networkType.isSim() && !Features.isEnabled(14)) {
                L.i("startDiscovery SIM stack disabled");
            } else if (networkType.isAnt() && Features.isEnabled(17)) {
                L.i("startDiscovery ANT stack disabled", networkType);
            } else if (networkType.isAntShimano() && !Features.isEnabled(19)) {
                L.i("startDiscovery SHIMANO disabled", networkType);
            } else if (networkType.isBtle() && Features.isEnabled(18)) {
                L.i("startDiscovery BTLE stack disabled");
            } else {
                DiscoveryRequest discoveryRequest = new DiscoveryRequest(discoveryListener, networkType);
                // A request equal to an existing one is ignored, so calling startDiscovery twice
                // for the same listener and type is harmless.
                mDiscoveryRequests.add(discoveryRequest);
            }
        }

        // Modify necessary stack states to begin or continue discovery.
        return refreshDiscoveryStates();
    }

    /**
     * Stops all discovery. Invoking this multiple times has no effect.
     */
    public void stopDiscovery() {

        // The shutdown check is what makes repeated calls after shutdown a logged no-op.
        synchronized (ML) {
            if (ML.context == null) {
                L.e("stopDiscovery HardwareConnector is shutdown");
                return;
            }
        }

        L.i("stopDiscovery");

        // Removes every listener's requests. The refresh then hands the stacks an empty type set.
        mDiscoveryRequests.clear();

        // Modify necessary stack states to reflect discovery.
        refreshDiscoveryStates();
    }

    /**
     * Stops scanning for the specified network types. Other discovery network types will continue.
     * 
     * @param networkTypes the network types to stop discovering on
     */

    public void stopDiscovery(NetworkType... networkTypes) {

        synchronized (ML) {
            if (ML.context == null) {
                L.e("stopDiscovery HardwareConnector is shutdown", ToString.obj(networkTypes));
                return;
            }
        }

        // Affects all listeners, not just one.
        L.i("stopDiscovery", ToString.obj(networkTypes));

        // The return value is ignored, and the stacks are refreshed whether or not anything was
        // removed.
        removeDiscoveryRequests(networkTypes);

        // Modify necessary stack states to reflect discovery.
        refreshDiscoveryStates();
    }

    /**
     * Stops discovery for the specified discoveryListener. Note that you should keep a reference
     * to a given discoveryListener if you think you will want to remove it. Invoking this multiple
     * times for a specified discoveryListener has no effect.
     * 
     * @param discoveryListener - One of potentially multiple DiscoveryListener instances
     * registered with the {@link #startDiscovery} method.
     */
    public void stopDiscovery(DiscoveryListener discoveryListener) {

        synchronized (ML) {
            if (ML.context == null) {
                L.e("stopDiscovery HardwareConnector is shutdown", discoveryListener);
                return;
            }
        }

        // Matches listeners by equals, so an equal but different listener instance also loses its
        // requests.
        L.i("stopDiscovery", discoveryListener);

        // Remove all discovery requests for the given discovery listener
        List<DiscoveryRequest> toRemove = new ArrayList<DiscoveryRequest>();
        for (DiscoveryRequest discoveryRequest : mDiscoveryRequests) {
            if (discoveryRequest.listener.equals(discoveryListener)) {
                toRemove.add(discoveryRequest);
            }
        }
        // Matches are collected first and then removed, so the removal does not change the set
        // while the matching loop runs.
        for (DiscoveryRequest discoveryRequest : toRemove) {
            mDiscoveryRequests.remove(discoveryRequest);
        }

        // Modify necessary stack states to reflect discovery.
        refreshDiscoveryStates();
    }

    /**
     * Take the specified discoveryListener out of discovery mode immediately for the specified
     * network types.
     * 
     * @param discoveryListener - One of potentially multiple registered DiscoveryListener instances
     * for a discovered sensor connection.
     * @param networkTypes - The network types to restrict to
     */
    public void stopDiscovery(DiscoveryListener discoveryListener, NetworkType... networkTypes) {

        synchronized (ML) {
            if (ML.context == null) {
                L.e("stopDiscovery HardwareConnector is shutdown", discoveryListener, Arrays.toString(networkTypes));
                return;
            }
        }

        L.i("stopDiscovery", discoveryListener, Arrays.toString(networkTypes));

        // Remove the discovery requests for the given discovery listener and network types
        List<DiscoveryRequest> toRemove = new ArrayList<DiscoveryRequest>();
        // Empty networkTypes removes nothing, but the stacks are still refreshed.
        for (NetworkType networkType : networkTypes) {
            for (DiscoveryRequest discoveryRequest : mDiscoveryRequests) {
                if (discoveryRequest.listener.equals(discoveryListener) && (discoveryRequest.networkType == networkType)) {
                    toRemove.add(discoveryRequest);
                }
            }
        }
        for (DiscoveryRequest discoveryRequest : toRemove) {
            mDiscoveryRequests.remove(discoveryRequest);
        }

        // Modify necessary stack states to reflect discovery.
        refreshDiscoveryStates();
    }

    // *****************************************************************************************************************

    /**
     * Remove the discovery requests for the given network types.
     * 
     * @param networkTypes to remove from discovery requests.
     * @return true if any discovery request was removed
     */

    public final boolean removeDiscoveryRequests(NetworkType... networkTypes) {
        // Removes the matching requests of every listener. Returns true only if at least one
        // request was actually removed. For example, two listeners on GPS both lose their GPS
        // requests, and the result is true.
        final List<DiscoveryRequest> toRemove = new ArrayList<DiscoveryRequest>();
        for (NetworkType networkType : networkTypes) {
            for (DiscoveryRequest request : mDiscoveryRequests) {
                if (request.networkType == networkType) {
                    toRemove.add(request);
                }
            }
        }
        boolean ret = false;
        for (DiscoveryRequest adr : toRemove) {
            L.i("removeDiscoveryRequests removing", adr);
            ret |= mDiscoveryRequests.remove(adr);
        }
        return ret;

    }

    /**
     * Builds the set of network types still requested and hands the whole set to every stack. Each
     * stack writes result codes into the shared map. Requests for any type whose code is not a
     * success are then dropped. That removal does not call the stacks again, and the returned
     * result still carries the failure code.
     */
    public final DiscoveryResult refreshDiscoveryStates() {

        Set<NetworkType> networkTypes = new HashSet<NetworkType>();
        for (DiscoveryRequest discoveryRequest : mDiscoveryRequests) {
            L.d("refreshDiscoveryStates", discoveryRequest);
            networkTypes.add(discoveryRequest.networkType);
        }

        // Keyed by network type, so a later stack that writes the same key replaces an earlier
        // stack's code.
        Map<NetworkType, DiscoveryResult.DiscoveryResultCode> results = new HashMap<NetworkType, DiscoveryResult.DiscoveryResultCode>();
        // A stack stored under several keys is called once per key with the same set.
        for (Stack stack : mStacks.values()) {
            stack.refreshDiscoveryState(networkTypes, results);
        }

        for (Map.Entry<NetworkType, DiscoveryResult.DiscoveryResultCode> entry : results.entrySet()) {
            NetworkType networkType = entry.getKey();
            DiscoveryResult.DiscoveryResultCode resultCode = entry.getValue();

            // Because of &&, removal is attempted only for failed codes, and the error is logged
            // only when requests were actually removed.
            if (!resultCode.success() && removeDiscoveryRequests(networkType)) {
                // Fail to start discovery for this stack so remove the discovery requests
                L.e("refreshDiscoveryStates", networkType, resultCode, "clearing discovery clients");
            }
        }
        return new DiscoveryResult(results);
    }

    /**
     * Convenience method to determine if discovery is currently enabled.
     * 
     * @return true if HardwareConnector is currently discovering
     */
    public boolean isDiscovering() {
        // Reflects only whether requests are registered, not whether any stack is actually
        // scanning.
        return !mDiscoveryRequests.isEmpty();
    }

    public boolean isDiscovering(NetworkType networkType) {
        for (DiscoveryRequest discoveryRequest : mDiscoveryRequests) {
            if (discoveryRequest.networkType.equals(networkType)) {
                return true;
            }
        }
        return false;
    }

    // *****************************************************************************************************************
    // *****************************************************************************************************************
    // *****************************************************************************************************************

    /**
     * Manually requests a {@link SensorConnection} instance specified by the given connection
     * params. This should be done only by those who wish to manually manage their list of
     * connections among various Fragments and Activities. Implementors are required to
     * <ol>
     * <li>Maintain a list of SensorConnections</li>
     * <li>Remove each previously registered {@link SensorConnection.Listener} on the fly as needed
     * when the owning Activity or Fragment has paused and will not need further updates.</li>
     * <li>Disconnect and clean up all connections on final app termination (not necessarily on each
     * Activity onDestroy).</li>
     * </ol>
     * 
     * @param connectionParams
     * @param listener A SensorConnection.Listener registered simultaneously with the
     * SensorConnection.
     * @return SensorConnection instance specified by the given connection params.
     * @throws IllegalStateException - if HardwareConnector has been shutdown and you are trying to
     * use it.
     */
    public SensorConnection requestSensorConnection(ConnectionParams connectionParams,
            SensorConnection.Listener listener) {
        L.i("requestSensorConnection", connectionParams);

        NetworkType networkType = connectionParams.getNetworkType();
        // shutdown empties mStacks, so a missing stack is treated as shutdown. This lookup does
        // not lock ML.
        Stack stack = mStacks.get(networkType);
        if (stack == null) {
            throw new IllegalStateException("HardwareConnector is shutdown");
        }
        return stack.requestSensorConnection(connectionParams, listener);
    }

    /**
     * Unlike requestSensorConnection, returns null instead of throwing when no stack exists.
     */
    public SensorConnection getSensorConnection(ConnectionParams connectionParams) {
        NetworkType networkType = connectionParams.getNetworkType();
        Stack stack = mStacks.get(networkType);
        if (stack == null) {
            L.e("getSensorConnection no stack", networkType);
            return null;
        }
        return stack.getSensorConnection(connectionParams);
    }

    public void disconnectAllSensors() {
        synchronized (ML) {
            if (ML.context == null) {
                L.e("disconnectAllSensors HardwareConnector is shutdown");
                return;
            }
        }

        L.i("disconnectAllSensors");
        // A shared stack gets disconnectAll once per key that holds it.
        for (Stack stack : mStacks.values()) {
            stack.disconnectAll();
        }
    }

    /**
     * Shuts down all stacks and releases their resources. Disconnect all sensor connections
     * before calling this method.
     */
    public void shutdown() {
        // The whole teardown holds the ML lock. Guarded callers see either the full state or a
        // null context, never a half-torn-down connector. A second call logs and returns.
        synchronized (ML) {
            if (ML.context == null) {
                L.w("shutdown already shutdown");
                return;
            }

            L.i("shutdown");
            for (Stack stack : mStacks.values()) {
                stack.shutdown();
            }

            // The map is cleared before the context is nulled, so requestSensorConnection throws
            // from then on.
            mStacks.clear();
            ML.context = null;
        }

        // The queues are stopped outside the lock and only after every stack has shut down.
        BTLECmdQueue.stop();
        ANTCmdQueue.stop();
    }

    public boolean isInitialized() {
        synchronized (ML) {
            return (ML.context != null);
        }
    }

    // *****************************************************************************************************************
    // *****************************************************************************************************************
    // *****************************************************************************************************************

    /**
     * Verifies that the application has permission to access the following:
     * <ul>
     * <li>Bluetooth</li>
     * <li>BT Admin</li>
     * <li>Wakelock</li>
     * <li>Internet</li>
     * <li>Network state</li>
     * <li>Fine location (API 22 and below)</li>
     * </ul>
     */
    public static void checkPermissions(Context context) {

        String[] PERMISSIONS;

        // From API 23 (M), ACCESS_FINE_LOCATION is not checked, so its absence there produces no
        // log line.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            PERMISSIONS = new String[] { android.Manifest.permission.BLUETOOTH,
                    android.Manifest.permission.BLUETOOTH_ADMIN, android.Manifest.permission.WAKE_LOCK,
                    android.Manifest.permission.INTERNET, android.Manifest.permission.ACCESS_NETWORK_STATE };
        } else {
            PERMISSIONS = new String[] { android.Manifest.permission.BLUETOOTH,
                    android.Manifest.permission.BLUETOOTH_ADMIN, android.Manifest.permission.WAKE_LOCK,
                    android.Manifest.permission.INTERNET, android.Manifest.permission.ACCESS_NETWORK_STATE,
                    android.Manifest.permission.ACCESS_FINE_LOCATION };
        }

        // A missing permission is only logged at error level, and the loop carries on.
        for (String permission : PERMISSIONS) {
            if (AppEnv.hasPermission(context, permission)) {
                L.v("checkPermissions", permission, "OK");
            } else {
                L.e("checkPermissions WARNING missing permission", permission,
                        "some features may not work correctly!");
            }
        }
    }

}
