/*
 * Estimates cadence in steps per minute from the step detector sensor. The constructor registers a
 * listener that, for each detector event, divides the time since the previous event by the event's
 * value count. It feeds that interval into a LongBuffer built with size 5, and spm becomes 60000
 * divided by the buffer's average. getSPM reports 0 once no event has arrived for five seconds,
 * and onDestroy unregisters the listener.
 */
package com.altaza.ghostracer.shared.components;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.altaza.ghostracer.shared.LongBuffer;
import com.altaza.ghostracer.shared.RecordService;

public class StepManager implements RecordComponent {

    long lastEvent = 0;
    long lastEventSystemTime;
    LongBuffer longBuffer = new LongBuffer(5);
    int spm = 0;
    private Context mContext;

    @TargetApi(19)
    public StepManager(Context context, RecordService service) {
        mContext = context;
        longBuffer.reset();
        SensorManager sensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);

        // This registerListener overload takes a maximum report latency in microseconds, here
        // 500000 (0.5 s), so events may be batched. It needs API 19, hence the annotation.
        sensorManager.registerListener(mListener, sensorManager.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR),
                SensorManager.SENSOR_DELAY_NORMAL, (int)(0.5 * 1000000));
    }

    @Override
    public void onStart() {
        longBuffer.reset();
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {

    }

    @Override
    public void onComplete(boolean success) {

    }

    @Override
    public void onDestroy() {
        SensorManager sensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
        sensorManager.unregisterListener(mListener);
    }

    private boolean isKitkatWithStepSensor() {
        // Check that the device supports the step counter and detector sensors
        PackageManager packageManager = mContext.getPackageManager();
        return packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_STEP_COUNTER)
                && packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_STEP_DETECTOR);
    }

    private final SensorEventListener mListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent sensorEvent) {
            if (sensorEvent.sensor.getType() == Sensor.TYPE_STEP_DETECTOR) {
                int numberSteps = sensorEvent.values.length;
                // Sensor timestamps are in nanoseconds; dividing by 1000000 gives milliseconds for
                // the interval math.
                long timeNow = sensorEvent.timestamp / 1000000;

                if (lastEvent > 0) {
                    long stepsTimeInterval = (timeNow - lastEvent);

                    // A gap of more than five seconds is treated as a stop: the history and spm
                    // are cleared, and this event only becomes the new reference. The first event
                    // after construction also only sets lastEvent.
                    if (stepsTimeInterval > 5000) {
                        longBuffer.reset();
                        spm = 0;
                    } else {

                        long stepInterval = stepsTimeInterval / numberSteps;
                        longBuffer.setNext((stepInterval));

                        // Example: an average interval of 600 ms gives 60000.0 / 600 = 100 steps
                        // per minute.
                        spm = (int) (60000.0 / longBuffer.getAverage());
                    }
                }
                // Wall-clock time of the last event, kept separately because getSPM compares
                // against System.currentTimeMillis rather than the sensor clock.
                lastEventSystemTime = System.currentTimeMillis();
                lastEvent = sensorEvent.timestamp / 1000000;
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int i) {

        }
    };

    public int getSPM() {
        long now = System.currentTimeMillis();
        long diff = now - lastEventSystemTime;
        if (diff > 5000) {
            return 0;
        }
        return spm;
    }
}
