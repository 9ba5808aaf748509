/*
 * Wraps a Celsius temperature as an immutable value, and each construction is counted. It
 * overrides neither equals nor hashCode, so two instances compare by identity.
 */
package com.ralrevio.common.datatypes;

import com.ralrevio.common.log.LogCounter;

public class Temperature
{

    public final static LogCounter sAllocCounter = new LogCounter("Temperature", 100);

    /**
     * Must follow the counter, since the constructor increments it during class initialization.
     */
    public final static Temperature ZERO = new Temperature(0.0);

    public final double degreesCelsius;

    public Temperature(double degreesCelsius)
    {
        sAllocCounter.increment();
        this.degreesCelsius = degreesCelsius;
    }

    public double asDegreesCelsius() {
        return degreesCelsius;
    }

    @Override
    public String toString() {
        return "Temperature [degC=" + degreesCelsius + "]";
    }

    public static Temperature fromDegreesCelsius(double degreesCelsius) {
        return new Temperature(degreesCelsius);
    }

}
