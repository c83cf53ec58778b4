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
    public int read(final char buffer[], final int x, final int len)
            throws IOException {
        int count = 0;
        for (int c = x; c < x + len; c++) {
            final int i = this.input.read();
            if (i < 0) {
                // EOF
                return count > 0 ? count : -1;
            }
            buffer[c] = (char) i;
            count++;
        }
        return count;

    }

}
