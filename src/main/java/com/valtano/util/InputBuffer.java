/*
 * Buffers an InputStream in one fixed array whose fields callers may read and advance directly,
 * while the read methods refill it only once pos reaches limit. Because fill discards whatever is
 * still unread, it belongs where the buffer is exhausted.
 */
package com.valtano.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * A buffered input stream whose buffer the HTTP parsers read directly:
 * the bytes from pos up to limit are unread, and limit is -1 at the end of
 * the stream.
 */
public class InputBuffer extends InputStream
{
    public byte[] data;
    public int pos;
    public int limit;

    private final InputStream in;

    public InputBuffer(InputStream in, int size)
    {
        this.in = in;
        data = new byte[size];
    }

    /**
     * Replaces the buffer with the next bytes of the stream.
     */
    public void fill() throws IOException
    {
        // pos resets before reading, so any bytes still between pos and limit are lost; limit
        // becomes the count read, or -1 at the end of the stream.
        pos = 0;
        limit = in.read(data, 0, data.length);
    }

    public int read() throws IOException
    {
        if (pos >= limit) {
            fill();
            if (limit == -1)
                return -1;
        }
        return data[pos++] & 0xff;
    }

    public int read(byte[] b, int off, int len) throws IOException
    {
        if (len == 0)
            return 0;
        if (pos >= limit) {
            fill();
            if (limit == -1)
                return -1;
        }
        // Returns only what is already buffered, possibly fewer than len bytes, without reading
        // further from the stream.
        int count = Math.min(len, limit - pos);
        System.arraycopy(data, pos, b, off, count);
        pos += count;
        return count;
    }

    public int available() throws IOException
    {
        // limit is -1 after the end, so the buffered count is floored at 0 before adding what the
        // stream reports.
        return Math.max(limit - pos, 0) + in.available();
    }

    public void close() throws IOException
    {
        in.close();
    }
}
