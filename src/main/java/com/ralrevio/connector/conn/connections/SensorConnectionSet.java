/*
 * Keeps the set of live sensor connections, creating one per distinct ConnectionParams on request
 * and dropping it when it disconnects or asks to. Each connection is given
 * mSensorConnectionObserver, which forwards discovery and firmware calls to the outer Observer.
 * The same observer removes the connection on DISCONNECTED or DISCONNECTING states and on
 * disconnect requests. All access to the set goes through the ML monitor, and the logger prefix is
 * kept at the current connection count.
 */
package com.ralrevio.connector.conn.connections;

import android.content.Context;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.HardwareConnectorEnums;
import com.ralrevio.connector.HardwareConnectorEnums.SensorConnectionState;
import com.ralrevio.connector.HardwareConnectorTypes;
import com.ralrevio.connector.HardwareConnectorTypes.NetworkType;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;
import com.ralrevio.connector.listeners.discovery.DiscoveryListener;
import com.ralrevio.connector.listeners.discovery.DiscoveryResult;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class SensorConnectionSet {

	public final Logger L;
	
	public final Context mContext;
	public final Observer mObserver;
	
	public static class MustLock {
		
		/**
		 * Members are SensorConnectionImplem instances, which do not override equals, so
		 * membership here is by object identity.
		 */
		public final Set<SensorConnection> sensorConnections = new HashSet<SensorConnection>();

		private MustLock() {}
	}
	
	public final MustLock ML = new MustLock();
	
	public SensorConnectionSet(Context context, String tag, Observer observer) {
		mContext = context;
		mObserver = observer;
		L = new Logger(tag + "-SensorConnectionSet");
		L.setPrefix("0");
	}

	// Called by SensorConnection SensorConnection.Observer
	public final SensorConnection.Observer mSensorConnectionObserver = new SensorConnection.Observer() {

		@Override	// SensorConnection.Observer
		public boolean isDiscovering(HardwareConnectorTypes.NetworkType networkType) {
			return mObserver.isDiscovering(networkType);
		}
		
		@Override	// SensorConnection.Observer
		public DiscoveryResult startDiscovery(DiscoveryListener listener, HardwareConnectorTypes.NetworkType... networkType) {
			return mObserver.startDiscovery(listener, networkType);
		}

		@Override	// SensorConnection.Observer
		public void stopDiscovery(DiscoveryListener listener) {
			mObserver.stopDiscovery(listener);
		}
		
		@Override	// SensorConnection.Observer
		public void onSensorConnectionStateChanged(SensorConnection sensorConnection, HardwareConnectorEnums.SensorConnectionState sensorConnectionState) {
			L.d("<< SensorConnection onSensorConnectionStateChanged", sensorConnection, sensorConnectionState);
			// Other states, including CONNECTED, leave the set unchanged.
			switch (sensorConnectionState) {
			case DISCONNECTED:
				removeSensorConnection(sensorConnection);
				break;
			case DISCONNECTING:
				removeSensorConnection(sensorConnection);
				break;
			default:
				break;
			}
		}

		@Override	// SensorConnection.Observer
		public void onDeviceDisconnectRequested(SensorConnection sensorConnection) {
			L.d("<< onDeviceDisconnectRequested", sensorConnection);
			removeSensorConnection(sensorConnection);
		}

		@Override	// SensorConnection.Observer
		public void onFirmwareUpdateRequired(SensorConnection sensorConnection, String currentFirmwareVersion, String newFirmwareVersionAvailable) {
			L.d("<< onFirmwareUpdateRequired", currentFirmwareVersion, newFirmwareVersionAvailable);
			mObserver.onFirmwareUpdateRequired(sensorConnection, currentFirmwareVersion, newFirmwareVersionAvailable);
		}
		
	};
	
	public final void removeSensorConnection(SensorConnection sensorConnection) {
		synchronized (ML) {
			// Removal is idempotent: a second call, for example a DISCONNECTED after a disconnect
			// request, only logs.
			if (ML.sensorConnections.remove(sensorConnection)) {
				L.d("removeSensorConnection", sensorConnection);
				L.setPrefix("" + ML.sensorConnections.size());
			} else {
				L.i("removeSensorConnection already removed", sensorConnection);
			}
		}
	}

	public Collection<SensorConnection> getSensorConnections() {
		synchronized (ML) {
			// Returns a copy so callers can iterate without holding ML while the set changes.
			return new HashSet<SensorConnection>(ML.sensorConnections);
		}
	}

	public SensorConnection getSensorConnection(ConnectionParams connectionParams) {
		// Linear scan over a snapshot; returns the first connection whose params equal the
		// argument, or null if none do.
		for (SensorConnection sensorConnection : getSensorConnections()) {
			if (sensorConnection.getConnectionParams().equals(connectionParams)) {
				return sensorConnection;
			}
		}
		return null;
	}

	public SensorConnection requestSensorConnection(ConnectionParams connectionParams, SensorConnection.Listener listener) {
		L.i("requestSensorConnection", connectionParams);
		synchronized (ML) {
			// ML is taken before the lookup, and getSensorConnection takes it again reentrantly,
			// so no other thread can create a duplicate for the same params between the check and
			// the add.
			SensorConnection sensorConnection = getSensorConnection(connectionParams);
			if (sensorConnection == null) {
				L.i("requestSensorConnection not found, creating");
				// The listener is only attached to a newly created connection; an existing
				// connection is returned without it.
				sensorConnection = new SensorConnectionImplem(mContext, connectionParams, mSensorConnectionObserver, listener); 
				ML.sensorConnections.add(sensorConnection);
				L.setPrefix("" + ML.sensorConnections.size());
			} else {
				L.i("requestSensorConnection already exists", sensorConnection);
			}
			return sensorConnection;
		}
	}

	public void disconnectAll() {
		L.d("disconnectAll");
		Collection<SensorConnection> clone;
		synchronized (ML) {
			// The set is copied and cleared under the lock, then each connection is disconnected
			// outside it; their disconnect requests call removeSensorConnection, which finds them
			// already gone and only logs.
			clone = new HashSet<SensorConnection>(ML.sensorConnections);
			ML.sensorConnections.clear();
		}
		for (SensorConnection sensorConnection : clone) {
			sensorConnection.disconnect();
		}
		L.setPrefix("0");
	}
	
	public interface Observer {
		
		boolean isDiscovering(HardwareConnectorTypes.NetworkType networkType);
		
		DiscoveryResult startDiscovery(DiscoveryListener listener, HardwareConnectorTypes.NetworkType... networkType);
		
		void stopDiscovery(DiscoveryListener listener);
		
		void onFirmwareUpdateRequired(SensorConnection sensorConnection, String currentFirmwareVersion, String newFirmwareVersionAvailable);
		
	}

}
