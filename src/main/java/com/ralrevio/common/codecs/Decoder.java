package com.ralrevio.common.codecs;

import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.Log;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Helper class to incrementally decode data produced by an {@link Encoder}
 * <p>
 * Data types as described in {@link Decode}
 */
public class Decoder {

	/**
	 * Message form: "Failed to decode <string> from code <value>".
	 */
	public static class EnumDecodingError extends Exception {

		public EnumDecodingError(String string, int value) {
			super("Failed to decode " + string + " from code " + value);
		}

	}

	// ///////////////////////////////////////////////////////////////////////
	// Members
	// ///////////////////////////////////////////////////////////////////////

	public static final AtomicLong INSTANCE_COUNTER = new AtomicLong(0);

	/**
	 * The caller's array itself, not a copy. Later changes to it are seen by the decoder.
	 */
	public byte[] mData;

	public int mPosition = 0;

	// ///////////////////////////////////////////////////////////////////////
	// Constructor
	// ///////////////////////////////////////////////////////////////////////

	public Decoder(byte[] data) {
		mData = data;

		// Shared by all decoders and never decremented. Every 100th construction logs a warning.
		final long instances = INSTANCE_COUNTER.incrementAndGet();
		if (instances % 100 == 0) {
			Log.w("Decoder", "Decoder", instances, "instances");
		}
	}

	public boolean bool() {
		// Only a byte of exactly 1 reads as true. Any other value, including 2, reads as false.
		return uint8() == 1;
	}

	/**
	 * Return the next length bytes
	 */
	public byte[] bytes(int length) {
		if (length < 0)
			throw new IllegalArgumentException("Invalid length " + length);

		// Reading past the end yields zero-padded bytes, as Arrays.copyOfRange does, and the
		// position still advances by length.
		byte[] bytes = Arrays.copyOfRange(mData, mPosition, mPosition + length);
		mPosition += length;
		return bytes;
	}

	public byte[] copyRange(int start, int length) {
		// Reads independently of the current position and does not move it.
		return Arrays.copyOfRange(mData, start, length + start);
	}

	public byte[] copyRemaining() {
		return Arrays.copyOfRange(mData, mPosition, mData.length);
	}

	public byte[] data() {
		return mData;
	}

	public byte first() {
		// Always index 0, whatever the current position.
		return mData[0];
	}

	public boolean[] flags() {
		// Consumes one byte and returns 8 entries, least significant bit first.
		return Decode.flags(new byte[] { (byte) uint8() });
	}

	public float float4() {
		return Decode.float4_LE(bytes(4));
	}

	/**
	 * Read and return the next byte, logging an error if it matches none of the provided format codes.
	 */
	public int format(int... formats) {
		// The byte is consumed and returned even when unexpected. Only a log entry marks the
		// mismatch, so callers must check the value themselves.
		int format = uint8();

		for (int f : formats) {
			if (format == f) {
				return format;
			}
		}

		Log.e("Decoder", "format unexpected format", format);
		Log.stackTrace();

		return format;
	}

	public int position() {
		return mPosition;
	}
	
	public int remaining() {
		return mData.length - mPosition;
	}

	public void reset() {
		mPosition = 0;
	}

	public void reset(byte[] data) {
		mData = data;
		mPosition = 0;
	}

	/**
	 * Return the next 16-bit signed int which is assumed to be little endian ordered
	 */
	public int sint16() {
		// Java evaluates arguments left to right, so the first post-increment reads the lsb. All
		// multi-byte readers rely on this order.
		return Decode.sint16(mData[mPosition++], mData[mPosition++]);
	}

	/**
	 * Return the next 32-bit signed int which is assumed to be little endian ordered
	 */
	public int sint32() {
		return Decode.sint32(mData[mPosition++], mData[mPosition++], mData[mPosition++], mData[mPosition++]);
	}
	
	/**
	 * Return the next bytes assumed to be a string with the next byte assumed to be it's length
	 */
	public String stringWithLen() {
		int len = uint8();
		byte[] bytes = bytes(len);
		// The length prefix counts bytes, not chars. The bytes are decoded with the platform
		// default charset, matching Encoder.stringWithLen.
		return new String(bytes);
	}

	/**
	 * Return the next bytes assumed to be a string NULL terminated
	 * <p>
	 * Mutates the decoder position to after the null terminator
	 */
	public String stringWithNull() {
		ByteArrayOutputStream chars = new ByteArrayOutputStream();
		while (mPosition < mData.length) {
			byte aByte = mData[mPosition];
			if (aByte == 0) {
				break;
			}
			chars.write(aByte);
			mPosition++;
		}
		// move on one to skip the null byte
		mPosition++;
		return new String(chars.toByteArray());
	}

	public TimeInstant timeInstantSec32() {
		return TimeInstant.fromSecondsSinceRef(uint32());
	}

	/**
	 * Read & return the next 32-bit uint value.
	 * 
	 * @return the next 32-bit uint value multiplied by 1000 to give milliseconds.
	 */
	public long timeMsAsSec32() {
		// No overflow is possible: at most 0xFFFFFFFF * 1000 fits in a long. A value of 1 gives
		// 1000.
		return uint32() * 1000;
	}

	public TimePeriod timePeriodSec24() {
		return TimePeriod.fromSeconds(uint24());
	}

	@Override
	public String toString() {
		return "Decoder [len=" + mData.length + " pos=" + mPosition + "]";
	}

	/**
	 * Return the next 16-bit unsigned int which is assumed to be little endian ordered
	 */
	public int uint16() {
		return Decode.uint16(mData[mPosition++], mData[mPosition++]);
	}

	/**
	 * Return a num of uint16s as List<Integer> which is assumed to start at the current position with no length
	 * specifier
	 * <p>
	 * Mutates the decode position to after the last value
	 */
	public List uint16_listNoLen(int num) {
		// Each element is an Integer in 0..65535. The count is not checked against remaining().
		List list = new ArrayList<>();

		for (int i = 0; i < num; i++) {
			list.add(uint16());
		}

		return list;
	}

	/**
	 * Return a List<Integer> whose length we have to read from the uint16 at the current position and then each
	 * uint16 is added...
	 * <p>
	 * Mutates the decode position to after the last value
	 */
	public List uint16_listWithLen() {
		return uint16_listNoLen(uint16());
	}

	/**
	 * Return the next 24-bit unsigned int reassembled from next 3 bytes in the data
	 */
	public int uint24() {
		return Decode.uint24(mData[mPosition++], mData[mPosition++], mData[mPosition++]);
	}

	/**
	 * Return the next 32-bit int which is assumed to be 4-byte, little endian ordered
	 */
	public long uint32() {
		return Decode.uint32(mData[mPosition++], mData[mPosition++], mData[mPosition++], mData[mPosition++]);
	}

	/**
	 * Return the next 48-bit int which is assumed to be 6-byte, little endian ordered
	 */
	public long uint48() {
		return Decode.uint48(mData[mPosition++], mData[mPosition++], mData[mPosition++], mData[mPosition++],
				mData[mPosition++], mData[mPosition++]);
	}

	/**
	 * Read and return the next 1 byte value.
	 */
	public int uint8() {
		return Decode.uint8(mData[mPosition++]);
	}

	public String utf8() {
		// Decodes the whole array, ignoring the position, as UTF-8.
		return new String(mData, StandardCharsets.UTF_8);
	}

	public static boolean[] flags(final byte[] data) {
		// Same bit layout as Decode.flags: index 0 is the lsb of data[0].
		final boolean[] flags = new boolean[data.length * 8];
		int index = 0;
		for (byte b : data) {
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

}
