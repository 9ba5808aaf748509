package com.ralrevio.crux.route;

/**
 * Result of sending a route to a computer. TRANSFER_FAILED is used when the route data itself could not be transferred.
 */
public abstract class CruxRouteResultType {

    public static final int SUCCESS = 0;
    public static final int TRANSFER_FAILED = 7;

    public static String toString(int code) {
        switch (code) {
            case SUCCESS:
                return "SUCCESS";
            case TRANSFER_FAILED:
                return "TRANSFER_FAILED";
            default:
                return "RESULT_" + code;
        }
    }

}
