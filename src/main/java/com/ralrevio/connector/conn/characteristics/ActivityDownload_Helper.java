/*
 * Downloads stored activity summaries and full activity records from a connected device, using a
 * small state machine over a control point. processPacket turns incoming replies and streamed part
 * packets into events for handleEvent. handleEvent reads the current state from ML and passes the
 * event to one handler per state. The handlers send requests, collect numbered parts into
 * SummaryHelper or ActivityListHelper buffers, and decode those buffers when the end event
 * arrives. Every state change goes through setState under the ML lock, and returning to READY
 * stops the timeout poller and drops both helpers. Replies to current-summary, stop, erase, abort
 * and set-time requests go straight to listeners from processPacket and never change the download
 * state.
 */
package com.ralrevio.connector.conn.characteristics;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.threading.RunPoller;
import com.ralrevio.common.util.PairNonNull;
import com.ralrevio.connector.capabilities.ActivityDownload;
import com.ralrevio.connector.capabilities.ActivityDownload.Activity;
import com.ralrevio.connector.capabilities.ActivityDownload.ActivityCloseReason;
import com.ralrevio.connector.capabilities.ActivityDownload.ActivityDownloadResult;
import com.ralrevio.connector.capabilities.ActivityDownload.ActivitySaveState;
import com.ralrevio.connector.capabilities.ActivityDownload.ActivitySummary;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.txcp.TXCPE_ActivityEndedPacket;
import com.ralrevio.connector.packets.txcp.TXCPE_ActivityPartPacket;
import com.ralrevio.connector.packets.txcp.TXCPE_ActivityStartedPacket;
import com.ralrevio.connector.packets.txcp.TXCPE_SummariesPartPacket;
import com.ralrevio.connector.packets.txcp.TXCPR_AbortOperationPacket;
import com.ralrevio.connector.packets.txcp.TXCPR_EraseActivitiesPacket;
import com.ralrevio.connector.packets.txcp.TXCPR_GetActivityPacket;
import com.ralrevio.connector.packets.txcp.TXCPR_GetCurrentSummaryPacket;
import com.ralrevio.connector.packets.txcp.TXCPR_GetSummariesPacket;
import com.ralrevio.connector.packets.txcp.TXCPR_SetDeviceTimePacket;
import com.ralrevio.connector.packets.txcp.TXCPR_StopActivityPacket;
import com.ralrevio.connector.packets.txcp.TXCP_Activity;
import com.ralrevio.connector.packets.txcp.TXCP_Summary;
import com.ralrevio.connector.util.Features;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

public class ActivityDownload_Helper extends ControlPointHelper implements Capability {

	public static final Logger L = new Logger("ActivityDownload_Helper");

	// ---------------------------------------------------------------------------------------------

	// No listener type is available to dispatch to, so callbacks fail for any registered entry
	@NonNull
	public final CopyOnWriteArraySet mActivityDownloadListeners = new CopyOnWriteArraySet<>();

	// ---------------------------------------------------------------------------------------------

	@Override
	public void processPacket(@NonNull Packet packet) {
		// Routes each packet by its type code and casts it to the packet class that this code is
		// expected to carry. Replies to get-activity (120) and get-summaries (121) and both part
		// streams enter the state machine. All other handled types notify listeners or log
		// directly. Unknown types fall to the default branch and are dropped.
		switch (packet.getPacketType()) {
		case 126: {
			// On success the device's summary is also cached in ML.currentSummary before listeners
			// hear of it.
			TXCPR_GetCurrentSummaryPacket gcsp = (TXCPR_GetCurrentSummaryPacket) packet;
			if (gcsp.success()) {
				ML.currentSummary = gcsp.getSummary();
				notifyGetCurrentSummary(true, ML.currentSummary);
			} else {
				notifyGetCurrentSummary(false, null);
			}
			break;
		}
		case 122: {
			TXCPR_StopActivityPacket sap = (TXCPR_StopActivityPacket) packet;
			if (sap.success()) {
				// A successful stop clears the cached current summary, since that activity is no
				// longer running.
				ML.currentSummary = null;
				notifyStopCurrentActivity(true, sap.getSummary());
			} else {
				notifyStopCurrentActivity(false, null);
			}
			break;
		}
		case 120: {
			// The reply packet itself becomes args[0], which handleEvent_WAIT_ACTIVITY_HEADER
			// casts back to TXCPR_GetActivityPacket.
			handleEvent(EVENT_REPLY_GET_ACTIVITY_RCVD, packet);
			break;
		}
		case 121: {
			handleEvent(EVENT_REPLY_GET_SUMMARIES_RCVD, packet);
			break;
		}
		case 117: {
			boolean success = ((TXCPR_AbortOperationPacket) packet).success();
			notifyAbort(success);
			break;
		}
		case 119: {
			boolean success = ((TXCPR_EraseActivitiesPacket) packet).success();
			notifyEraseActivities(success);
			break;
		}
		case 134: {
			TXCPR_SetDeviceTimePacket sdtp = (TXCPR_SetDeviceTimePacket) packet;
			// Only logs the outcome, as info on success and as an error on failure; no listener is
			// told.
			L.ie(sdtp.success(), sdtp);
			break;
		}
		case 136: {
			TXCPE_SummariesPartPacket summaryPartPacket = (TXCPE_SummariesPartPacket) packet;
			// The sequence number travels as a boxed Integer in args[0], and the body handlers
			// check it against the value they expect next.
			int sequenceNumber = summaryPartPacket.getSequenceNumber();
			byte[] data = summaryPartPacket.getData();
			// A part packet with null data marks the end of the summaries stream rather than an
			// empty part.
			if (data != null) {
				handleEvent(EVENT_EVT_SUMMARIES_PART_RCVD, sequenceNumber, data);
			} else {
				handleEvent(EVENT_EVT_SUMMARIES_END_RCVD);
			}
			break;
		}
		case 135: {
			TXCPE_ActivityPartPacket activityPartPacket = (TXCPE_ActivityPartPacket) packet;
			int sequenceNumber = activityPartPacket.getSequenceNumber();
			byte[] data = activityPartPacket.getData();
			// As with summaries, null data means the activity stream is finished, so the activity
			// gets built and decoded.
			if (data != null) {
				handleEvent(EVENT_EVT_ACTIVITY_PART_RCVD, sequenceNumber, data);
			} else {
				handleEvent(EVENT_EVT_ACTIVITY_END_RCVD);
			}
			break;
		}
		case 138: {
			TXCPE_ActivityStartedPacket asp = (TXCPE_ActivityStartedPacket) packet;
			ActivityDownload.ActivitySummary summary = asp.getSummary();
			notifyActivityStarted(summary);
			break;
		}
		case 139: {
			TXCPE_ActivityEndedPacket aep = (TXCPE_ActivityEndedPacket) packet;
			notifyActivityEnded(aep.getStartTime(), aep.getActivityCloseReason(), aep.getActivitySaveState());
			break;
		}
		default:
			break;
		}
	}

