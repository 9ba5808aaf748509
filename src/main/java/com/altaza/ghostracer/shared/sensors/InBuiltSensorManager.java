/*
 * Bridges the phone's own hardware sensors into the app's sensor pipeline by treating each one as
 * a Device. addDevice looks up the platform default sensor for the device type, registers this
 * object with a sampling period and batch latency, and records the device. onSensorChanged then
 * routes each event to the SensorListener, tagged with a Sensor code. For elevation and step
 * cadence, the raw value also goes to an optional per-type OnEventListener. Accuracy changes on
 * the pressure and heart-rate sensors are reported as connected or disconnected local broadcasts.
 * onDestroy unregisters everything and drops the listeners and context.
 */
package com.altaza.ghostracer.shared.sensors;

import android.content.Context;
import android.content.Intent;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

public class InBuiltSensorManager implements SensorEventListener{

    private static final String TAG = "inBuiltSensorManager";

    private Context mContext;

    private SensorListener sensorListener;
    private OnEventListener mOnElevationEventListener;
    private OnEventListener mOnCadenceEventListener;

    private SensorManager mSensorManager;
    private android.hardware.Sensor mElevation;
    private android.hardware.Sensor mStepDetector;
    private android.hardware.Sensor mHeartrate;
    private android.hardware.Sensor mTemperature;

    /**
     * getDevice returns the first entry with a given type, so events are credited to the earliest
     * added device of that type.
     */
    private ArrayList<Device> deviceArray;

    /**
     * Device ids used in accuracy broadcasts; while an id is -1, onAccuracyChanged broadcasts
     * nothing for that sensor.
     */
    private long elevationID = -1;
    private long heartrateID = -1;
    private long stepID = -1;

    /**
     * Receives values[0] of each elevation or step-detector event.
     */
    public interface OnEventListener {
        void onEvent(float value);
    }

    public InBuiltSensorManager(Context context, SensorListener sensorListener){
        mContext = context;
        this.sensorListener = sensorListener;
        mSensorManager = (SensorManager)mContext.getSystemService(Context.SENSOR_SERVICE);
        deviceArray = new ArrayList<>();

    }

    public void setListener(SensorListener sensorListener){
        this.sensorListener = sensorListener;
    }

    /**
     * Only ELEVATION and STEP_CADENCE keep a callback; other types are ignored, and a second call
     * replaces the earlier callback.
     */
    public void setEventListener(int type, OnEventListener onEventListener){
        if(type == Device.ELEVATION){
            mOnElevationEventListener = onEventListener;
        }else if(type == Device.STEP_CADENCE){
            mOnCadenceEventListener = onEventListener;
        }
    }

    public void removeEventListener(int type){

        if(type == Device.ELEVATION){
            mOnElevationEventListener = null;
        }else if(type == Device.STEP_CADENCE){
            mOnCadenceEventListener = null;
        }
    }

    /**
     * Reports whether addDevice found a platform sensor for the type and removeDevice has not
     * cleared it since; the hardware itself is not queried.
     */
    public boolean hasSensor(int type){
        if(type == Device.STEP_CADENCE){
            return mStepDetector != null;
        }else if(type == Device.ELEVATION){
            return mElevation != null;
        }else if(type == Device.HEARTRATE){
            return mHeartrate != null;
        }else if(type == Device.AMBIENT_TEMPERATURE){
            return mTemperature != null;
        }
        return false;
    }

