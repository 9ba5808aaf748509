package com.ralrevio.connector.capabilities.bolt;

/**
 * Transfer of a workout's FIT file from a Bolt computer.
 */
public interface BoltFit {

    public enum BStartFitTransferResult {
        OK(0),
        FAILED(1);

        private final int code;

        BStartFitTransferResult(int code) {
            this.code = code;
        }

        /**
         * Returns null for an unknown code.
         */
        public static BStartFitTransferResult fromCode(int code) {
            for (BStartFitTransferResult result : values()) {
                if (result.code == code) {
                    return result;
                }
            }
            return null;
        }
    }

    /**
     * The codes match the standard blob results, as the FIT data arrives as a blob.
     */
    public enum BStopFitTransferResult {
        OK(0),
        OUT_OF_SEQUENCE(2),
        DECODING_ERROR(3);

        private final int code;

        BStopFitTransferResult(int code) {
            this.code = code;
        }

        /**
         * Returns null for an unknown code.
         */
        public static BStopFitTransferResult fromCode(int code) {
            for (BStopFitTransferResult result : values()) {
                if (result.code == code) {
                    return result;
                }
            }
            return null;
        }
    }

}
