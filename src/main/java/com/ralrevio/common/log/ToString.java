package com.ralrevio.common.log;

import java.util.Arrays;
import java.util.Collection;

/**
 * Short strings of values for log lines.
 */
public abstract class ToString {

    public static String ok(boolean ok) {
        return ok ? "OK" : "FAILED";
    }

    public static String hex(byte[] data) {
        if (data == null) return "null";
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            if (sb.length() > 0) sb.append(' ');
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }

    /** hex() of at most the first 20 bytes, with the length when cut. */
    public static String toSmallString(byte[] data) {
        if (data == null || data.length <= 20) return hex(data);
        return hex(Arrays.copyOf(data, 20)) + " ... (" + data.length + ")";
    }

    public static String obj(Object obj) {
        if (obj instanceof byte[]) return hex((byte[]) obj);
        if (obj instanceof Object[]) return Arrays.toString((Object[]) obj);
        if (obj instanceof Collection) return collection((Collection<?>) obj);
        return String.valueOf(obj);
    }

    public static String collection(Collection<?> collection) {
        if (collection == null) return "null";
        return collection.size() + collection.toString();
    }

    /** @return the size as B, KB or MB, or unknown when the size is negative */
    public static String getSizeString(long bytes, String unknown) {
        if (bytes < 0) return unknown;
        if (bytes < 1024) return bytes + "B";
        if (bytes < 1024 * 1024) return (bytes / 1024) + "KB";
        return String.format("%.1fMB", bytes / (1024.0 * 1024.0));
    }
}
