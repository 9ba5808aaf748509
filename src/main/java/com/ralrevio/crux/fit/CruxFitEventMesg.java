/*
 * Wraps a native event message by its handle and exposes its event, event type, timer trigger,
 * timestamp and gear-shift fields. Each enum-backed field has two getters: one returns the raw int
 * code, and the other returns a FIT SDK enum. The enum getter returns null for
 * CruxFitValid.INVALID_ENUM and otherwise narrows the code to short for getByValue. Gear fields go
 * through CruxFitValid.uint8z. The timestamp is decoded locally rather than through
 * CruxFitValid.validTime.
 */
package com.ralrevio.crux.fit;

import com.garmin.fit.DateTime;
import com.garmin.fit.Event;
import com.garmin.fit.EventType;
import com.garmin.fit.TimerTrigger;
import com.ralrevio.crux.CruxObject;

public class CruxFitEventMesg extends CruxObject implements ICruxFitEventMesg {
	
	private static final String TAG = "CruxFitEventMesg";
	
	public CruxFitEventMesg(long cppObj) {
		initCppObj(cppObj);
	}
	
	@Override
	public TimerTrigger getTimerTrigger() {
		int timerTriggerCode = getTimerTriggerCode();
		// The code is checked against INVALID_ENUM first, so an invalid code comes back as null
		// instead of being passed to TimerTrigger.getByValue.
		return (timerTriggerCode == CruxFitValid.INVALID_ENUM) ? null : TimerTrigger.getByValue((short) timerTriggerCode);
	}
	
	@Override
	public int getTimerTriggerCode() {
		return get_timer_trigger(mCppObj);
	}
	
	@Override
	public DateTime getTimestamp() {
		// Masking with 0xFFFFFFFFL turns the signed int into its unsigned value; for example, -2
		// becomes 4294967294.
		long timeStamp = get_time_stamp(mCppObj) & 0xFFFFFFFFL;
		// The native value is read back as unsigned 32-bit; the invalid marker gives null.
		return (timeStamp == 0xFFFFFFFFL) ? null : new DateTime(timeStamp);
	}
	
	@Override
	public Event getEvent() {
		int eventCode = getEventCode();
		return (eventCode == CruxFitValid.INVALID_ENUM) ? null : Event.getByValue((short) eventCode);
	}
	
	@Override
	public EventType getEventType() {
		int eventTypeCode = getEventTypeCode();
		return (eventTypeCode == CruxFitValid.INVALID_ENUM) ? null : EventType.getByValue((short) eventTypeCode);
	}
	
	@Override
	public int getEventCode() {
		return get_event_code(mCppObj);
	}
	
	@Override
	public int getEventTypeCode() {
		return get_event_type_code(mCppObj);
	}
	
	@Override
	public String TAG() {
		return TAG;
	}
	
	//
	// Gear shift attributes
	//
	
	@Override
	public Short getFrontGearNum() {
		// The four gear getters use the uint8z variant of CruxFitValid, not the uint8 check that
		// other messages here use.
		return CruxFitValid.uint8z(get_front_gear_num(mCppObj));
	}
	
	@Override
	public Short getFrontGear() {
		return CruxFitValid.uint8z(get_front_gear(mCppObj));
	}
	
	@Override
	public Short getRearGearNum() {
		return CruxFitValid.uint8z(get_rear_gear_num(mCppObj));
	}
	
	@Override
	public Short getRearGear() {
		return CruxFitValid.uint8z(get_rear_gear(mCppObj));
	}
	
	//
	// JNI MEHTODS
	//
	
	private static native int  get_time_stamp(long mCppObj);
	
	private static native int  get_event_code(long mCppObj);
	
	private static native int  get_event_type_code(long mCppObj);
	
	private static native int  get_timer_trigger(long mCppObj);
	
	private static native int get_front_gear_num(long mCppObj);
	
	private static native int get_front_gear(long mCppObj);
	
	private static native int get_rear_gear_num(long mCppObj);
	
	private static native int get_rear_gear(long mCppObj);
	
	//
	// CRUXOBJECT
	//
	
	@Override
	public void onDestroyCppObj(long cppObj) {
		crux_free(this.mCppObj);
	}

	@Override
	public Iterable<ICruxFitDeveloperField> getCruxFitDeveloperFields() {
		return null;
	}
}
