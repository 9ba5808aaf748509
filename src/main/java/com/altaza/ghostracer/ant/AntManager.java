/*
 * Holds the ANT devices built from stored Device records and answers sensor queries across all of
 * them. It shares one Context and SensorListener with each device it creates. onDestroy destroys
 * every device before it clears the list.
 */
package com.altaza.ghostracer.ant;

import android.content.Context;

import com.altaza.ghostracer.shared.sensors.Device;
import com.altaza.ghostracer.shared.sensors.Sensor;
import com.altaza.ghostracer.shared.sensors.SensorListener;

import java.util.ArrayList;

public class AntManager {

	static final String TAG = "ant manager";

	Context mContext;
	SensorListener sensorListener;

	ArrayList<AntDevice> antDevices; 

	public AntManager(Context context, SensorListener listener) {
		mContext = context;
		sensorListener = listener;
		antDevices = new ArrayList<>();
	}

	public void addDevice(Device device) {
		antDevices.add(new AntDevice(mContext, sensorListener, device));
	}

	public ArrayList<Device> getDevices() {
		ArrayList<Device> devices = new ArrayList<>();
		for (int i = 0; i < antDevices.size(); i++) {
			devices.add(antDevices.get(i).getDevice());
		}
		return devices;
	}

	/**
	 * Returns the list index of the first device whose own type matches, or -1 if none does.
	 */
	public int getDeviceByType(int type) {
		for (int i = 0; i < antDevices.size(); i++) {
			if (antDevices.get(i).type == type) {
				return i;
			}
		}
		return -1;
	}

	public boolean hasSensorType(int type) {
		for (int i = 0; i < antDevices.size(); i++) {
			if (antDevices.get(i).hasSensor(type)) {
				return true;
			}
		}
		// fall back to a power sensor that also reports cadence
		if (Sensor.BIKE_CADENCE == type) {
			// This picks the first POWER sensor found, whatever its connection state, and answers
			// with its hasCadence flag.
			int[] pos = getSensor(Sensor.POWER);
			if (pos[0] > -1) {
				AntSensor sensor = antDevices.get(pos[0]).sensors.get(pos[1]);
				if (sensor != null && sensor instanceof AntPlusPower) {
					return ((AntPlusPower) sensor).hasCadence;
				}
			}
		}

		return false;
	}

	/**
	 * Returns {device index, sensor index} of the first match in insertion order, e.g. {1, 0} when
	 * only the second device's first sensor matches; {-1, -1} means no match.
	 */
	public int[] getSensor(int type) {
		for (int i = 0; i < antDevices.size(); i++) {
			for (int j = 0; j < antDevices.get(i).sensors.size(); j++) {
				if (antDevices.get(i).sensors.get(j).type == type) {
					return new int[] { i, j };
				}
			}
		}
		return new int[] { -1, -1 };
	}

	public void onDestroy() {
		for (int i = 0; i < antDevices.size(); i++) {
			antDevices.get(i).onDestroy();
		}

		antDevices.clear();
	}

}
