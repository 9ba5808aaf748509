/*
 * Manages one ANT radio channel built from an ANTChannelCfg: it acquires the channel, opens it
 * with the configured channel id, releases it, and turns the ANT library's adapter and channel
 * callbacks into abstract hooks for subclasses. requestAccess acquires the channel through
 * ANTService under the ML lock, opens it, and calls onRequestAccess only if both steps succeed. A
 * failed open, a channel death or an explicit releaseAccess drops the channel and then calls
 * onReleaseAccess. The acquired channel lives in ML.antChannel, and it is read and written only
 * while synchronized on ML. Background scan changes and channel death are posted to mThread, while
 * data messages and channel events reach the subclass hooks directly on the ANT callback thread.
 */
package com.ralrevio.connector.conn.stacks.ant;

import android.content.Context;
import android.os.Handler;

import com.dsi.ant.channel.AntCommandFailedException;
import com.dsi.ant.channel.AntCommandFailureReason;
import com.dsi.ant.channel.BackgroundScanState;
import com.dsi.ant.channel.BurstState;
import com.dsi.ant.channel.EventBufferSettings;
import com.dsi.ant.channel.IAntAdapterEventHandler;
import com.dsi.ant.channel.IAntChannelEventHandler;
import com.dsi.ant.message.ChannelId;
import com.dsi.ant.message.ChannelState;
import com.dsi.ant.message.EventCode;
import com.dsi.ant.message.ExtendedData;
import com.dsi.ant.message.LibConfig;
import com.dsi.ant.message.ResponseCode;
import com.dsi.ant.message.Rssi;
import com.dsi.ant.message.fromant.AcknowledgedDataMessage;
import com.dsi.ant.message.fromant.BroadcastDataMessage;
import com.dsi.ant.message.fromant.BurstTransferDataMessage;
import com.dsi.ant.message.fromant.ChannelEventMessage;
import com.dsi.ant.message.fromant.ChannelResponseMessage;
import com.dsi.ant.message.fromant.ChannelStatusMessage;
import com.dsi.ant.message.fromant.DataMessage;
import com.dsi.ant.message.fromant.MessageFromAntType;
import com.dsi.ant.message.fromhost.MessageFromHostType;
import com.dsi.ant.message.ipc.AntMessageParcel;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.Log;
import com.ralrevio.common.log.LogCounter;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.util.ant.ANTChecker;

/**
 * Channel that can be used to search for devices or connect to a single device.
 * 
 * CONNECTOR/BKGND
 */
public abstract class ANTChannelManager {

	/**
	 * Holder whose fields are only touched while synchronized on the ML instance, so the holder is
	 * both the lock and the guarded state.
	 */
	public static class MustLock {
		public ANTChannel antChannel;

		private MustLock() {
		}
	}

	public final MustLock ML = new MustLock();

	// ///////////////////////////////////////////////////////////////////////////////////////////////
	// TO BE OVERRIDDEN
	// ///////////////////////////////////////////////////////////////////////////////////////////////

	public abstract Logger L();

	/**
	 * Called directly from the channel event handler for every CHANNEL_EVENT, not posted to
	 * mThread, so implementations post any work that needs the handler thread.
	 */
	public abstract void onAntReceiveChannelEvent(EventCode eventCode);

	/**
	 * Called directly on the ANT callback thread for broadcast, acknowledged and burst data
	 * messages.
	 */
	public abstract void onAntReceiveDataMessage(DataMessage dataMessage);

	/**
	 * ANT service responded with ANTChannel
	 * 
	 * CONNECTOR/BKGND
	 */
	public abstract void onRequestAccess();

	/**
	 * releaseAccess() called.
	 * 
	 * CONNECTOR/BKGND
	 */
	public abstract void onReleaseAccess();

	// ///////////////////////////////////////////////////////////////////////////////////////////

	public final ANTChannelCfg mANTChannelCfg;