    /**
     * Returns false when the type is unsupported or the phone lacks that sensor, and the device is
     * then not recorded. Both periods given to registerListener are in microseconds: elevation
     * asks for a sample every 2 s (2,000,000 µs) and lets the platform batch events for up to 3 s
     * (3,000,000 µs) before delivery.
     */
    public boolean addDevice(Device device){
        Timber.i("add device "+device.name);
        if(Device.ELEVATION == device.type){
            elevationID = device.id;
            mElevation = mSensorManager.getDefaultSensor(android.hardware.Sensor.TYPE_PRESSURE);

            if(mElevation != null){
                mSensorManager.registerListener(this,
                        mElevation,
                        (int) TimeUnit.MICROSECONDS.convert(2, TimeUnit.SECONDS),
                        (int) TimeUnit.MICROSECONDS.convert(3, TimeUnit.SECONDS));
                Timber.d("elevation max buffer = %d", mElevation.getFifoMaxEventCount());
            }else{
                return false;
            }
            deviceArray.add(device);
            return true;
        }else if(Device.STEP_CADENCE == device.type){
            // Sampling is requested every 5 s, and delivery may be batched for up to 10 s.
            mStepDetector = mSensorManager.getDefaultSensor(android.hardware.Sensor.TYPE_STEP_DETECTOR);

            if(mStepDetector != null){
                mSensorManager.registerListener(this,
                        mStepDetector,
                        (int) TimeUnit.MICROSECONDS.convert(5, TimeUnit.SECONDS),
                        (int) TimeUnit.MICROSECONDS.convert(10, TimeUnit.SECONDS));
                Timber.d("step detector max buffer = %d", mStepDetector.getFifoMaxEventCount());
            }else{
                Timber.w("error adding step detector, detector = null (permissions?)");
                return false;
            }
            deviceArray.add(device);
            return true;
        }else if(Device.HEARTRATE == device.type) {
            heartrateID = device.id;
            mHeartrate = mSensorManager.getDefaultSensor(android.hardware.Sensor.TYPE_HEART_RATE);

            if (mHeartrate != null) {
                mSensorManager.registerListener(this,
                        mHeartrate,
                        (int) TimeUnit.MICROSECONDS.convert(5, TimeUnit.SECONDS),
                        (int) TimeUnit.MICROSECONDS.convert(10, TimeUnit.SECONDS));
                Timber.d("heartrate max buffer = %d", mHeartrate.getFifoMaxEventCount());
            }else{
                Timber.e("could hot get heartrate sensor");
                return false;
            }
            deviceArray.add(device);
            return true;
        }else if(Device.AMBIENT_TEMPERATURE == device.type){
            mTemperature = mSensorManager.getDefaultSensor(android.hardware.Sensor.TYPE_AMBIENT_TEMPERATURE);

            if(mTemperature != null){
                mSensorManager.registerListener(this,
                        mTemperature,
                        (int) TimeUnit.MICROSECONDS.convert(20, TimeUnit.SECONDS),
                        (int) TimeUnit.MICROSECONDS.convert(40, TimeUnit.SECONDS));
            }else{
                return false;
            }
            deviceArray.add(device);
            return true;
        }
        return false;
    }

    /**
     * Unregisters only the sensor for this device's type and clears its field, so hasSensor then
     * reports false. Neither Device nor SensorItem overrides equals, so the list removal needs the
     * same instance that was added.
     */
    public void removeDevice(Device device){
        Timber.i("remove device %s", device.name);

        if(device.type == Device.ELEVATION){
            mSensorManager.unregisterListener(this, mElevation);
            mElevation = null;
        }else if(device.type == Device.STEP_CADENCE){
            mSensorManager.unregisterListener(this, mStepDetector);
            mStepDetector = null;
        }else if(device.type == Device.HEARTRATE){
            mSensorManager.unregisterListener(this, mHeartrate);
            mHeartrate = null;
        }else if(device.type == Device.AMBIENT_TEMPERATURE){
            mSensorManager.unregisterListener(this, mTemperature);
            mTemperature = null;
        }

        deviceArray.remove(device);

    }

    /**
     * Linear scan returning null when no device of that type is recorded; onSensorChanged uses
     * that null to drop events.
     */
    private Device getDevice(int type){
        for(int i=0 ; i<deviceArray.size() ; i++){
            if(deviceArray.get(i).type == type){
                return deviceArray.get(i);
            }
        }
        return null;
    }

