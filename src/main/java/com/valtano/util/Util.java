/*
 * Gathers stateless helpers used across the library. They cover guards that always throw, stream
 * copying, exception formatting and conversions between text or integers and byte arrays. The
 * helpers that write into a destination array return the position after what they wrote, so calls
 * can be chained to fill a buffer field by field. Text becomes one byte per char in ISO-8859-1, or
 * two bytes per char in UTF-16LE.
 */
package com.valtano.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;

/**
 * Static helpers used throughout the library.
 */
public class Util
{
    // Asks getExceptionMessage for the text shown to a user
    public static final boolean FOR_USER = true;

    public static final byte[] CRLF_BYTES = {'\r', '\n'};

    public static final byte[] COLON_SPACE_BYTES = {':', ' '};

    /**
     * Reports a state that cannot happen; never returns.
     */
    public static void impossible()
    {
        throw new IllegalStateException();
    }

    /**
     * All four variants throw IllegalStateException unconditionally; a return written after a call
     * is unreachable and only satisfies the compiler.
     */
    public static void impossible(String message)
    {
        throw new IllegalStateException(message);
    }

    public static void impossible(Throwable cause)
    {
        throw new IllegalStateException(cause);
    }

    public static void impossible(String message, Throwable cause)
    {
        throw new IllegalStateException(message, cause);
    }