	// ---------------------------------------------------------------------------------------------

	public ActivityDownload_Helper(Observer observer, BTLECharacteristic.Type type) {
		// The observer and characteristic type go to ControlPointHelper; the download state starts
		// at READY through MustLock's initializer.
		super(observer, type);
	}

	@Override
	public void clearListeners() {
		// Only empties the listener set; an active download keeps running, and its later notify
		// calls return early because no listeners remain.
		mActivityDownloadListeners.clear();
	}

	@Override
	public void onDeviceConnected() {
		super.onDeviceConnected();
		// The capability is registered only when feature flag 2 is enabled and the observer
		// reports one specific product type; other devices still get the clock set below.
		if (Features.isEnabled(2) && (getObserver().getProductType() == ProductType.WAHOO_TICKR_X)) {
			registerCapability(CapabilityType.ActivityDownload);
		}
		// Every connection sets the device clock to the phone's current time. The reply (type 134)
		// is only logged.
		sendSetDeviceTime(TimeInstant.now());
	}

	@Override
	public void onDeviceNotConnected() {
		super.onDeviceNotConnected();
		// The event is ignored in READY. In any wait state it fails the pending request with
		// CONNECTION_ERROR and returns to READY.
		handleEvent(EVENT_CONNECTION_LOST);
	}

	// ---------------------------------------------------------------------------------------------

	public class ActivityListHelper {

		/**
		 * Holds one ActivityHelper per requested summary in request order. The head of the list is
		 * always the activity being downloaded, and finished entries are removed from the front by
		 * popHelper.
		 */
		@NonNull
		public final List<ActivityHelper> helpers = new ArrayList<>();

		/**
		 * Fixed at construction, so progress can count finished activities as initialCount minus
		 * the entries left in helpers.
		 */
		public final int initialCount;

		/**
		 * The summaries are expected to be non-empty; handleEvent_READY rejects an empty list
		 * before building this helper.
		 */
		public ActivityListHelper(@NonNull Collection<ActivityDownload.ActivitySummary> summaries) {
			for (ActivityDownload.ActivitySummary summary : summaries) {
				helpers.add(new ActivityHelper(summary));
			}
			initialCount = helpers.size();
		}

		/**
		 * Returns the head activity's percent as first and the overall percent as second. Each
		 * activity gets an equal integer share of 100. Example: 3 activities with 2 left and the
		 * head at 50% gives share 33, completed 1, current 50*33/100 = 16, overall 33+16 = 49, so
		 * the result is (50, 49). The empty check comes first, which also keeps initialCount
		 * non-zero at the division.
		 */
		@NonNull
		public PairNonNull<Integer, Integer> progress() {
			if (helpers.isEmpty()) {
				return new PairNonNull<Integer, Integer>(100, 100);
			}

			int remaining = helpers.size();
			int completed = initialCount - remaining;

			int progressPerActivity = 100 / initialCount;

			int currentProgress = helpers.get(0).progress() * progressPerActivity / 100;

			int progress = (completed * progressPerActivity) + currentProgress;

			return new PairNonNull<Integer, Integer>(helpers.get(0).progress(), progress);
		}

		/**
		 * Throws IndexOutOfBoundsException if every activity has been popped, so callers check
		 * isDone first after a pop.
		 */
		@NonNull
		public ActivityHelper currentHelper() {
			return helpers.get(0);
		}

		@NonNull
		public ActivityDownload.ActivitySummary currentSummary() {
			return currentHelper().summary;
		}

		public boolean isDone() {
			return helpers.size() == 0;
		}

		/**
		 * Fails every activity still in the list, including the one in progress, with the same
		 * result, one listener notification per summary.
		 */
		public void notifyGetActivityFailed(@NonNull ActivityDownload.ActivityDownloadResult result) {
			for (ActivityHelper activityHelper : helpers) {
				ActivityDownload_Helper.this.notifyGetActivityFailed(activityHelper.summary, result);
			}
		}

		/**
		 * Removes and returns the head entry, so the next summary becomes current. After the last
		 * pop isDone is true and progress reports (100, 100).
		 */
		@NonNull
		public ActivityHelper popHelper() {
			ActivityHelper currentHelper = helpers.get(0);
			helpers.remove(0);
			return currentHelper;
		}
	}

	// ---------------------------------------------------------------------------------------------

	public static class ActivityHelper {

		/**
		 * Its start time is compared with the device's get-activity reply to confirm the device is
		 * sending the activity that was asked for.
		 */
		@NonNull
		public final ActivityDownload.ActivitySummary summary;

		@NonNull
		public final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

		/**
		 * Starts at 0 and wraps from 255 back to 0 after each accepted part.
		 */
		public int nextExpectedSequenceNumber;

		/**
		 * Set from the size field of the get-activity reply; stays 0 until that reply is accepted.
		 */
		public long totalBytes;

		public ActivityHelper(@NonNull ActivityDownload.ActivitySummary summary) {
			this.summary = summary;
		}

		@Nullable
		public ActivityDownload.Activity build() {
			// Decodes all collected part bytes in one pass. A null result is reported as
			// DECODING_ERROR for this activity only.
			byte[] activityBytes = buffer.toByteArray();
			return TXCP_Activity.decode(summary, activityBytes);
		}

		public int progress() {
			// Returns 0 before the header has given a size, which also avoids dividing by zero.
			// Example: 500 bytes buffered of 2000 gives 500*100/2000 = 25.
			if (totalBytes == 0) {
				return 0;
			}
			return (int) ((buffer.size() * 100) / totalBytes);
		}

		public void write(@NonNull byte[] bytes) {
			// ByteArrayOutputStream inherits the checked IOException from OutputStream.write, but
			// writing to memory does not throw it, so it is rethrown as an AssertionError.
			try {
				buffer.write(bytes);
			} catch (IOException e) {
				throw new AssertionError(e.getMessage());
			}
		}
	}

	// ---------------------------------------------------------------------------------------------

	public static class SummaryHelper {

		/**
		 * Collects the raw bytes of every summaries part in arrival order until the end event
		 * triggers build.
		 */
		@NonNull
		public final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

