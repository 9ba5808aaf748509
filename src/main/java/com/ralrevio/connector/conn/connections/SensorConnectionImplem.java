/*
 * Wraps one device built from connection params and relays its events between the device, the
 * owning Observer and client listeners. The constructor creates the device through
 * BaseDeviceFactory with mBaseDeviceObserver and initialises it; device callbacks then arrive on
 * that observer. State changes are deduplicated against ML.lastConnectionState, sent to listeners
 * via mCallbackHandler and passed straight to the parent. Errors and new capabilities reach
 * listeners the same way, and capabilities are also persisted to CapabilityStore. Most getters
 * read through to the device and its ConnectionParams.
 */
package com.ralrevio.connector.conn.connections;

import android.content.Context;

import com.ralrevio.common.log.Logger;
import com.ralrevio.common.threading.Handler;
import com.ralrevio.connector.HardwareConnectorEnums;
import com.ralrevio.connector.HardwareConnectorEnums.SensorConnectionError;
import com.ralrevio.connector.HardwareConnectorEnums.SensorConnectionState;
import com.ralrevio.connector.HardwareConnectorTypes;
import com.ralrevio.connector.HardwareConnectorTypes.NetworkType;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.conn.connections.params.CapabilityStore;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;
import com.ralrevio.connector.conn.devices.BaseDevice;
import com.ralrevio.connector.conn.devices.BaseDeviceFactory;
import com.ralrevio.connector.listeners.discovery.DiscoveryListener;
import com.ralrevio.connector.listeners.discovery.DiscoveryResult;
import com.ralrevio.connector.util.log.GoogleAnalytics;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArraySet;

public final class SensorConnectionImplem implements SensorConnection {
	
	public final Logger L;
	
	public final Context mContext;
	public final SensorConnection.Observer mParent;
	
	public final BaseDevice mDevice;
	
	/**
	 * Every listener callback in this class is posted to this handler rather than invoked inside
	 * the device callback.
	 */
	public final Handler mCallbackHandler = Handler.main(SensorConnectionImplem.class.getSimpleName());
	
	public final CopyOnWriteArraySet<SensorConnection.Listener> mListeners = new CopyOnWriteArraySet<SensorConnection.Listener>();
	
	public static class MustLock {
		/**
		 * Starts at DISCONNECTED, so a first DISCONNECTED report from the device counts as no
		 * change and notifies nobody.
		 */
		public HardwareConnectorEnums.SensorConnectionState lastConnectionState = HardwareConnectorEnums.SensorConnectionState.DISCONNECTED;

		private MustLock() {}
	}
	
	public final MustLock ML = new MustLock();
	
	public SensorConnectionImplem(Context context, ConnectionParams connectionParams, SensorConnection.Observer parent, SensorConnection.Listener listener) {
		L =  new Logger("SensorConnectionImplem " + connectionParams.getName());
		
		mContext = context;
		mParent = parent;
		
		// Added before the device is created and initialised, so the listener is already in the
		// set if init reports a state change.
		if (listener != null)
			addListener(listener);
		
		L.v( "<<Construct>> Creating device", connectionParams);
		// Field initialisers run before the constructor body, so mBaseDeviceObserver, mListeners
		// and mCallbackHandler are already set when the device is created.
		mDevice = BaseDeviceFactory.create(mContext, connectionParams, mBaseDeviceObserver);
		mDevice.init();
	}
	
	public void addListener(SensorConnection.Listener listener) {
		mListeners.add(listener);
	}

	@Override // SensorConnection
	public BaseDevice getDevice() {
		return mDevice;
	}
	
	public Context getContext() {
		return mContext;
	}

	@Override // SensorConnection
	public ConnectionParams getConnectionParams() {
		return getDevice().getConnectionParams();
	}

	@Override // SensorConnection
	public String getId() {
		return getConnectionParams().getId();
	}

	@Override // SensorConnection
	public String getDeviceName() {
		return getConnectionParams().getName();
	}

	@Override // SensorConnection
	public boolean isConnected() {
		// Reads the device's current state, not ML.lastConnectionState, so the result does not
		// depend on which changes were reported to listeners.
		return getDevice().getConnectionState() == HardwareConnectorEnums.SensorConnectionState.CONNECTED;
	}

	@Override // SensorConnection
	public void disconnect() {
		L.i("disconnect");
		// The device is told first, then the parent, which in SensorConnectionSet drops this
		// connection from its set.
		mDevice.disconnect();
		mParent.onDeviceDisconnectRequested(this);
	}

	@Override // SensorConnection
	public Collection<Capability.CapabilityType> getCurrentCapabilities() {
		return getCurrentCapabilityTypes();
	}

