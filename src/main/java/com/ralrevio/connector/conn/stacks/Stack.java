package com.ralrevio.connector.conn.stacks;

import android.content.Context;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.HardwareConnectorEnums.HardwareConnectorState;
import com.ralrevio.connector.HardwareConnectorTypes.NetworkType;
import com.ralrevio.connector.conn.connections.SensorConnection;
import com.ralrevio.connector.conn.connections.SensorConnectionSet;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;
import com.ralrevio.connector.listeners.discovery.DiscoveryListener;
import com.ralrevio.connector.listeners.discovery.DiscoveryResult;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * Base class for a network stack. Each Stack manages the sensor connections of one network type.
 */
public abstract class Stack {

    /**
     * Receives hardware state changes and firmware notices from a stack. It also supplies the
     * discovery controls that the connection set's observer forwards to.
     */
    public interface Observer extends DiscoveryListener {

        public void onHardwareStateChanged(Stack stack, HardwareConnectorState newNetworkState);

        public void onFirmwareUpdateRequired(Stack stack, SensorConnection sensorConnection, 
        		String firmwareRevision, String hardwareRevision);
        
        public boolean isDiscovering(NetworkType networkType);
        
        public DiscoveryResult startDiscovery(DiscoveryListener discoveryListener, NetworkType... networkTypes);
        
        public void stopDiscovery(DiscoveryListener discoveryListener);

    }

    // --------------------------------------------------------------------------------------------

    // ------------------------------------------------
    public final Context mContext;
    public final Observer mObserver;

    public final SensorConnectionSet mSensorConnectionSet;

    // ------------------------------------------------

    public Stack(Context context, Observer observer) {
        this.mContext = context;
        this.mObserver = observer;

        // L() is abstract and runs here, before any subclass constructor body. An override must
        // return a usable logger without relying on subclass fields.
        final String tag = L().getTag();
        // mSensorConnectionSetObserver is declared below, but instance field initialisers run
        // before the constructor body, so it is already non-null here.
        this.mSensorConnectionSet = new SensorConnectionSet(context, tag,
        		mSensorConnectionSetObserver);
    }

    
    /**
     * Relays connection set events to mObserver. Firmware notices gain this stack as their source;
     * discovery calls pass through unchanged.
     */
    public final SensorConnectionSet.Observer mSensorConnectionSetObserver = new SensorConnectionSet.Observer() {
		
    	@Override
		public void onFirmwareUpdateRequired(SensorConnection sensorConnection, 
				String firmwareRevision, String hardwareRevision) {
    		L().d("<< onFirmwareUpdateRequired", hardwareRevision);
    		mObserver.onFirmwareUpdateRequired(Stack.this, sensorConnection, 
    				firmwareRevision, hardwareRevision);
    	}
    	
		@Override
		public DiscoveryResult startDiscovery(DiscoveryListener discoveryListener, NetworkType... networkTypes) {
			return mObserver.startDiscovery(discoveryListener, networkTypes);
		}
		
		@Override
		public void stopDiscovery(DiscoveryListener discoveryListener) {
			mObserver.stopDiscovery(discoveryListener);
		}
		
		@Override
		public boolean isDiscovering(NetworkType networkType) {
			return mObserver.isDiscovering(networkType);
		}
	};

    public Context getContext() {
        return mContext;
    }

    /**
     * Get the NetworkType this stack is currently operating on.
     * 
     * @return The NetworkType
     */
    public abstract NetworkType getNetworkType();

    /**
     * Get the HardwareConnectorState of this stack.
     * 
     * @return The HardwareConnectorState 
     */
    public abstract HardwareConnectorState getHardwareState();

    /**
     * Refresh the discovery state of this stack.
     * 
     * @param networkTypes The network types discovery is requested for
     * @param discoveryResults Receives a result code per network type this stack handles
     */
    public abstract void refreshDiscoveryState(Set<NetworkType> networkTypes, 
    		Map<NetworkType, DiscoveryResult.DiscoveryResultCode> discoveryResults);

    /**
     * Open a connection to a sensor.
     * 
     * @param connectionParams The connection params describing the sensor
     * @param sensorConnectionListener The listener for this connection
     * @return SensorConnection That will be the connection to the remote sensor.
     */
    public SensorConnection requestSensorConnection(ConnectionParams connectionParams,
            SensorConnection.Listener sensorConnectionListener) {

        L().i("requestSensorConnection", connectionParams);

        final SensorConnection sensorConnection = mSensorConnectionSet
                .requestSensorConnection(connectionParams, sensorConnectionListener);

        return sensorConnection;
    }

    /**
     * Disconnect all connections created by this stack.
     */
    public void disconnectAll() {
        L().d("disconnectAll");

        mSensorConnectionSet.disconnectAll();
    }

    /**
     * Shutdown this stack. Disconnects all connections.
     */
    public void shutdown() {
        L().d("shutdown");

        mSensorConnectionSet.disconnectAll();
    }

    /**
     * Get the existing SensorConnection managed by this stack.
     * 
     * @param connParams 
     * @return SensorConnection
     */
    public SensorConnection getSensorConnection(ConnectionParams connParams) {
        return mSensorConnectionSet.getSensorConnection(connParams);
    }

    /**
     * Get a list of the current SensorConnections managed by this stack.
     * 
     * @return list
     */
    public Collection<SensorConnection> getSensorConnections() {
        return mSensorConnectionSet.getSensorConnections();
    }

    /**
     * Called from the constructor, so implementations must work before subclass state is
     * initialised.
     */
    public abstract Logger L();

}
