/*
 * Wraps a connection's input stream so that the connection goes back to its HttpRequestConnection
 * when reading ends, and turns read failures into retry or timeout exceptions. Subclasses supply
 * drain, which finish runs before a normal release. finish and close share the closed flag, so
 * finish releases the connection at most once per stream. handleError first aborts through
 * finish(true), then chooses which exception to throw. skip, available, mark, reset and
 * markSupported pass straight to the source stream.
 */
package com.valtano.http;

import com.valtano.util.Log;
import com.valtano.util.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.SocketTimeoutException;

/**
 * Wrapper for the input stream of an HTTP connection, which releases the
 * connection when the stream is finished.
 */

public abstract class AbstractConnectionInputStream extends InputStream {
    /** Log object for this class. */
    private static final Log log = LogUtils.makeLogger();

    /** Turn on to debug HTTP connection tracking */
    public static final boolean enabled = true;

    /**
     * Connection that receives the releaseConnection calls, and that handleError updates through
     * its retryException and timeoutOccurred fields.
     */
    protected HttpRequestConnection releaser;

    /**
     * The source input stream
     */
    protected InputStream source;

    /**
     * If this stream has been finished
     */
    protected boolean closed;

    /**
     * If we can retry this method
     */
    protected boolean retryable;

    /**
     * Wrap an input stream to pass data along and release the connection when
     * finished.
     * 
     * @param input
     *            The source input stream
     */
    public AbstractConnectionInputStream(InputStream input,
            HttpRequestConnection releaser, boolean retryable) {
        source = input;
        this.retryable = retryable;
        this.releaser = releaser;
    }

    public void close() throws IOException {
        finish(false);
    }

    /**
     * After the first call, later calls only log and return, so a close after an abort does not
     * release a second time. With abort set, the connection is released with 0 and nothing is
     * drained; otherwise drain runs first and the release passes 1.
     */
    public void finish(boolean abort) throws IOException {
        if (enabled) {
            log.debug(labels[4]);
        }

        if (closed) {
            return;
        }

        // Set before any release or drain work, so any later call stops at the check above.
        closed = true;

        if (abort) {
            if (enabled) {
                log.debug(labels[3]);
            }

            releaser.releaseConnection(0);
            return;
        }

        // abort is always false at this point, because the abort branch has already returned, so
        // drain is told it is not closing.
        drain(abort);
        releaser.releaseConnection(1);
    }

    protected abstract void drain(boolean closing) throws IOException;

    /**
     * The order matters: the stream is aborted first, so by the time any exception is thrown the
     * connection has been released with 0. A retryable stream throws a new
     * AutomaticHttpRetryException carrying the original message and cause, and also stores it on
     * the releaser. Otherwise a SocketTimeoutException becomes an HttpTimeoutException and sets
     * timeoutOccurred, and any other exception is rethrown as is.
     */
    protected void handleError(IOException ex) throws IOException,
            InterruptedIOException {
        if (log.isDebugEnabled()) {
            log.debug(labels[0], ex);
        }

        finish(true);

        if (retryable) {
            releaser.retryException = new AutomaticHttpRetryException(ex
                    .getMessage());
            releaser.retryException.initCause(ex);
            throw releaser.retryException;
        }

        if (ex instanceof SocketTimeoutException) {
            releaser.timeoutOccurred = true;
            HttpTimeoutException timexc = new HttpTimeoutException();
            timexc.initCause(ex);

            if (log.isDebugEnabled()) {
                log.debug(new StringBuffer(labels[2]).append(ex).append(
                        labels[1]).toString(), timexc);
            }
            throw timexc;
        }
        // Rethrow
        throw ex;
    }

    public long skip(long n) throws IOException {
        return source.skip(n);
    }

    public int available() throws IOException {
        return source.available();
    }

    public synchronized void mark(int readlimit) {
        source.mark(readlimit);
    }

    public synchronized void reset() throws IOException {
        source.reset();
    }

    public boolean markSupported() {
        return source.markSupported();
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
                    _key = 70;
                    break;
                case 1:
                    _key = 51;
                    break;
                case 2:
                    _key = 3;
                    break;
                case 3:
                    _key = 4;
                    break;
                default:
                    _key = 52;
                    break;
            }
            chars[_i] = (char)(_next ^ _key);
        }
        return new String(chars).intern();
    }

    /**
     * Built once at class initialization from literals passed through _getChars and _decode;
     * finish and handleError pick their log text from these entries by index.
     */
    private static String[] labels = {
            _decode(_getChars("")),
            _decode(_getChars("")),
            _decode(_getChars("")),
            _decode(_getChars("")),
            _decode(_getChars("")) };

}; // abstract class AbstractConnectionInputStream
