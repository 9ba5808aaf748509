/*
 * Decodes the device's answer to REQUEST_PRODUCT_INFO for DFU4CPR_Packet.decode and builds the
 * one-byte request; decodeRsp falls back to -1 for both values rather than reading a short or
 * failed payload.
 */
package com.ralrevio.connector.packets.dfu4;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.dfu4.response.DFU4CPR_Packet;

/**
 * Response to REQUEST_PRODUCT_INFO: the product id (uint16) and hardware version (uint8) of a
 * device in DFU mode. Both are -1 when the request failed.
 */
public class DFU4CP_RequestProductInfoPacket extends DFU4CPR_Packet {

    public final int mProductId;

    public final int mHardwareVersion;

    public DFU4CP_RequestProductInfoPacket(DFU4CPR_RspCode rspCode, int productId, int hardwareVersion) {
        super(15, rspCode);
        mProductId = productId;
        mHardwareVersion = hardwareVersion;
    }

    public static DFU4CP_RequestProductInfoPacket decodeRsp(DFU4CPR_RspCode rspCode, Decoder decoder) {
        // Needs at least 3 bytes (uint16 plus uint8); -1 lies outside both unsigned ranges, so it
        // can't be mistaken for a real id or version. Example: SUCCESS with only 2 bytes left
        // gives -1 and -1.
        if (rspCode != DFU4CPR_RspCode.SUCCESS || decoder.remaining() < 3) {
            return new DFU4CP_RequestProductInfoPacket(rspCode, -1, -1);
        }
        // Order matters: the id is read before the version.
        int productId = decoder.uint16();
        int hardwareVersion = decoder.uint8();
        return new DFU4CP_RequestProductInfoPacket(rspCode, productId, hardwareVersion);
    }

    public static byte[] encodeRequest() {
        return new byte[]{DFU4CP_OpCode.REQUEST_PRODUCT_INFO.getCode()};
    }

    public int getProductId() {
        return mProductId;
    }

    public int getHardwareVersion() {
        return mHardwareVersion;
    }

    @Override
    public String toString() {
        return "DFU4CP_RequestProductInfoPacket [" + getRspCode() + " productId=" + mProductId + " hw=" + mHardwareVersion + "]";
    }

}
