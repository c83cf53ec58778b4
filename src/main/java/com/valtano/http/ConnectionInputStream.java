/*
 * Passes reads through to a wrapped stream and reports each chunk of bytes actually read to a
 * ConnectionIOListener, together with the connection state's socket and the owning
 * HttpURLConnection. Only the array forms of read deliver data: the single-byte read calls
 * Util.impossible and returns 0. read(byte[]) routes to the three-argument form, so every array
 * read passes through one reporting point.
 */
package com.valtano.http;

import com.valtano.util.Util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream which notifies a listener on gets of data.
 */
public class ConnectionInputStream extends FilterInputStream {
    /**
     * Output listener where data is reported
     */
    protected ConnectionIOListener listener;

    /**
     * State/info about the connection
     */
    protected HttpConnection state;

    /**
     * The url connection this stream is associated with
     */
    protected HttpURLConnection connection;

    public ConnectionInputStream(InputStream in, ConnectionIOListener listener,
            HttpConnection state, HttpURLConnection connection) {
        super(in);
        this.listener = listener;
        this.state = state;
        this.connection = connection;
    }

    public int read() throws IOException {
        Util.impossible(_label);
        return 0;
    }

    public int read(byte b[]) throws IOException {
        return read(b, 0, b.length);
    }

    /**
     * The listener sees only b[off, off+retLen). When retLen is 0 or -1 at end of stream, nothing
     * is reported. For example, a request for 100 bytes that returns 40 reports just those 40.
     */
    public int read(byte b[], int off, int len) throws IOException {
        int retLen = super.read(b, off, len);
        if (retLen > 0) {
            listener.read(b, off, retLen, state.socket, connection);
        }
        return retLen;
    }

    private static char[] _getChars(final String text) {
        final char[] chars = text.toCharArray();

        // Short texts get an extra XOR on the first character
        if (chars.length == 1) {
            chars[0] ^= 13;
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
                    _key = 9;
                    break;
                case 1:
                    _key = 26;
                    break;
                case 2:
                    _key = 96;
                    break;
                case 3:
                    _key = 66;
                    break;
                default:
                    _key = 13;
                    break;
            }
            chars[_i] = (char)(_next ^ _key);
        }
        return new String(chars).intern();
    }

    private static String _label = _decode(_getChars(""));
};
