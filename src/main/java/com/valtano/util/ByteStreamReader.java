package com.valtano.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

/**
 * Convert a byte stream to a character stream, but without the possibility of
 * multi-character encoding (UTF-8)
 */
public class ByteStreamReader extends Reader {

    protected InputStream input;

    public ByteStreamReader(final InputStream input) {
        this.input = input;
    }

    @Override
    public void close() throws IOException {
        this.input.close();
    }

    @Override
    public int read(final char buffer[], final int off, final int len)
            throws IOException {
        int count = 0;
        for (int pos = off; pos < off + len; pos++) {
            final int b = this.input.read();
            if (b < 0) {
                // EOF
                return count > 0 ? count : -1;
            }
            buffer[pos] = (char) b;
            count++;
        }
        return count;

    }

}
