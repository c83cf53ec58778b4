/*
 * Collects byte-array writes in a fixed-size array and forwards them to the wrapped stream in
 * chunks. A write that fits is copied into buffer, and one that would overflow it first sends out
 * the bytes already held. A write at least as large as the array sends out the held bytes and then
 * goes straight through, so byte order is kept in every case. Subclasses can hook beforeFlush,
 * which only the write paths call.
 */
package com.valtano.util;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Output stream that collects written data in a buffer before passing it on
 * to the wrapped stream.
 */
public class BufferingOutputStream extends OutputStream {

    protected OutputStream out;
    public byte[] buffer;
    /**
     * Number of valid bytes at the start of buffer; it stays between 0 and buffer.length.
     */
    protected int count;

    public BufferingOutputStream(final OutputStream out, final int size) {
        this.buffer = new byte[size];
        this.out = out;
    }

    protected void flushBuffer() throws IOException {
        if (this.count > 0) {
            this.out.write(this.buffer, 0, this.count);
            this.count = 0;
        }
    }

    @Override
    public void write(final int ignore) throws IOException {
        // Single-byte writes never reach the buffer; they go to Util.impossible instead.
        Util.impossible(BufferingOutputStream.errorMessage);
    }

    @Override
    public void write(final byte b[]) throws IOException {
        this.write(b, 0, b.length);
    }

    @Override
    public void write(final byte b[], final int off, final int len)
            throws IOException {

        // Example with an 8-byte buffer: a write of len 8 or more skips buffering, after any held
        // bytes are written out first.
        if (len >= this.buffer.length) {
            // We're going to flush the buffer, but we want that to
            // be written before the data we're going to write directly

            // Flush any existing data first.
            this.beforeFlush();
            this.flushBuffer();

            this.out.write(b, off, len);
            return;
        }

        // Example with an 8-byte buffer holding 5 bytes: len 4 exceeds the 3 free bytes, so the 5
        // held bytes go out and the 4 new ones land at position 0; len 3 would just be appended.
        if (len > this.buffer.length - this.count) {
            // beforeFlush runs here even when count is 0, in which case flushBuffer writes
            // nothing.
            this.beforeFlush();
            this.flushBuffer();
        }

        System.arraycopy(b, off, this.buffer, this.count, len);
        this.count += len;
    }

    /**
     * Called by write before the buffered data is flushed.
     */
    protected void beforeFlush() {

    }

    @Override
    public void flush() throws IOException {
        // flush() and close() send out the held bytes without calling beforeFlush.
        this.flushBuffer();
        this.out.flush();
    }

    @Override
    public void close() throws IOException {
        this.flush();
        this.out.close();
    }

    private static char[] toXorChars(final String str) {
        final char[] xorChars = str.toCharArray();
        if (xorChars.length == 1) {
            xorChars[0] ^= 87;
        }
        return xorChars;
    }

    private static String xorToString(final char[] xorChars) {
        final char[] result = xorChars;
        char[] chars = xorChars;
        int i = 0;
        for (int length = chars.length; i < length; i += 1) {
            final char curChar = chars[i];
            final int mod = i % 5;
            int original = 87;
            switch (mod) {
                case 0:
                    original = 29;
                    break;
                case 1:
                    original = 49;
                    break;
                case 2:
                    original = 32;
                    break;
                case 3:
                    original = 97;
                    break;
            }
            chars[i] = ((char) (curChar ^ original));
        }
        return new String(result).intern();
    }

    private static String errorMessage = BufferingOutputStream.xorToString(BufferingOutputStream.toXorChars(""));
}
