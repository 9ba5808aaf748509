/*
 * Wraps a torque in newton meters as an immutable object with value equality, and offers a static
 * helper that derives torque from power and rotational speed. Each construction increments a
 * shared allocation counter.
 */
package com.ralrevio.common.datatypes;

import com.ralrevio.common.log.LogCounter;

import java.text.DecimalFormat;

public class Torque {

    /**
     * Shared two-decimal pattern: 12.5 formats as "12.50" and 0.5 as ".50", because "#" drops a
     * zero integer part.
     */
    public static final DecimalFormat DF2 = new DecimalFormat("#.00");

    public static final LogCounter sAllocCounter = new LogCounter(Torque.class.getSimpleName(), 100);

    /** A constant holding a zero torque. */
    public static final Torque ZERO = new Torque(0.0);

    public static Torque fromNewtonMeters(double newtonMeters) {
        return new Torque(newtonMeters);
    }

    /**
     * Returns a plain double rather than a Torque: the power in watts divided by the speed after
     * AngularSpeed.rps_to_radPerSec converts it.
     */
    public static double fromPowerWatts_rps(double power_watts, double speed_revs_per_sec) {
        return power_watts / AngularSpeed.rps_to_radPerSec(speed_revs_per_sec);
    }

    public Torque(double newtonMeters) {
        sAllocCounter.increment();
        this.newtonMeters = newtonMeters;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (!getClass().equals(obj.getClass())) return false;
        Torque other = (Torque) obj;
        // Compares bit patterns, so two NaN values count as equal while 0.0 and -0.0 do not;
        // hashCode uses the same bits so the two methods agree.
        if (Double.doubleToLongBits(newtonMeters) != Double.doubleToLongBits(other.newtonMeters)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        long temp = Double.doubleToLongBits(newtonMeters);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        return result;
    }

    @Override
    public String toString() {
        // DecimalFormat is not thread-safe, so every caller locks the shared DF2 instance while
        // formatting.
        synchronized (DF2) {
            return DF2.format(newtonMeters) + " Nm";
        }
    }

    public final double newtonMeters;

}
