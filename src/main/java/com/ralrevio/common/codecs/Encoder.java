package com.ralrevio.common.codecs;

import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Collection;

/**
 * Class to encode data into a byte array.
 */
public class Encoder {
	
	/**
	 * Every write appends. A call that throws midway leaves the bytes already written in place.
	 */
	public final ByteArrayOutputStream bos = new ByteArrayOutputStream();

	public void bool(boolean value) {
		uint8(value ? 0x01 : 0x00);
	}

	public void bytes(byte[] bytes) {
		try {
            bos.write(bytes);
        } catch (IOException e) {
            // ByteArrayOutputStream never throws IOException, but write(byte[]) declares it from
            // OutputStream, so this path is treated as impossible.
            e.printStackTrace(); // shouldn't happen
            throw new AssertionError();
        }
	}

	public void float4(float value) {
		bytes(Encode.float4_LE(value));
	}

	public void format(int format) {
		uint8(format);
	}

    public void int8(int value) {
        try {
            bos.write(Encode.int8(value));
        } catch (IOException e) {
            e.printStackTrace(); // shouldn't happen
            throw new AssertionError();
        }
    }

	/**
	 * Add the provided string as a byte array with a preceeding length uint8 byte
	 * 
	 * @param value
	 * @throws IllegalArgumentException
	 *             if supplied string is > 255 chars
	 */
	public void stringWithLen(String value) {
		// The limit is checked on chars, but the prefix holds the byte count. A string that
		// encodes to more than 255 bytes is rejected by uint8 instead.
		if (value.length() > 255)
			throw new IllegalArgumentException("Max string len is 255");

		// Platform default charset, which must match the decoding side.
		byte[] bytes = value.getBytes();
        uint8(bytes.length);

        try {
            bos.write(bytes);
        } catch (IOException e) {
            e.printStackTrace(); // shouldn't happen
            throw new AssertionError();
        }
	}

	/**
	 * Add the provided string as a byte array with no preceeding length but a null terminator
	 * 
	 * @param value
	 */
	public void stringWithNull(String value) {
		// A zero byte inside value would end the string early when read back by
		// Decoder.stringWithNull.
		bytes(value.getBytes());
		uint8(0x00); // add a null terminator
	}

	/**
	 * Add the provided time as a standard Sec32
	 */
	public void timeInstantSec32(TimeInstant instant) {
		timeMsAsSec32(instant.asMs());
	}

	/**
	 * Add the provided time as a standard Sec32
	 */
	public void timeMsAsSec32(long millis) {
		// floor rounds toward negative infinity: 1999 ms gives 1 s. Negative times make uint32
		// throw IllegalArgumentException.
		final long seconds = (long) Math.floor(((double) millis / (double) 1000));
		if (seconds > 0xFFFFFFFFL) {
			// Out-of-range times are logged and written as 0, so the field still takes 4 bytes and
			// the layout after it stays aligned.
			Logger.assert_("Cannot encode dates after 21060702_0628 (UTC): " + millis);
			uint32(0L);
		}
		else {
			uint32(seconds);
		}
	}

	/**
	 * Add the provided time period as a Sec24 value
	 */
	public void timePeriodSec24(TimePeriod timePeriod) {
		// Negative periods fall through to uint24, which throws IllegalArgumentException. Periods
		// above the limit throw AssertionError here.
		final long seconds = (long) Math.floor(timePeriod.asSeconds());
		if (seconds > 0xFFFFFFl) {
			throw new AssertionError("Cannot encode times greater than 0xFFFFFF seconds: " + timePeriod);
		}
		else {
			uint24((int) seconds);
		}
	}

	public byte[] toByteArray() {
		return bos.toByteArray();
	}

	@Override
	public String toString() {
		return "Encoder [" + bos.size() + "]";
	}
	
	public void uint16(int value) {
        try {
            bos.write(Encode.uint16_LE(value));
        } catch (IOException e) {
            e.printStackTrace(); // shouldn't happen
            throw new AssertionError();
        }
	}

	/** Add a num of uint16s as from the provided collection of integers preceeding them with their length as a uint16 */
	public Encoder uint16_listWithLen(Collection<Integer> value) {
		// A size above 65535 throws before any element is written. A null element throws partway,
		// leaving the elements before it in the stream.
		uint16(value.size());
		return uint16_listNoLen(value);
	}

	/** Add a num of uint16s as from the provided collection of integers without any length indication */
	public Encoder uint16_listNoLen(Collection<Integer> value) {
		for (int i : value) {
			uint16(i);
		}
		return this;
	}

	/**
	 * Add the provided value as a 24-bit integer in little endian byte order \throws IllegalArgument if specified value
	 * is out of range
	 * 
	 * <pre>
	 * int max = 16777215; uint24(max);
	 * </pre>
	 */
	public void uint24(int value) {
        try {
            bos.write(Encode.uint24_LE(value));
        } catch (IOException e) {
            e.printStackTrace(); // shouldn't happen
            throw new AssertionError();
        }
	}

	/**
	 * Add the provided value as a 32-bit integer in little endian byte order \throws IllegalArgument if specified value
	 * is out of range
	 * 
	 * <pre>
	 * long max = 4294967295; uint32(max);
	 * </pre>
	 */
	public void uint32(long value) {
        try {
            bos.write(Encode.uint32_LE(value));
        } catch (IOException e) {
            e.printStackTrace(); // shouldn't happen
            throw new AssertionError();
        }
	}

	public void uint8(int value) {
        try {
            bos.write(Encode.uint8(value));
        } catch (IOException e) {
            e.printStackTrace(); // shouldn't happen
            throw new AssertionError();
        }
	}

	/**
	 * Latch the given value to fit inside an unsigned byte.
	 * <p>
	 * NB: Will lose data if value is not between 0 and 255
	 * 
	 * @param value
	 */
	public void uint8_latch(int value) {
        // Clamped to 0..255 first, so unlike uint8 this never throws.
        uint8(Encode.latch_uint8(value));
	}
}
