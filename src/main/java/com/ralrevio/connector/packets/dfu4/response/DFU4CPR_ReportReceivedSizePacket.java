package com.ralrevio.connector.packets.dfu4.response;

/**
 * The number of image bytes the device has received, in response to REPORT_RECEIVED_IMAGE_SIZE
 * or as a packet receipt notification.
 */
public class DFU4CPR_ReportReceivedSizePacket extends DFU4CPR_Packet {

    public final long mReceivedSize;

    public DFU4CPR_ReportReceivedSizePacket(DFU4CPR_RspCode rspCode, long receivedSize) {
        super(19, rspCode);
        mReceivedSize = receivedSize;
    }

    public long getReceivedSize() {
        return mReceivedSize;
    }

    @Override
    public String toString() {
        return "DFU4CPR_ReportReceivedSizePacket [" + getRspCode() + " size=" + mReceivedSize + "]";
    }

}
