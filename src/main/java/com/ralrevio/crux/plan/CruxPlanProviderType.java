/*
 * Maps plan sources to integer codes 0 to 7 in declaration order. createCruxPlans parses a plan
 * file's parent folder name as one of these codes, so a folder named 5 selects the constant with
 * code 5. fromCode scans VALUES and returns null for unknown codes; the other overload substitutes
 * a default.
 */
package com.ralrevio.crux.plan;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public enum CruxPlanProviderType {

    BUILT_IN_TESTS(0),
    TRAINING_PEAKS(1),
    TODAYS_PLAN(2),
    SD_FOLDER(3),
    INEOS(4),
    WAHOO(5),
    TRAINER_ROAD(6),
    TODAY_PLAN_WORLD_TOUR(7),
    ;

    @NonNull
    public static final CruxPlanProviderType[] VALUES = CruxPlanProviderType.values();

    private final int code;

    CruxPlanProviderType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    @NonNull
    public static CruxPlanProviderType fromCode(int code, @NonNull CruxPlanProviderType defaultValue) {
        CruxPlanProviderType rval = fromCode(code);
        return rval != null ? rval : defaultValue;
    }

    @Nullable
    public static CruxPlanProviderType fromCode(int code) {
        for (CruxPlanProviderType val : VALUES) {
            if (val.code == code) return val;
        }
        return null;
    }
}
