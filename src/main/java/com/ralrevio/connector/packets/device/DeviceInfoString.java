package com.ralrevio.connector.packets.device;

import com.ralrevio.common.codecs.Decoder;

import java.nio.charset.StandardCharsets;

/**
 * Device information strings are UTF-8 without a length; some devices pad them with NULs.
 */
abstract class DeviceInfoString {

    static String decode(Decoder decoder) {
        final String s = new String(decoder.copyRemaining(), StandardCharsets.UTF_8);
        final int nul = s.indexOf('\0');
        return nul >= 0 ? s.substring(0, nul) : s;
    }
}
