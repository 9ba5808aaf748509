/*
 * Maps the product types of one computer family to small model numbers, and model numbers back to
 * display names. fromProductType returns null for products outside the family. Numbers outside the
 * five known models still print, as BOLT_TYPE_ followed by the number.
 */
package com.ralrevio.crux.product_specific.bolt;

import androidx.annotation.Nullable;

import com.ralrevio.connector.conn.connections.params.ProductType;

/**
 * The models of the Bolt computer family.
 */
public abstract class CruxBoltType {

    public static final int ELEMNT = 0;
    public static final int BOLT = 1;
    public static final int MINI = 2;
    public static final int ROAM = 3;
    public static final int RIVAL = 4;

    /**
     * @return the model, or null if the product is no Bolt computer.
     */
    @Nullable
    public static Integer fromProductType(ProductType productType) {
        // A switch on an enum throws NullPointerException for a null productType, so callers must
        // pass a value.
        switch (productType) {
            case WAHOO_ELEMNT: return ELEMNT;
            case WAHOO_ELEMNT_BOLT: return BOLT;
            case WAHOO_ELEMNT_MINI: return MINI;
            case WAHOO_ELEMNT_ROAM: return ROAM;
            case WAHOO_ELEMNT_RIVAL: return RIVAL;
            default: return null;
        }
    }

    public static String toString(int boltType) {
        switch (boltType) {
            case ELEMNT: return "ELEMNT";
            case BOLT: return "BOLT";
            case MINI: return "MINI";
            case ROAM: return "ROAM";
            case RIVAL: return "RIVAL";
            // Unknown numbers still give a readable name; for example, 7 prints as BOLT_TYPE_7.
            default: return "BOLT_TYPE_" + boltType;
        }
    }

}
