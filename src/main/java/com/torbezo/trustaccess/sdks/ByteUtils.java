/*
 * Converts big-endian bytes to an int; for example, {0,0,1,44} gives 300, and with more than four
 * bytes only the last four survive the shifts.
 */
package com.torbezo.trustaccess.sdks;

public class ByteUtils {

    /**
     * 大端字节转 int；null 为 0。
     */
    public static int toInt(byte[] bytes) {
        int value = 0;
        if (bytes != null) {
            for (byte b : bytes) {
                value = (value << 8) | (b & 0xFF);
            }
        }
        return value;
    }
}
