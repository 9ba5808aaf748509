/*
 * Decodes the response to request opcode 11 into a two-byte vendor and a one-byte bitmask, and
 * turns that mask into a list of supported workout numbers.
 */
package com.ralrevio.connector.packets.gymconn.udcp;

import com.ralrevio.common.codecs.Decoder;

import java.util.ArrayList;
import java.util.List;

public class GCUDCPR_RequestSupportedWorkoutPacket extends GCUDCPR_Packet {

    public final int vendor;

    public final byte nextFormatByte;

    public GCUDCPR_RequestSupportedWorkoutPacket(int rspCode, Decoder decoder) {
        super(202, rspCode);
        vendor = decoder.uint16();
        nextFormatByte = (byte) decoder.uint8();
    }

    public byte getNextFormatByte() {
        return nextFormatByte;
    }

    /**
     * When bit j of the mask is set, number j is added; for example, a mask of 0x05 yields [0, 2].
     * The outer loop runs once, so only bits 0 to 7 are read.
     */
    public List<Integer> getSupportedWorkouts() {
        final List<Integer> supportedWorkouts = new ArrayList<Integer>();

        for (Integer i = 0; i < 1; i++) {
            byte nextFormatByte = getNextFormatByte();

            for (Integer j = 0; j < 8; j++) {
                byte supported = (byte) ((nextFormatByte >> j) & 0x01);
                // TODO Check that this works
                if (supported == 0x01) {
                    supportedWorkouts.add(i * 8 + j);
                }
            }
        }
        return supportedWorkouts;
    }

    public int getVendor() {
        return vendor;
    }

    @Override
    public String toString() {
        return "GCUDCPR_RequestSupportedWorkoutPacket [vendor=" + vendor + ", nextFormatByte=" + nextFormatByte + "]";
    }

    /**
     * The request is the bare opcode 11.
     */
    public static byte encodeReq() {
        return 11;
    }

}
