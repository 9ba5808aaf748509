/*
 * Declares int codes for two kinds of file transfer result and turns each code into a name for
 * logs. The two holders number their codes differently: SUCCESS is 3 in one and 0 in the other, so
 * read a code only with the holder it came from.
 */
package com.ralrevio.connector.capabilities.bolt;

/**
 * File transfer to and from a Bolt computer.
 */
public interface BoltFile {

    /**
     * Result of a file transfer as reported to listeners.
     */
    public static abstract class BoltFileTransferResult {

        public static final int FAILED = 0;
        public static final int CANCELLED = 1;
        public static final int DISCONNECTED = 2;
        public static final int SUCCESS = 3;

        /**
         * An unlisted code becomes UNKNOWN_ plus the number, for example 7 gives UNKNOWN_7, and
         * does not fail.
         */
        public static String toString(int result) {
            switch (result) {
                case FAILED:
                    return "FAILED";
                case CANCELLED:
                    return "CANCELLED";
                case DISCONNECTED:
                    return "DISCONNECTED";
                case SUCCESS:
                    return "SUCCESS";
                default:
                    return "UNKNOWN_" + result;
            }
        }
    }

    /**
     * Result the computer gives to a stop file transfer request.
     */
    public static abstract class BoltFileStopFileTransferResult {

        /**
         * Here SUCCESS is 0 and FAILED is 2, the reverse of BoltFileTransferResult.
         */
        public static final int SUCCESS = 0;
        public static final int CANCELLED = 1;
        public static final int FAILED = 2;

        public static String toString(int result) {
            switch (result) {
                case SUCCESS:
                    return "SUCCESS";
                case CANCELLED:
                    return "CANCELLED";
                case FAILED:
                    return "FAILED";
                default:
                    return "UNKNOWN_" + result;
            }
        }
    }

}
