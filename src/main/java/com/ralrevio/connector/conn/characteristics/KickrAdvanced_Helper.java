/*
 * Keeps the latest known state of a tilting trainer, namely hub height, wheel base, tilt, target
 * tilt, tilt limits, tilt mode and zero tilt offset, and reports each change to registered
 * listeners. On connect it registers the capability and sends a batch of read requests.
 * processPacket then decodes the matching responses and the unsolicited event packets, caches the
 * values in ML under ML's monitor, and calls the notify methods with a code that tells a write, a
 * read and an event apart. Device availability is worked out from the tilt mode and from response
 * codes, and it is announced only when it changes.
 */
package com.ralrevio.connector.conn.characteristics;

import com.ralrevio.common.log.Log;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.KickrAdvanced;
import com.ralrevio.connector.capabilities.KickrAdvanced.TiltMode;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.atcp.ATCPE_HubHeightChangedPacket;
import com.ralrevio.connector.packets.atcp.ATCPE_TargetTiltChangedPacket;
import com.ralrevio.connector.packets.atcp.ATCPE_TiltChangedPacket;
import com.ralrevio.connector.packets.atcp.ATCPE_TiltLimitsAvailablePacket;
import com.ralrevio.connector.packets.atcp.ATCPE_TiltLimitsChangedPacket;
import com.ralrevio.connector.packets.atcp.ATCPE_TiltModeChangedPacket;
import com.ralrevio.connector.packets.atcp.ATCPE_WheelBaseChangedPacket;
import com.ralrevio.connector.packets.atcp.ATCPR_GetHubHeightPacket;
import com.ralrevio.connector.packets.atcp.ATCPR_GetTargetTiltPacket;
import com.ralrevio.connector.packets.atcp.ATCPR_GetTiltLimitsPacket;
import com.ralrevio.connector.packets.atcp.ATCPR_GetTiltModePacket;
import com.ralrevio.connector.packets.atcp.ATCPR_GetTiltPacket;
import com.ralrevio.connector.packets.atcp.ATCPR_GetWheelBasePacket;
import com.ralrevio.connector.packets.atcp.ATCPR_GetZeroTiltOffsetPacket;
import com.ralrevio.connector.packets.atcp.ATCPR_Packet;
import com.ralrevio.connector.packets.atcp.ATCPR_SetHubHeightPacket;
import com.ralrevio.connector.packets.atcp.ATCPR_SetTargetTiltPacket;
import com.ralrevio.connector.packets.atcp.ATCPR_SetWheelBasePacket;
import com.ralrevio.connector.packets.atcp.ATCPR_SetZeroTiltOffsetPacket;

import java.util.concurrent.CopyOnWriteArraySet;

public class KickrAdvanced_Helper extends ControlPointHelper {

    private static final String TAG = "KickrAdvanced_Helper";	

	/**
	 * Holds the cached values. Every field is null until a response or event supplies it, and null
	 * is what listeners receive for a value that is not yet known. processPacket reads and writes
	 * these fields only while synchronized on ML.
	 */
	public class MustLock {
		public Integer wheelBaseMm;
		public Integer hubHeightMm;
		
		public KickrAdvanced.TiltMode tiltMode;
		public Double tilt;
		public Double targetTilt;
		public Double tiltLimitMin;
		public Double tiltLimitMax;

		public Float zeroTiltOffsetDeg;
		
		/**
		 * Availability is tri-state. Null means nothing has been reported yet, so the first
		 * determination is always announced, even if it is false.
		 */
		public Boolean deviceAvailable;

		private MustLock() {}
	}

	/**
	 * The single instance whose monitor guards the cached fields and clearListeners.
	 */
	public final MustLock ML = new MustLock();
	
	/**
	 * Being a set, it ignores duplicate registrations. Its copy-on-write iteration lets a listener
	 * be added or removed while a notify loop is running without breaking that loop.
	 */
	public final CopyOnWriteArraySet<Listener> mListeners = new CopyOnWriteArraySet<Listener>();
	
	public KickrAdvanced_Helper(Observer observer, BTLECharacteristic.Type type) {
		super(observer, BTLECharacteristic.Type.WAHOO_ADVANCED_TRAINER_CONTROL_POINT);
	}

