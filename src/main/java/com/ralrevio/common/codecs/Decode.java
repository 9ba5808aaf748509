package com.ralrevio.common.codecs;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Static helper methods to reassemble data produced by an {@link Encoder}
 * <p>
 * Data types as described below.
 * <p>
 * <ul>
 * <li>uint8_t 8-bit unsigned integer
 * <li>uint16_t 16-bit unsigned integer
 * <li>uint24_t 24-bit unsigned integer
 * <li>uint32_t 32-bit unsigned integer
 * <li>uint48_t 48-bit unsigned integer
 * <li>float_t 32-bit float
 * <li>utf8s_t Variable size string with up to 255 bytes
 * </ul>
 */
public abstract class Decode {
    
    /** Return true if the specified bit from the provided value is set. */
    public static boolean bit(final int value, final int bit) {
        // Only bits within one byte (0..7) are accepted. Wider flag words go through flagSet
        // instead.
        if (bit < 0 || bit > 7)
            throw new IllegalArgumentException("" + bit);
        
        return (value & (0x01 << bit)) > 0;
    }

    /**
     * @return the CRC16 for the provided data
     */
    public static int crc16(byte[] data) {
    	return new Crc16().addBytes(data).finish();
    }

    /**
     * Return an array of bits for each bit set in the provided data, first byte first.
     * <p>
     * <code>
     * byte[] data = { 0xFF, 0x03 };
     * boolean[] bits = flags(data); 
     * assertEquals(bits[0], true);
     * assertEquals(bits[1], true);
     * assertEquals(bits[2], true);
     * assertEquals(bits[3], true);
     * assertEquals(bits[4], true);
     * assertEquals(bits[5], true);
     * assertEquals(bits[6], true);
     * assertEquals(bits[7], true);
     * assertEquals(bits[8], true);
     * assertEquals(bits[9], true);
     * assertEquals(bits[10], false);
     * ....
     * assertEquals(bits[15], false);
     * </code>
     */
    public static boolean[] flags(final byte[] data) {
    	// Index 0 is the least significant bit of data[0], and index 8 is the least significant
    	// bit of data[1]. An empty array gives an empty result.
    	final boolean[] flags = new boolean[data.length * 8];
    	int index = 0;
    	for (byte b: data) {
        	flags[index++] = ((b & 0x01) > 0);
        	flags[index++] = ((b & 0x02) > 0);
        	flags[index++] = ((b & 0x04) > 0);
        	flags[index++] = ((b & 0x08) > 0);
        	flags[index++] = ((b & 0x10) > 0);
        	flags[index++] = ((b & 0x20) > 0);
        	flags[index++] = ((b & 0x40) > 0);
        	flags[index++] = ((b & 0x80) > 0);
    	}
    	return flags;
    }
    
    /**
     * Return a 32-bit IEEE-754 float
     * <p>
     * Bytes are least significant first
     */
    public static float float4(byte b0, byte b1, byte b2, byte b3) {
        final ByteBuffer bb = ByteBuffer.wrap(new byte[] { b0, b1, b2, b3 });
        // Bytes are given least significant first, so the buffer must be little endian.
        bb.order(ByteOrder.LITTLE_ENDIAN);
        return bb.getFloat();
    }

    /**
     * Convert little endian encoded byte array to an float
     * @param bytes 4 bytes
     */
    public static float float4_LE(byte[] bytes) {
        // A wrong length throws AssertionError, not IllegalArgumentException, so callers catching
        // the latter will not see it.
        if (bytes.length != 4) {
            throw new AssertionError("input must be 4 bytes: " + bytes.length);
        }

        return float4(bytes[0], bytes[1], bytes[2], bytes[3]);
    }

