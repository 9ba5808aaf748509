package com.ralrevio.crux.track;

import android.util.SparseArray;

/**
 * Types of the data the native library tracks, by the code it uses for them.
 */
public enum CruxDataType {
    TIME(0);

    /**
     * Cached because values() returns a new array on every call.
     */
    public final static CruxDataType[] VALUES = CruxDataType.values();

    private final static SparseArray<CruxDataType> CODE_LOOKUP = new SparseArray<CruxDataType>();

    static {
        for (CruxDataType e : VALUES) {
            CODE_LOOKUP.put(e.code, e);
        }
    }

    private final int code;

    private CruxDataType(int code) {
        this.code = code;
    }

    /**
     * @return the corresponding CruxDataType, or null for a code that has no constant
     */
    public static CruxDataType fromCode(int code) {
        return CODE_LOOKUP.get(code);
    }

    public int getCode() {
        return code;
    }

}
