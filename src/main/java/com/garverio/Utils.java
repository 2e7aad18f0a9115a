/*
 * Byte helpers shared by the SPP link and its callers: building payloads from byte lists and
 * formatting frames and versions for the log and the report.
 */
package com.garverio;

import java.util.List;

public class Utils {

    public static void append(List<Byte> list, byte[] data) {
        for (byte b : data) {
            list.add(b);
        }
    }

    public static byte[] toArray(List<Byte> list) {
        byte[] data = new byte[list.size()];
        for (int i = 0; i < data.length; i++) {
            data[i] = list.get(i);
        }
        return data;
    }

    /**
     * Formats the first len bytes as space-separated hex pairs; -1 formats the whole array.
     */
    public static String toHexString(byte[] data, int len) {
        if (len < 0) len = data.length;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < len; i++) {
            if (i > 0) sb.append(' ');
            sb.append(String.format("%02X", data[i] & 0xFF));
        }
        return sb.toString();
    }

    /**
     * Joins the bytes as unsigned numbers with dots: {1, 2, 10} gives "1.2.10".
     */
    public static String toVersionText(byte[] version) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < version.length; i++) {
            if (i > 0) sb.append('.');
            sb.append(version[i] & 0xFF);
        }
        return sb.toString();
    }
}
