package com.ralrevio.crux.plan;

import androidx.annotation.Nullable;

/**
 * Events the native plan reports while a plan runs; arg0 of the event is the interval index.
 */
public enum CruxPlanEventType {
    INTERVAL_CHANGED(0),
    PLAN_COMPLETE(1),
    ;

    private final int code;

    CruxPlanEventType(int code) {
        this.code = code;
    }

    @Nullable
    public static CruxPlanEventType fromCode(int code) {
        for (CruxPlanEventType val : values()) {
            if (val.code == code) return val;
        }
        return null;
    }
}
