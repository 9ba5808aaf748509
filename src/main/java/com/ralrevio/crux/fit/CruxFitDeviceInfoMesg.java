/*
 * Wraps a native device info message by its handle. Device type and manufacturer each come in two
 * forms: a raw code taken straight from native, and a boxed value filtered through CruxFitValid.
 * The timestamp becomes a FIT SDK DateTime through CruxFitValid.validTime.
 */
package com.ralrevio.crux.fit;

import com.garmin.fit.DateTime;
import com.ralrevio.crux.CruxObject;

public class CruxFitDeviceInfoMesg extends CruxObject implements ICruxFitDeviceInfoMesg {
	
	private static final String TAG = "CruxFitDeviceInfoMesg";
	
	public CruxFitDeviceInfoMesg(long cppObj) {
		initCppObj(cppObj);
	}
	
	@Override
	public int getAntPlusDeviceTypeCode() {
		return get_ant_plus_device_type(mCppObj);
	}
	
	@Override
	public Short getAntplusDeviceType() {
		// Makes the same native read as getAntPlusDeviceTypeCode, but filters the result through
		// CruxFitValid.uint8.
		return CruxFitValid.uint8(get_ant_plus_device_type(mCppObj));
	}
	
	@Override
	public String getDescriptor() {
		return get_descriptor(mCppObj);
	}
	
	@Override
	public Short getDeviceIndex() {
		return CruxFitValid.uint8(get_device_index(mCppObj));
	}
	
	@Override
	public Integer getManufacturer() {
		return  CruxFitValid.uint16(get_manufacturer(mCppObj));
	}
	
	@Override
	public int getManufacturerCode() {
		return get_manufacturer(mCppObj);
	}
	
	@Override
	public DateTime getTimestamp() {
		// Narrowing the native long to int keeps only its low 32 bits, so 0xFFFFFFFFL arrives as
		// -1.
		return CruxFitValid.validTime((int)get_time_stamp(mCppObj));
	}

	@Override
	public String TAG() {
		return TAG;
	}
	
	//
	// JNI MEHTODS
	//
	
	private static native short get_ant_plus_device_type(long mCppObj);
	
	private static native String get_descriptor(long mCppObj);
	
	private static native int get_device_index(long mCppObj);
	
	private static native int get_manufacturer(long mCppObj);
	
	private static native long get_time_stamp(long mCppObj);
		
	//
	// CRUXOBJECT
	//

	@Override
	public void onDestroyCppObj(long cppObj) {
		crux_free(mCppObj);
	}

}
