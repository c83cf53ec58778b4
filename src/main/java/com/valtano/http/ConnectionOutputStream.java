/*
 * Forwards writes to a wrapped stream after reporting each block to a ConnectionIOListener,
 * together with the connection state's socket and the HttpURLConnection. Single-byte writes call
 * Util.impossible and forward nothing. write(byte[]) goes through the three-argument form, so
 * every block that reaches the stream is reported first.
 */
package com.valtano.http;

import com.valtano.util.Util;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * An output stream which notifies a listener when data is written.
 */
public class ConnectionOutputStream extends FilterOutputStream {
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

    public ConnectionOutputStream(OutputStream out,
            ConnectionIOListener listener, HttpConnection state,
            HttpURLConnection connection) {
        super(out);
        this.listener = listener;
        this.state = state;
        this.connection = connection;
    }

    public void write(int b) throws IOException {
        Util.impossible(_label);
    }

    public void write(byte b[]) throws IOException {
        write(b, 0, b.length);
    }

    /**
     * The listener is told before the bytes are written, so it sees the data even if out.write
     * then throws. FilterOutputStream's own array write loops over write(int), which here goes to
     * Util.impossible, so this override hands the whole block to out directly.
     */
    public void write(byte b[], int off, int len) throws IOException {
        listener.write(b, off, len, state.socket, connection);
        out.write(b, off, len);
    }

    private static char[] _getChars(final String text) {
        final char[] chars = text.toCharArray();

        // Short texts get an extra XOR on the first character
        if (chars.length == 1) {
            chars[0] ^= 52;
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
                    _key = 100;
                    break;
                case 1:
                    _key = 37;
                    break;
                case 2:
                    _key = 37;
                    break;
                case 3:
                    _key = 76;
                    break;
                default:
                    _key = 52;
                    break;
            }
            chars[_i] = (char)(_next ^ _key);
        }
        return new String(chars).intern();
    }

    private static String _label = _decode(_getChars(""));
};
