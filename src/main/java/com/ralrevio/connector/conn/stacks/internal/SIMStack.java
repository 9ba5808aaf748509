/*
 * Provides a simulated network. While SIM discovery is requested, a poller (period argument 1000)
 * reports the connection params of nine fixed simulated devices to the observer on every tick.
 * refreshDiscoveryState starts the poller when SIM is requested and stops it otherwise. The
 * poller's isPolling is the only discovery state kept. The hardware is always reported READY.
 */
package com.ralrevio.connector.conn.stacks.internal;

import android.content.Context;

import com.ralrevio.common.log.Logger;
import com.ralrevio.common.threading.RunPoller;
import com.ralrevio.connector.HardwareConnectorEnums;
import com.ralrevio.connector.HardwareConnectorEnums.HardwareConnectorState;
import com.ralrevio.connector.HardwareConnectorTypes;
import com.ralrevio.connector.HardwareConnectorTypes.NetworkType;
import com.ralrevio.connector.conn.devices.sim.SIMDeviceBlueSc;
import com.ralrevio.connector.conn.devices.sim.SIMDeviceDi2;
import com.ralrevio.connector.conn.devices.sim.SIMDeviceFoot;
import com.ralrevio.connector.conn.devices.sim.SIMDeviceHrm;
import com.ralrevio.connector.conn.devices.sim.SIMDevicePioneer;
import com.ralrevio.connector.conn.devices.sim.SIMDevicePwr;
import com.ralrevio.connector.conn.devices.sim.SIMDevicePwrSpdCad;
import com.ralrevio.connector.conn.devices.sim.SIMDeviceRflkt;
import com.ralrevio.connector.conn.devices.sim.SIMDeviceRpmCrank;
import com.ralrevio.connector.conn.stacks.Stack;
import com.ralrevio.connector.listeners.discovery.DiscoveryResult;

import java.util.Map;
import java.util.Set;

public class SIMStack extends Stack {
	
	public static final Logger L = new Logger("SIMStack");
	
	@Override
	public Logger L() {
		return L;
	}

	/**
	 * Every tick reports the same nine params in the same order, so the observer receives repeated
	 * discoveries of identical devices for as long as polling lasts.
	 */
	public final RunPoller mDiscoverPoller = RunPoller.main(1000, "SIMStack.Discover", new Runnable() {
		@Override
		public void run() {
			mObserver.onDeviceDiscovered(SIMDeviceHrm.CP);
			mObserver.onDeviceDiscovered(SIMDeviceRflkt.CP);
			mObserver.onDeviceDiscovered(SIMDeviceFoot.CP);
			mObserver.onDeviceDiscovered(SIMDeviceRpmCrank.CP);
			mObserver.onDeviceDiscovered(SIMDeviceBlueSc.CP);
			mObserver.onDeviceDiscovered(SIMDevicePwr.CP);
			mObserver.onDeviceDiscovered(SIMDevicePwrSpdCad.CP);
			mObserver.onDeviceDiscovered(SIMDeviceDi2.CP);
			mObserver.onDeviceDiscovered(SIMDevicePioneer.CP);
		}
	});
	
	public SIMStack(Context context, Observer observer) {
		super(context, observer);
	}
	
	@Override
	public void refreshDiscoveryState(Set networkTypes, Map discoveryState) {
		if (networkTypes.contains(HardwareConnectorTypes.NetworkType.SIM)) {
			final DiscoveryResult.DiscoveryResultCode discoveryResult = startDiscovery();
			discoveryState.put(HardwareConnectorTypes.NetworkType.SIM, discoveryResult);
		} else {
			stopDiscovery();
		}
	}

	/**
	 * A second start while polling returns DISCOVERY_ALREADY_IN_PROGRESS without restarting.
	 * refreshDiscoveryState still writes that code into discoveryState for SIM.
	 */
	private DiscoveryResult.DiscoveryResultCode startDiscovery() {
		if (mDiscoverPoller.isPolling()) {
			return DiscoveryResult.DiscoveryResultCode.DISCOVERY_ALREADY_IN_PROGRESS;
		} else {
			mDiscoverPoller.start();
			return DiscoveryResult.DiscoveryResultCode.SUCCESS;
		}
	}

	/**
	 * Reached on every refresh that omits SIM, whether or not the poller was running.
	 */
	private void stopDiscovery() {
		mDiscoverPoller.stop();
	}

	@Override
	public HardwareConnectorTypes.NetworkType getNetworkType() {
		return HardwareConnectorTypes.NetworkType.SIM;
	}

	@Override
	public HardwareConnectorEnums.HardwareConnectorState getHardwareState() {
		// No real hardware is involved, so the state never depends on the device.
		return HardwareConnectorEnums.HardwareConnectorState.HARDWARE_READY;
	}


}
