/*
 * Numbers the vendor's own products 1 to 22, one constant each with no gaps and no zero, and
 * translates a ProductType into that number. Any ProductType without a case, including every
 * product of other makers, gives null. Adding a product therefore needs both a new constant and a
 * new case in the switch, or the new type silently maps to null.
 */
package com.ralrevio.crux.sensor;

import androidx.annotation.Nullable;

import com.ralrevio.connector.conn.connections.params.ProductType;

/**
 * Product number of each of the vendor's own devices, as the firmware server and the device
 * serial numbers use it. Other products have none.
 */
public abstract class CruxWahooProductTypeDevice {

    public static final int KICKR = 1;
    public static final int TICKR = 2;
    public static final int TICKR_RUN = 3;
    public static final int TICKR_X = 4;
    public static final int RPM = 5;
    public static final int BLUESC = 6;
    public static final int RFLKT = 7;
    public static final int RFLKT_PLUS = 8;
    public static final int BLUEHR = 9;
    public static final int BALANCE = 10;
    public static final int ELEMNT = 11;
    public static final int ELEMNT_BOLT = 12;
    public static final int ELEMNT_MINI = 13;
    public static final int RPM_SPEED = 14;
    public static final int TICKR_FIT = 15;
    public static final int KICKR_SNAP = 16;
    public static final int KICKR_CLIMB = 17;
    public static final int HEADWIND = 18;
    public static final int KICKR_CORE = 19;
    public static final int KICKR_BIKE = 20;
    public static final int ELEMNT_ROAM = 21;
    public static final int ELEMNT_RIVAL = 22;

    /**
     * @return the product number, or null if the product is not one of the vendor's devices.
     */
    @Nullable
    public static Integer fromProductType(ProductType productType) {
        // Each case returns the constant named like the product type without its prefix; for
        // example, the ELEMNT_BOLT type gives 12. A null productType throws NullPointerException
        // from the switch.
        switch (productType) {
            case WAHOO_KICKR: return KICKR;
            case WAHOO_TICKR: return TICKR;
            case WAHOO_TICKR_RUN: return TICKR_RUN;
            case WAHOO_TICKR_X: return TICKR_X;
            case WAHOO_RPM: return RPM;
            case WAHOO_BLUESC: return BLUESC;
            case WAHOO_RFLKT: return RFLKT;
            case WAHOO_RFLKT_PLUS: return RFLKT_PLUS;
            case WAHOO_BLUEHR: return BLUEHR;
            case WAHOO_BALANCE: return BALANCE;
            case WAHOO_ELEMNT: return ELEMNT;
            case WAHOO_ELEMNT_BOLT: return ELEMNT_BOLT;
            case WAHOO_ELEMNT_MINI: return ELEMNT_MINI;
            case WAHOO_RPM_SPEED: return RPM_SPEED;
            case WAHOO_TICKR_FIT: return TICKR_FIT;
            case WAHOO_KICKR_SNAP: return KICKR_SNAP;
            case WAHOO_KICKR_CLIMB: return KICKR_CLIMB;
            case WAHOO_HEADWIND: return HEADWIND;
            case WAHOO_KICKR_CORE: return KICKR_CORE;
            case WAHOO_KICKR_BIKE: return KICKR_BIKE;
            case WAHOO_ELEMNT_ROAM: return ELEMNT_ROAM;
            case WAHOO_ELEMNT_RIVAL: return ELEMNT_RIVAL;
            // Returning a boxed null instead of a sentinel keeps every int a real product number;
            // callers that unbox the result must check for null first.
            default: return null;
        }
    }

}
