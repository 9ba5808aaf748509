/*
 * Specialises the channel manager for a link to one device, tracking a DeviceState and at most one
 * pending acknowledged send and reporting both to a Parent. A successful requestAccess sets
 * SEARCHING, each received data message sets TRACKING, RX_FAIL_GO_TO_SEARCH goes back to
 * SEARCHING, and any release sets CLOSED. sendAcknowledgedData stores the caller's cmdId. A later
 * TRANSFER_TX_COMPLETED or TRANSFER_TX_FAILED event, or a release, clears that id and reports the
 * result once. This class's ML is a separate lock from the base class's ML, and it guards
 * deviceState and ackCmdId.
 */
package com.ralrevio.connector.conn.stacks.ant;

import android.os.Handler;

import com.dsi.ant.message.EventCode;
import com.dsi.ant.message.Rssi;
import com.dsi.ant.message.fromant.DataMessage;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.ralrevio.common.log.Logger;

import java.util.Arrays;

/**
 * ANTChannelManager CONNECTED to a single ANT+ device.
 * 
 * <p>
 * CONNECTOR
 */
public final class ANTChannelManagerDevice extends ANTChannelManager {

	/**
	 * Callback methods from within ANTChannelManagerDevice on the provided thread.
	 * 
	 * <p>
	 * CONNECTOR
	 */
	public interface Parent {

		public void onAntReceiveDataMessage(byte[] data);

		public void onDeviceStateChanged(DeviceState state);

		public void onRssiUpdate(int rssi);

		public void onSendAcknowledgedDataResult(Object cmdId, boolean success);
	}

	/**
	 * Only SUCCESS counts as success, and only then is the command id recorded as pending.
	 */
	public enum ANTSendAcknowledgedDataResult {
		SUCCESS, FAIL_NOT_CONNECTED, FAIL_BUSY, CANCELLED;

		public boolean success() {
			return this == SUCCESS;
		}
	}

	public final Logger L;

	/**
	 * This field hides the base ML and is a separate lock object; the base channel is reached only
	 * through getAntChannel.
	 */
	public final MustLock ML = new MustLock();

	public class MustLock {
		public DeviceState deviceState = DeviceState.CLOSED;

		/**
		 * A non-null value means a send has started and its outcome has not been reported yet, and
		 * it blocks further sends.
		 */
		public Object ackCmdId = null;

		private MustLock() {
		}
	}

	public final Parent mParent;

	/**
	 * ANTChannelManager CONNECTED to a single ANT+ device.
	 * 
	 * <p>
	 * CONNECTOR
	 */
	public ANTChannelManagerDevice(final ANTChannelCfg cfg, Parent parent, String logTag, Handler thread) {
		super(cfg, thread);
		mParent = parent;
		L = new Logger("ANTChannelManagerDevice-" + logTag);
	}

	/**
	 * @return the DeviceState of the sensor
	 */
	public DeviceState getDeviceState() {
		synchronized (ML) {
			return ML.deviceState;
		}
	}

	/**
	 * Sends message data to be transmitted as a following message data packet
	 * 
	 * @return the result of starting the send
	 */
	public ANTSendAcknowledgedDataResult sendAcknowledgedData(Object cmdId, byte[] data) {
		synchronized (ML) {
			// Only one acknowledged send may be pending, so a second call returns FAIL_BUSY
			// without touching the channel.
			if (ML.ackCmdId != null) {
				return ANTSendAcknowledgedDataResult.FAIL_BUSY;
			}

			final ANTChannel antChannel = getAntChannel();
			if (antChannel == null) {
				L.e("sendAcknowledgedData", "no channel");
				return ANTSendAcknowledgedDataResult.FAIL_NOT_CONNECTED;
			}

			final ANTSendAcknowledgedDataResult result = antChannel.startSendAcknowledgedData(data);
			L.ve(result.success(), "sendAcknowledgedData", result);
			switch (result) {
			case CANCELLED:
			case FAIL_BUSY:
				return result;
			// Releasing here runs onReleaseAccess, which sets CLOSED. It reports no send failure,
			// because ackCmdId is still null at this point.
			case FAIL_NOT_CONNECTED:
				releaseAccess("sendAcknowledgedData");
				return result;
			case SUCCESS:
				ML.ackCmdId = cmdId;
				return ANTSendAcknowledgedDataResult.SUCCESS;
			default:
				Logger.assert_(result);
				return result;
			}
		}
	}

