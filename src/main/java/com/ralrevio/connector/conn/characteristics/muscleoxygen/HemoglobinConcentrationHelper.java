/*
 * Turns muscle-oxygen packets into total hemoglobin concentration samples, keeps the latest one
 * and forwards it to registered listeners. processPacket picks out type-209 packets, reads the
 * concentration value and its optical measurement state, and wraps them with the packet time in a
 * HemoglobinConcentrationData. onNewData registers the HemoglobinConcentration capability, stores
 * the sample under mMustLock and calls notifyHemoglobinConcentrationData. That method posts one
 * task to mCallbackHandler, and the task hands the sample to every listener in mListeners.
 */
package com.ralrevio.connector.conn.characteristics.muscleoxygen;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.CapabilityData;
import com.ralrevio.connector.capabilities.HemoglobinConcentration;
import com.ralrevio.connector.capabilities.HemoglobinConcentration.Data;
import com.ralrevio.connector.capabilities.OpticalMeasurementState;
import com.ralrevio.connector.conn.characteristics.CharacteristicHelper;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.muscleoxygen.MuscleOxygenPacket;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArraySet;

public class HemoglobinConcentrationHelper extends CharacteristicHelper implements Capability {
	
	public static final Logger L = new Logger("HemoglobinConcentrationHelper");
	
	/**
	 * Raw set whose members are cast to HemoglobinConcentration.Listener when notified; being
	 * copy-on-write, delivery iterates a snapshot taken when the posted task starts.
	 */
	public final CopyOnWriteArraySet mListeners = new CopyOnWriteArraySet<>();
	
	public static class MustLock {
		public HemoglobinConcentration.Data HemoglobinConcentrationData = null;

		private MustLock() {}
	}
	
	public final MustLock mMustLock = new MustLock();
	
	// INITIALIZATION
	
	public HemoglobinConcentrationHelper(CharacteristicHelper.Observer parent) {
		super(parent);
	}
	
	// PROCESS PACKETS
	
	@Override
	public void processPacket(Packet packet) {
		// Packets of any other type are ignored; a type-209 packet is cast to MuscleOxygenPacket
		// below.
		if (packet.isType(209)) {
			synchronized (mMustLock) {
				MuscleOxygenPacket wPacket = (MuscleOxygenPacket) packet;
				OpticalMeasurementState opticalMeasurementState = wPacket.getTotalHemoglobinConcentrationReadingState();
				double hemoglobinConcentrationPercent = wPacket.getTotalHemoglobinConcentration();
				HemoglobinConcentrationData hemoglobinConcentrationData = new HemoglobinConcentrationData(packet.getTimeMs(), opticalMeasurementState, hemoglobinConcentrationPercent);
				onNewData(hemoglobinConcentrationData);
			}
		}
	}
	
	public final void onNewData(HemoglobinConcentration.Data data) {
		// Handle new capability detection
		registerCapability(CapabilityType.HemoglobinConcentration);
		
		// Java monitors are reentrant, so this nested lock is fine when called from processPacket,
		// which already holds mMustLock.
		synchronized (mMustLock) {
			mMustLock.HemoglobinConcentrationData = data;
			notifyHemoglobinConcentrationData(data);
		}
	}
	
	// NOTIFY LISTENERS
	
	public final void notifyHemoglobinConcentrationData(final HemoglobinConcentration.Data data) {
		L.v("notifyHemoglobinConcentrationData", data);
		
		// With no listeners nothing is posted, so a listener added later never receives this
		// sample.
		if (mListeners.isEmpty())
			return;
		
		// The final data reference is captured by the Runnable, so listeners get the same object
		// passed here, delivered later on the handler.
		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				Iterator iterator = mListeners.iterator();
				while (iterator.hasNext()) {
					((HemoglobinConcentration.Listener) iterator.next()).onHemoglobinConcentrationData(data);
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
    
	public static class HemoglobinConcentrationData extends CapabilityData implements HemoglobinConcentration.Data {
		
		public final OpticalMeasurementState opticalMeasurementState;
		public final double totalHemoglobinConcentration;
		
		public HemoglobinConcentrationData(long timestamp, OpticalMeasurementState opticalMeasurementState, double totalHemoglobinConcentration) {
			super(timestamp);
			
			this.opticalMeasurementState = opticalMeasurementState;
			this.totalHemoglobinConcentration = totalHemoglobinConcentration;
		}
		
		@Override
		public String toString() {
			return "HemoglobinConcentration.Data [" + totalHemoglobinConcentration + "]";
		}
	}
}
