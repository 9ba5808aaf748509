package com.ralrevio.connector.packets.dfu.response;

/**
 * The number of image bytes the device has received, in response to REPORT_RECEIVED_IMAGE_SIZE
 * or as a packet receipt notification.
 */
public class DFUCPR_ReportReceivedSizePacket extends DFUCPR_Packet {

    public final long mReceivedSize;

    public DFUCPR_ReportReceivedSizePacket(DFUCPR_RspCode rspCode, long receivedSize) {
        super(10, rspCode);
        mReceivedSize = receivedSize;
    }

    public long getReceivedSize() {
        return mReceivedSize;
    }

    @Override
    public String toString() {
        return "DFUCPR_ReportReceivedSizePacket [" + getRspCode() + " size=" + mReceivedSize + "]";
    }

}
