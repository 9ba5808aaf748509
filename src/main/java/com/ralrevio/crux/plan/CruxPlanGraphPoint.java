/*
 * Wraps a non-null pair, storing progress seconds as the first value and the action value as the
 * second, and reads each back through a named getter.
 */
package com.ralrevio.crux.plan;

import com.ralrevio.common.util.PairNonNull;

public class CruxPlanGraphPoint extends PairNonNull<Double, Double> {

    public CruxPlanGraphPoint(double progressSec, double actionValue) {
        super(progressSec, actionValue);
    }

    public double getActionValue() {
        return second;
    }

    public double getProgressSec() {
        return first;
    }
}
