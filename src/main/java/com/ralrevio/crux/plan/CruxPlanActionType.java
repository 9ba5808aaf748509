package com.ralrevio.crux.plan;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Values a plan (and each of its intervals) carries, by the code the native plan uses. The native
 * callbacks name a value by its code as a string.
 */
public enum CruxPlanActionType {
    NONE(0),
    NAME(1),
    DESCRIPTION(2),
    SCHEDULED(3),
    PROGRESS_TYPE(4),
    INTERVAL_COUNT(5),
    INTERVAL_INDEX(6),
    INTERVAL_NAME(7),
    INTERVAL_DESCRIPTION(8),
    ;

    @NonNull
    public final static CruxPlanActionType[] VALUES = CruxPlanActionType.values();

    private final int code;

    CruxPlanActionType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    @NonNull
    public static CruxPlanActionType fromCode(int code, @NonNull CruxPlanActionType defaultVal) {
        CruxPlanActionType rval = fromCode(code);
        return rval != null ? rval : defaultVal;
    }

    @Nullable
    public static CruxPlanActionType fromCode(int code) {
        for (CruxPlanActionType val : VALUES) {
            if (val.code == code) return val;
        }
        return null;
    }

    /**
     * @return the type whose code is the given decimal string, or null.
     */
    @Nullable
    public static CruxPlanActionType fromCodeStr(@NonNull String codeStr) {
        try {
            return fromCode(Integer.parseInt(codeStr));
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
