/*
 * Tracks heart rate readings and estimates calories burned from them using the profile's sex, age
 * and weight. addValue takes at most one positive reading every two seconds, updates the latest
 * value, the maximum and the integer mean, then refreshes the calorie total. For the male profile
 * the total is recomputed from the mean rate and the minutes since the first reading. Otherwise
 * each interval between accepted readings adds its own share at the current rate.
 */
package com.altaza.ghostracer.shared.sensors.DataSource;

import com.altaza.ghostracer.shared.sensors.Sensor;

import timber.log.Timber;

public class Heartrate extends DataSource {
    private long firstResult = -1;
    private int lastReceivedValue = 0;
    private long totalHeartBeats = 0;
    private long totalReceived = 0;
    private int avgHeartrate = 0;
    private int maxValue = 0;
    private int minValue = 0;
    private double calories;
    boolean male = true;
    float weight = 75;
    int age = 30;

    public Heartrate(long deviceId, boolean male, int age, float weight) {
        this.deviceId = deviceId;
        this.type = Sensor.HEARTRATE;
        setProfile(male, age, weight);
    }

    public void setProfile(boolean male, int age, float weight) {
        this.age = age;
        this.male = male;
        this.weight = weight;
        Timber.d("set profile, age = %d", age);
    }

    public void setMale(boolean male) {
        this.male = male;
    }

    public void setWeight(float weight) {
        this.weight = weight;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public void addValue(int value) {
        // Zero or negative readings are ignored entirely, and the first reading after reset always
        // passes because the stored time is -1.
        if(System.currentTimeMillis() > lastUpdateTime + 2000 && value > 0) {
            if(firstResult < 0) {
                firstResult = System.currentTimeMillis();
            }
            lastReceivedValue = value;
            if( value > maxValue ) maxValue = value;
            if( value < minValue && value > 0) minValue = value;
            totalHeartBeats += value;
            totalReceived += 1;

            if(totalHeartBeats > 1) {
                avgHeartrate = (int)(totalHeartBeats / totalReceived);
                if(male) {
                    // Dividing the millisecond span by 1000 as a long drops partial seconds before
                    // converting to minutes.
                    double min = (System.currentTimeMillis() - firstResult) / 1000 / 60.0;
                    calories = maleCalories(min, avgHeartrate);
                } else if(totalReceived > 1) {
                    // lastUpdateTime still holds the previous accepted reading here, because it is
                    // only updated at the end of the method.
                    long elapsedMs = System.currentTimeMillis() - lastUpdateTime;
                    calories += femaleCalories(elapsedMs, value);
                }
            }

            lastUpdateTime = System.currentTimeMillis();
        }
    }

    public void reset() {
        lastUpdateTime = -1;

        lastReceivedValue = 0;
        totalHeartBeats = 0;
        totalReceived = 0;
        avgHeartrate = 0;
        maxValue = 0;
        minValue = 0;
        calories = 0;

        firstResult = -1;
    }

    @Override
    public boolean hasValues() {
        return (lastUpdateTime != -1);
    }

    public int getValue() {
        // A reading older than ten seconds is reported as 0.
        if(System.currentTimeMillis() < lastUpdateTime + 10000) {
            return lastReceivedValue;
        } else {
            return 0;
        }
    }

    public int getAverageValue() {
        return avgHeartrate;
    }

    public int getCalories() {
        return (int) calories;
    }

    private double maleCalories(double min, int heartrate) {
        // Kilojoules per minute divided by 4.184 gives kilocalories; at 140 bpm, 75 kg and age 30
        // this is 54.19 / 4.184, about 12.95 per minute.
        return ((-55.0969 + (0.6309 * heartrate) + (weight * 0.1988) + (age * 0.2017)) / 4.184) * min;
    }

    private double femaleCalories(long elapsedMs, int hr)
    {
        // The long division keeps whole seconds, e.g. 2999 becomes 2, and
        // like the male estimate the rate is per minute.
        return ((-20.4022 + (0.4472 * hr) - (weight * 0.1263) + (age * 0.074)) / 4.184) * (elapsedMs / 1000 / 60.0);
    }
}
