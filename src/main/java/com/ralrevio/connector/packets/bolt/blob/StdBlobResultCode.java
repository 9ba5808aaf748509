package com.ralrevio.connector.packets.bolt.blob;

/**
 * Result codes of a standard blob transfer, as StdBlobReceiver.encodeStdBlobRsp writes them.
 * SUCCESS, OUT_OF_SEQUENCE and DECODING_ERROR end a transfer; IN_PROGRESS does not.
 */
public abstract class StdBlobResultCode {

    public static final int SUCCESS = 0;
    public static final int IN_PROGRESS = 1;
    public static final int OUT_OF_SEQUENCE = 2;
    public static final int DECODING_ERROR = 3;

    public static boolean success(int code) {
        return code == SUCCESS;
    }

    /**
     * @return true if the code ends the transfer, successfully or not.
     */
    public static boolean complete(int code) {
        return code == SUCCESS || code == OUT_OF_SEQUENCE || code == DECODING_ERROR;
    }

    public static String toString(int code) {
        switch (code) {
            case SUCCESS:
                return "SUCCESS";
            case IN_PROGRESS:
                return "IN_PROGRESS";
            case OUT_OF_SEQUENCE:
                return "OUT_OF_SEQUENCE";
            case DECODING_ERROR:
                return "DECODING_ERROR";
            default:
                return "UNKNOWN_" + code;
        }
    }

}
