package com.valtano.http;

import com.valtano.util.Log;
import com.valtano.util.LogUtils;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream that logs the data read, line by line.
 */
class LoggingInputStream extends FilterInputStream {
    /** Log object for this class. */
    private static final Log log = LogUtils
            .makeLogger(_decode(_getChars("")));

    private StringBuffer lineBuffer = new StringBuffer();

    public LoggingInputStream(final InputStream in) {
        super(in);
    }

    private void appendChar(char next) {
        LoggingOutputStream.appendEscaped(lineBuffer, next);
        if (next == '\n') {
            flushLine();
        }
    }

    /**
     * Read a single character on the stream, log it and return it.
     */
    public int read() throws IOException {
        int next = super.read();
        if (next >= 0) {
            appendChar((char)next);
        }
        flushLine();
        return next;
    }

    /**
     * Read bytes on the stream, log them and return the number read.
     */
    public int read(final byte b[], final int off, final int len)
            throws IOException {
        int retLen = super.read(b, off, len);
        if (retLen > 0) {
            for (int i = 0; i < retLen; i++) {
                appendChar((char)b[off + i]);
            }
            flushLine();
        }
        return retLen;
    }

    private final void flushLine() {
        if (lineBuffer.length() == 0) {
            return;

        }
        String str = lineBuffer.toString();
        if (str.charAt(lineBuffer.length() - 1) == '\n') {
            str = str.substring(0, lineBuffer.length() - 1);
        }
        log.debug(new StringBuffer(_label).append(str).toString());
        lineBuffer = new StringBuffer();
    }

    /**
     * Close the stream and perform cleanup.
     */
    public void close() throws IOException {
        flushLine();
        super.close();
    }

    private static char[] _getChars(final String text) {
        final char[] chars = text.toCharArray();

        // Short texts get an extra XOR on the first character
        if (chars.length == 1) {
            chars[0] ^= 113;
        }

        return chars;
    }

    private static String _decode(final char[] chars) {
        final int _length = chars.length;
        for (int _i = 0; _i < _length; _i++) {
            final char _next = chars[_i];
            final int _key;
            switch (_i % 5) {
                case 0:
                    _key = 25;
                    break;
                case 1:
                    _key = 17;
                    break;
                case 2:
                    _key = 17;
                    break;
                case 3:
                    _key = 127;
                    break;
                default:
                    _key = 113;
                    break;
            }
            chars[_i] = (char)(_next ^ _key);
        }
        return new String(chars).intern();
    }

    private static String _label = _decode(_getChars(""));

}; // class LoggingInputStream
