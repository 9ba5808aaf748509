package com.ralrevio.connector.packets.txcp;

import com.ralrevio.connector.capabilities.ActivityDownload;

/**
 * An activity downloaded from the device: its summary and the recorded body as sent.
 */
public class TXCP_Activity implements ActivityDownload.Activity {

	public final ActivityDownload.ActivitySummary summary;

	public final byte[] data;

	public TXCP_Activity(ActivityDownload.ActivitySummary summary, byte[] data) {
		this.summary = summary;
		this.data = data;
	}

	/**
	 * @return the activity, or null when no body was received
	 */
	public static TXCP_Activity decode(ActivityDownload.ActivitySummary summary, byte[] activityBytes) {
		if (activityBytes == null || activityBytes.length == 0) {
			return null;
		}
		return new TXCP_Activity(summary, activityBytes);
	}

	@Override
	public String toString() {
		return "TXCP_Activity [" + summary + " bytes=" + data.length + "]";
	}

}
