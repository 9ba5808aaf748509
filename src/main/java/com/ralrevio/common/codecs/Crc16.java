/*
 * Computes a 16-bit CRC incrementally: the register starts at 0xFFFF, addBytes folds each byte
 * into it and returns this for chaining, and finish masks the register to 16 bits.
 */
package com.ralrevio.common.codecs;

public class Crc16 {
    
    public int crc = 0xFFFF;
    
    public Crc16 addBytes(byte[] data) {
        for (byte b : data) {
            // CRC-16 as used in the ANT C code
            int tmp = 0;
            // Swaps the register's high and low bytes before the next data byte is mixed into the
            // low byte.
            tmp = ((crc << 8) | (crc >>> 8)) & 0xffff;
            tmp ^= (b & 0xff);
            tmp ^= ((tmp & 0xff) >> 4);
            tmp = (tmp ^ (tmp << 12)) & 0xffff;
            tmp = (tmp ^ (((tmp & 0xff) << 5))) & 0xffff;
            crc = tmp;
        }
        return this;
    }

    public int finish() {
        return crc & 0xffff;
    }
}