	@Override
	public String toString() {
		return "KickrAdvanced_Helper " + "[]";
	}

	//-------------------------------------------------------------------
	// Listeners
	//-------------------------------------------------------------------

	@Override
	public void clearListeners() {
		// Takes the same monitor as packet processing, so the clear cannot fall between two steps
		// of a response update done under ML.
		synchronized (ML) {
			mListeners.clear();
		}
	}

	public interface Listener {

		/**
		 * The Kickr Advanced Capability is available.
		 */
		public void onKickrAdvancedAvailable(boolean available);

		/**
		 * Notification of the hub height.
		 */
		public void onHubHeight(int rspCode, Integer hubHeightMm);

		/**
		 * Notification of the target tilt.
		 */
		public void onTargetTilt(int rspCode, Double targetTiltDeg);

		/**
		 * Notification of the tilt angle.
		 */
		public void onTiltAngle(int rspCode, Double tiltDeg);

		/**
		 * Notification of the tilt mode.
		 */
		public void onTiltMode(int rspCode, KickrAdvanced.TiltMode tiltMode);
	
		/**
		 * Notification of the tilt limits
		 */
		public void onTiltLimits(int rspCode, Double tiltLimitMinDeg, Double tiltLimitMaxDeg);
		
		/**
		 * Notification of the zero tilt offset in degrees.
		 */
		public void onZeroTiltOffset(int rspCode, Float zeroTiltOffsetDeg);
		
		/**
		 * Notification of the wheel base in mm
		 */
		public void onWheelBase(int rspCode, Integer wheelBaseMm);
		
	}

	//-------------------------------------------------------------------
	// Complete Packet Processing
	//-------------------------------------------------------------------
	
