/*
 * Decodes the response to a user-data input request, which carries a one-byte finish code, and
 * encodes such a request as a series of chunks. encodeRequest builds one payload from the optional
 * age, gender and UTF-8 name and computes a CRC-16 over the whole payload. It then cuts the
 * payload into chunks of at most 19 bytes, each prefixed by 0x01 and a flags byte.
 */
package com.ralrevio.connector.packets.gymconn.udcp;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.datatypes.Weight;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.util.Array;
import com.ralrevio.connector.data.BTLEDataStream;
import com.ralrevio.connector.util.gymconn.GymConnUserData;
import com.ralrevio.connector.util.gymconn.GymConnUserData.FEGender;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public class GCUDCPR_UserDataInputPacket extends GCUDCPR_Packet {

    public static final Logger L = new Logger("GCUDCPR_UserDataInputPacket");

    public final int finishCode;

    public GCUDCPR_UserDataInputPacket(int rspCode, Decoder decoder) {
        super(201, rspCode);
        finishCode = decoder.uint8();
    }

    public int getFinishCode() {
        return finishCode;
    }

    @Override
    public String toString() {
        return "GCUDCPR_UserDataInputPacket [getRspCode()=" + getRspCode() + "]";
    }

    public static Array encodeRequest(Weight weight, Integer age,
                                      GymConnUserData.FEGender gender, String givenName) {
        final int updateByte;
        int payloadFlags;
        final Array packets = new Array();
        final Encoder payloadEncoder = new Encoder();
        updateByte = 0x01;

        // Flags always include 0x01, and 0x20, 0x40 and 0x80 are added only for fields actually
        // written, in the payload order of age, gender and name.
        if (age != null) {
            payloadEncoder.uint8((byte) age.intValue());
            payloadFlags = updateByte | 0x20; // age
        } else {
            payloadFlags = updateByte;
        }
        if (gender != null) {
            payloadEncoder.uint8((byte) gender.getCode());
            payloadFlags |= 0x40; // gender
        }
        if (givenName != null) {
            byte[] stringArray;
            try {
                stringArray = givenName.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                L.e("encodeRequest UnsupportedEncodingException", e.getMessage());
                e.printStackTrace();
                // If encoding fails, the name is left out and its flag stays clear.
                stringArray = null;
            }
            if (stringArray != null) {
                payloadEncoder.bytes(stringArray);
                payloadFlags |= 0x80; // name
            }
        }
        final byte[] payload = payloadEncoder.toByteArray();

        final int crc16Result = BTLEDataStream.computeCRC16(payload);

        int offset = 0;

        // An empty payload, when all three fields are null, produces no chunks at all.
        while (offset < payload.length) {
            final Encoder chunkEncoder = new Encoder();
            final int length = Math.min(payload.length - offset, 19);
            final int spareBytes = 19 - length;
            int updateFlags = payloadFlags;
            // Only a chunk of 17 bytes or fewer gets 0x06 and the two-byte CRC; for example, a
            // 25-byte payload gives a 19-byte first chunk without the CRC and a 6-byte last chunk
            // with it.
            if (spareBytes >= 2) {
                updateFlags |= 0x06;
            }
            chunkEncoder.uint8(0x01);
            chunkEncoder.uint8(updateFlags & 0xff);
            if ((updateFlags & 0x04) > 0) {
                chunkEncoder.uint16(crc16Result);
            }

            // Copy this chunk of the payload
            final byte[] dataBuffer = Arrays.copyOfRange(payload, offset, offset + length);
            chunkEncoder.bytes(dataBuffer);
            packets.add(chunkEncoder.toByteArray());
            offset += length;

            // Chunks after the first use the flags value 0x80 in place of the field flags.
            if (offset < payload.length) {
                payloadFlags = 0x80;	// more
            }
        }
        return packets;
    }

}
