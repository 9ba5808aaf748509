package com.ralrevio.crux.track;

import android.util.SparseArray;

/**
 * What types of average is this data summary.
 */
public enum CruxAvgType {
    AVG(0),
    MAX(1),
    MIN(2),
    RANGE(3),
    ACCUM(4),
    ACCUM_OVER_TIME(5),
    LAST(6),
    FIRST(7),
    ACCUM_PLUS_TIME(8);
	
	/**
	 * Cached because values() returns a new array on every call.
	 */
	public final static CruxAvgType[] VALUES = CruxAvgType.values();
	
	private final static SparseArray<CruxAvgType> CODE_LOOKUP = new SparseArray<CruxAvgType>();

    static {
        // A duplicate code fails class initialisation, so one code can never map to two constants
        // in fromCode.
        for (CruxAvgType e : VALUES) {
            if (CODE_LOOKUP.get(e.code) != null) {
                throw new AssertionError("Non unique code");
            }
            CODE_LOOKUP.put(e.code, e);
        }
    }

    private final int code;
    
    private CruxAvgType(int code) {
        this.code = code;
    }

    /**
     * @return the corresponding CruxAvgType
     */
    public static CruxAvgType fromCode(int code) {
        // Returns null for a code that has no constant.
        return CODE_LOOKUP.get(code);
    }

    /**
     * @return an integer code that uniquely identifies this CruxAvgType
     */
    public int getCode() {
        return code;
    }
	
    /**
     * @return true if this avgType is FIRST
     */
    public boolean isFirst() {
        return this == FIRST;
    }
    
    /**
     * @return true if this avgType is LAST
     */
    public boolean isLast() {
        return this == LAST;
    }
    
    /**
     * @return true if this avgType is ACCUM
     */
    public boolean isAccum() {
        return this == ACCUM;
    }

}
