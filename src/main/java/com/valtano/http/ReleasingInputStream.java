package com.valtano.http;

import com.valtano.util.Log;
import com.valtano.util.LogUtils;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream that releases its connection when closed.
 */
class ReleasingInputStream extends FilterInputStream {
    /** Log object for this class. */
    private static final Log log = LogUtils.makeLogger();

    /**
     * The wrapped connection
     */
    private HttpURLConnection connection;

    /**
     * Whether the connection closes after this body
     */
    private boolean closeConnection;

    public ReleasingInputStream(final InputStream in,
            HttpURLConnection connection, boolean closeConnection) {
        super(in);
        this.connection = connection;
        this.closeConnection = closeConnection;
    }

    /**
     * Close the stream and release the connection.
     */
    public void close() throws IOException {
        log.trace(_label);

        connection.releaseConnection(closeConnection ? 0 : 1);
    }

    private static char[] _getChars(final String text) {
        final char[] chars = text.toCharArray();

        // Short texts get an extra XOR on the first character
        if (chars.length == 1) {
            chars[0] ^= 106;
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
                    _key = 70;
                    break;
                case 1:
                    _key = 70;
                    break;
                case 2:
                    _key = 27;
                    break;
                case 3:
                    _key = 31;
                    break;
                default:
                    _key = 106;
                    break;
            }
            chars[_i] = (char)(_next ^ _key);
        }
        return new String(chars).intern();
    }

    private static String _label = _decode(_getChars(""));

}; // class ReleasingInputStream