    /**
     * Returns the name of the local host.
     */
    public static String getHostName()
    {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            // If the local name cannot be resolved, the loopback address's name is returned
            // instead of an exception.
            return InetAddress.getLoopbackAddress().getHostName();
        }
    }

    /**
     * Reads the stream to its end and returns its bytes as text.
     */
    public static String getStringFromInputStream(InputStream in) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copyStreams(in, out);
        // Decodes with the platform default charset and leaves the stream open.
        return out.toString();
    }

    /**
     * Returns the elements separated by blanks.
     */
    public static String arrayToString(String[] array)
    {
        // A null array gives null, and an empty array gives an empty string.
        return array == null ? null : String.join(" ", array);
    }

    public static Throwable getExceptionCause(Throwable t)
    {
        return t.getCause();
    }

    /**
     * Returns the stack trace of the exception.
     */
    public static String getExceptionString(Throwable t)
    {
        StringWriter out = new StringWriter();
        t.printStackTrace(new PrintWriter(out));
        return out.toString();
    }

    /**
     * Returns the message of the exception; for other than a user, with the
     * name of its class.
     */
    public static String getExceptionMessage(Throwable t, boolean forUser)
    {
        // Without a message, a user also gets toString, so the result is never null.
        if (forUser && t.getMessage() != null)
            return t.getMessage();
        return t.toString();
    }

    public static File fileFromURIString(String uri) throws URISyntaxException
    {
        return new File(new URI(uri));
    }

    /**
     * Returns an identifier of the object for the log.
     */
    public static String id(Object o)
    {
        // Identity hash codes ignore an overridden hashCode, but two objects may still share one.
        return Integer.toHexString(System.identityHashCode(o));
    }

    public static String indent(int spaces)
    {
        // A negative count throws IllegalArgumentException from String.repeat.
        return " ".repeat(spaces);
    }

    /**
     * Returns the text with its control and non-ASCII characters escaped.
     */
    public static String escapeForPrint(String text)
    {
        return StringEscapeUtils.escapeJava(text);
    }

    /**
     * Copies the stream to its end; returns the number of bytes.
     */
    public static int copyStreams(InputStream in, OutputStream out) throws IOException
    {
        byte[] buffer = new byte[4096];
        int count = 0;
        int n;
        // Stops at end of stream (-1) and also on a read of 0; neither stream is closed or
        // flushed.
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
            count += n;
        }
        return count;
    }

    /**
     * Copies at most length bytes, keeping them in copy as well; returns the
     * number of bytes.
     */
    public static int copyStreams(InputStream in, OutputStream out, byte[] copy, int length)
        throws IOException
    {
        int count = 0;
        int n;
        // Reads into copy at the running count, so copy needs room for length bytes and ends up
        // holding the first count of them; a stream that ends early gives a count below length.
        while (count < length && (n = in.read(copy, count, length - count)) > 0) {
            out.write(copy, count, n);
            count += n;
        }
        return count;
    }

    /**
     * Reads the stream to its end; returns the number of bytes.
     */
    public static int flushStream(InputStream in) throws IOException
    {
        return copyStreams(in, new NullOutputStream());
    }

    public static byte[] bytesToLower(byte[] bytes)
    {
        byte[] lower = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++)
            lower[i] = (byte) Character.toLowerCase((char) (bytes[i] & 0xff));
        return lower;
    }

    /**
     * True if the first len bytes of buffer are the constant.
     */
    public static boolean bytesEqual(byte[] constant, byte[] buffer, int len)
    {
        // Checked first, so buffer is read only when the lengths agree, and it must then hold at
        // least len bytes.
        if (constant.length != len)
            return false;
        for (int i = 0; i < len; i++) {
            if (constant[i] != buffer[i])
                return false;
        }
        return true;
    }

    public static String bytesToString(byte[] bytes, int len)
    {
        // ISO-8859-1 maps each byte to the char of the same value, so any bytes convert and
        // round-trip with toByteAscii.
        return bytes == null ? null : new String(bytes, 0, len, StandardCharsets.ISO_8859_1);
    }

    public static byte[] toBytesAsciiInt(int value)
    {
        return Integer.toString(value).getBytes(StandardCharsets.ISO_8859_1);
    }

    public static int fromBytesAsciiInt(byte[] bytes, int len)
    {
        // Non-digit text, or a null array that bytesToString turns into null, throws
        // NumberFormatException.
        return Integer.parseInt(bytesToString(bytes, len));
    }

    /**
     * Writes the text one byte a character at pos; returns the position after it.
     */
    public static int toByteAscii(String text, byte[] dest, int pos)
    {
        // Chars above 0xFF cannot be encoded and become '?'; dest needs room from pos on, or
        // arraycopy throws.
        byte[] bytes = text.getBytes(StandardCharsets.ISO_8859_1);
        System.arraycopy(bytes, 0, dest, pos, bytes.length);
        return pos + bytes.length;
    }

    public static String fromByteAscii(int len, byte[] src, int pos)
    {
        return new String(src, pos, len, StandardCharsets.ISO_8859_1);
    }

    public static byte[] getUnicodeLittleBytes(String text)
    {
        return text.getBytes(StandardCharsets.UTF_16LE);
    }

    /**
     * Writes the text as UTF-16LE at pos; returns the position after it.
     */
    public static int toByteUnicodeLittle(String text, byte[] dest, int pos)
    {
        byte[] bytes = getUnicodeLittleBytes(text);
        System.arraycopy(bytes, 0, dest, pos, bytes.length);
        return pos + bytes.length;
    }

    public static String fromByteUnicodeLittle(int len, byte[] src, int pos)
    {
        // len counts bytes, two per char, so 4 bytes give 2 chars.
        return new String(src, pos, len, StandardCharsets.UTF_16LE);
    }

    /**
     * Writes the value as count little-endian bytes at pos; returns the
     * position after them.
     */
    public static int toByteLittle(long value, int count, byte[] dest, int pos)
    {
        // Keeps only the low count bytes: value 0x1234 with count 2 writes 34 12, and with count 1
        // just 34.
        for (int i = 0; i < count; i++)
            dest[pos + i] = (byte) (value >>> (8 * i));
        return pos + count;
    }

    public static long fromByteLittle(int count, byte[] src, int pos)
    {
        long value = 0;
        // Starts at the most significant byte and shifts left, masking each byte so the result is
        // unsigned: 34 12 gives 0x1234 and a single FF gives 255.
        for (int i = count - 1; i >= 0; i--)
            value = (value << 8) | (src[pos + i] & 0xff);
        return value;
    }
}
