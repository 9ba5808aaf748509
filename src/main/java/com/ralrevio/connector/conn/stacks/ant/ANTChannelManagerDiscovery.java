/*
 * Listens on a discovery channel and reports each ANT device it hears, plus its signal strength,
 * to a Parent. A data message is used only if it carries extended data with a ChannelId and an
 * RSSI, and a device type that ANTSensorType maps for this network; anything else is dropped on
 * the callback thread. Accepted messages are posted to mThread. There, searchResults makes
 * onDeviceDiscovered fire once per ChannelId until the next release, while dBm RSSI updates fire
 * for every message. Releasing access clears searchResults so a later request reports devices
 * again, and a CHANNEL_CLOSED event posts that release. Three factories build managers from the
 * matching discovery configurations.
 */
package com.ralrevio.connector.conn.stacks.ant;

import android.os.Handler;

import com.dsi.ant.message.ChannelId;
import com.dsi.ant.message.EventCode;
import com.dsi.ant.message.ExtendedData;
import com.dsi.ant.message.Rssi;
import com.dsi.ant.message.fromant.DataMessage;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.conn.connections.params.ANTSensorType;

import java.util.HashSet;
import java.util.Set;

/**
 * ANT DISCOVERY channel used to discovery ANT devices.
 * 
 * CONNECTOR
 */
public class ANTChannelManagerDiscovery extends ANTChannelManager {

	/**
	 * Callback methods from within ANTChannelManagerDiscovery on the provided thread.
	 * 
	 * CONNECTOR
	 */
	public interface Parent {

		public void onDeviceDiscovered(ANTSensorType sensorType, int deviceNumber, int transmissionType, boolean fromSearch);

		public void onRssiUpdate(ANTSensorType sensorType, int deviceNumber, int transmissionType, int rssi);
	}

	public final Logger L;

	/**
	 * Separate lock from the base class's ML; it guards only searchResults.
	 */
	public final MustLock ML = new MustLock();

	public class MustLock {
		// ChannelIds of the devices found by the current search, used to prevent reprocessing on a 2nd receipt of the DataMessage from the device
		public final Set<ChannelId> searchResults = new HashSet<ChannelId>();

		private MustLock() {
		}
	}

	public final Parent mParent;

	public ANTChannelManagerDiscovery(ANTChannelCfg cfg, Parent parent, Handler thread) {
		super(cfg, thread);
		mParent = parent;
		L = new Logger("ANTChannelManagerDiscovery-" + cfg.getANTNetworkType());
	}

	@Override
	public String toString() {
		return L.getTag();
	}

	@Override
	public Logger L() {
		return L;
	}

	@Override
	public void onAntReceiveChannelEvent(EventCode eventCode) {
		final String tag = "onAntReceiveChannelEventMessage " + eventCode;

		// Only CHANNEL_CLOSED is handled; every other event code is ignored.
		switch (eventCode) {
		case CHANNEL_CLOSED:
			L.i(">> Thread releaseAccess in onAntReceiveChannelEvent");
			mThread.post(new Runnable() {
				@Override
				public void run() {
					L.i("<< Thread releaseAccess in onAntReceiveChannelEvent");
					releaseAccess(tag);
				}
			});
			break;

		}
	};

	@Override
	public void onAntReceiveDataMessage(DataMessage dataMessage) {
		final String tag = "onAntReceiveDataMessage " + dataMessage.getMessageType();

		// Extended data carries the sender's ChannelId and RSSI, and without them a device cannot
		// be identified, so such messages are skipped.
		if (!dataMessage.hasExtendedData()) {
			L.v(tag, "no extended");
			return;
		}
		final ExtendedData extendedData = dataMessage.getExtendedData();
		if (extendedData == null) {
			L.v(tag, "missing extended");
			return;
		}
		final ChannelId channelId = extendedData.getChannelId();
		if (channelId == null) {
			L.w(tag, "no channelId");
			return;
		}

		final Rssi rssi = extractRssiFromDataMessage(dataMessage);
		if (rssi == null) {
			L.w(tag, "no rssi");
			return;
		}

		final int deviceType = channelId.getDeviceType();
		// Device types with no ANTSensorType for this network are dropped before anything is
		// posted.
		final ANTSensorType antSensorType = ANTSensorType.fromDeviceType(getANTNetworkType(), deviceType);
		if (antSensorType == null) {
			L.w(tag, "unsupported deviceType", deviceType, channelId, rssi);
			return;
		}

		mThread.post(new Runnable() {
			@Override
			public void run() {
				final int deviceNumber = channelId.getDeviceNumber();
				final int transmissionType = channelId.getTransmissionType();
				final String id = antSensorType + ":" + deviceNumber + ":" + transmissionType;

				synchronized (ML) {
					// HashSet.add returns false for a ChannelId already seen, as judged by
					// ChannelId equals and hashCode, so discovery is reported once. fromSearch is
					// always false on this path, and the Parent callbacks run while ML is held.
					if (ML.searchResults.add(channelId)) {
						L.d(tag, "device found", id);
						mParent.onDeviceDiscovered(antSensorType, deviceNumber, transmissionType, false);
					}

					final Rssi.RssiMeasurementType rssiMeasurementType = rssi.getMeasurementType();
					// Non-dBm RSSI readings are not reported, but the device is still recorded as
					// found.
					if (Rssi.RssiMeasurementType.DBM == rssiMeasurementType) {
						final int rssiValue = rssi.getRssiValue();
						L.v(tag, "rssi found", id, rssiValue);
						mParent.onRssiUpdate(antSensorType, deviceNumber, transmissionType, rssiValue);
					}
				}
			}
		});
	};

	@Override
	public void onRequestAccess() {
	}

	@Override
	public void onReleaseAccess() {
		synchronized (ML) {
			// Forgetting past results means the next access period reports every device again.
			ML.searchResults.clear();
		}
	}

	/**
	 * Creates an ANT PLUS Manager
	 * 
	 * CONNECTOR
	 */
	public static ANTChannelManagerDiscovery createAntPlus(Parent parent, int cache, final Handler thread) {
		// The cache value is passed unchanged to the ANT+ discovery configuration, and the other
		// two factories do the same with their own configurations.
		final ANTChannelCfg cfg = ANTChannelCfg.createDiscoveryAntPlus(cache);
		return new ANTChannelManagerDiscovery(cfg, parent, thread);
	}

	/**
	 * Creates an ANT PIONEER Manager
	 * 
	 * CONNECTOR
	 */
	public static ANTChannelManagerDiscovery createAntPioneer(Parent parent, int cache, final Handler thread) {
		final ANTChannelCfg cfg = ANTChannelCfg.createDiscoveryAntPioneer(cache);
		return new ANTChannelManagerDiscovery(cfg, parent, thread);
	}

	/**
	 * Creates an ANT SHIMANO
	 * 
	 * CONNECTOR
	 */
	public static ANTChannelManagerDiscovery createShimano(Parent parent, int cache, final Handler thread) {
		final ANTChannelCfg cfg = ANTChannelCfg.createDiscoveryShim(cache);
		return new ANTChannelManagerDiscovery(cfg, parent, thread);
	}

}