	// Response codes passed to listeners: 1/2 write success/fail, 3/4 read success/fail, 0 device event
	@Override
    public void processPacket(Packet packet) {
		// The first switch updates cached values and notifies listeners. The second switch,
		// further down, then derives device availability from the same packet. Types 254 to 262,
		// 309 and 310 are command responses handled together under the lock, and the remaining
		// cases are device events.
		switch (packet.getPacketType()) {
		case 254:
		case 255:
		case 256:
		case 257:
		case 258:
		case 259:
		case 260:
		case 261:
		case 262:
		case 309:
		case 310: {
			// Response listeners are called while ML is still held, so a listener that blocks on
			// another thread also holding ML would stall here.
			synchronized (ML) {
				switch(packet.getPacketType())
				{
					case 309: {
						final ATCPR_SetZeroTiltOffsetPacket setZeroTiltOffsetPacket = (ATCPR_SetZeroTiltOffsetPacket) packet;
						final boolean success = setZeroTiltOffsetPacket.success();						
						if (success)
						{
							ML.zeroTiltOffsetDeg = setZeroTiltOffsetPacket.getZeroTiltOffsetDeg();
						}
						
						// The cached value is passed rather than the packet's value, so on failure
						// listeners get the last known offset, or null if none was ever received.
						notifyZeroTiltOffset(success ? 1 : 2, ML.zeroTiltOffsetDeg);
						break;
					}
					case 310: {
						final ATCPR_GetZeroTiltOffsetPacket getZeroTiltOffsetPacket = (ATCPR_GetZeroTiltOffsetPacket) packet;
						final boolean success = getZeroTiltOffsetPacket.success();						
						if (success)
						{
							ML.zeroTiltOffsetDeg = getZeroTiltOffsetPacket.getZeroTiltOffsetDeg();
						}
						notifyZeroTiltOffset(success ? 3 : 4, ML.zeroTiltOffsetDeg);
						break;
					}

				case 255:
					final ATCPR_SetHubHeightPacket setHubHeightPacket = (ATCPR_SetHubHeightPacket) packet;
					final boolean success = setHubHeightPacket.success();
					if (success) {
						ML.hubHeightMm = setHubHeightPacket.getHubHeight();
					}
					// On a failed write the previous hub height is reported with code 2, so the
					// listener sees that nothing changed.
					notifyHubHeight(success ? 1 : 2, ML.hubHeightMm);
					break;
				case 254:
					final ATCPR_GetHubHeightPacket getHubHeightPacket = (ATCPR_GetHubHeightPacket) packet;
					final boolean getSuccess = getHubHeightPacket.success();
					if (getSuccess) {
						ML.hubHeightMm = getHubHeightPacket.getHubHeight();
					}
					notifyHubHeight(getSuccess ? 3 : 4, ML.hubHeightMm);
					break;
				case 259:
					final ATCPR_SetTargetTiltPacket setTargetTiltPacket = (ATCPR_SetTargetTiltPacket) packet;
					final boolean setSuccess = setTargetTiltPacket.success();
					if (setSuccess) {
						ML.targetTilt = setTargetTiltPacket.getTargetTilt();
					}
					notifyTargetTilt(setSuccess ? 1 : 2, ML.targetTilt);
					break;
				case 258:
					final ATCPR_GetTargetTiltPacket getTargetTiltPacket = (ATCPR_GetTargetTiltPacket) packet;
					final boolean getTargetTiltSuccess = getTargetTiltPacket.success();
					if (getTargetTiltSuccess) {
						ML.targetTilt = getTargetTiltPacket.getTargetTilt();
					}
					notifyTargetTilt(getTargetTiltSuccess ? 3 : 4, ML.targetTilt);
					break;
				case 260:
					final ATCPR_GetTiltPacket getTiltPacket = (ATCPR_GetTiltPacket) packet;
					final boolean getTiltSuccess = getTiltPacket.success();
					if (getTiltSuccess) {
						ML.tilt = getTiltPacket.getTilt();
					}
					notifyTilt(getTiltSuccess ? 3 : 4, ML.tilt);
					break;
				case 261:
					final ATCPR_GetTiltLimitsPacket getTiltLimitsPacket = (ATCPR_GetTiltLimitsPacket) packet;
					final boolean getTiltLimitsSuccess = getTiltLimitsPacket.success();
					// Both limits are read from the packet even on failure, but they are used only
					// in the success branch.
					final double tiltLimitMin = getTiltLimitsPacket.getMinimumTilt();
					final double tiltLimitMax = getTiltLimitsPacket.getMaximumTilt();
					if (getTiltLimitsSuccess) {
						// A pair of zeros is treated as "no limits reported" and does not
						// overwrite the cache. For example, min=0 and max=0 with success leave ML
						// unchanged, yet listeners still get 0.0 and 0.0 with code 3.
						if ((tiltLimitMin == 0) && (tiltLimitMax == 0))
						{
							Log.i(TAG, "processPacket ATCPR_GetTiltLimitsPacket both min and max are 0");
						}
						else
						{
							ML.tiltLimitMin = tiltLimitMin;
							ML.tiltLimitMax = tiltLimitMax;
						}
					}
					// On success the packet's limits are passed, including the 0/0 case skipped
					// above. On failure the cached ML limits are passed with code 4.
					notifyTiltLimits(getTiltLimitsSuccess ? 3 : 4,
							getTiltLimitsSuccess ? Double.valueOf(tiltLimitMin) : ML.tiltLimitMin,
							getTiltLimitsSuccess ? Double.valueOf(tiltLimitMax) : ML.tiltLimitMax);
					break;
				case 262:
					final ATCPR_GetTiltModePacket tiltModePacket = (ATCPR_GetTiltModePacket) packet;
					final boolean getTiltModeSuccess = tiltModePacket.success();
					if (getTiltModeSuccess)
					{
						ML.tiltMode = tiltModePacket.getTiltMode();

						// An UNKNOWN mode from a read clears only the target tilt. The tilt-mode
						// event below also clears tilt and both limits.
						if (ML.tiltMode == KickrAdvanced.TiltMode.UNKNOWN)
						{
							ML.targetTilt = null;
						}

						final boolean deviceAvailable = ML.tiltMode != KickrAdvanced.TiltMode.UNKNOWN;

						// This announces only a change from the stored availability, or the first
						// determination when it is still null.
						if ((ML.deviceAvailable == null) || (ML.deviceAvailable != deviceAvailable))
						{
							notifyDeviceAvailability(deviceAvailable);
							ML.deviceAvailable = deviceAvailable;
						}
					}
					else if (tiltModePacket.getRspCode() == 5)
					{
						// A failed read with response code 5 marks the device unavailable, unless
						// it is already known to be unavailable. Any other failure code leaves
						// availability as it is.
						if ((ML.deviceAvailable == null) || (ML.deviceAvailable.booleanValue()))
						{
							notifyDeviceAvailability(false);
							ML.deviceAvailable = false;
						}
					}

					// On failure this repeats the cached mode with code 4, which may be null.
					notifyTiltMode(getTiltModeSuccess ? 3 : 4, ML.tiltMode);
					break;
				case 256:
					final ATCPR_GetWheelBasePacket getWheelBasePacket = (ATCPR_GetWheelBasePacket) packet;
					final boolean getWheelBaseSuccess = getWheelBasePacket.success();
					if (getWheelBaseSuccess) {
						ML.wheelBaseMm = getWheelBasePacket.getWheelBase();
					}
					notifyWheelBase(getWheelBaseSuccess ? 3 : 4, ML.wheelBaseMm);
					break;
				case 257:
					final ATCPR_SetWheelBasePacket setWheelBasePacket = (ATCPR_SetWheelBasePacket) packet;
					final boolean setWheelBaseSuccess = setWheelBasePacket.success();
					if (setWheelBaseSuccess) {
						ML.wheelBaseMm = setWheelBasePacket.getWheelBaseMm();
					}
					notifyWheelBase(setWheelBaseSuccess ? 1 : 2, ML.wheelBaseMm);
					break;
				}
				// This break leaves the outer switch. Without it, control would fall through into
				// the hub-height event case.
				break;
			}
		}
		case 263: {
			// The value is read before locking, and listeners are notified after the lock is
			// released. The same pattern is used for the target tilt, tilt and wheel base events.
			final int hubHeight = ((ATCPE_HubHeightChangedPacket) packet).getHubHeight();
			synchronized (ML) {
				ML.hubHeightMm = hubHeight;
			}
			notifyHubHeight(0, hubHeight);
			break;
		}
		case 267: {
			final ATCPE_TiltLimitsChangedPacket changedPacket = (ATCPE_TiltLimitsChangedPacket) packet;
			
			synchronized (ML) {
				final double tiltLimitMin = changedPacket.getMinimumTilt();
				final double tiltLimitMax = changedPacket.getMaximumTilt();
				// The zero/zero rule from the limits response applies here as well, but in this
				// case listeners are not notified at all for a 0/0 pair.
				if ((tiltLimitMin == 0) && (tiltLimitMax == 0))
				{
					Log.i(TAG, "processPacket ATCPE_TiltLimitsChangedPacket both min and max are 0");
				}
				else
				{
					ML.tiltLimitMin = tiltLimitMin;
					ML.tiltLimitMax = tiltLimitMax;
					notifyTiltLimits(0, ML.tiltLimitMin, ML.tiltLimitMax);
				}
			}
			break;
		}
		case 268: {
			final ATCPE_TiltLimitsAvailablePacket changedPacket = (ATCPE_TiltLimitsAvailablePacket) packet;
			
			synchronized (ML) {
				final double tiltLimitMin = changedPacket.getMinimumTilt();
				final double tiltLimitMax = changedPacket.getMaximumTilt();
				if ((tiltLimitMin == 0) && (tiltLimitMax == 0))
				{
					Log.i(TAG, "processPacket ATCPE_TiltLimitsAvailablePacket both min and max are 0");
				}
				else
				{
					ML.tiltLimitMin = tiltLimitMin;
					ML.tiltLimitMax = tiltLimitMax;
					notifyTiltLimits(0, ML.tiltLimitMin, ML.tiltLimitMax);
				}
			}
			break;
		}
		case 265: {
			final double targetTilt = ((ATCPE_TargetTiltChangedPacket) packet).getTargetTilt();
			
			synchronized (ML) {
				ML.targetTilt = targetTilt;
			}
			notifyTargetTilt(0, targetTilt);
			break;
		}
		case 266: {
			final double tilt = ((ATCPE_TiltChangedPacket) packet).getTilt();
			
			synchronized (ML) {
				ML.tilt = tilt;
			}
			notifyTilt(0, tilt);
			break;
		}
		case 264: {
			final int wheelBase = ((ATCPE_WheelBaseChangedPacket) packet).getWheelBase();
			
			synchronized (ML) {
				ML.wheelBaseMm = wheelBase;
			}
			notifyWheelBase(0, wheelBase);
			break;
		}
		case 269: {
			final KickrAdvanced.TiltMode tiltMode = ((ATCPE_TiltModeChangedPacket) packet).getTiltMode();
			
			final boolean deviceAvailable;
			synchronized (ML) {
				// The mode is read from the packet a second time here. The local tiltMode read
				// above is what gets passed to listeners after the lock is released.
				ML.tiltMode = ((ATCPE_TiltModeChangedPacket) packet).getTiltMode();

				// Leaving a known mode invalidates every tilt value, so stale angles and limits
				// are never reported once the mode becomes UNKNOWN.
				if (ML.tiltMode == KickrAdvanced.TiltMode.UNKNOWN)
				{
					ML.targetTilt = null;
					ML.tilt = null;
					ML.tiltLimitMin = null;
					ML.tiltLimitMax = null;
				}

				deviceAvailable = ML.tiltMode != KickrAdvanced.TiltMode.UNKNOWN;

				if ((ML.deviceAvailable == null) || (ML.deviceAvailable != deviceAvailable))
				{
					notifyDeviceAvailability(deviceAvailable);
					ML.deviceAvailable = deviceAvailable;
				}
			}

			notifyTiltMode(0, tiltMode);
			break;
		}
		}
		
		// This runs after the first switch, so a listener has already seen the value before any
		// availability change that the same packet causes. Types not listed here, such as the
		// hub-height and wheel-base packets, never change availability in this switch.
		switch (packet.getPacketType()) {
		case 258:
		case 259:
		case 260:
		case 261:
			final ATCPR_Packet rsp = (ATCPR_Packet) packet;
			final int rspCode = rsp.getRspCode();
			
			// Only response code 1 (available) or 5 (unavailable) tells the device availability
			if ((rspCode != 1) && (rspCode != 5)) {
				break;
			}	
			
			// For example, rspCode 5 makes this false. That sends notifyDeviceAvailability(false)
			// only if the stored value was null or true.
			final boolean deviceAvailable = (rspCode == 1);
			
			synchronized (ML) {
				if (ML.deviceAvailable == null) {
					notifyDeviceAvailability(deviceAvailable);
					ML.deviceAvailable = deviceAvailable;
				} else if (ML.deviceAvailable != deviceAvailable) {
					notifyDeviceAvailability(deviceAvailable);
					ML.deviceAvailable = deviceAvailable;
				}
			}
			
			break;
		case 265:
		case 266:
		case 267:
		case 268:
			
			synchronized (ML) {
				// Any tilt, target-tilt or tilt-limits event counts as proof the device is
				// available, whatever availability was recorded before.
				if ((ML.deviceAvailable == null) || (ML.deviceAvailable == false)) {
					notifyDeviceAvailability(true);
					ML.deviceAvailable = true;
				} 
			}
			
			break;
		}
	}
	
