/*
 * Describes downloading recorded activities and their summaries from a device. Listeners receive
 * summary lists, per-activity progress, downloaded activities and failures, along with erase,
 * stop, cancel and activity start and end events. Save states and close reasons convert from
 * integer codes through linear lookups. Download results classify outcomes, and only SUCCESS
 * counts as success.
 */
package com.ralrevio.connector.capabilities;

import com.ralrevio.common.datatypes.TimeInstant;

import java.util.Collection;

public interface ActivityDownload extends Capability {

    public enum ActivitySaveState {

        DISCARDED_LENGTH(1),

        SAVED(0),

        ;

        /**
         * Caches values() once, because each values() call returns a new array copy and fromCode
         * runs on every lookup.
         */
        public static final ActivitySaveState[] VALUES = ActivitySaveState.values();

        private final int code;

        ActivitySaveState(int code) {
            this.code = code;
        }

        /**
         * Scans VALUES for a matching code and returns null when none matches, so fromCode(1)
         * gives DISCARDED_LENGTH and fromCode(5) gives null.
         */
        public static ActivitySaveState fromCode(int code) {
            for (ActivitySaveState saveState : VALUES) {
                if (saveState.code == code) return saveState;
            }
            return null;
        }
    }

    public enum ActivityCloseReason {

        FORCED(2),

        MODIFIED(3),

        NATURAL(1),

        SHUTDOWN(4),

        UNKNOWN(0),

        ;

        public static final ActivityCloseReason[] VALUES = ActivityCloseReason.values();

        private final int code;

        ActivityCloseReason(int code) {
            this.code = code;
        }

        /**
         * Linear scan over VALUES; unknown codes give null rather than UNKNOWN, so fromCode(0)
         * returns UNKNOWN but fromCode(9) returns null.
         */
        public static ActivityCloseReason fromCode(int code) {
            for (ActivityCloseReason reason : VALUES) {
                if (reason.code == code) return reason;
            }
            return null;
        }
    }

    public enum ActivityDownloadResult {

		ACTIVITY_DOWNLOAD_IN_PROGRESS,

		BUSY,

		CONNECTION_ERROR,

		DECODING_ERROR,

		DEVICE_ERROR,

		OUT_OF_SEQUENCE_ERROR,

		SUCCESS,

		SUMMARY_DOWNLOAD_IN_PROGRESS,

		TIMEOUT,

        UNEXPECTED_ACTIVITY,

        UNRECOGNIZED_FORMAT,

        USER_CANCELLED,

        ERROR,

        ;

		/**
		 * Every other value, including the in-progress states, counts as a failure here.
		 */
		public boolean success() {
			return this == SUCCESS;
		}

    }

    public interface Activity {

    }

    public interface ActivitySample {

    }

    public interface ActivitySummary {

        TimeInstant getStartTime();

    }

	public interface Listener {

		void onDownloadActivity(ActivitySummary summary, Activity activity);

		void onDownloadActivityFailed(ActivitySummary summary, ActivityDownloadResult result);

		/**
		 * Reports progress as a count of samples received so far out of the activity's total.
		 */
		void onDownloadActivityProgress(ActivitySummary summary, int activitySamples, int totalSamples);

		void onDownloadSummaries(Collection<ActivitySummary> rawData);

		void onDownloadSummariesFailed(ActivityDownloadResult result);

		void onDownloadSummariesProgress(int percent);

		void onEraseActivities(boolean success);

		void onStopCurrentActivity(boolean success, ActivitySummary summary);

		void onGetCurrentSummary(boolean success, ActivitySummary summary);

		void onCancelDownload(boolean downloadCancelled);

		void onActivityStarted(ActivitySummary summary);

		/**
		 * Carries the end time, why the activity closed and whether it was saved or discarded.
		 */
		void onActivityEnded(TimeInstant timestamp, ActivityCloseReason closeReason, ActivitySaveState closeStatus);

	}

}