    public void onDestroy(){
        Timber.d("onDestroy()");
        if(mElevation != null){
            mSensorManager.unregisterListener(this, mElevation);
        }

        // unregisterListener(this) detaches this object from every sensor, including those not
        // covered by the call above.
        mSensorManager.unregisterListener(this);

        mOnElevationEventListener = null;
        mOnCadenceEventListener = null;
        sensorListener = null;

        mContext = null;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {

        // Events are matched by comparing the event's Sensor object with the stored field, so once
        // removeDevice clears a field, that sensor's events match nothing. For TYPE_PRESSURE,
        // values[0] is atmospheric pressure in hPa, not a height, and it is passed on unchanged.
        if (event.sensor == mElevation && getDevice(Device.ELEVATION) != null) {

            if(sensorListener != null)
                sensorListener.onSensorChanged(event.timestamp, getDevice(Device.ELEVATION), Sensor.ELEVATION, event.values);
            if(mOnElevationEventListener != null){
                mOnElevationEventListener.onEvent(event.values[0]);
            }

        }else if(event.sensor == mStepDetector){
            Timber.d("steps length = %d", event.values.length);
            // The step detector fires one event per step, so the forwarded value is the values
            // array length (1 per event), not a rate.
            if(sensorListener != null && getDevice(Device.STEP_CADENCE) != null)
                sensorListener.onSensorChanged(event.timestamp, getDevice(Device.STEP_CADENCE), Sensor.RUNNING_CADENCE, new float[]{event.values.length});

            // Unlike the SensorListener path, this callback fires even when no STEP_CADENCE device
            // is recorded.
            if(mOnCadenceEventListener != null){
                mOnCadenceEventListener.onEvent(event.values[0]);
            }
        }else if(event.sensor == mHeartrate && getDevice(Device.HEARTRATE) != null){

            if(sensorListener != null){
                sensorListener.onSensorChanged(event.timestamp, getDevice(Device.HEARTRATE), Sensor.HEARTRATE, event.values);
            }

        }else if(event.sensor == mTemperature && getDevice(Device.AMBIENT_TEMPERATURE) != null){

            if(sensorListener != null){
                sensorListener.onSensorChanged(event.timestamp, getDevice(Device.AMBIENT_TEMPERATURE), Sensor.TEMPERATURE, event.values);
            }

        }

    }

    /**
     * Only the pressure and heart-rate sensors map to a device id; accuracy changes from other
     * sensors leave id at -1 and send nothing.
     */
    @Override
    public void onAccuracyChanged(android.hardware.Sensor sensor, int accuracy) {
        Timber.d("onAccuracy changed, %s value = %d", sensor.getName(), accuracy);

        long id = -1;

        if(sensor.equals(mElevation)){
            id = elevationID;
        }else if(sensor.equals(mHeartrate)){
            id = heartrateID;
        }

        if(id >= 0){
            // Any of the three usable accuracy levels counts as connected, and no contact or
            // unreliable counts as disconnected. Any other value sends nothing.
            switch (accuracy){
                case SensorManager.SENSOR_STATUS_ACCURACY_HIGH:
                case SensorManager.SENSOR_STATUS_ACCURACY_LOW:
                case SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM:
                    broadcastConnectionStateChanged(id, Device.CONNECTED);
                    break;
                case SensorManager.SENSOR_STATUS_NO_CONTACT:
                case SensorManager.SENSOR_STATUS_UNRELIABLE:
                    broadcastConnectionStateChanged(id, Device.DISCONNECTED);
                    break;
            }
        }
    }

    /**
     * Uses the same action and extras as Device.broadcastStateUpdateIntent, sent through the
     * manager's context.
     */
    public void broadcastConnectionStateChanged(long deviceID, int newState) {
        Intent stateIntent = new Intent("sensorSateChanged");
        stateIntent.putExtra("state", newState);
        stateIntent.putExtra("id", deviceID);

        LocalBroadcastManager.getInstance(mContext).sendBroadcast(stateIntent);

    }
}
