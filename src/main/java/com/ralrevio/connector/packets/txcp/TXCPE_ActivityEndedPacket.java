/*
 * Decodes an activity-ended event from the bytes after its event code: a start time, a close
 * reason and a save state, read in that order. Both enum lookups must succeed or construction
 * fails with PacketDecodingError, so a built packet never holds a null reason or state.
 */
package com.ralrevio.connector.packets.txcp;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.connector.capabilities.ActivityDownload.ActivityCloseReason;
import com.ralrevio.connector.capabilities.ActivityDownload.ActivitySaveState;
import com.ralrevio.connector.packets.Packet;

public class TXCPE_ActivityEndedPacket extends TXCPE_Packet {

	public final TimeInstant mStartTime;

	public final ActivityCloseReason mActivityCloseReason;

	public final ActivitySaveState mActivitySaveState;

	public TXCPE_ActivityEndedPacket(Decoder decoder) throws Packet.PacketDecodingError {
		super(139);

		// All three fields are read before any check, so on failure the decoder has still advanced
		// past them.
		final long startTimeSeconds = decoder.uint32();
		final ActivityCloseReason activityCloseReason = ActivityCloseReason.fromCode(decoder.uint8());
		final ActivitySaveState activitySaveState = ActivitySaveState.fromCode(decoder.uint8());

		// The message carries both lookups so the log shows which code was unknown; a bad reason
		// gives "null " followed by the state.
		if ((activityCloseReason == null) || (activitySaveState == null)) {
			throw new Packet.PacketDecodingError(activityCloseReason + " " + activitySaveState);
		}

		mStartTime = TimeInstant.fromSecondsSinceRef(startTimeSeconds);
		mActivityCloseReason = activityCloseReason;
		mActivitySaveState = activitySaveState;
	}

	public TimeInstant getStartTime() {
		return mStartTime;
	}

	public ActivityCloseReason getActivityCloseReason() {
		return mActivityCloseReason;
	}

	public ActivitySaveState getActivitySaveState() {
		return mActivitySaveState;
	}

	@Override
	public String toString() {
		return "TXCPE_ActivityEndedPacket [time=" + mStartTime + " reason=" + mActivityCloseReason + " state=" + mActivitySaveState+ "]";
	}

}
