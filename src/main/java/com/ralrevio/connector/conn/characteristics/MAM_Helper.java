/*
 * Turns running-motion packets into per-interval motion metrics and a smoothness score, then
 * delivers them to listeners. Type 103 packets with running activity are repackaged as TXMAC
 * packets and take the same path as type 102 packets. Each packet is compared with the previous
 * one kept in MustLock, using wrapped subtraction on rolling counters, to derive step rate,
 * per-step motion power, ground contact time and vertical oscillation. The result is stored,
 * capabilities are registered, and listeners are notified on the callback handler. Smoothness is
 * then computed from that result and a speed provider's latest speed. All mutable state lives in
 * ML and is accessed under its monitor.
 */
package com.ralrevio.connector.conn.characteristics;

import android.content.Context;

import com.ralrevio.common.datatypes.Distance;
import com.ralrevio.common.datatypes.Rate;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.GpsConnector;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.CapabilityData;
import com.ralrevio.connector.capabilities.RunMotion;
import com.ralrevio.connector.capabilities.RunSmoothness;
import com.ralrevio.connector.capabilities.SpeedProvider;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.mam.MAM_Packet;
import com.ralrevio.connector.packets.mam.MAM_RunningInfo;
import com.ralrevio.connector.packets.txmac.TXMAC_Packet;
import com.ralrevio.connector.util.WFTimestamp3;

import java.util.concurrent.CopyOnWriteArraySet;

public class MAM_Helper extends CharacteristicHelper implements Capability {

	public final static Logger L = new Logger("MAM_Helper");

	/**
	 * Masking keeps the forward count across a counter rollover, e.g. 3 - 250 = -247, and -247 &
	 * 0xff = 9.
	 */
	public static int UINT8_WRAPPED_SUBTRACT(int x, int y) {
		return (x - y) & 0xff;
	}

	public static int UINT16_WRAPPED_SUBTRACT(int x, int y) {
		return (x - y) & 0xffff;
	}

	/**
	 * The 24-bit variant is used for accumulated jerk, e.g. 5 - 0xFFFFFE = -16777209, and masked
	 * that gives 7.
	 */
	public static int UINT24_WRAPPED_SUBTRACT(int x, int y) {
		return (x - y) & 0xffffff;
	}

	/**
	 * Immutable snapshot of one interval's motion metrics; ground contact time and vertical
	 * oscillation are null when either packet lacked them.
	 */
	public static class RunMotionData extends CapabilityData implements RunMotion.Data {

		public final TimeInstant mMotionDeviceTime;

		public final long mMotionCount;

		public final Rate mStepRate;

		/**
		 * Accumulated jerk per step over the interval, or -1 when no steps were counted.
		 */
		public final double mMotionPowerX, mMotionPowerY, mMotionPowerZ;

		public final TimePeriod mAvgGroundContactTime;

		public final Distance mAvgVerticalOscillation;

		public RunMotionData(long timeMs, TimeInstant deviceMotionTime, long motionCount, Rate stepRate,
				double motionPowerX, double motionPowerY, double motionPowerZ, TimePeriod avgGroundContactTime,
				Distance avgVerticalOscillation) {
			super(timeMs);
			this.mMotionDeviceTime = deviceMotionTime;
			this.mMotionCount = motionCount;
			this.mStepRate = stepRate;
			this.mMotionPowerX = motionPowerX;
			this.mMotionPowerY = motionPowerY;
			this.mMotionPowerZ = motionPowerZ;
			this.mAvgGroundContactTime = avgGroundContactTime;
			this.mAvgVerticalOscillation = avgVerticalOscillation;
		}

		@Override
		public double getMotionPowerX() {
			return mMotionPowerX;
		}

		@Override
		public double getMotionPowerY() {
			return mMotionPowerY;
		}

		@Override
		public double getMotionPowerZ() {
			return mMotionPowerZ;
		}

