package com.valtano.util;

import java.io.IOException;
import java.io.Writer;

/**
 * This is a writer that does nothing with the written character array.
 */
public class NullWriter extends Writer {

    @Override
    public void write(final char ignore[], final int off, final int len)
            throws IOException {
    }

    @Override
    public void flush() throws IOException {
    }

    @Override
    public void close() throws IOException {
    }
}