	/**
	 * Handler that background scan changes and channel-death releases are posted to, so those
	 * steps run one at a time on its thread.
	 */
	public final Handler mThread;

	/**
	 * Counts RX_FAIL channel events, which are counted here and not logged one by one.
	 */
	public final LogCounter mRxFailCounter;

	/**
	 * Counts CHANNEL_COLLISION channel events, which are likewise counted and not logged
	 * individually.
	 */
	public final LogCounter mCollisionCounter;

	public ANTChannelManager(ANTChannelCfg cfg, Handler thread) {
		mANTChannelCfg = cfg;
		mThread = thread;

		final ANTNetworkType network_type = cfg.getANTNetworkType();
		final ChannelId channelId = cfg.getChannelId();
		// Counter names take the form "ANTChannelManager:<network>:<deviceNumber>:<deviceType>",
		// with ":RX_FAIL" or ":COLLISION" appended.
		final String base = "ANTChannelManager:" + network_type + ":" + channelId.getDeviceNumber() + ":"
				+ channelId.getDeviceType();
		mRxFailCounter = new LogCounter(base + ":RX_FAIL", 50);
		mCollisionCounter = new LogCounter(base + ":COLLISION", 50);
	}

	/**
	 * Release access to ANT.
	 * 
	 * CONNECTOR/BKGND
	 */
	public void releaseAccess() {
		// The empty prefix makes the log tag " releaseAccess".
		releaseAccess(""); // no prefix
	}

	/**
	 * @return true if this ANTChannel has access to ANT now
	 * 
	 *         CONNECTOR/BKGND
	 */
	public boolean requestAccess(Context context) {
		final long start_ms = TimePeriod.upTimeMs();

		boolean success = false;

		synchronized (ML) {

			// A second request while a channel is held reports success, but it does not reopen the
			// channel or call onRequestAccess again.
			if (ML.antChannel != null) {
				L().e("requestAccess", "already requested");
				return true;
			}

			final ANTChecker.ANTStatus antStatus = ANTChecker.checkStatus(context);

			if (antStatus != ANTChecker.ANTStatus.SUPPORTED) {
				L().e("requestAccess", "not supported", antStatus);
				return false;
			}

			L().i("requestAccess");

			// Both handlers are registered here, so callbacks can arrive as soon as the channel
			// exists, even before it is opened.
			ML.antChannel = ANTService.acquireChannel(context, mANTChannelCfg, mAdapterEventReceiver, mChannelEventReceiver);

			if (ML.antChannel == null) {
				L().e("requestAccess", "acquireChannel FAILED");
				return false;
			}

			// assume will succeed...
			// we will close if needed after the ANTService throws a RemoteException

			success = openChannel("requestAccess");

			L().ie(success, "requestAccess", "took", TimePeriod.upTimeElapsedMs(start_ms), "ms");
		}

		// The hook runs outside the lock and only after a successful open.
		if (success) {
			onRequestAccess();
		}

		return success;
	}

	/**
	 * @return the ANTChannel if we were able to gain a channel, return null... will be null until acquireChannel is called the first time.
	 */
	public ANTChannel getAntChannel() {
		synchronized (ML) {
			return ML.antChannel;
		}
	}

	public final IAntAdapterEventHandler mAdapterEventReceiver = new IAntAdapterEventHandler() {

		@Override
		public void onBurstStateChange(final BurstState burstState) {
			L().w("onBurstStateChange unexpected", burstState);
		}

		@Override
		public void onBackgroundScanStateChange(final BackgroundScanState backgroundScanState) {
			// A null state is dropped here, so onAntBackgroundScanStateChange never receives null
			// from this path.
			if (backgroundScanState == null) {
				return;
			}

			mThread.post(new Runnable() {
				@Override
				public void run() {
					onAntBackgroundScanStateChange(backgroundScanState);
				}
			});
		}

		@Override
		public void onEventBufferSettingsChange(EventBufferSettings eventBufferSettings) {
			L().v("<< ANT onEventBufferSettingsChange pre", eventBufferSettings);
		}

		@Override
		public void onLibConfigChange(LibConfig libConfig) {
			L().v("<< ANT onLibConfigChange pre", libConfig);
		}
	};