		public int nextExpectedSequenceNumber;

		/**
		 * The summary count taken from the get-summaries reply, used only as the divisor for
		 * progress.
		 */
		public final int totalToGet;

		/**
		 * Counts parts written, not summaries decoded; it is the numerator for progress.
		 */
		public int writeCount;

		public SummaryHelper(int totalToGet) {
			this.totalToGet = totalToGet;
		}

		/**
		 * Example: totalToGet 4 after one part gives 1*100/4 = 25.
		 */
		public int progress() {
			return (writeCount * 100) / totalToGet;
		}

		public void write(@NonNull byte[] bytes) {
			try {
				buffer.write(bytes);
			} catch (IOException e) {
				throw new AssertionError(e.getMessage());
			}
			// Counted only after the bytes are buffered, so a part that throws does not raise
			// progress.
			++writeCount;
		}

		/** @return null on error */
		@Nullable
		public final List<ActivityDownload.ActivitySummary> build() {
			List<ActivityDownload.ActivitySummary> summaries = new ArrayList<>();

			byte[] bytes = buffer.toByteArray();

			Decoder decoder = new Decoder(bytes);

			// The remaining byte count must be a multiple of 14 here and again after every decode,
			// or the whole build returns null. Example: 28 bytes allow two decodes; 30 bytes fail
			// before any decode.
			if ((decoder.remaining() % 14) != 0) {
				L.e("build invalid number of bytes", decoder.remaining());
				return null;
			}

			while (decoder.remaining() > 0) {
				// Reads the next summary from the shared decoder, which advances through the
				// buffer. The same leading 0 argument is passed for every record.
				ActivityDownload.ActivitySummary summary = TXCP_Summary.decodeSessionSummaryInfo(0, decoder);

				if (summary != null) {
					L.i("build", summary);
					summaries.add(summary);
				} else {
					L.e("build decodeSessionSummaryInfo FAILED");
					// A single record that fails to decode discards the whole list, and the caller
					// reports DECODING_ERROR.
					return null;
				}

				if ((decoder.remaining() % 14) != 0) {
					L.e("build invalid number of bytes", decoder.remaining());
					return null;
				}
			}

			// Sort oldest first
			Collections.sort(summaries, new Comparator<ActivityDownload.ActivitySummary>() {
				// Orders summaries by start time in milliseconds, oldest first. Explicit
				// comparisons are used instead of subtraction, so long differences cannot overflow
				// an int result. Equal start times compare as 0.
				@Override
				public int compare(ActivityDownload.ActivitySummary s1, ActivityDownload.ActivitySummary s2) {
					long st1 = s1.getStartTime().asMs();
					long st2 = s2.getStartTime().asMs();
					if (st1 > st2)
						return 1;
					else if (st1 == st2)
						return 0;
					else
						return -1;
				}
			});

			return summaries;
		}
	}

	// ---------------------------------------------------------------------------------------------

	private static final int EVENT_CONNECTION_LOST = 0x00;
	/**
	 * Event codes for handleEvent. The RCVD events come from processPacket, TIMEOUT comes from the
	 * poller, and the CMD events carry caller requests; CMD_GET_ACTIVITIES expects a List of
	 * summaries in args[0].
	 */
	private static final int EVENT_EVT_ACTIVITY_PART_RCVD = 0x01;
	private static final int EVENT_EVT_ACTIVITY_END_RCVD = 0x02;
	private static final int EVENT_REPLY_GET_ACTIVITY_RCVD = 0x03;
	private static final int EVENT_EVT_SUMMARIES_PART_RCVD = 0x04;
	private static final int EVENT_EVT_SUMMARIES_END_RCVD = 0x05;
	private static final int EVENT_REPLY_GET_SUMMARIES_RCVD = 0x06;
	private static final int EVENT_TIMEOUT = 0x07;
	private static final int EVENT_CMD_ABORT = 0x08;
	private static final int EVENT_CMD_GET_ACTIVITIES_RCVD = 0x09;
	private static final int EVENT_CMD_GET_SUMMARIES_RCVD = 0x0A;

	// ---------------------------------------------------------------------------------------------

	public static class MustLock {
		/**
		 * Every field of this class is read and written while holding the lock on the ML instance.
		 * state drives handleEvent, and at most one of the two helpers is in use in a given wait
		 * state.
		 */
		public int state = State.READY;

		@Nullable
		public ActivityDownload.ActivitySummary currentSummary;

		@Nullable
		public ActivityListHelper activityHelper;

		@Nullable
		public SummaryHelper summaryHelper;

		private MustLock() {
		}
	}

	// ---------------------------------------------------------------------------------------------

	@NonNull
	public final MustLock ML = new MustLock();

	/**
	 * Posts EVENT_TIMEOUT from its runnable. The poller is restarted when the state machine leaves
	 * READY and on each accepted part, and stopped on return to READY.
	 */
	public final RunPoller mPoller = RunPoller.main(1000, "ActivityDownload_Helper", new Runnable() {
		@Override
		public void run() {
			handleEvent(EVENT_TIMEOUT);
		}
	});

	// ---------------------------------------------------------------------------------------------

	public final int getState() {
		// Reads under the ML lock so a state written by setState on another thread is seen.
		synchronized (ML) {
			return ML.state;
		}
	}

	// ---------------------------------------------------------------------------------------------

	public final boolean requestExclusiveMode(boolean retry) {
		// Always grants, whatever retry is, so the get-summaries command in READY always proceeds.
		return true;
	}

	public final boolean releaseExclusiveMode(boolean retry) {
		return true;
	}

