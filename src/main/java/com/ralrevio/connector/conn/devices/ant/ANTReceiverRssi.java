/*
 * Forwards signal strength readings from an ANT+ plugin connection to the subclass's onRssi,
 * thinning them with a RateReducer. The same receiver instance is subscribed on both
 * AntPlusCommonPcc and AntPlusLegacyCommonPcc connections, and readings flow only after
 * registerForRssiUpdates has run.
 */
package com.ralrevio.connector.conn.devices.ant;

import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusCommonPcc;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusLegacyCommonPcc;
import com.ralrevio.common.log.Log;
import com.ralrevio.common.util.RateReducer;

import java.util.EnumSet;

public abstract class ANTReceiverRssi {

	public final AntPlusCommonPcc.IRssiReceiver mRssiReceiver = //
	new AntPlusCommonPcc.IRssiReceiver() {
		// There is one reducer per receiver, so every connection this object subscribes to shares
		// the same throttling.
		public final RateReducer mRateReducerRssi = new RateReducer(5000L);

		@SuppressWarnings("rawtypes")
		@Override
		public void onRssiData(long estTimestamp, EnumSet eventFlags, int rssi) {
			// Readings the reducer rejects are dropped, not queued, so onRssi sees only a subset
			// of samples.
			if (mRateReducerRssi.tooSoon()) return;
			Log.v(TAG(), "<< PCC onRssiData", rssi);
			onRssi(rssi);
		}
	};

	public void registerForRssiUpdates(AntPluginPcc antPluginPcc) {
		if (antPluginPcc instanceof AntPlusCommonPcc) {
			Log.d(TAG(), ">> PCC AntPlusCommonPcc subscribeRssiEvent");
			final AntPlusCommonPcc antPlusCommonPcc = (AntPlusCommonPcc) antPluginPcc;
			antPlusCommonPcc.subscribeRssiEvent(mRssiReceiver);
		} else if (antPluginPcc instanceof AntPlusLegacyCommonPcc) {
			Log.d(TAG(), ">> PCC AntPlusLegacyCommonPcc subscribeRssiEvent");
			final AntPlusLegacyCommonPcc antPlusLegacyCommonPcc = (AntPlusLegacyCommonPcc) antPluginPcc;
			antPlusLegacyCommonPcc.subscribeRssiEvent(mRssiReceiver);
		} else {
			// Other connection types are logged and get no RSSI subscription.
			Log.e(TAG(), "registerForRssiUpdates unexpected class", antPluginPcc.getClass().getSimpleName());
		}
	}

	public abstract void onRssi(int rssi);

	public abstract String TAG();

}
