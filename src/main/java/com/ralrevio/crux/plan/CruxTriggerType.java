/*
 * Lists the kinds of value that the plan manager's setValue sends to native code, each with an
 * integer code. Codes 1 and 3 have no constant, so fromCode returns null for them as for any
 * unknown code; the two-argument overload returns the supplied default instead.
 */
package com.ralrevio.crux.plan;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public enum CruxTriggerType {
    NONE(0),
    MESG_DURATION_SEC(2),
    MESG_DISTANCE_M(4),

    ACTIVE(5),

    DELTA_DURATION_SEC(6),
    DELTA_DISTANCE_M(7),
    ;

    public static final CruxTriggerType[] VALUES = CruxTriggerType.values();

    private final int code;

    CruxTriggerType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    @NonNull
    public static CruxTriggerType fromCode(int code, @NonNull CruxTriggerType defaultVal) {
        CruxTriggerType rval = fromCode(code);
        return rval != null ? rval : defaultVal;
    }

    @Nullable
    public static CruxTriggerType fromCode(int code) {
        for (CruxTriggerType val : VALUES) {
            if (val.code == code) return val;
        }
        return null;
    }

}
