package com.ralrevio.crux.track;

/**
 * A definition of a tracked value, which the native library passes as a 32-bit encoding. Equal
 * encodings are equal definitions, so a CruxDefn can key a map.
 */
public class CruxDefn {

    private final int mEncoded;

    private CruxDefn(int encoded) {
        mEncoded = encoded;
    }

    public static CruxDefn decode32(int encoded) {
        return new CruxDefn(encoded);
    }

    public int encode32() {
        return mEncoded;
    }

    @Override
    public boolean equals(Object o) {
        return (o instanceof CruxDefn) && ((CruxDefn) o).mEncoded == mEncoded;
    }

    @Override
    public int hashCode() {
        return mEncoded;
    }

    @Override
    public String toString() {
        return "CruxDefn [" + Integer.toHexString(mEncoded) + "]";
    }

}
