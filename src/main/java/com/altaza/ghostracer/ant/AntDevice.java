/*
 * Wraps a stored Device description as a live ANT+ device. The constructor copies every field of
 * the given Device, creates the one sensor that matches its type, gives that sensor the shared
 * SensorListener and keeps it in a list. A combined speed-and-cadence unit later gets a second,
 * speed sensor through addCombinedSpeedSenosor. Queries search that list by sensor type, and
 * onDestroy tears down every sensor and then empties the list.
 */
package com.altaza.ghostracer.ant;

import android.content.Context;

import com.altaza.ghostracer.shared.sensors.Device;
import com.altaza.ghostracer.shared.sensors.SensorListener;

import java.util.ArrayList;

public class AntDevice extends Device {

	String TAG = "Ant Manager";

	Context mContext;
	
	ArrayList<AntSensor> sensors;

	SensorListener sensorListener;

	public AntDevice(Context context, SensorListener listener, Device device) {
		super(device.id, device.name, device.protocol, device.address, device.type, device.profiles, device.enabled, device.wheel_size);
		sensorListener = listener;
		mContext = context;
		sensors = new ArrayList<>();
		connectSensors();
	}

	/**
	 * Unknown types create nothing, which leaves the list empty. SPEEDCADENCE builds a cadence
	 * sensor with combined set, and its speed side is added later.
	 */
	private void connectSensors() {
		AntSensor sensor = null;

		switch (type) {
		case Device.HEARTRATE:
			sensor = new AntPlusHeartRate(mContext, this);
			break;
		case Device.SPEED:
			sensor = new AntPlusSpeed(mContext, this, false);
			break;
		case Device.SPEEDCADENCE:
			sensor = new AntPlusCadence(mContext, this, true);
			break;
		case Device.CADENCE:
			sensor = new AntPlusCadence(mContext, this, false);
			break;
		case Device.POWER:
			sensor = new AntPlusPower(mContext, this);
			break;
		case Device.AMBIENT_TEMPERATURE:
			sensor = new AntPlusEnviroment(mContext, this);
			break;
		default:
			break;
		}

		if (sensor != null) {
			sensor.setListener(sensorListener);
			sensors.add(sensor);
		}
	}

	public void addCombinedSpeedSenosor() {
		AntPlusSpeed sensor = new AntPlusSpeed(mContext, this, true);
		sensor.setListener(sensorListener);
		sensors.add(sensor);
	}

	/**
	 * Unlike getSensor, a match must also report CONNECTED.
	 */
	public boolean hasSensor(int type) {
		for (int i = 0; i < sensors.size(); i++) {
			if (sensors.get(i).type == type && sensors.get(i).getState() == Device.CONNECTED) {
				return true;
			}
		}
		return false;
	}
	
	public AntSensor getSensor(int type) {
		for (int i = 0; i < sensors.size(); i++) {
			if (sensors.get(i).type == type) {
				return sensors.get(i);
			}
		}
		return null;
	}

	/**
	 * Returns the live list itself, so callers see later additions and the clear done in
	 * onDestroy.
	 */
	public ArrayList<AntSensor> getSensors() {
		return sensors;
	}

	public void onDestroy() {
		for (int i = 0; i < sensors.size(); i++) {
			sensors.get(i).onDestroy();
		}
		
		sensors.clear();
	}
	
	public Device getDevice() {
		return this;
	}

}
