package com.ralrevio.connector.capabilities;

import android.util.SparseArray;

/**
 * Defines the user's current activity type.
 */
@SuppressWarnings("SpellCheckingInspection")
public enum ActivityType {

    /**
     * No activity type.
     */
    NONE(0),
    /**
     * User is running (fast walk or jog).
     */
    RUNNING(1),
    /**
     * User is riding an indoor trainer.
     */
    INDOOR_CYCLING(2),
    /**
     * User is riding a bike.
     */
    CYCLING(3),
    /**
     * User is doing a swim activity.
     */
    SWIMMING(4),
    /**
     * User is doing an X counting activity.
     */
    X_COUNTING(5),
    /**
     * User is running (fast walk or jog) with filtering applied
     */
    RUNNING_FILTERED(6),
    /**
     * User is on an elliptical trainer.
     */
    ELLIPTICAL(7);


    /**
     * Each constant's code is fixed by its constructor argument. Codes must stay unique, since
     * fromCode resolves each code to a single constant.
     */
    private final int code;
    /**
     * SparseArray.put replaces an existing key, so a duplicate code would leave only the later
     * constant reachable through fromCode.
     */
    private static final SparseArray<ActivityType> CODE_LOOKUP = new SparseArray<>();

    static {
        // CODE_LOOKUP is declared above this block. Static initialisers run in text order, so
        // moving its declaration below would leave it null here.
        for (ActivityType type : ActivityType.values())
            CODE_LOOKUP.put(type.getCode(), type);
    }

    /**
     * Declared in sorted code order (see {@link #getCode()}).
     */
    public static final ActivityType[] VALUES = values();

    ActivityType(int code) {
        this.code = code;
    }

    /**
     * Returns the code for this enumeration value.
     * @return code
     */
    public int getCode() { return code; }


    /**
     * Returns the enumeration for the given code.
     * @param code code
     * @return result, or null if the code is unknown
     */
    public static ActivityType fromCode(int code) {
        // Any code not listed above, including negatives, returns null. Callers must check before
        // use.
        return CODE_LOOKUP.get(code);
    }

}
