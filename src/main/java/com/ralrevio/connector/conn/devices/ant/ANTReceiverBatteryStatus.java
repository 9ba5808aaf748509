/*
 * Collects battery reports from an ANT+ plugin connection and turns each one into a packet holding
 * the latest level and voltage per sensor component. Subclasses supply the log tag and the packet
 * sink. registerForBatteryUpdates must be called with an AntPlusCommonPcc before any report
 * arrives. Each report updates the shared maps under the ML lock, then hands off a packet built
 * from those maps.
 */
package com.ralrevio.connector.conn.devices.ant;

import com.dsi.ant.plugins.antplus.pcc.defines.BatteryStatus;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusCommonPcc;
import com.ralrevio.common.log.Log;
import com.ralrevio.common.util.ReadOnlyHashMap;
import com.ralrevio.connector.capabilities.Battery;
import com.ralrevio.connector.capabilities.SensorComponent;
import com.ralrevio.connector.conn.connections.params.ANTSensorType;
import com.ralrevio.connector.packets.batt.BatteryStatePacket;

import java.math.BigDecimal;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public abstract class ANTReceiverBatteryStatus {

	public ANTReceiverBatteryStatus(ANTSensorType antSensorType) {
		mANTSensorType = antSensorType;
	}

	/**
	 * Groups the per-component maps. Every access in this class holds the monitor of ML, and the
	 * public fields expect other readers to do the same.
	 */
	public static class MustLock {
		public final Map<SensorComponent, Battery.BatteryLevel> componentBatteryLevels = new HashMap<SensorComponent, Battery.BatteryLevel>();
		public final Map<SensorComponent, Float> componentBatteryVoltages = new HashMap<SensorComponent, Float>();

		private MustLock() {
		}
	}

	public final MustLock ML = new MustLock();

	public final ANTSensorType mANTSensorType;

	public final AntPlusCommonPcc.IBatteryStatusReceiver mBatteryStatusReceiver = //
	new AntPlusCommonPcc.IBatteryStatusReceiver() {

		@SuppressWarnings("rawtypes")
		@Override
		public final void onNewBatteryStatus(long estTimestamp, EnumSet eventFlags,
		        long cumulativeOperatingTime, BigDecimal batteryVoltage, BatteryStatus batteryStatus,
		        int cumulativeOperatingTimeCount, int fractionalVoltage, int descriptiveBitField) {

			if (batteryStatus == null) {
				Log.e(TAG(), "<< PCC onNewBatteryStatus batteryStatus null");
				return;
			}

			// The whole descriptive bit field serves as the component identifier, so two reports
			// with equal bit fields update the same map entries.
			final int componentId = descriptiveBitField;

			final Battery.BatteryLevel level = ANTDeviceUtils.toBatteryLevel(batteryStatus);
			if (level == null) {
				Log.e(TAG(), "<< PCC onNewBatteryStatus invalid batteryStatus", batteryStatus);
				return;
			}

			final int sensorComponentType = ANTDeviceUtils.toComponentType(mANTSensorType, descriptiveBitField);

			SensorComponent sensorComponent = new SensorComponent(sensorComponentType, componentId);

			final BatteryStatePacket p;

			synchronized (ML) {
				ML.componentBatteryLevels.put(sensorComponent, level);
				// A report without a voltage leaves any earlier voltage for that component in
				// place. The voltage map can therefore hold older values than, or lack entries
				// present in, the level map.
				if (batteryVoltage != null) {
					ML.componentBatteryVoltages.put(sensorComponent, batteryVoltage.floatValue());
				}
				// Built inside the lock so both maps reflect the same update. The packet is
				// delivered after the lock is released, so processPacket never runs while ML is
				// held.
				p = new BatteryStatePacket(
				        fractionalVoltage,
				        new ReadOnlyHashMap<SensorComponent, Battery.BatteryLevel>(ML.componentBatteryLevels),
				        new ReadOnlyHashMap<SensorComponent, Float>(ML.componentBatteryVoltages)
				        );
			}

			Log.v(TAG(), "<< PCC onNewBatteryStatus", batteryStatus, level, sensorComponentType);

			processPacket(p);
		}
	};

	public void registerForBatteryUpdates(AntPluginPcc antPluginPcc) {
		// Only AntPlusCommonPcc offers battery events here; other connection types are logged and
		// get no battery updates.
		if (antPluginPcc instanceof AntPlusCommonPcc) {
			Log.v(TAG(), ">> PCC AntPlusCommonPcc subscribeBatteryStatusEvent");
			((AntPlusCommonPcc) antPluginPcc).subscribeBatteryStatusEvent(mBatteryStatusReceiver);
		} else {
			Log.v(TAG(), "registerForBatteryUpdates unexpected class", antPluginPcc);
		}
	}

	public abstract String TAG();

	public abstract void processPacket(BatteryStatePacket p);

}