	public final IAntChannelEventHandler mChannelEventReceiver = new IAntChannelEventHandler() {

		@Override
		public void onReceiveMessage(MessageFromAntType messageType, AntMessageParcel messageContent) {
			if (messageType == null || messageContent == null) {
				return;
			}
			
			// Message types not listed here are ignored without logging.
			switch (messageType) {
			case BROADCAST_DATA:
				onAntReceiveDataMessage(new BroadcastDataMessage(messageContent));
				break;
			
			case ACKNOWLEDGED_DATA:
				L().v("<< ANT onReceiveMessage ACKNOWLEDGED_DATA");
				onAntReceiveDataMessage(new AcknowledgedDataMessage(messageContent));
				break;
			
			case BURST_TRANSFER_DATA:
				L().v("<< ANT onReceiveMessage BURST_TRANSFER_DATA");
				onAntReceiveDataMessage(new BurstTransferDataMessage(messageContent));
				break;
			
			case CHANNEL_EVENT:
				final ChannelEventMessage channelEventMessage = new ChannelEventMessage(messageContent);
				final EventCode eventCode = channelEventMessage.getEventCode();
				// This inner switch only logs or counts. After it, every event code, including
				// RX_FAIL and CHANNEL_COLLISION, is passed to onAntReceiveChannelEvent.
				switch (eventCode) {
				case RX_SEARCH_TIMEOUT:
				case TX:
				case TRANSFER_RX_FAILED:
				case TRANSFER_TX_COMPLETED:
				case TRANSFER_TX_FAILED:
				case CHANNEL_CLOSED:
				case RX_FAIL_GO_TO_SEARCH:
				case TRANSFER_TX_START:
				case UNKNOWN:
					L().v("<< ANT onReceiveMessage CHANNEL_EVENT", eventCode);
					break;
				case RX_FAIL:
					mRxFailCounter.increment();
					break;
				case CHANNEL_COLLISION:
					mCollisionCounter.increment();
					break;
				}
				onAntReceiveChannelEvent(eventCode);
				break;
			
			// Channel status is only logged and is not forwarded to subclasses.
			case CHANNEL_STATUS:
				final ChannelStatusMessage channelStatusMessage = new ChannelStatusMessage(messageContent);
				final ChannelState channelState = channelStatusMessage.getChannelState();
				L().v("<< ANT ChannelStatusMessage", channelState);
				break;
			}
		}

		@Override
		public void onChannelDeath() {
			L().v("<< onChannelDeath pre");
			// The release is posted instead of run inline, so it runs on mThread like the other
			// posted lifecycle work.
			mThread.post(new Runnable() {
				@Override
				public void run() {
					L().v("<< onChannelDeath post");
					ANTChannelManager.this.releaseAccess("onAntChannelDeath");
				}
			});
		}
	};

	/**
	 * Release access prefixed with caller tag
	 */
	public final void releaseAccess(String prefix) {
		final String tag = prefix + " releaseAccess";

		synchronized (ML) {

			// Releasing is idempotent for the channel: a second call only logs. onReleaseAccess
			// still runs on every call, so subclasses must tolerate repeated calls.
			if (ML.antChannel != null) {
				L().i(tag);
				ML.antChannel.release();
				ML.antChannel = null;
			} else {
				L().v(tag, "already released");
			}
		}

		onReleaseAccess();
	}

