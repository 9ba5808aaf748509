/*
 * Decodes a storage partition info response: a partition type byte, then the free and total space
 * in bytes as uint32 values. The packet is built with opcode 0xD3. The uint32 values are kept in
 * longs, so sizes up to 4,294,967,295 bytes stay non-negative. A decoder exception is logged and
 * yields null.
 */
package com.ralrevio.connector.packets.bolt.cfg;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;

public class BPartitionInfoCfgPacket extends BCfgPacket {

    public static final Logger L = new Logger("BStorageInfoCfgPacket");

    public static final int OPCODE = 0xD3;

    public final int mPartitionType;

    /**
     * Bytes
     */
    public final long mFreeSpaceBytes;

    /**
     * Bytes
     */
    public final long mTotalSpaceBytes;

    public BPartitionInfoCfgPacket(int partitionType, long freeSpaceBytes, long totalSpaceBytes) {
        super(OPCODE);
        this.mPartitionType = partitionType;
        this.mFreeSpaceBytes = freeSpaceBytes;
        this.mTotalSpaceBytes = totalSpaceBytes;
    }

    public long getFreeSpaceBytes() {
        return mFreeSpaceBytes;
    }

    public int getPartitionType() {
        return mPartitionType;
    }

    public long getTotalSpaceBytes() {
        return mTotalSpaceBytes;
    }

    @Override
    public String toString() {
        // Sizes are divided by 1,000,000 with integer truncation, so 2,500,000 bytes shows as 2
        // and anything under 1,000,000 bytes shows as 0.
        return "BPartitionInfoCfgPacket [" + mPartitionType + " totalMb=" + (mTotalSpaceBytes / 1000000) + "freeMb="
                + (mFreeSpaceBytes / 1000000) + "]";
    }

    /**
     * The payload is nine bytes: one type byte and two four-byte sizes. A shorter buffer makes the
     * decoder throw, and the exception becomes a logged null.
     */
    public static BPartitionInfoCfgPacket decodeRsp(Decoder decoder) {
        try {
            int partitionType = decoder.uint8();
            // Free space precedes total space on the wire, matching the constructor's parameter
            // order.
            long freeSpaceBytes = decoder.uint32();
            long totalSpaceBytes = decoder.uint32();

            return new BPartitionInfoCfgPacket(partitionType, freeSpaceBytes, totalSpaceBytes);
        } catch (Exception e) {
            L.e("decodeReqRsp Exception", e);
            e.printStackTrace();
            return null;
        }
    }

}