	@Override
	public void onDeviceConnected() {
		super.onDeviceConnected();
		// The capability is registered before any requests are sent, so it is in place before
		// responses begin to arrive.
		registerCapability(Capability.CapabilityType.KickrAdvanced);
		// The tilt mode is requested first because its response drives availability and can clear
		// the target tilt. The remaining values are then read one by one, and each response is
		// cached by processPacket.
		sendGetTiltMode();
		sendGetHubHeight();
		sendGetTargetTilt();
		sendGetTilt();
		sendGetWheelBase();
		sendGetTiltLimits();
	}

	//-------------------------------------------------------------------
	// Commands
	//-------------------------------------------------------------------
		
	public boolean sendGetWheelBase()
	{
		Log.d(TAG,"sendGetWheelBase");
		final byte packet = ATCPR_GetWheelBasePacket.encode();
		// The second argument is the packet type of the expected response, the same number
		// processPacket switches on for it. The boolean returned reports the success of
		// executeWriteCommand's result, not the device's answer, which arrives later through
		// processPacket.
		return executeWriteCommand(packet, 256).success();
	}
	
	public boolean sendGetHubHeight() {
		 Log.d(TAG, "sendGetHubHeight");
	     final byte packet = ATCPR_GetHubHeightPacket.encode();
	     return executeWriteCommand(packet, 254).success();
	}
	