		@Override
		public String toString() {
			return "RunMotionData [gct=" + mAvgGroundContactTime + " vertOcs=" + mAvgVerticalOscillation + " devTime="
					+ mMotionDeviceTime + " motionCount=" + mMotionCount + " x=" + mMotionPowerX + " y="
					+ mMotionPowerY + " z=" + mMotionPowerZ + " stepRate=" + mStepRate + "]";
		}
	}

	/**
	 * Smoothness result paired with the motion snapshot it was computed from.
	 */
	public static class RunSmoothnessData extends CapabilityData implements RunSmoothness.Data {

		public final double smoothness;

		public final int color;

		public final RunMotion.Data runMotionData;

		public RunSmoothnessData(long timestampMs, double smoothness, int color, RunMotion.Data runMotionData) {
			super(timestampMs);
			this.smoothness = smoothness;
			this.color = color;
			this.runMotionData = runMotionData;
		}

		@Override
		public String toString() {
			return "RunSmoothnessData [smoothness=" + smoothness + ", color=" + color + "]";
		}
	}

	/**
	 * Holds all mutable per-connection state; every access in this class is synchronized on this
	 * instance.
	 */
	public final MustLock ML = new MustLock();

	public final Context mContext;

	public MAM_Helper(Context context, Observer observer) {
		super(observer);
		mContext = context;
	}

	@Override
	public void processPacket(Packet packet) {
		// Other packet types are ignored silently.
		switch (packet.getPacketType()) {
		case 103:
			process_MAM_Packet((MAM_Packet) packet);
			break;
		case 102:
			process_TXMAC_Packet((TXMAC_Packet) packet);
			break;
		}
	}

	public final CopyOnWriteArraySet<RunMotion.Listener> mRunMotionListeners = new CopyOnWriteArraySet<>();

	public final CopyOnWriteArraySet<RunSmoothness.Listener> mRunSmoothnessListeners = new CopyOnWriteArraySet<>();

