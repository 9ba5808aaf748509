/*
 * Throttles device-specific ANT pages and passes the survivors, parsed as ANTDataPageMoxy, to an
 * abstract subclass hook. The channel configuration and log tag both come from the
 * ANTConnectionParams given to the constructor. Pages that arrive within the throttle window, or
 * that fail to parse, go no further.
 */
package com.ralrevio.connector.conn.profiles;

import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.conn.connections.params.ANTConnectionParams;
import com.ralrevio.connector.conn.stacks.ant.ANTChannelCfg;
import com.ralrevio.connector.pages.antplus.muscleoxygen.ANTDataPageMoxy;

public abstract class ANTCustomPccMoxy extends ANTCustomPcc {
	public static final Logger L = new Logger("ANTCustomPccMoxy");

	/**
	 * This ML hides the parent's ML field, so the throttle timestamp has its own lock, separate
	 * from the receivers and channel manager.
	 */
	public static class MustLock {
		public long lastMoxyMeasurement = 0;

		private MustLock() {}
	}

	public final MustLock ML = new MustLock();

	public ANTCustomPccMoxy(ANTConnectionParams cp,
			AntPluginPcc.IDeviceStateChangeReceiver deviceStateChangeReceiver) {
		super(deviceStateChangeReceiver, ANTChannelCfg.fromANTConnectionParams(cp), cp.getName());
	}

	@Override
	public void onANTDataPageDeviceSpecific(byte[] data) {
		// Throttle data pages to at most one every 2 seconds

		synchronized (ML) {
			final long last = ML.lastMoxyMeasurement;
			// A zero timestamp means no page has been accepted yet. For example, after a page
			// accepted at 10000 ms, a page at 11500 is dropped and one at 12001 gets through.
			if (last != 0 && TimePeriod.upTimeElapsedMs(last) <= 2000) return;

			// The time is recorded before parsing, so a page that fails to parse still starts a
			// new two-second window.
			ML.lastMoxyMeasurement = TimePeriod.upTimeMs();
		}

		final ANTDataPageMoxy page = ANTDataPageMoxy.create(data);
		if (page == null) {
			L.e("onANTDataPageDeviceSpecific create FAILED");
			return;
		}

		onANTDataPageMoxy(page);
	}

	public abstract void onANTDataPageMoxy(ANTDataPageMoxy page);

}
