package com.ralrevio.common.codecs;

import com.ralrevio.common.util.NumberUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

/**
 * Contains simple methods to handle the encoding of data into byte arrays
 * <p>
 * Data types as described below.
 * <p>
 * <ul>
 * <li>uint8_t 8-bit unsigned integer
 * <li>uint16_t 16-bit unsigned integer
 * <li>uint24_t 24-bit unsigned integer
 * <li>uint32_t 32-bit unsigned integer
 * <li>float_t 32-bit float
 * </ul>
 * 
 */
public abstract class Encode {

	/**
	 * Sets or clears the specified bit in the specified value based upon the provided set value
	 */
	public static int bit(int value, int bit, boolean set) {
		// Only bits within one byte are accepted. Bits of the value outside the targeted bit are
		// left unchanged.
		if (bit < 0 || bit > 7)
			throw new IllegalArgumentException("" + bit);

		if (set)
			return value | (0x01 << bit);
		else
			return value & ~(0x01 << bit);
	}

	/**
	 * Convert a float to little endian encoded byte array
	 */
	public static byte[] float4_LE(float f) {
		// The buffer is exactly 4 bytes, so array() returns the whole encoding. The layout is the
		// one Decode.float4 reads.
		ByteBuffer bb = ByteBuffer.allocate(4);
		bb.order(ByteOrder.LITTLE_ENDIAN);
		bb.putFloat(f);
		return bb.array();
	}

	/**
	 * An int16 LE encoder to be used by utility classes that absolutely know what they are doing (no range check)
	 */
	public static byte[] int16_LE(int int16) {
		byte[] intbytes = new byte[2];
		// Bits above 16 are dropped silently, so 65536 encodes as 00 00. Both -2 and 65534 give FE
		// FF.
		intbytes[0] = (byte) int16;
		intbytes[1] = (byte) (int16 >> 8);
		return intbytes;
	}

	/**
	 * An int24 LE encoder to be used by utility classes that absolutely know what they are doing (no range check)
	 */
	public static byte[] int24_LE(int int24) {
		byte[] intbytes = new byte[3];
		intbytes[0] = (byte) int24;
		intbytes[1] = (byte) (int24 >> 8);
		intbytes[2] = (byte) (int24 >> 16);
		return intbytes;
	}

	/**
	 * An int32 LE encoder to be used by utility classes that absolutely know what they are doing (no range check)
	 */
	public static byte[] int32_LE(long int32) {
		// Takes a long so unsigned 32-bit values up to 0xFFFFFFFF can be passed.
		byte[] intbytes = new byte[4];
		intbytes[0] = (byte) (int32);
		intbytes[1] = (byte) (int32 >> 8);
		intbytes[2] = (byte) (int32 >> 16);
		intbytes[3] = (byte) (int32 >> 24);
		return intbytes;
	}

	/**
	 * An int8 encoder to be used by utility classes that absolutely know what they are doing
	 * <p>
	 * Requires better understanding than {@link #uint8} because you must pass in the int in the valid signed/unsigned
	 * byte range
	 */
	public static byte[] int8(int int8) {
		byte[] intbytes = new byte[1];
		// 255 and -1 both give the byte 0xFF. Values outside -128..255 are truncated to their low
		// 8 bits.
		intbytes[0] = (byte) int8;
		return intbytes;
	}

	/**
	 * Latch the given value to fit inside an unsigned byte.
	 * <p>
	 * NB: Will lose data if value is not between 0 and 255
	 * 
	 * @param value
	 * @return the value or 0 or 255
	 */
	public static int latch_uint8(final int value) {
		// The range is 0..255 inclusive. Out-of-range values are clamped, never rejected.
		return NumberUtils.between(value, 0, 0xff);
	}

	/**
	 * Return the provided value as a byte array (little endian order)
	 * 
	 * @throws IllegalArgumentException
	 */
	public static byte[] sint16_LE(final int value) {
		// The range check runs before the truncating encoder, so an out-of-range value throws
		// instead of wrapping.
		if (value < -32768 || value > 32767)
			throw new IllegalArgumentException("" + value);

		return int16_LE(value);
	}

	/**
	 * Return the provided value as a byte array (litle endian order)
	 * 
	 * @throws IllegalArgumentException
	 */
	public static byte[] uint16_LE(final int value) {
		if (value < 0 || value > 65535)
			throw new IllegalArgumentException("" + value);

		return int16_LE(value);
	}

	/**
	 * Return the provided value as a byte array (little endian order)
	 * 
	 * @throws IllegalArgumentException
	 */
	public static byte[] uint24_LE(final int value) {
		if (value < 0 || value > 16777215)
			throw new IllegalArgumentException("" + value);

		return int24_LE(value);
	}

	/**
	 * Return the provided value as a byte array (little endian order)
	 * 
	 * @throws IllegalArgumentException
	 */
	public static byte[] uint32_LE(final long value) {
		if (value < 0 || value > 0xFFFFFFFFL) {
			throw new IllegalArgumentException("Value must be between 0 & 0xFFFFFFFF " + value);
		}

		return int32_LE(value);
	}

	/**
	 * Return the provided value as a byte array.
	 * 
	 * @throws IllegalArgumentException
	 */
	public static byte[] uint8(final int value) {
		if (value < 0 || value > 0xFF) {
			throw new IllegalArgumentException("Value must be between 0 & 0xFF " + value);
		}

		return int8(value);
	}

	/**
	 * Return the uuid as byte array (most significant bits first).
	 */
	public static byte[] uuid(UUID uuid) {
		byte[] bytes = new byte[16];
		ByteBuffer bb = ByteBuffer.wrap(bytes);
		// Most significant bits first, because ByteBuffer defaults to big endian. This differs
		// from the little-endian integer encoders here.
		bb.putLong(uuid.getMostSignificantBits());
		bb.putLong(uuid.getLeastSignificantBits());
		return bb.array();
	}

}