	/**
	 * An empty set skips posting a task. Listeners run on the callback handler thread, and the
	 * copy-on-write set lets subscribers change during iteration.
	 */
	public final void notifyRunMotionData(final RunMotion.Data d) {
		if (mRunMotionListeners.isEmpty()) {
			return;
		}
		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				for (RunMotion.Listener subscriber : mRunMotionListeners) {
					subscriber.onRunMotionData(d);
				}
			}
		});
	}

	public final void notifyRunSmoothnessData(final RunSmoothness.Data d) {

		if (mRunSmoothnessListeners.isEmpty()) {
			return;
		}
		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				for (RunSmoothness.Listener subscriber : mRunSmoothnessListeners) {
					subscriber.onRunSmoothnessData(d);
				}
			}
		});
	}

	/**
	 * Only running activity is handled; other activity types are dropped.
	 */
	public final void process_MAM_Packet(MAM_Packet packet) {

		switch (packet.getActivityType()) {
		case RUNNING:
			process_MAM_Packet_Running(packet);
			break;
		}

	}

	/**
	 * Motion count and accumulated jerk are required. Ground contact and vertical oscillation are
	 * optional and become null, so later differencing skips them.
	 */
	public final void process_MAM_Packet_Running(MAM_Packet packet) {

		if (!packet.hasMotionCountInfo()) {
			L.e("process_MAM_Packet_Running no motion count info");
			return;
		}

		final MAM_RunningInfo runningInfo = (MAM_RunningInfo) packet.getActivityInfo();
		if (!runningInfo.hasAccumJerk()) {
			L.e("process_MAM_Packet_Running no jerk info");
			return;
		}

		final long time = packet.getTimeMs();
		final long upTime = packet.getUpTimeMs();
		final int ma_x = runningInfo.getAccumSquaredJerkX();
		final int ma_y = runningInfo.getAccumSquaredJerkY();
		final int ma_z = runningInfo.getAccumSquaredJerkZ();
		final int count = packet.getMotionCount();
		final int lastEventTime1024 = packet.getLastMotionEventTime_1024s();
		final Integer accumGctMs = runningInfo.hasAccumGroundContactTimeMs()
				? runningInfo.getAccumGroundContactTimeMs() : null;
		final Integer accumVertOscMm = runningInfo.hasAccumVerticalOscillation()
				? runningInfo.getAccumVerticalOscillationMm() : null;
		process_TXMAC_Packet(new TXMAC_Packet(time, upTime, ma_x, ma_y, ma_z, count, lastEventTime1024, accumGctMs,
				null, accumVertOscMm /* Vertical Oscillation mm */));
	}

	/**
	 * Also called while process_TXMAC_Packet already holds ML; Java monitors are reentrant, so
	 * this nested lock does not block.
	 */
	public final void process_smoothness() {

		synchronized (ML) {

			if (ML.runMotionData == null) {
				L.w("process_smoothness cannot calculate smoothness, no runMotionData");
				return;
			}

			// Without a speed provider no smoothness is produced, and no warning is logged.
			if (ML.speedProvider == null) {
				return;
			}

			final SpeedProvider.Data speedData = ML.speedProvider.getSpeedData();
			if (speedData == null) {
				L.w("process_smoothness cannot calculate smoothness, no speedData");
				return;
			}

			final long runMotionTimeMs = ML.runMotionData.getTimeMs();
			final long speedDataTimeMs = speedData.getTimeMs();
			final TimePeriod delta = TimePeriod.betweenMilliseconds(runMotionTimeMs, speedDataTimeMs);
			// Motion and speed samples whose gap exceeds 10000 ms are not combined.
			if (delta.asMilliseconds() > 10000) {
				L.w("process_smoothness cannot calculate smoothness, runMotionData & speedData are too far apart. run=",
						runMotionTimeMs, "speedData=", speedDataTimeMs, "delta=", delta);
				return;
			}

			final double smoothness = RunSmoothnessCalculator.calculateSmoothness(
					ML.runMotionData.getMotionPowerX(), ML.runMotionData.getMotionPowerY(),
					ML.runMotionData.getMotionPowerZ(), speedData.getSpeed().asMetersPerSecond());

			// Only positive values are stored and published; otherwise the previous
			// runSmoothnessData stays in place.
			if (smoothness > 0) {
				final int color = RunSmoothnessCalculator.colorForSmoothness(smoothness);
				ML.runSmoothnessData = new RunSmoothnessData(runMotionTimeMs, smoothness, color, ML.runMotionData);
				notifyRunSmoothnessData(ML.runSmoothnessData);
			}
		}
	}

	public final void process_TXMAC_Packet(TXMAC_Packet current) {

		synchronized (ML) {

			final long rcvTimeMs = current.getTimeMs();
			final TXMAC_Packet last = ML.lastPacket;

			// The first packet only seeds the device-time tracker and the baseline; nothing is
			// emitted until a second packet allows a delta.
			if (last == null) {

				ML.deviceTimeAccumulator = new WFTimestamp3(64000, 1024, "MAM_Helper");
				ML.deviceTimeAccumulator.updateTimestamp(current.getMotionCountTime1024(), rcvTimeMs);

			} else {

				ML.deviceTimeAccumulator.updateTimestamp(current.getMotionCountTime1024(), rcvTimeMs);
				final TimeInstant motionDeviceTime = TimeInstant
						.fromMs(ML.deviceTimeAccumulator.getCurrentDeviceTimeMs());

				// Counters are differenced modulo their field width, so rollover between packets
				// still gives a small positive delta.
				final int dMotionCount = UINT8_WRAPPED_SUBTRACT(current.getMotionCount(), last.getMotionCount());
				final int dMa_x = UINT24_WRAPPED_SUBTRACT(current.getMa_x(), last.getMa_x());
				final int dMa_y = UINT24_WRAPPED_SUBTRACT(current.getMa_y(), last.getMa_y());
				final int dMa_z = UINT24_WRAPPED_SUBTRACT(current.getMa_z(), last.getMa_z());

				// Running total of steps across all packets since the first one.
				ML.accumMotionCount += dMotionCount;

				// Calculate Step Rate
				final double lastDeviceTimeDeltaMs = ML.deviceTimeAccumulator.getLastDeviceTimeDeltaMs();
				// E.g. 5 steps over 2000 ms of device time gives 60000 * 5 / 2000 = 150 steps per
				// minute. A non-positive delta yields zero instead of dividing by it.
				final Rate stepRate = lastDeviceTimeDeltaMs > 0
						? Rate.fromEventsPerMinute((60000d * dMotionCount) / lastDeviceTimeDeltaMs) : Rate.ZERO;

				// Calculate Motion Power
				final double x = dMotionCount > 0 ? (double) dMa_x / (double) dMotionCount : -1;
				final double y = dMotionCount > 0 ? (double) dMa_y / (double) dMotionCount : -1;
				final double z = dMotionCount > 0 ? (double) dMa_z / (double) dMotionCount : -1;

				// Calculate Avg Ground Contact Time
				final TimePeriod gct;
				// Both packets must carry the value. E.g. a 1200 ms difference over 5 steps gives
				// 240 ms, with the fraction truncated by the long cast.
				if (dMotionCount > 0 && current.hasGct() && last.hasGct()) {
					int dGctMs = UINT16_WRAPPED_SUBTRACT(current.getGctMs(), last.getGctMs());
					gct = TimePeriod.fromMilliseconds((long) ((double) dGctMs / (double) dMotionCount));
				} else {
					gct = null;
				}

				// Calculate Avg Vertical Oscillation
				final Distance verticalOscillation;
				// E.g. a 400 mm difference over 5 steps gives 80 mm per step.
				if (dMotionCount > 0 && current.hasVerticalOsc() && last.hasVerticalOsc()) {
					final int dVerticalOsc = UINT16_WRAPPED_SUBTRACT(current.getVerticalOsc(), last.getVerticalOsc());
					verticalOscillation = Distance.fromMillimeters((double) dVerticalOsc / (double) dMotionCount);
				} else {
					verticalOscillation = null;
				}

				final RunMotionData data = new RunMotionData(rcvTimeMs, motionDeviceTime, ML.accumMotionCount,
						stepRate, x, y, z, gct, verticalOscillation);

				ML.runMotionData = data;

				// Both capabilities are advertised once motion data has been derived.
				registerCapability(CapabilityType.RunMotion);
				registerCapability(CapabilityType.RunSmoothness);

				notifyRunMotionData(ML.runMotionData);

				// Smoothness is recomputed right after each new motion sample, while the lock is
				// still held.
				process_smoothness();

			}

			// Stored after processing, including for the first packet, so the next packet is
			// compared against this one.
			ML.lastPacket = current;
		}
	}

	/**
	 * The provider is stopped only when it is marked internal, and it is then treated as a
	 * GpsConnector.
	 */
	public final void releaseSpeedProvider() {
		synchronized (ML) {
			if (ML.speedProvider != null) {
				if (ML.speedProviderInternal) {
					((GpsConnector) ML.speedProvider).stop();
				}
			}
		}
	}

	/**
	 * Drops every subscriber, then releases the speed provider.
	 */
	@Override
	public void clearListeners() {
		mRunMotionListeners.clear();
		mRunSmoothnessListeners.clear();
		releaseSpeedProvider();
	}

	public final class MustLock {

		public int accumMotionCount;

		/**
		 * Baseline for differencing the next packet.
		 */
		public TXMAC_Packet lastPacket;

		/**
		 * Converts the device's 1/1024 s motion timestamps to milliseconds; it is created on the
		 * first packet.
		 */
		public WFTimestamp3 deviceTimeAccumulator;

		public RunMotion.Data runMotionData;

		public RunSmoothness.Data runSmoothnessData;

		/**
		 * Source of speed for smoothness; when null, smoothness is skipped.
		 */
		public SpeedProvider speedProvider;

		/**
		 * True when this helper owns the speed provider, so releaseSpeedProvider stops it.
		 */
		public boolean speedProviderInternal;

		private MustLock() {
		}

	}
}