	public boolean sendGetTargetTilt() {
		 Log.d(TAG, "sendGetTargetTilt");
		 final byte packet = ATCPR_GetTargetTiltPacket.encode();
		 return executeWriteCommand(packet, 258).success();
	}
	
	public boolean sendGetTilt() {
		 Log.d(TAG, "sendGetTilt");
		 final byte packet = ATCPR_GetTiltPacket.encode();
		 return executeWriteCommand(packet, 260).success();
	}
	
	public boolean sendGetTiltLimits() {
		 Log.d(TAG, "sendGetTiltLimits");
		 final byte packet = ATCPR_GetTiltLimitsPacket.encode();
		 return executeWriteCommand(packet, 261).success();
	}
	
	public boolean sendGetTiltMode() {
		 Log.d(TAG, "sendGetTiltMode");
		 final byte packet = ATCPR_GetTiltModePacket.encode();
		 return executeWriteCommand(packet, 262).success();
	}
	
	//-------------------------------------------------------------------
	// Notify
	//-------------------------------------------------------------------

	public final void notifyDeviceAvailability(boolean available) {
		Log.v(TAG, "notifyDeviceAvailability", available);

		// Listeners are called on the caller's thread in iteration order. When called from
		// processPacket's response branch, that thread still holds ML.
		for (Listener listener : mListeners) {
			listener.onKickrAdvancedAvailable(available);
		}
	}

