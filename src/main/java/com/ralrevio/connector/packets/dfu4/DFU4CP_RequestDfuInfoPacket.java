/*
 * Built by DFU4CPR_Packet.decode when a RESPONSE names REQUEST_DFU_INFO: decodeRsp stores every
 * byte left after the response code as the info, and encodeRequest gives the one-byte request.
 */
package com.ralrevio.connector.packets.dfu4;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.dfu4.response.DFU4CPR_Packet;

/**
 * Response to REQUEST_DFU_INFO: the device's DFU information, kept as the bytes it sent.
 */
public class DFU4CP_RequestDfuInfoPacket extends DFU4CPR_Packet {

    public final byte[] mDfuInfo;

    public DFU4CP_RequestDfuInfoPacket(DFU4CPR_RspCode rspCode, byte[] dfuInfo) {
        super(14, rspCode);
        mDfuInfo = dfuInfo;
    }

    /**
     * The bytes are taken whatever the response code, so a failed response keeps whatever data
     * followed it.
     */
    public static DFU4CP_RequestDfuInfoPacket decodeRsp(DFU4CPR_RspCode rspCode, Decoder decoder) {
        return new DFU4CP_RequestDfuInfoPacket(rspCode, decoder.copyRemaining());
    }

    public static byte[] encodeRequest() {
        return new byte[]{DFU4CP_OpCode.REQUEST_DFU_INFO.getCode()};
    }

    @Override
    public String toString() {
        return "DFU4CP_RequestDfuInfoPacket [" + getRspCode() + " info=" + mDfuInfo.length + "]";
    }

}
