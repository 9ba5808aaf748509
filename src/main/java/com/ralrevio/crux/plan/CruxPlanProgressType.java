/*
 * Names the ways plan progress is measured and maps each to an integer code. fromCode finds a
 * constant by scanning VALUES and gives null for an unknown code, while the two-argument overload
 * substitutes a default; declaration order does not follow code order.
 */
package com.ralrevio.crux.plan;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public enum CruxPlanProgressType {
    DURATION(1),
    DISTANCE(2),
    NONE(0),
    MIXED(3),
    ;

    @NonNull
    public final static CruxPlanProgressType[] VALUES = CruxPlanProgressType.values();

    private final int code;

    CruxPlanProgressType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public boolean isDistance() {
        return this == DISTANCE;
    }

    @NonNull
    public static CruxPlanProgressType fromCode(int code, @NonNull CruxPlanProgressType defaultVal) {
        CruxPlanProgressType rval = fromCode(code);
        return rval != null ? rval : defaultVal;
    }

    @Nullable
    public static CruxPlanProgressType fromCode(int code) {
        for (CruxPlanProgressType val : VALUES) {
            if (val.code == code) return val;
        }
        return null;
    }

}
