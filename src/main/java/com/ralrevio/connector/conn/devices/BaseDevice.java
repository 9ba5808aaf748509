package com.ralrevio.connector.conn.devices;

import android.content.Context;

import com.ralrevio.common.log.Log;
import com.ralrevio.connector.HardwareConnectorEnums;
import com.ralrevio.connector.HardwareConnectorEnums.SensorConnectionError;
import com.ralrevio.connector.HardwareConnectorEnums.SensorConnectionState;
import com.ralrevio.connector.HardwareConnectorTypes;
import com.ralrevio.connector.HardwareConnectorTypes.NetworkType;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.conn.characteristics.CharacteristicHelper;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.listeners.discovery.DiscoveryListener;
import com.ralrevio.connector.listeners.discovery.DiscoveryResult;
import com.ralrevio.connector.packets.Packet;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Base class for all devices.
 */
public abstract class BaseDevice {

    /**
     * Simple interface that allows the device to feedback data to the hc.
     */
    public interface Observer {

        /**
         * Lets a device ask whether the hc is currently discovering on the given network type.
         */
        public boolean isDiscovering(HardwareConnectorTypes.NetworkType networkType);

        /**
         * Reports a device error to the hc.
         */
        public void onDeviceError(BaseDevice device, HardwareConnectorEnums.SensorConnectionError error);

        /**
         * Notify the hc that a new capability has been detected.
         */
        public void onNewCapabilityDetected(BaseDevice device, Capability.CapabilityType capabilityType);

        /**
         * Keep hc updated of connection state changes.
         */
        public void onDeviceConnectionStateChanged(BaseDevice device, HardwareConnectorEnums.SensorConnectionState connectionState);

        /**
         * Firmware update required.
         */
        public void onFirmwareUpdateRequired(BaseDevice device, String currentVersion, String requiredVersion);

        /**
         * Start discovery on the given networks.
         */
        public DiscoveryResult startDiscovery(DiscoveryListener listener, HardwareConnectorTypes.NetworkType... networkTypes);

        /**
         * Stop discovery for the given listener.
         */
        public void stopDiscovery(DiscoveryListener listener);

    }

    public final Context mContext;

    public final ConnectionParams mConnectionParams;

    public final Observer mObserver;

    /**
     * Keyed by each helper's concrete class, so there is at most one helper per class. The
     * concurrent map lets packet and state dispatch iterate while a helper is being registered,
     * without ConcurrentModificationException.
     */
    public final Map<Class<? extends CharacteristicHelper>, CharacteristicHelper> mHelpers = new ConcurrentHashMap<>();

    /**
     * Device initialisation method where {@link CharacteristicHelper}'s can be registered.
     */
    public abstract void init();

    /**
     * Disconnect the device.
     */
    public abstract void disconnect();

    /**
     * @return The current connection state of the device.
     */
    public abstract HardwareConnectorEnums.SensorConnectionState getConnectionState();

    /**
     * Implementation interrupted.
     */
    public void interrupt(String reason) {}

    /**
     * @return The tag of the device, used for logging and toString().
     */
    public abstract String TAG();

    /**
     * Create a new device.
     */
    public BaseDevice(Context context, ConnectionParams connectionParams, Observer observer) {
        mContext = context;
        mConnectionParams = connectionParams;
        mObserver = observer;
    }

    public final Context getContext() {
        return mContext;
    }

    public final Observer getObserver() {
        return mObserver;
    }

    /**
     * @param helperClass
     * @return The {@link CharacteristicHelper} for the {@code helperClass} type. May be {@code null}.
     */
    @SuppressWarnings("unchecked")
    public <T extends CharacteristicHelper> T getCharacteristicHelper(Class<T> helperClass) {
        // The cast holds because registerHelper stores every helper under its own getClass().
        // Looking up a superclass or interface returns null, not a subclass instance.
        return (T)mHelpers.get(helperClass);
    }

    /**
     * @return The capability types currently reported by all registered helpers.
     */
    public Collection<Capability.CapabilityType> getCurrentCapabilityTypes() {
        // A set, so a capability type reported by several helpers appears once. With no helpers
        // the result is empty.
        final Collection<Capability.CapabilityType> ret = new HashSet<>();
        for (final CharacteristicHelper helper : mHelpers.values()) {
            final Collection<Capability.CapabilityType> helperCaps = helper.getCurrentCapabilityTypes();
            ret.addAll(helperCaps);
        }
        return ret;
    }

    /**
     * Returns the first non-null capability found, or null if no helper has it. If several helpers
     * offer the type, which one wins depends on the map's unspecified iteration order.
     */
    public Capability getCurrentCapability(Capability.CapabilityType capabilityType) {
        for (final CharacteristicHelper helper : mHelpers.values()) {
            final Capability capability = helper.getCurrentCapability(capabilityType);
            if (capability != null) {
                return capability;
            }
        }
        return null;
    }

    public final ProductType getProductType() {
        return getConnectionParams().getProductType();
    }

    public ConnectionParams getConnectionParams() {
        return mConnectionParams;
    }

    @Override
    public final String toString() {
        return TAG();
    }

    /**
     * Helpers are updated before the observer, so by the time the hc is told of the change the
     * helpers already reflect it.
     */
    public void onSensorConnectionStateChanged(HardwareConnectorEnums.SensorConnectionState connectionState) {

        for (CharacteristicHelper helper : mHelpers.values()) {
            helper.onDeviceConnectionStateChanged(connectionState);
        }

        getObserver().onDeviceConnectionStateChanged(this, connectionState);
    }

    public void processPacket(Packet packet) {
        for (CharacteristicHelper helper : mHelpers.values()) {
            helper.processPacket(packet);
        }
    }

    /**
     * A second helper of the same concrete class replaces the first and logs an assert. A helper
     * registered while already connected is sent CONNECTED straight away, so it doesn't miss the
     * transition that happened before it existed.
     */
    public void registerHelper(CharacteristicHelper helper) {
        final Class<? extends CharacteristicHelper> type = helper.getClass();
        final CharacteristicHelper prev = mHelpers.put(type, helper);
        if (prev == null) {
            Log.i(TAG(), "registerHelper", type);
        }
        else {
            Log.assert_("Helper already registered for type " + type);
        }

        if (getConnectionState().isConnected()) {
            helper.onDeviceConnectionStateChanged(HardwareConnectorEnums.SensorConnectionState.CONNECTED);
        }
    }

    /**
     * Returns a snapshot. Changes to the returned map don't affect the device.
     */
    public Map<Class<? extends CharacteristicHelper>, CharacteristicHelper> copyHelpers() {
        return new HashMap<>(mHelpers);
    }

}
