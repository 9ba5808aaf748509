/*
 * Computes running cadence in steps per minute, either set directly through addValue(int) or
 * derived from sensor events that carry a nanosecond timestamp and a step count. For events, the
 * time between them is divided per step and fed to longBuffer, and the cadence comes from the
 * buffer's average. getValue reports 0 when nothing has arrived for eight seconds.
 */
package com.altaza.ghostracer.shared.sensors.DataSource;

import com.altaza.ghostracer.shared.LongBuffer;
import com.altaza.ghostracer.shared.sensors.Sensor;

import java.util.concurrent.TimeUnit;

import timber.log.Timber;

public class RunCadence extends DataSource {
    private long lastSensorEventTime = -1;
    private long lastId;
    private int lastReceivedValue = 0;
    LongBuffer longBuffer = new LongBuffer(5);
    int spm = 0;

    public RunCadence(long deviceId) {
        this.deviceId = deviceId;
        this.type = Sensor.RUNNING_CADENCE;
    }

    public void addValue(long timestamp, int delta) {
        // The first event after construction or reset only records its timestamp.
        if (lastSensorEventTime != -1) {
            long difference = Math.abs(timestamp - lastSensorEventTime);
            // A gap over five seconds clears the buffered step times and the cadence instead of
            // averaging across a pause.
            if (difference > TimeUnit.NANOSECONDS.convert(5L, TimeUnit.SECONDS)){
                longBuffer.reset();
                spm = 0;
            } else {
                // Integer division per step; a delta of zero would throw here.
                long timePerStep = difference / delta;
                longBuffer.setNext(timePerStep);
                // 60 seconds in nanoseconds over the average step time, so a step every 0.5 s
                // (500,000,000 ns) gives 120.
                spm = (int)(TimeUnit.NANOSECONDS.convert(60L, TimeUnit.SECONDS) / longBuffer.getAverage());
            }
        }
        lastUpdateTime = System.currentTimeMillis();
        lastSensorEventTime = timestamp;
    }

    public void addValue(int spm) {
        this.spm = spm;
        lastUpdateTime = System.currentTimeMillis();
    }

    @Override
    public boolean hasValues() {
        return (lastUpdateTime != -1);
    }

    public int getValue() {
        if(System.currentTimeMillis() - lastUpdateTime > TimeUnit.MILLISECONDS.convert(8L, TimeUnit.SECONDS) ) {
            return 0;
        } else {
            return spm;
        }
    }

    @Override
    public void reset() {
        Timber.d("reset");
        lastUpdateTime = -1;
        lastReceivedValue = 0;
        lastSensorEventTime = -1;
        longBuffer.reset();
        spm = 0;
    }
}