	public Collection<Capability.CapabilityType> getCurrentCapabilityTypes() {
		return getDevice().getCurrentCapabilityTypes();
	}

	@Override // SensorConnection
	public Capability getCurrentCapability(Capability.CapabilityType capabilityType) {
		return getDevice().getCurrentCapability(capabilityType);
	}
	
	@Override	// Object
	public String toString() {
		return "SensorConnection [name=" + getDeviceName() + "]";
	}
	
	public final BaseDevice.Observer mBaseDeviceObserver = new BaseDevice.Observer() {
		
		@Override
		public boolean isDiscovering(HardwareConnectorTypes.NetworkType networkType) {
			return mParent.isDiscovering(networkType);
		}
		
		@Override
		public DiscoveryResult startDiscovery(DiscoveryListener listener, HardwareConnectorTypes.NetworkType... networkType) {
			return mParent.startDiscovery(listener, networkType);
		}

		@Override
		public void stopDiscovery(DiscoveryListener listener) {
			mParent.stopDiscovery(listener);
		}
		
		@Override	// BaseDevice.Observer
		public void onDeviceConnectionStateChanged(BaseDevice device, final HardwareConnectorEnums.SensorConnectionState sensorConnectionState) {
			L.d( "<< BaseDevice onDeviceConnectionStateChanged", device, sensorConnectionState);
			
			boolean notify = false;
			
			synchronized (ML) {
				// Example: starting from DISCONNECTED, reports of CONNECTING, CONNECTING,
				// CONNECTED notify twice; the second CONNECTING equals lastConnectionState and is
				// dropped here.
				if (ML.lastConnectionState != sensorConnectionState) {
					L.d("onDeviceConnectionStateChanged from", ML.lastConnectionState, "to", sensorConnectionState);	
					ML.lastConnectionState = sensorConnectionState;
					notify = true;
				}
			}
			
			if (!notify)
				return;
			
			// Only the comparison happens under ML; listeners and the parent are called after the
			// lock is released.
			mCallbackHandler.post(new Runnable() {
				@Override
				public void run() {
					for (SensorConnection.Listener listener : mListeners) {
						listener.onSensorConnectionStateChanged(SensorConnectionImplem.this, sensorConnectionState);
					}
					// Runs after the loop, so listeners hear of the disconnect first and are then
					// dropped; they get no further events from this connection unless re-added
					// through addListener.
					if (sensorConnectionState.isDisconnected()) {
						L.v("onDeviceConnectionStateChanged disconnected, clearing listeners");
						mListeners.clear();
					}
				}
			});
			
			// Called directly rather than posted, so the parent may react, for example by removing
			// this connection, before the listeners run.
			mParent.onSensorConnectionStateChanged(SensorConnectionImplem.this, sensorConnectionState);
		}

		@Override	// BaseDevice.Observer
		public void onDeviceError(BaseDevice device, final HardwareConnectorEnums.SensorConnectionError reason) {
			L.w("<< BaseDevice onDeviceError", reason);
			mCallbackHandler.post(new Runnable() {
				@Override
				public void run() {
					for (SensorConnection.Listener listener : mListeners) {
						listener.onSensorConnectionError(SensorConnectionImplem.this, reason);
					}
				}
			});
			
			// The analytics report is made on the calling thread after posting, with the device's
			// product type and the error.
			GoogleAnalytics.deviceError(getContext(), getDevice().getProductType(), reason);
		}

		@Override	// BaseDevice.Observer
		public void onFirmwareUpdateRequired(BaseDevice source, String currentVersion, String newVersion) {
			L.d( "<< BaseDevice onFirmwareUpdateRequired", currentVersion, newVersion);
			mParent.onFirmwareUpdateRequired(SensorConnectionImplem.this, currentVersion, newVersion);
		}

		@Override	// BaseDevice.Observer
		public void onNewCapabilityDetected(BaseDevice source, final Capability.CapabilityType capabilityType) {
			L.d( "<< BaseDevice onNewCapabilityDetected", capabilityType);
			
			ConnectionParams connectionParams = getConnectionParams();
			// Only capabilities not yet recorded for these params are stored, but listeners below
			// are notified on every detection, repeats included.
			if (!connectionParams.getCapabilities(mContext).contains(capabilityType)) {
				CapabilityStore.register(mContext, connectionParams, capabilityType);
			}
			
			mCallbackHandler.post(new Runnable() {
				@Override
				public void run() {
					for (SensorConnection.Listener listener : mListeners) {
						listener.onNewCapabilityDetected(SensorConnectionImplem.this, capabilityType);
					}
				}
			});
		}
	};
}
