/*
 * Converts text to and from percent-encoded URL form. encodeUrl turns the text into bytes in a
 * charset, keeps each byte whose bit is set in the given BitSet, and escapes the rest as %XX.
 * decodeUrl collects bytes from literal chars and escapes and decodes them in the charset at the
 * end. Both sets hold only ASCII characters, so every byte of 128 or more is always escaped.
 */
package com.valtano.util;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.BitSet;

/**
 * Percent-encoding of URLs. Each BitSet holds the characters that are left
 * as they are; every other byte of the text in its charset is escaped.
 */
public class UrlEncoder
{
    // Characters that never need escaping (RFC 2396 unreserved)
    private static final String UNRESERVED =
        "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789-_.!~*'()";

    // Characters left as they are in a URL path
    public static final BitSet pathEncodeSet = toBitSet(UNRESERVED + ":@&=+$,;/");

    // Characters left as they are in a URL query
    public static final BitSet queryEncodeSet = toBitSet(UNRESERVED + ";/?:@&=+$,");

    /**
     * Sets the bit at each character's code; all of them are ASCII, so bits above 127 stay clear.
     */
    private static BitSet toBitSet(String chars)
    {
        BitSet set = new BitSet(128);
        for (int i = 0; i < chars.length(); i++)
            set.set(chars.charAt(i));
        return set;
    }

    public static String getProtocolCharset()
    {
        return "UTF-8";
    }

    public static String getDocumentCharset()
    {
        return "UTF-8";
    }

    public static char[] encodeUrl(String text, BitSet allowed, String charset)
        throws CodedIOException
    {
        byte[] bytes = toBytes(text, charset);
        StringBuffer result = new StringBuffer(bytes.length);
        for (int i = 0; i < bytes.length; i++) {
            // Masking gives 0 to 255, so non-ASCII bytes never reach BitSet.get as negative
            // indexes. '%' is in neither set, so "100%" becomes "100%25", and "é" in UTF-8 becomes
            // "%C3%A9".
            int b = bytes[i] & 0xff;
            if (allowed.get(b)) {
                result.append((char) b);
            } else {
                result.append('%');
                // forDigit yields lowercase letters, hence the uppercasing: byte 0xAF becomes %AF.
                result.append(Character.toUpperCase(Character.forDigit(b >> 4, 16)));
                result.append(Character.toUpperCase(Character.forDigit(b & 0xf, 16)));
            }
        }
        return result.toString().toCharArray();
    }

    public static String decodeUrl(char[] text, String charset) throws CodedIOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(text.length);
        for (int i = 0; i < text.length; i++) {
            if (text[i] != '%') {
                // Every other char is written as its low eight bits, and '+' stays '+'.
                bytes.write((byte) text[i]);
                continue;
            }
            // A '%' needs two more chars that are both hex digits, so "%4" or "%G1" throws with
            // the whole text as detail. low is read only after high has proved valid.
            int high = i + 2 < text.length ? Character.digit(text[i + 1], 16) : -1;
            int low = high >= 0 ? Character.digit(text[i + 2], 16) : -1;
            if (low < 0)
                throw new CodedIOException(CodedIOException.REASON_CODE_ONE, new String(text));
            bytes.write((high << 4) | low);
            i += 2;
        }
        try {
            // Decodes all collected bytes at once, so a character spread over several escapes is
            // rejoined: %C3%A9 in UTF-8 gives é.
            return bytes.toString(charset);
        } catch (UnsupportedEncodingException e) {
            throw new CodedIOException(CodedIOException.UNSUPPORTED_ENCODING, e.getMessage());
        }
    }

    private static byte[] toBytes(String text, String charset) throws CodedIOException
    {
        try {
            return text.getBytes(charset);
        } catch (UnsupportedEncodingException e) {
            throw new CodedIOException(CodedIOException.UNSUPPORTED_ENCODING, e.getMessage());
        }
    }
}