	/**
	 * If no background scan is configured or in progress,
	 * open the channel with the configured id
	 */
	public final void onAntBackgroundScanStateChange(BackgroundScanState state) {
		// Managers with a non-background configuration ignore scan state changes completely.
		if (!mANTChannelCfg.isBackground()) {
			// not searching for bkgd devices - NOP
			return;
		}

		final String tag = "onAntBackgroundScanStateChange " + toHrString(state);

		// The channel opens only once the scan is neither configured nor in progress. For example,
		// a state shown as "NONE" by toHrString leads to openChannel.
		if (state.isConfigured() || state.isInProgress()) {
			L().v(tag, "bg scan in progress, ignore");
			return;
		}

		L().i(tag);

		openChannel(tag);
	}

	/**
	 * Open a channel given the currently configured ANTChannelId
	 *
	 * @return false if we were unable to open the channel
	 */
	public final boolean openChannel(String tag) {
		tag += " openChannel";

		final ANTChannel antChannel = getAntChannel();
		if (antChannel == null) {
			L().e("openChannel no channel");
			return false;
		}

		// SUCCESS returns true. BACKGROUND_SCAN_IN_USE returns true for background configs, which
		// open later through onAntBackgroundScanStateChange, and otherwise releases and returns
		// false. COMMAND_FAILED and REMOTE_EXCEPTION release and return false.
		final ANTChannel.ANTChannelOpenResult openResult = antChannel.open(mANTChannelCfg.getChannelId());
		switch (openResult) {
		case SUCCESS:
			L().i(tag, "open", openResult);
			return true;
		case BACKGROUND_SCAN_IN_USE:
			if (mANTChannelCfg.isBackground()) {
				L().w(tag, "open", openResult);
			} else {
				L().e(tag, "open", openResult, "unexpected");
				releaseAccess(tag);
				return false;
			}
			return true;
		case COMMAND_FAILED:
		case REMOTE_EXCEPTION:
			L().e(tag, "open", openResult);
			releaseAccess(tag);
			return false;
		default:
			// Any other result returns false without releasing the channel.
			Log.assert_(openResult);
			return false;
		}
	}

	/**
	 * Formats the exception as "<attempted type> <reason>". The response code is appended only
	 * when the reason is CHANNEL_RESPONSE, and it reads "null" if there is no response message.
	 */
	public static String toHrString(AntCommandFailedException acfe) {
		final MessageFromHostType attemptedMessageType = acfe.getAttemptedMessageType();
		final AntCommandFailureReason failureReason = acfe.getFailureReason();
		if (failureReason == AntCommandFailureReason.CHANNEL_RESPONSE) {
			ChannelResponseMessage responseMessage = acfe.getResponseMessage();
			final ResponseCode responseCode = (responseMessage != null) ? responseMessage.getResponseCode() : null;
			return attemptedMessageType + " " + failureReason + " " + responseCode;
		} else {
			return attemptedMessageType + " " + failureReason;
		}
	}

	// ////////////////////////////////////////////////////////////////////////////////////////////
	// UTILS
	// ////////////////////////////////////////////////////////////////////////////////////////////

	public static String toHrString(BackgroundScanState backgroundScanState) {
		// In-progress takes precedence over configured, so a state that is both prints "PROGRESS".
		if (backgroundScanState == null) {
			return "null";
		} else if (backgroundScanState.isInProgress()) {
			return "PROGRESS";
		} else if (backgroundScanState.isConfigured()) {
			return "CFG";
		} else {
			return "NONE";
		}
	}

	// ////////////////////////////////////////////////////////////////////////////////////////////
	// UTILS
	// ////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * @return The rssi received in the extended data, null if there isn't any
	 */
	@SuppressWarnings("deprecation")
	public static Rssi extractRssiFromDataMessage(DataMessage dataMessage) {
		// Returns null when the message has no extended data or the extended data object is
		// absent.
		if (!dataMessage.hasExtendedData()) {
			return null;
		}
		ExtendedData extendedData = dataMessage.getExtendedData();
		if (extendedData == null) {
			return null;
		}
		return extendedData.getRssi();
	}

	public ANTNetworkType getANTNetworkType() {
		return mANTChannelCfg.getANTNetworkType();
	}

}