	public final void notifyHubHeight(int rspCode, Integer hubHeightMm) {
		 Log.v(TAG, "notifyHubHeight", rspCode, hubHeightMm);

		 // The rspCode is passed through unchanged. Events use 0, writes use 1 or 2 and reads use
		 // 3 or 4, and the value may be null on failure.
		 for (Listener listener : mListeners) {
			 listener.onHubHeight(rspCode, hubHeightMm);
		 }
	}
	
	public final void notifyTargetTilt(int rspCode, Double targetTiltDeg) {
		 Log.v(TAG, "notifyTargetTilt", rspCode, targetTiltDeg);
		 for (Listener listener : mListeners) {
			 listener.onTargetTilt(rspCode, targetTiltDeg);
		 }
	}
	
	public final void notifyTilt(int rspCode, Double tiltDeg) {
		 Log.v(TAG, "notifyTilt", rspCode, tiltDeg);
		 for (Listener listener : mListeners) {
			 listener.onTiltAngle(rspCode, tiltDeg);
		 }
	}
	
	public final void notifyTiltMode(int rspCode, KickrAdvanced.TiltMode tiltMode) {
		 Log.v(TAG, "notifyTiltMode", rspCode, tiltMode);
		 for (Listener listener : mListeners) {
			 listener.onTiltMode(rspCode, tiltMode);
		 }
	}

	public final void notifyTiltLimits(int rspCode, Double tiltLimitMinDeg, Double tiltLimitMaxDeg) {
		 Log.v(TAG, "notifyTiltLimits", rspCode, tiltLimitMinDeg, tiltLimitMaxDeg);
		 // Either limit may be null when a failed read is reported before any limits were cached.
		 for (Listener listener : mListeners) {
			 listener.onTiltLimits(rspCode, tiltLimitMinDeg, tiltLimitMaxDeg);
		 }
	}
	
	public final void notifyZeroTiltOffset(int rspCode, Float zeroTiltOffsetDeg)
	{
		 Log.v(TAG, "notifyZeroTiltOffset", rspCode, zeroTiltOffsetDeg);
		 for (Listener listener : mListeners) {
			 listener.onZeroTiltOffset(rspCode, zeroTiltOffsetDeg);
		 }
	}
	
	public final void notifyWheelBase(int rspCode, Integer wheelBaseMm) {
		 Log.v(TAG, "notifyWheelBase", rspCode, wheelBaseMm);
		 for (Listener listener : mListeners) {
			 listener.onWheelBase(rspCode, wheelBaseMm);
		 }
	}
	
}
