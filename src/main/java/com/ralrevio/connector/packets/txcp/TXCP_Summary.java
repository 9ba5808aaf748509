package com.ralrevio.connector.packets.txcp;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.ActivityDownload;
import com.ralrevio.connector.capabilities.ActivityType;

/**
 * Summary of an activity recorded by the device. Format 0 is a 14-byte record: start time
 * (uint32 s), duration (uint32 s), sample count (uint32), activity type (uint8) and close reason
 * (uint8).
 */
public class TXCP_Summary implements ActivityDownload.ActivitySummary {

	public static final Logger L = new Logger("TXCP_Summary");

	public final TimeInstant startTime;

	public final long durationSec;

	public final long sampleCount;

	public final ActivityType activityType;

	public final ActivityDownload.ActivityCloseReason closeReason;

	public TXCP_Summary(TimeInstant startTime, long durationSec, long sampleCount, ActivityType activityType,
			ActivityDownload.ActivityCloseReason closeReason) {
		this.startTime = startTime;
		this.durationSec = durationSec;
		this.sampleCount = sampleCount;
		this.activityType = activityType;
		this.closeReason = closeReason;
	}

	@Override
	public TimeInstant getStartTime() {
		return startTime;
	}

	/**
	 * Summary of the activity the device is recording now; same record as a session summary.
	 *
	 * @return null for an unknown format or bad data
	 */
	public static TXCP_Summary decodeCurrentSessionInfo(int format, Decoder decoder) {
		return decodeSessionSummaryInfo(format, decoder);
	}

	/**
	 * @return null for an unknown format or bad data
	 */
	public static TXCP_Summary decodeSessionSummaryInfo(int format, Decoder decoder) {
		if (format != 0) {
			L.e("decodeSessionSummaryInfo unknown format", format);
			return null;
		}
		try {
			final TimeInstant startTime = TimeInstant.fromSecondsSinceRef(decoder.uint32());
			final long durationSec = decoder.uint32();
			final long sampleCount = decoder.uint32();
			final ActivityType activityType = ActivityType.fromCode(decoder.uint8());
			final ActivityDownload.ActivityCloseReason closeReason = ActivityDownload.ActivityCloseReason
					.fromCode(decoder.uint8());
			return new TXCP_Summary(startTime, durationSec, sampleCount, activityType, closeReason);
		} catch (Exception e) {
			L.e("decodeSessionSummaryInfo Exception", e.getMessage());
			return null;
		}
	}

	@Override
	public String toString() {
		return "TXCP_Summary [start=" + startTime + " duration=" + durationSec + " samples=" + sampleCount + " " + activityType
				+ " " + closeReason + "]";
	}

}