	/**
	 * Each notify method logs first, returns at once when no listener is registered, and otherwise
	 * posts a Runnable to mCallbackHandler. That Runnable calls every listener on the handler's
	 * thread, outside the ML lock that the state handlers hold.
	 */
	public final void notifyGetSummariesFailed(@NonNull final ActivityDownload.ActivityDownloadResult result) {
		L.e("notifyGetSummariesFailed", result);
		
		if (mActivityDownloadListeners.isEmpty())
			return;
		
		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				// The copy-on-write iterator walks a snapshot taken when the Runnable runs, so
				// listeners added or removed during dispatch do not disturb the loop.
				Iterator iterator = mActivityDownloadListeners.iterator();
				while (iterator.hasNext()) {
					((ActivityDownload.Listener) iterator.next()).onDownloadSummariesFailed(result);
				}
			}
		});
	}

	/**
	 * Progress values come from SummaryHelper.progress, plus the fixed values 0 at request, 1 at
	 * header and 100 at completion.
	 */
	public final void notifyGetSummariesProgress(final int percent) {
		L.v("notifyGetSummariesProgress", percent);
		
		if (mActivityDownloadListeners.isEmpty())
			return;
		
		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				Iterator iterator = mActivityDownloadListeners.iterator();
				while (iterator.hasNext()) {
					((ActivityDownload.Listener) iterator.next()).onDownloadSummariesProgress(percent);
				}
			}
		});
	}

	public final void notifyGetSummaries(@NonNull final List<ActivityDownload.ActivitySummary> summaries) {
		L.i("notifyGetSummaries", summaries.size());
		
		if (mActivityDownloadListeners.isEmpty())
			return;
		
		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				Iterator iterator = mActivityDownloadListeners.iterator();
				while (iterator.hasNext()) {
					((ActivityDownload.Listener) iterator.next()).onDownloadSummaries(summaries);
				}
			}
		});
	}

	/**
	 * Called once per summary, either through ActivityListHelper for every remaining activity or
	 * directly for one activity that failed to decode.
	 */
	public final void notifyGetActivityFailed(@NonNull final ActivityDownload.ActivitySummary summary, @NonNull final ActivityDownload.ActivityDownloadResult result) {
		L.e("notifyGetActivityFailed", summary, result);
		
		if (mActivityDownloadListeners.isEmpty())
			return;
		
		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				Iterator iterator = mActivityDownloadListeners.iterator();
				while (iterator.hasNext()) {
					((ActivityDownload.Listener) iterator.next()).onDownloadActivityFailed(summary, result);
				}
			}
		});
	}

	/**
	 * first is the current activity's percent and second the overall percent, as produced by
	 * ActivityListHelper.progress.
	 */
	public final void notifyDownloadActivityProgress(@NonNull final ActivityDownload.ActivitySummary summary, @NonNull final PairNonNull<Integer, Integer> progress) {
		if (mActivityDownloadListeners.isEmpty())
			return;
		
		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				Iterator iterator = mActivityDownloadListeners.iterator();
				while (iterator.hasNext()) {
					((ActivityDownload.Listener) iterator.next()).onDownloadActivityProgress(summary, progress.first.intValue(), progress.second.intValue());
				}
			}
		});
	}

	public final void notifyDownloadActivity(@NonNull final ActivityDownload.ActivitySummary summary, @NonNull final ActivityDownload.Activity activity) {
		L.i("notifyDownloadActivity", activity);
		
		if (mActivityDownloadListeners.isEmpty())
			return;
		
		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				Iterator iterator = mActivityDownloadListeners.iterator();
				while (iterator.hasNext()) {
					((ActivityDownload.Listener) iterator.next()).onDownloadActivity(summary, activity);
				}
			}
		});
	}

	public final void notifyGetCurrentSummary(final boolean success, @Nullable final ActivityDownload.ActivitySummary summary) {
		L.ie(success, "notifyGetCurrentSummary", success, summary);
		
		if (mActivityDownloadListeners.isEmpty())
			return;
		
		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				Iterator iterator = mActivityDownloadListeners.iterator();
				while (iterator.hasNext()) {
					((ActivityDownload.Listener) iterator.next()).onGetCurrentSummary(success, summary);
				}
			}
		});
	}

	public final void notifyStopCurrentActivity(final boolean success, final ActivityDownload.ActivitySummary summary) {
		L.ie(success, "notifyStopCurrentActivity", success, summary);
		
		if (mActivityDownloadListeners.isEmpty())
			return;
		
		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				Iterator iterator = mActivityDownloadListeners.iterator();
				while (iterator.hasNext()) {
					((ActivityDownload.Listener) iterator.next()).onStopCurrentActivity(success, summary);
				}
			}
		});
	}

	public final void notifyActivityEnded(final TimeInstant startTime, final ActivityDownload.ActivityCloseReason reason, final ActivityDownload.ActivitySaveState state) {
		L.i("notifyActivityEnded", startTime, reason, state);
		
		if (mActivityDownloadListeners.isEmpty())
			return;
		
		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				Iterator iterator = mActivityDownloadListeners.iterator();
				while (iterator.hasNext()) {
					((ActivityDownload.Listener) iterator.next()).onActivityEnded(startTime, reason, state);
				}
			}
		});
	}

	public final void notifyActivityStarted(final ActivityDownload.ActivitySummary summary) {
		L.i("notifyActivityStarted", summary);
		
		if (mActivityDownloadListeners.isEmpty())
			return;
		
		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				Iterator iterator = mActivityDownloadListeners.iterator();
				while (iterator.hasNext()) {
					((ActivityDownload.Listener) iterator.next()).onActivityStarted(summary);
				}
			}
		});
	}

	public final void notifyEraseActivities(final boolean success) {
		L.ie(success, "notifyEraseActivities", success);
		
		if (mActivityDownloadListeners.isEmpty())
			return;
		
		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				Iterator iterator = mActivityDownloadListeners.iterator();
				while (iterator.hasNext()) {
					((ActivityDownload.Listener) iterator.next()).onEraseActivities(success);
				}
			}
		});
	}

	public final void notifyAbort(final boolean success) {
		L.ie(success, "notifyAbort", success);
		
		if (mActivityDownloadListeners.isEmpty())
			return;
		
		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				Iterator iterator = mActivityDownloadListeners.iterator();
				while (iterator.hasNext()) {
					((ActivityDownload.Listener) iterator.next()).onCancelDownload(success);
				}
			}
		});
	}

	// ---------------------------------------------------------------------------------------------

	/** Move to initial READY state */
	@NonNull
	public final ActivityDownload.ActivityDownloadResult goto_READY(final ActivityDownload.ActivityDownloadResult result) {
		// Calls setState(READY), which stops the poller and drops the helpers. Failure paths must
		// notify through ML.activityHelper before calling this, or that field is already null. The
		// given result is passed back so handlers can end with return goto_READY(result).
		L.de(result.success(), "goto_READY", result);

		setState(State.READY);
		
		releaseExclusiveMode(true);
		
		return result;
	}

	// ---------------------------------------------------------------------------------------------

	@NonNull
	public final ActivityDownload.ActivityDownloadResult handleEvent(final int event, @NonNull Object... args) {
		// The state is read once under the lock. The chosen handler then takes the lock again
		// itself, and the handler's return value is what the caller receives.
		final int state = getState();

		// Timeout events arrive from the poller on every tick, so they are left out of the verbose
		// log.
		if (event != EVENT_TIMEOUT) {
			L.v("handleEvent", event, "in", state);
		}

		switch (state) {
		case State.READY:
			return handleEvent_READY(event, args);
		case State.WAIT_ACTIVITY_HEADER:
			return handleEvent_WAIT_ACTIVITY_HEADER(event, args);
		case State.WAIT_ACTIVITY_BODY:
			return handleEvent_WAIT_ACTIVITY_BODY(event, args);
		case State.WAIT_SUMMARY_HEADER:
			return handleEvent_WAIT_SUMMARY_HEADER(event, args);
		case State.WAIT_SUMMARY_BODY:
			return handleEvent_WAIT_SUMMARY_BODY(event, args);
		default:
			Logger.assert_(state);
			return ERROR;
		}
	}

	// ---------------------------------------------------------------------------------------------

	@NonNull
	public final ActivityDownload.ActivityDownloadResult handleEvent_READY(final int event, @NonNull Object[] args) {
		// READY accepts new download commands and abort. Stray download replies or parts are
		// logged as errors; a late summaries end or a lost connection is ignored.
		synchronized (ML) {
			switch (event) {
			case EVENT_CMD_ABORT:
				// With nothing in progress, the device is still asked to abort any stream it may
				// be sending.
				sendAbortPacket();
				return SUCCESS;
			case EVENT_CMD_GET_ACTIVITIES_RCVD: {
				@SuppressWarnings("unchecked")
				List<ActivityDownload.ActivitySummary> summaries = (List<ActivityDownload.ActivitySummary>) args[0];

				// An empty list is a caller error and throws. Otherwise the request for the first
				// summary must be written successfully before the helper exists and the header
				// wait starts. A failed write leaves the machine in READY and returns
				// CONNECTION_ERROR.
				if (summaries.isEmpty()) {
					throw new AssertionError("Empty summaries");
				} else if (sendGetActivityPacket(summaries.get(0))) {
					ML.activityHelper = new ActivityListHelper(summaries);
					setState(State.WAIT_ACTIVITY_HEADER);
					return SUCCESS;
				} else {
					L.e("sendGetActivityPacket FAILED");
					return CONNECTION_ERROR;
				}
			}
			case EVENT_CMD_GET_SUMMARIES_RCVD: {
				if (requestExclusiveMode(false)) {
					// The write result is not checked here. The header wait is entered regardless,
					// and the 0% progress is reported before the state changes.
					sendGetSummariesPacket();
					notifyGetSummariesProgress(0);
					setState(State.WAIT_SUMMARY_HEADER);
					return SUCCESS;
				} else {
					return BUSY;
				}
			}
			case EVENT_EVT_SUMMARIES_PART_RCVD:
				return error(event);
			case EVENT_EVT_SUMMARIES_END_RCVD:
				return ignore(event);
			case EVENT_REPLY_GET_ACTIVITY_RCVD:
				return error(event);
			case EVENT_REPLY_GET_SUMMARIES_RCVD:
				return error(event);
			case EVENT_EVT_ACTIVITY_END_RCVD:
				return error(event);
			case EVENT_EVT_ACTIVITY_PART_RCVD:
				return error(event);
			case EVENT_CONNECTION_LOST:
				return ignore(event);
			case EVENT_TIMEOUT:
				// The poller is stopped in READY, so a tick that arrives here is simply accepted.
				return SUCCESS;
			default:
				Logger.assert_(event);
				return ERROR;
			}
		}
	}

	// ---------------------------------------------------------------------------------------------

	@NonNull
	public final ActivityDownload.ActivityDownloadResult handleEvent_WAIT_ACTIVITY_HEADER(final int event, @NonNull Object[] args) {
		// Waits for the reply to a get-activity request. Any command for a new download answers
		// ACTIVITY_DOWNLOAD_IN_PROGRESS without disturbing the transfer.
		synchronized (ML) {
			switch (event) {
			case EVENT_CMD_ABORT:
				sendAbortPacket();
				// Listeners are told before goto_READY, because setState(READY) sets
				// ML.activityHelper to null.
				ML.activityHelper.notifyGetActivityFailed(USER_CANCELLED);
				return goto_READY(USER_CANCELLED);
			case EVENT_CMD_GET_ACTIVITIES_RCVD:
				return IN_PROGRESS___ACTIVITY;
			case EVENT_CMD_GET_SUMMARIES_RCVD:
				return IN_PROGRESS___ACTIVITY;
			case EVENT_EVT_SUMMARIES_PART_RCVD:
				return error(event);
			case EVENT_EVT_SUMMARIES_END_RCVD:
				return error(event);
			case EVENT_REPLY_GET_ACTIVITY_RCVD: {
				TXCPR_GetActivityPacket gap = (TXCPR_GetActivityPacket) args[0];

				if (gap.success()) {
					int format = gap.getFormat();

					// Only formats 0 and 1 are accepted. Any other value aborts the stream and
					// fails every remaining activity with UNRECOGNIZED_FORMAT.
					if (format == 0 || format == 1) {
						// continue
					} else {
						sendAbortPacket();
						ML.activityHelper.notifyGetActivityFailed(UNRECOGNIZED_FORMAT);
						L.e("handleEvent_WAIT_ACTIVITY_HEADER format=" + format);
						return goto_READY(UNRECOGNIZED_FORMAT);
					}

					ActivityHelper activityHelper = ML.activityHelper.currentHelper();

					TimeInstant expected = activityHelper.summary.getStartTime();
					TimeInstant rcvd = gap.getStartTime();
					// The reply's start time must equal the requested summary's start time,
					// otherwise the device is streaming a different activity. That fails every
					// remaining activity with UNEXPECTED_ACTIVITY.
					boolean validStartTime = rcvd.equals(expected);

					if (validStartTime) {
						// The announced size becomes the denominator for ActivityHelper.progress
						// during the body stage.
						activityHelper.totalBytes = gap.getSize();

						setState(State.WAIT_ACTIVITY_BODY);
						return SUCCESS;
					} else {
						sendAbortPacket();
						ML.activityHelper.notifyGetActivityFailed(UNEXPECTED_ACTIVITY);
						L.e("handleEvent_WAIT_ACTIVITY_HEADER expected=" + expected + " actual=" + rcvd);
						return goto_READY(UNEXPECTED_ACTIVITY);
					}

				} else {
					// A refused request fails every remaining activity, but no abort is sent,
					// since nothing is streaming.
					ML.activityHelper.notifyGetActivityFailed(DEVICE_ERROR);
				}
				return goto_READY(DEVICE_ERROR);
			}
			case EVENT_REPLY_GET_SUMMARIES_RCVD:
				return error(event);
			case EVENT_EVT_ACTIVITY_END_RCVD:
				return error(event);
			case EVENT_EVT_ACTIVITY_PART_RCVD:
				return error(event);
			case EVENT_CONNECTION_LOST:
				ML.activityHelper.notifyGetActivityFailed(CONNECTION_ERROR);
				return goto_READY(CONNECTION_ERROR);
			case EVENT_TIMEOUT: {
				long pollCountMs = mPoller.getPollCountMs();

				// Logs a progress line when the poll count lands on a multiple of 5000 ms.
				if ((pollCountMs % 5000) == 0) {
					L.i("Still", getState());
				}

				// At 20000 ms or more without a state change or an accepted part, the stream is
				// aborted and every remaining activity fails with TIMEOUT.
				if (pollCountMs >= 20000) {
					sendAbortPacket();
					ML.activityHelper.notifyGetActivityFailed(TIMEOUT);
					return goto_READY(TIMEOUT);
				}
				return SUCCESS;
			}
			default:
				break;
			}
		}
		// Reached only for an event code outside the known set, since every known event returns
		// inside the switch.
		throw new AssertionError("Unexpected enum constant " + event);
	}

	// ---------------------------------------------------------------------------------------------

	@NonNull
	public final ActivityDownload.ActivityDownloadResult handleEvent_WAIT_ACTIVITY_BODY(final int event, @NonNull Object[] args) {
		// Collects numbered activity parts, then decodes the activity at the end event and either
		// requests the next summary or finishes.
		synchronized (ML) {
			switch (event) {
			case EVENT_CMD_ABORT:
				sendAbortPacket();
				ML.activityHelper.notifyGetActivityFailed(USER_CANCELLED);
				return goto_READY(USER_CANCELLED);
			case EVENT_CMD_GET_ACTIVITIES_RCVD:
				return IN_PROGRESS___ACTIVITY;
			case EVENT_CMD_GET_SUMMARIES_RCVD:
				return IN_PROGRESS___ACTIVITY;
			case EVENT_EVT_SUMMARIES_PART_RCVD:
				return error(event);
			case EVENT_EVT_SUMMARIES_END_RCVD:
				return error(event);
			case EVENT_REPLY_GET_ACTIVITY_RCVD:
				return error(event);
			case EVENT_REPLY_GET_SUMMARIES_RCVD:
				return error(event);
			case EVENT_EVT_ACTIVITY_END_RCVD: {
				// The finished activity is popped first, so the overall progress sent below
				// already counts it as completed. Example: 3 activities with 2 left gives (100,
				// 33); after the last one it gives (100, 100).
				ActivityHelper activityHelper = ML.activityHelper.popHelper();
				ActivityDownload.ActivitySummary summary = activityHelper.summary;
				ActivityDownload.Activity activity = activityHelper.build();
				if (activity != null) {
					notifyDownloadActivityProgress(summary, new PairNonNull<Integer, Integer>(100, ML.activityHelper.progress().second));
					notifyDownloadActivity(summary, activity);
				} else {
					// A decoding failure affects only this activity, and the loop still goes on to
					// the next summary.
					notifyGetActivityFailed(summary, DECODING_ERROR);
				}
				if (ML.activityHelper.isDone()) {
					return goto_READY(SUCCESS);
				} else if (sendGetActivityPacket(ML.activityHelper.currentSummary())) {
					setState(State.WAIT_ACTIVITY_HEADER);
					return SUCCESS;
				} else {
					L.e("sendGetActivityPacket FAILED");
					ML.activityHelper.notifyGetActivityFailed(CONNECTION_ERROR);
					return goto_READY(CONNECTION_ERROR);
				}
			}
			case EVENT_EVT_ACTIVITY_PART_RCVD: {
				// args[0] is unboxed from the Integer that processPacket supplied.
				int sequenceNumber = (Integer) args[0];
				byte[] bytes = (byte[]) args[1];

				ActivityHelper nextHelper = ML.activityHelper.currentHelper();
				if (nextHelper.nextExpectedSequenceNumber == sequenceNumber) {

					L.v("sequenceNumber", sequenceNumber);

					// Example: after part 255 the next expected number is 256 & 0xFF = 0, matching
					// a device counter that wraps at one byte.
					nextHelper.nextExpectedSequenceNumber++;
					nextHelper.nextExpectedSequenceNumber &= 0x00FF;

					nextHelper.write(bytes);
					// Each accepted part restarts the poller, so the 20000 ms timeout covers the
					// gap between parts rather than the whole transfer.
					mPoller.restart();

					notifyDownloadActivityProgress(nextHelper.summary, ML.activityHelper.progress());

					return SUCCESS;
				} else {
					L.e("unexpected sequenceNumber exp=", nextHelper.nextExpectedSequenceNumber, "rcvd=", sequenceNumber);
					// A gap or repeat in numbering aborts the stream and fails this and every
					// later activity with OUT_OF_SEQUENCE_ERROR.
					sendAbortPacket();
					ML.activityHelper.notifyGetActivityFailed(OUT_OF_SEQUENCE_ERROR);
					return goto_READY(OUT_OF_SEQUENCE_ERROR);
				}
			}
			case EVENT_CONNECTION_LOST:
				ML.activityHelper.notifyGetActivityFailed(CONNECTION_ERROR);
				return goto_READY(CONNECTION_ERROR);
			case EVENT_TIMEOUT: {
				long pollCountMs = mPoller.getPollCountMs();

				if ((pollCountMs % 5000) == 0) {
					L.i("Still", getState());
				}

				if (pollCountMs >= 20000) {
					sendAbortPacket();
					ML.activityHelper.notifyGetActivityFailed(TIMEOUT);
					return goto_READY(TIMEOUT);
				}
				return SUCCESS;
			}
			default:
				break;
			}
		}
		throw new AssertionError("Unexpected enum constant " + event);
	}

	// ---------------------------------------------------------------------------------------------

	@NonNull
	public final ActivityDownload.ActivityDownloadResult handleEvent_WAIT_SUMMARY_HEADER(final int event, @NonNull Object[] args) {
		// Waits for the reply to a get-summaries request. Any new download command answers
		// SUMMARY_DOWNLOAD_IN_PROGRESS.
		synchronized (ML) {
			switch (event) {
			case EVENT_CMD_ABORT:
				sendAbortPacket();
				notifyGetSummariesFailed(USER_CANCELLED);
				return goto_READY(USER_CANCELLED);
			case EVENT_CMD_GET_ACTIVITIES_RCVD:
				return IN_PROGRESS___SUMMARY;
			case EVENT_CMD_GET_SUMMARIES_RCVD:
				return IN_PROGRESS___SUMMARY;
			case EVENT_EVT_SUMMARIES_PART_RCVD:
				return error(event);
			case EVENT_EVT_SUMMARIES_END_RCVD: {
				// An end of stream before the header reply is treated as a device error.
				notifyGetSummariesFailed(DEVICE_ERROR);
				return goto_READY(DEVICE_ERROR);
			}
			case EVENT_REPLY_GET_ACTIVITY_RCVD:
				return error(event);
			case EVENT_REPLY_GET_SUMMARIES_RCVD: {
				TXCPR_GetSummariesPacket gsp = (TXCPR_GetSummariesPacket) args[0];
				if (gsp.success()) {
					int format = gsp.getFormat();

					if (format == 0 || format == 1) {
						// continue
					} else {
						sendAbortPacket();
						notifyGetSummariesFailed(UNRECOGNIZED_FORMAT);
						L.e("handleEvent_WAIT_SUMMARY_HEADER format=" + format);
						return goto_READY(UNRECOGNIZED_FORMAT);
					}

					// The helper is created only after the header is accepted. Its summary count
					// is the divisor for summary progress, so body events depend on it.
					ML.summaryHelper = new SummaryHelper(gsp.getSummaryCount());

					// Moves progress from the 0 reported at request time to 1, so listeners can
					// tell the header has been accepted.
					notifyGetSummariesProgress(1);
					setState(State.WAIT_SUMMARY_BODY);
					return SUCCESS;
				} else {
					// A refused request fails without sending an abort.
					notifyGetSummariesFailed(DEVICE_ERROR);
					return goto_READY(DEVICE_ERROR);
				}
			}
			case EVENT_EVT_ACTIVITY_END_RCVD:
				return error(event);
			case EVENT_EVT_ACTIVITY_PART_RCVD:
				return error(event);
			case EVENT_CONNECTION_LOST:
				notifyGetSummariesFailed(CONNECTION_ERROR);
				return goto_READY(CONNECTION_ERROR);
			case EVENT_TIMEOUT: {
				long pollCountMs = mPoller.getPollCountMs();

				if ((pollCountMs % 5000) == 0) {
					L.i("Still", getState());
				}

				// Same timeout rule as the activity states: at 20000 ms or more the transfer is
				// aborted and listeners get TIMEOUT.
				if (pollCountMs >= 20000) {
					sendAbortPacket();
					notifyGetSummariesFailed(TIMEOUT);
					return goto_READY(TIMEOUT);
				}
				return SUCCESS;
			}
			default:
				break;
			}
		}
		throw new AssertionError("Unexpected enum constant " + event);
	}

	// ---------------------------------------------------------------------------------------------

	@NonNull
	public final ActivityDownload.ActivityDownloadResult handleEvent_WAIT_SUMMARY_BODY(final int event, @NonNull Object[] args) {
		// Appends numbered summary parts and decodes them all when the end event arrives.
		synchronized (ML) {
			switch (event) {
			case EVENT_CMD_ABORT:
				sendAbortPacket();
				notifyGetSummariesFailed(USER_CANCELLED);
				return goto_READY(USER_CANCELLED);
			case EVENT_CMD_GET_ACTIVITIES_RCVD:
				return IN_PROGRESS___SUMMARY;
			case EVENT_CMD_GET_SUMMARIES_RCVD:
				return IN_PROGRESS___SUMMARY;
			case EVENT_EVT_SUMMARIES_PART_RCVD: {
				Integer sequenceNumber = (Integer) args[0];
				byte[] bytes = (byte[]) args[1];

				// The Integer is unboxed for the comparison with the expected number, which starts
				// at 0 for each new SummaryHelper.
				boolean sequenceNumberValid = (ML.summaryHelper.nextExpectedSequenceNumber == sequenceNumber);
				
				L.ve(sequenceNumberValid, "sequence", sequenceNumber, ML.summaryHelper.nextExpectedSequenceNumber);

				if (!sequenceNumberValid) {
					sendAbortPacket();
					notifyGetSummariesFailed(OUT_OF_SEQUENCE_ERROR);
					return goto_READY(OUT_OF_SEQUENCE_ERROR);
				}

				ML.summaryHelper.nextExpectedSequenceNumber++;
				ML.summaryHelper.nextExpectedSequenceNumber &= 0x00FF; // (maximum 255)

				ML.summaryHelper.write(bytes);
				mPoller.restart();

				notifyGetSummariesProgress(ML.summaryHelper.progress());
				return SUCCESS;
			}
			case EVENT_EVT_SUMMARIES_END_RCVD: {
				// build returns null if the bytes are not whole 14-byte multiples or any record
				// fails to decode, and that becomes DECODING_ERROR.
				List<ActivityDownload.ActivitySummary> summaries = ML.summaryHelper.build();
				if (summaries != null) {
					// 100% is posted before the list, so listeners see completion progress ahead
					// of the results.
					notifyGetSummariesProgress(100);
					notifyGetSummaries(summaries);
					return goto_READY(SUCCESS);
				} else {
					notifyGetSummariesFailed(DECODING_ERROR);
					return goto_READY(DECODING_ERROR);
				}
			}
			case EVENT_REPLY_GET_ACTIVITY_RCVD:
				return error(event);
			case EVENT_REPLY_GET_SUMMARIES_RCVD:
				return error(event);
			case EVENT_EVT_ACTIVITY_END_RCVD:
				return error(event);
			case EVENT_EVT_ACTIVITY_PART_RCVD:
				return error(event);
			case EVENT_CONNECTION_LOST:
				notifyGetSummariesFailed(CONNECTION_ERROR);
				return goto_READY(CONNECTION_ERROR);
			case EVENT_TIMEOUT: {
				long pollCountMs = mPoller.getPollCountMs();

				if ((pollCountMs % 5000) == 0) {
					L.i("Still", getState());
				}

				if (pollCountMs >= 20000) {
					sendAbortPacket();
					notifyGetSummariesFailed(TIMEOUT);
					return goto_READY(TIMEOUT);
				}
				return SUCCESS;
			}
			default:
				break;
			}
		}
		throw new AssertionError("Unexpected enum constant " + event);
	}

	// ---------------------------------------------------------------------------------------------

	@NonNull
	private static final ActivityDownload.ActivityDownloadResult SUCCESS = ActivityDownload.ActivityDownloadResult.SUCCESS;

	/**
	 * Short aliases for the result values that the handlers return and pass to listeners.
	 */
	@NonNull
	private static final ActivityDownload.ActivityDownloadResult ERROR = ActivityDownload.ActivityDownloadResult.ERROR;

	@NonNull
	private static final ActivityDownload.ActivityDownloadResult IN_PROGRESS___SUMMARY = ActivityDownload.ActivityDownloadResult.SUMMARY_DOWNLOAD_IN_PROGRESS;

	@NonNull
	private static final ActivityDownload.ActivityDownloadResult IN_PROGRESS___ACTIVITY = ActivityDownload.ActivityDownloadResult.ACTIVITY_DOWNLOAD_IN_PROGRESS;

	@NonNull
	private static final ActivityDownload.ActivityDownloadResult BUSY = ActivityDownload.ActivityDownloadResult.BUSY;

	@NonNull
	private static final ActivityDownload.ActivityDownloadResult CONNECTION_ERROR = ActivityDownload.ActivityDownloadResult.CONNECTION_ERROR;

	@NonNull
	private static final ActivityDownload.ActivityDownloadResult TIMEOUT = ActivityDownload.ActivityDownloadResult.TIMEOUT;

	@NonNull
	private static final ActivityDownload.ActivityDownloadResult DEVICE_ERROR = ActivityDownload.ActivityDownloadResult.DEVICE_ERROR;

	@NonNull
	private static final ActivityDownload.ActivityDownloadResult DECODING_ERROR = ActivityDownload.ActivityDownloadResult.DECODING_ERROR;

	@NonNull
	private static final ActivityDownload.ActivityDownloadResult UNEXPECTED_ACTIVITY = ActivityDownload.ActivityDownloadResult.UNEXPECTED_ACTIVITY;

	@NonNull
	private static final ActivityDownload.ActivityDownloadResult UNRECOGNIZED_FORMAT = ActivityDownload.ActivityDownloadResult.UNRECOGNIZED_FORMAT;

	@NonNull
	private static final ActivityDownload.ActivityDownloadResult OUT_OF_SEQUENCE_ERROR = ActivityDownload.ActivityDownloadResult.OUT_OF_SEQUENCE_ERROR;

	@NonNull
	private static final ActivityDownload.ActivityDownloadResult USER_CANCELLED = ActivityDownload.ActivityDownloadResult.USER_CANCELLED;

	// ---------------------------------------------------------------------------------------------

	@NonNull
	public final ActivityDownload.ActivityDownloadResult error(int event) {
		// Logs the event and returns ERROR without changing the state, so the transfer in progress
		// continues.
		L.e("Unexpected event", event, "in state", getState());
		return ERROR;
	}

	@NonNull
	public final ActivityDownload.ActivityDownloadResult ignore(int event) {
		// Unlike error, reports SUCCESS and logs at debug level only.
		L.d("Ignoring event", event, "in state", getState());
		return SUCCESS;
	}

	// ---------------------------------------------------------------------------------------------

	public static abstract class State {
		/**
		 * Plain int codes stored in MustLock.state; handleEvent and toString each switch over all
		 * five.
		 */
		public static final int READY = 0;
		public static final int WAIT_ACTIVITY_BODY = 1;
		public static final int WAIT_ACTIVITY_HEADER = 2;
		public static final int WAIT_SUMMARY_BODY = 3;
		public static final int WAIT_SUMMARY_HEADER = 4;

		@NonNull
		public static String toString(int state) {
			switch (state) {
			case State.READY:
				return "READY";
			case State.WAIT_ACTIVITY_HEADER:
				return "WAIT_ACTIVITY_HEADER";
			case State.WAIT_ACTIVITY_BODY:
				return "WAIT_ACTIVITY_BODY";
			case State.WAIT_SUMMARY_HEADER:
				return "WAIT_SUMMARY_HEADER";
			case State.WAIT_SUMMARY_BODY:
				return "WAIT_SUMMARY_BODY";
			}
			// An unknown code asserts through Logger and yields an empty name.
			Logger.assert_(state);
			return "";
		}
	}

	/**
	 * Moves to the given state; returning to READY stops the poller and drops the helpers.
	 * 
	 * @param state - the new state to transition to.
	 * @return the previous state
	 */
	public final int setState(int state) {
		synchronized (ML) {
			final int oldState = ML.state;
			// Setting the current state again changes nothing: the poller keeps running and the
			// helpers are kept.
			if (oldState != state) {
				ML.state = state;
				L.i("setState", oldState, ">>", state);
				// Log lines after this carry the new state's name as a prefix.
				L.setPrefix(State.toString(state));
	
				if (state == State.READY) {
					// Leaving any wait state stops timeouts and discards partial buffers, so a
					// later download starts with fresh helpers.
					mPoller.stop();
					ML.activityHelper = null;
					ML.summaryHelper = null;
				} else {
					// Each entry to a wait state restarts the poller, so the timeout counts from
					// the latest transition.
					mPoller.restart();
				}
			}
			return oldState;
		}
	}

	// ---------------------------------------------------------------------------------------------

	/** Set the connected device's clock */
	public final boolean sendSetDeviceTime(@NonNull TimeInstant time) {
		L.i("sendSetDeviceTime", time);
		// Type 134 is the same code that processPacket handles for this reply. The boolean reports
		// only whether executeWriteCommand succeeded.
		return executeWriteCommand(TXCPR_SetDeviceTimePacket.encodeRequest(time), 134).success();
	}

	/** Request the connected device's list of current activities */
	public final void sendGetSummariesPacket() {
		L.i("sendGetSummariesPacket");
		// No result is returned, unlike the other senders.
		executeWriteCommand(TXCPR_GetSummariesPacket.encodeRequest(), 121);
	}

	// ---------------------------------------------------------------------------------------------

	/** Request detailed data on the requested activity */
	public final boolean sendGetActivityPacket(@NonNull ActivityDownload.ActivitySummary summary) {
		L.i("sendGetActivityPacket", summary);
		// Returns whether the write succeeded. Callers stay in READY or return to it when it
		// fails, and report CONNECTION_ERROR.
		return executeWriteCommand(TXCPR_GetActivityPacket.encodeRequest(summary), 120).success();
	}

	/** Request the device abort any current data streaming */
	public final boolean sendAbortPacket() {
		L.i("sendAbortPacket");
		// Sent on every cancel, timeout and protocol failure. Callers ignore its result and move
		// to READY anyway.
		return executeWriteCommand(TXCPR_AbortOperationPacket.encodeRequest(), 117).success();
	}
}
