/*
 * Renders byte arrays as text for logs, sixteen bytes per line behind a four-digit hex offset.
 */
package com.valtano.util;

/**
 * Formats bytes as a printable hex dump.
 */
public class HexDumper
{
    /**
     * Returns one line per 16 bytes: the offset, the bytes in hex and the
     * printable ones as text.
     */
    public static String dump(byte[] bytes)
    {
        // A null array gives the text null; an empty array gives an empty string because the loop
        // never runs.
        if (bytes == null)
            return String.valueOf((Object) null);
        StringBuffer result = new StringBuffer();
        for (int line = 0; line < bytes.length; line += 16) {
            StringBuffer text = new StringBuffer();
            result.append(String.format("%04x ", line));
            for (int i = line; i < line + 16; i++) {
                if (i < bytes.length) {
                    result.append(String.format(" %02x", bytes[i] & 0xff));
                    // Bytes are signed, so values of 128 and up are negative and print as a dot,
                    // like control bytes.
                    text.append(bytes[i] >= 32 && bytes[i] < 127 ? (char) bytes[i] : '.');
                } else {
                    // Three blanks per missing byte keep the text column of a short last line
                    // aligned; 20 bytes give lines at 0000 and 0010, the second padded by 12
                    // slots.
                    result.append("   ");
                }
            }
            result.append("  ").append(text).append('\n');
        }
        return result.toString();
    }
}
