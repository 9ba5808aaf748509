/*
 * Records power readings with a running maximum and integer mean, and keeps a list of timestamped
 * readings from the last ten seconds. Both addValue and get10SecondPower drop entries older than
 * ten seconds from the front of the list. Checking only the front works because entries are
 * appended in time order.
 */
package com.altaza.ghostracer.shared.sensors.DataSource;

import android.util.Pair;

import com.altaza.ghostracer.shared.sensors.Sensor;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

public class Power extends DataSource {
    private int lastReceivedValue;
    private int avgValue;
    private int maxValue;
    private ArrayList<Pair<Long, Integer>> array;

    public Power(long deviceId) {
        this.deviceId = deviceId;
        this.type = Sensor.POWER;
        array = new ArrayList<>();
    }

    public void addValue(int value) {
        long currentTime = System.currentTimeMillis();
        array.add(Pair.create(currentTime, value));
        while(!array.isEmpty() && array.get(0).first < currentTime - TimeUnit.SECONDS.toMillis(10)) array.remove(0);

        lastReceivedValue = value;
        if( value > maxValue ) maxValue = value;
        avgValue = (int) addToAverage(value);
        lastUpdateTime = System.currentTimeMillis();
    }

    public void reset() {
        lastUpdateTime = -1;
        array.clear();

        lastReceivedValue = 0;
        avgValue = 0;
        maxValue = 0;
        resetAverage();
    }

    public int get10SecondPower(){
        long currentTime = System.currentTimeMillis();
        while(!array.isEmpty() && array.get(0).first < currentTime - TimeUnit.SECONDS.toMillis(10)) array.remove(0);
        // If no reading arrived in the last ten seconds the method returns 0 rather than
        // averaging.
        if(currentTime < TimeUnit.SECONDS.toMillis(10) + lastUpdateTime) {
            double score = 0;
            for(int i = 0; i < array.size(); i++) {
                score += array.get(i).second;
            }
            // A window summing to zero, including an empty one, returns 0 without dividing by its
            // size; readings of 200, 250 and 300 give 250.
            if(score > 0) {
                return (int)(score / array.size());
            }
        } else {
            Timber.d("10 avg power time false");
        }
        return 0;
    }

    @Override
    public boolean hasValues() {
        return (lastUpdateTime != -1);
    }

    /**
     * Unlike the ten-second average, this has no freshness check.
     */
    public int getValue() {
        return lastReceivedValue;
    }

    public int getAverageValue() {
        return avgValue;
    }
}