	/**
	 * Sets the data to be transmitted in the channels message data packet
	 */
	public void setBroadcastData(final byte[] data) {
		final ANTChannel antChannel = getAntChannel();
		if (antChannel == null) {
			L.e("setBroadcastData", "no channel");
			return;
		}

		// A failed broadcast update is treated as a lost link and releases the channel.
		final boolean success = antChannel.setBroadcastData(data);
		L.ve(success, "setBroadcastData", Arrays.toString(data));
		if (!success) {
			releaseAccess("setBroadcastData");
		}
	}

	@Override
	public Logger L() {
		return L;
	}

	@Override
	public void onAntReceiveChannelEvent(final EventCode eventCode) {
		final String tag = "onAntReceiveChannelEventMessage " + eventCode;

		// Only transfer completion, go-to-search and channel-closed events act here, each posted
		// to mThread; other event codes are ignored.
		switch (eventCode) {
		case TRANSFER_TX_COMPLETED:
		case TRANSFER_TX_FAILED:
			final boolean success = eventCode == EventCode.TRANSFER_TX_COMPLETED;
			L.v(">> Thread notify callback in", tag);
			mThread.post(new Runnable() {
				@Override
				public void run() {
					L.v("<< Thread notify callback in", tag);
					final Object cmdId;
					synchronized (ML) {
						// A completion that arrives after a release has cleared the id is logged
						// and dropped, so the parent gets exactly one result per cmdId.
						if (ML.ackCmdId == null) {
							L.e(tag, "no ackCmdId");
							return;
						}
						cmdId = ML.ackCmdId;
						ML.ackCmdId = null;
					}
					mParent.onSendAcknowledgedDataResult(cmdId, success);
				}
			});
			break;
		case RX_FAIL_GO_TO_SEARCH:
			L.i(">> Thread setDeviceState SEARCHING in", tag);
			mThread.post(new Runnable() {
				@Override
				public void run() {
					L.i("<< Thread setDeviceState SEARCHING in", tag);
					setDeviceState(DeviceState.SEARCHING, tag);
				}
			});
			break;

		case CHANNEL_CLOSED:
			L.i(">> Thread releaseAccess in", tag);
			mThread.post(new Runnable() {
				@Override
				public void run() {
					L.i("<< Thread releaseAccess in", tag);
					releaseAccess(tag);
				}
			});
			break;

		}
	}

	@Override
	public void onAntReceiveDataMessage(final DataMessage dataMessage) {
		final String tag = "onAntReceiveDataMessage " + dataMessage.getMessageType();

		mThread.post(new Runnable() {
			@Override
			public void run() {
				final byte[] data = dataMessage.getPayload();

				// TRACKING is set before the payload reaches the parent, so the parent sees the
				// state change first. setDeviceState only reports real transitions.
				setDeviceState(DeviceState.TRACKING, tag);
				mParent.onAntReceiveDataMessage(data);

				// Look for RSSI updates (only DBM measurements are reported)
				final Rssi rssi = extractRssiFromDataMessage(dataMessage);
				// RSSI is forwarded only for dBm measurements and only when extended data is
				// present.
				if (rssi != null && rssi.getMeasurementType() == Rssi.RssiMeasurementType.DBM) {
					mParent.onRssiUpdate(rssi.getRssiValue());
				}
			}
		});
	}

	@Override
	public void onRequestAccess() {
		setDeviceState(DeviceState.SEARCHING, "onRequestAccess");
	}

	@Override
	public void onReleaseAccess() {
		// A pending send is reported as failed. Because the id is cleared first, repeated releases
		// report it only once.
		final Object cmdId;
		synchronized (ML) {
			cmdId = ML.ackCmdId;
			ML.ackCmdId = null;
		}
		setDeviceState(DeviceState.CLOSED, "onReleaseAccess");
		if (cmdId != null) {
			mParent.onSendAcknowledgedDataResult(cmdId, false);
		}
	}

	public final void setDeviceState(DeviceState deviceState, String tag) {
		synchronized (ML) {
			// An unchanged state returns early, so the parent is notified only on transitions, and
			// the notification happens outside the lock.
			if (ML.deviceState == deviceState) {
				return;
			}
			L.d(tag + " setDeviceState", ML.deviceState, "to", deviceState);
			ML.deviceState = deviceState;
		}
		mParent.onDeviceStateChanged(deviceState);
	}
}
