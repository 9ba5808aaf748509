/*
 * Represents responses to the issue-fetch and cancel requests, which carry only the response code,
 * and builds those two requests.
 */
package com.ralrevio.connector.packets.gymconn.udcp;

import com.ralrevio.common.codecs.Encoder;

public class GCUDCPR_UploadIssuesPacket extends GCUDCPR_Packet {

    public GCUDCPR_UploadIssuesPacket(int rspCode) {
        super(200, rspCode);
    }

    @Override
    public String toString() {
        return "GCUDCPR_UploadIssuesPacket []";
    }

    /**
     * Produces three bytes: opcode 51 followed by the two parameter bytes.
     */
    public static byte[] encodeGetAllIssuesReq() {
        Encoder encoder = new Encoder();
        encoder.uint8(51);

        encoder.uint8(0x00); // includeFlags
        encoder.uint8(0xFF); // issueFormatId

        return encoder.toByteArray();
    }

    public static byte encodeCancelReq() {
        return 52;
    }

}
