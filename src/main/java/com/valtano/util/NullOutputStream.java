package com.valtano.util;

import java.io.IOException;
import java.io.OutputStream;

/**
 * This is an output stream that discards everything written to it.
 */
public class NullOutputStream extends OutputStream {

    @Override
    public void write(final int ignore) throws IOException {
    }
}
