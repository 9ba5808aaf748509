/*
 * Extracts saturated hemoglobin percentage samples from muscle-oxygen packets, remembers the
 * newest one and passes it on to listeners. Each type-209 packet yields a SaturatedHemoglobinData
 * built from the packet time, the percent value and its reading state. onNewData registers the
 * SaturatedHemoglobin capability, overwrites the stored sample under mMustLock and triggers
 * notifySaturatedHemoglobinData, which defers delivery to every listener through a single task on
 * mCallbackHandler.
 */
package com.ralrevio.connector.conn.characteristics.muscleoxygen;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.CapabilityData;
import com.ralrevio.connector.capabilities.OpticalMeasurementState;
import com.ralrevio.connector.capabilities.SaturatedHemoglobin;
import com.ralrevio.connector.capabilities.SaturatedHemoglobin.Data;
import com.ralrevio.connector.conn.characteristics.CharacteristicHelper;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.muscleoxygen.MuscleOxygenPacket;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArraySet;

public class SaturatedHemoglobinHelper extends CharacteristicHelper implements Capability {
	
	public static final Logger L = new Logger("SaturatedHemoglobinHelper");
	
	/**
	 * Holds untyped listeners that are cast to SaturatedHemoglobin.Listener during delivery;
	 * clearListeners empties it.
	 */
	public final CopyOnWriteArraySet mListeners = new CopyOnWriteArraySet<>();
	
	public static class MustLock {
		public SaturatedHemoglobin.Data SaturatedHemoglobinData = null;

		private MustLock() {}
	}
	
	public final MustLock mMustLock = new MustLock();
	
	// INITIALIZATION
	
	public SaturatedHemoglobinHelper(CharacteristicHelper.Observer parent) {
		super(parent);
	}
	
	// PROCESS PACKETS
	
	@Override
	public void processPacket(Packet packet) {
		// Only type-209 packets are handled, and they must be MuscleOxygenPacket instances for the
		// cast below.
		if (packet.isType(209)) {
			synchronized (mMustLock) {
				MuscleOxygenPacket wPacket = (MuscleOxygenPacket) packet;
				OpticalMeasurementState opticalMeasurementState = wPacket.getSaturatedHemoglobinPercentReadingState();
				double saturatedHemoglobinPercent = wPacket.getSaturatedHemoglobinPercent();
				SaturatedHemoglobinData saturatedHemoglobinData = new SaturatedHemoglobinData(packet.getTimeMs(), opticalMeasurementState, saturatedHemoglobinPercent);
				onNewData(saturatedHemoglobinData);
			}
		}
	}
	
	public final void onNewData(SaturatedHemoglobin.Data data) {
		// Handle new capability detection
		registerCapability(CapabilityType.SaturatedHemoglobin);
		
		// Reentrant: processPacket reaches here already holding mMustLock, and the notify call is
		// made before the lock is released, though delivery itself runs later in the posted task.
		synchronized (mMustLock) {
			mMustLock.SaturatedHemoglobinData = data;
			notifySaturatedHemoglobinData(data);
		}
	}
	
	// NOTIFY LISTENERS
	
	public final void notifySaturatedHemoglobinData(final SaturatedHemoglobin.Data data) {
		L.v("notifySaturatedHemoglobinData", data);
		
		// Skips posting a task when no listener is registered; the sample is still kept in
		// mMustLock.
		if (mListeners.isEmpty())
			return;
		
		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				Iterator iterator = mListeners.iterator();
				while (iterator.hasNext()) {
					((SaturatedHemoglobin.Listener) iterator.next()).onSaturatedHemoglobinData(data);
				}
			}
		});
	}
	
	// LISTENERS

    @Override
    public void clearListeners() {
        mListeners.clear();
    }
    
    // CAPABILITY DATA
    
	public static class SaturatedHemoglobinData extends CapabilityData implements SaturatedHemoglobin.Data {
		
		public final OpticalMeasurementState opticalMeasurementState;
		public final double saturatedHemoglobinPercent;
		
		/**
		 * Immutable value: both fields are final and the timestamp is handed to CapabilityData.
		 */
		public SaturatedHemoglobinData(long timestamp, OpticalMeasurementState opticalMeasurementState, double saturatedHemoglobinPercent) {
			super(timestamp);
			
			this.opticalMeasurementState = opticalMeasurementState;
			this.saturatedHemoglobinPercent = saturatedHemoglobinPercent;
		}
		
		@Override
		public String toString() {
			return "SaturatedHemoglobin.Data [" + saturatedHemoglobinPercent + "]";
		}
	}
}