	/** Return the hex representation of the provided MAC address byte array */
	public static String macAddress(final byte[] macAddress) {
		final StringBuilder sb = new StringBuilder();
		for (byte b : macAddress) {
			if (sb.length() > 0)
				sb.append(':');
			// A negative byte formats as its unsigned value, so -1 gives "ff". Output is
			// lowercase, in array order. An empty array gives "".
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}
	
	/**
     * Return a 16-bit signed int reassembled from the provided bytes
     * 
     * @param b0 lsb
     * @param b1 msb
     */
    public static int sint16(byte b0, byte b1) {
        // BigInteger reads big-endian two's complement, hence msb first. b0 0xFE, b1 0xFF gives
        // -2.
        final BigInteger val = new BigInteger(new byte[] { b1, b0 });
        return val.intValue(); // as signed
    }
    
    /**
     * Return a 32-bit signed int reassembled from the provided bytes
     * @param b0 lsb
     * @param b1
     * @param b2
     * @param b3 msb
     */
    public static int sint32(byte b0, byte b1, byte b2, byte b3) {
    	// use BigInteger so that this returns a signed int	
    	final BigInteger val = new BigInteger(new byte[] { b3, b2, b1, b0 });
        return val.intValue(); // as signed
    }
    
    /** Return a 16-bit unsigned int reassembled from the provided bytes */
    public static int uint16(byte b0, byte b1) {
        // b0 0x34, b1 0x12 gives 0x1234, always 0..65535.
        return uint8(b0) | uint8(b1)<<8;
    }

    /** Return a 24-bit unsigned int reassembled from the provided bytes */
    public static int uint24(byte b0, byte b1, byte b2) {
        return uint8(b0) | uint8(b1)<<8 | uint8(b2)<<16;
    }

    /**
     * Return a 32-bit unsigned int reassembled from the provided bytes
     * 
     * @param b0 lsb
     * @param b1
     * @param b2
     * @param b3 msb
     */
    public static long uint32(byte b0, byte b1, byte b2, byte b3) {
    	// b3 is widened to long before the 24-bit shift, so values from 0x80000000 stay positive
    	// instead of wrapping.
    	return uint8(b0) | uint8(b1)<<8 | uint8(b2)<<16 | (long)uint8(b3)<<24;
    }
    
    /** Return a 48-bit unsigned int reassembled from the provided bytes */
    public static long uint48(byte b0, byte b1, byte b2, byte b3, byte b4, byte b5) {
    	// Shifts of 24 and above need long operands. An int shift by 32 or 40 would wrap the shift
    	// distance.
    	return uint8(b0) | uint8(b1)<<8 | uint8(b2)<<16 | (long)uint8(b3)<<24 | (long)uint8(b4)<<32 | (long)uint8(b5)<<40;
    }
    
    /**
     * Return a x-bit unsigned int reassembled from the provided data starting at offset.
     * 
     * <br>Here is an example of how this works
     * <br>byte[0]             byte[1]             byte[2] 
     * <br>0 01234567 01234567 012345 67012345 67012345
     * <br>nnnnnnnnnnnnxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx (n is the offset, x is extracted data)
     *
     */
    public static long unsignedBits(final byte[] datagram, final int offset, final int size) {
        // Bit positions count from the least significant bit of datagram[0], moving through bytes
        // in order.
        final int iterationOffset = offset / 8;
        final int totalBytes = ((offset % 8 + size) / 8) + (((offset % 8 + size) % 8 == 0) ? 0 : 1);
        
        int currentOffset = iterationOffset * 8;
        final int endOffset = offset + size;

        long num = 0;
        int currentShift = 0;

        int bitShift = offset % 8;

        // offset 0, size 16 on {0x34, 0x12} reads byte 0 as bits 0-7 and byte 1 as bits 8-15,
        // giving 0x1234.
        for (int j = iterationOffset; j < iterationOffset + totalBytes; j++) {
            final byte datagramByte = datagram[j];

            if (currentOffset > offset) {
                currentShift = (currentOffset - offset);
            }
            for (int k = 1; k < 256; k = k * 2) {
                if (currentOffset >= offset) {
                    num = num + ((long)(datagramByte & k) << currentShift);
                }
                if (++currentOffset >= endOffset) break;
            }
            // Only the first byte is shifted down, to drop its bits below offset. Later bytes are
            // already placed at their output position by currentShift.
            num = num >>> (bitShift);
            bitShift = 0;
        }
        return num;
    }

    /**
     * A JRE cast converts a negative byte value to an int
     * <p>
     * eg (int)(byte)0xFF returns 0xFFFFFFFF which is not what we want
     * <p>
     * this function casts the byte value properly so the int contains the same 8 bits of data as the
     * original byte (eg 0xFF in this case)
     */
    public static int uint8(byte b) {
        return (int)b & 0xFF;
    }
    
    /** Return true if the specified bit set  */
    public static boolean flagSet(final int flags, final int bitmask) {
		// True if any bit in bitmask is set, not only when all of them are.
		return (flags & bitmask) > 0 ;
	}

}
