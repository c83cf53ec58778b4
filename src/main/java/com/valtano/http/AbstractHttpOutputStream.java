/*
 * Base for HTTP 1.1 request-body output streams that write through to an underlying stream and
 * report success or failure back to a HttpURLConnection. Subclasses write the body and supply
 * writeFooter. close() and finish() write that footer once and tell the connection its stream is
 * finished. Errors from flush and the footer, and from subclass writes that pass them on, go
 * through handleError. handleError ends the stream as failed and rethrows the error as a retry
 * exception, a timeout exception or unchanged.
 */
package com.valtano.http;

import com.valtano.util.Log;
import com.valtano.util.LogUtils;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.SocketTimeoutException;

/*
 * Subclassed by HTTP 1.1 streams that must be used in conjunction
 * with a HttpURLConnection.
 */
public abstract class AbstractHttpOutputStream extends OutputStream {

    protected HttpURLConnection connection;
    /**
     * When true, handleError turns every failure into an AutomaticHttpRetryException kept on the
     * connection, even a socket timeout.
     */
    protected boolean retryOnFailure;
    protected OutputStream out;
    /**
     * Set once finish has run, whether the footer succeeded or failed; any later finish call
     * returns at once.
     */
    protected boolean closed;

    private static final Log log = LogUtils.makeLogger();

    public static final boolean ENABLED = true;

    public AbstractHttpOutputStream(
            OutputStream out,
            HttpURLConnection connection,
            boolean retryOnFailure) {
        this.out = out;
        this.retryOnFailure = retryOnFailure;
        this.connection = connection;
    }

    public void close() throws IOException {
        // Closing is a normal finish, so the footer is written with error false.
        finish(false);
    }

    /*
     * Called when the user is finished with the HTTP upload
     * or when the upload has failed.
     */
    public void finish(boolean error) throws IOException {
        log.debug(TOCLOSE);
        if (closed) {
        	// This can happen if the user calls finish twice
            return;
        }
        try {
            writeFooter(error);
            connection.streamFinished(true);
            // Marked closed here only after both the footer and streamFinished(true) have
            // succeeded.
            closed = true;
        } catch (IOException e) {
        	// Set before handleError because handleError calls finish(true) itself; the flag makes
        	// that nested call return at once instead of writing the footer again and recursing.
        	closed = true;
            handleError(e);
        }
    }

    /**
     * Writes whatever must follow the body; called from finish().
     */
    protected abstract void writeFooter(boolean error) throws IOException;

    /*
     * Handles an error in a consistent fashion setting
     * internal flags on HttpURLConnection.
     */
    protected void handleError(IOException e) throws IOException, InterruptedIOException {
        if (log.isDebugEnabled()) {
            log.debug(HTTP_ERROR, e);
        }
        // Reached from flush, this is the first finish and writes the footer with error true;
        // reached from finish, closed is already set and it returns immediately.
        finish(true);
        connection.streamFinished(false);

        // Retry is checked first. The new exception is stored on the connection with the original
        // error as its cause and is then thrown.
        if (retryOnFailure) {
            connection.retryException =
                new AutomaticHttpRetryException(e.getMessage());
            connection.retryException.initCause(e);
            throw connection.retryException;
        }
        else if (e instanceof SocketTimeoutException) {
            // A timeout that is not retried is flagged on the connection and rethrown as
            // HttpTimeoutException, with the socket exception attached as its cause.
            connection.timeoutOccurred = true;
            HttpTimeoutException hte = new HttpTimeoutException();
            hte.initCause(e);
            if (log.isDebugEnabled()) {
                log.debug(CONVERTING + e + TO_HTTP_TIMEOUT, hte);
            }
            throw hte;
        }
        else {
            throw e;
        }
    }

    public void flush() throws IOException {
        try {
            // A failure flushing the underlying stream ends the upload as failed through
            // handleError rather than propagating directly.
            out.flush();
        }
        catch (IOException e)
        {
            handleError(e);
        }
    }

    /*
     * Short strings get an extra mask on the first character.
     */
    private static char[] decodeChars(String s) {
        // A one-character input has that character XORed once here, before decode applies its
        // positional keys.
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x7a;
        }
        return chars;
    }

    /**
     * XORs each character in place with one of five keys chosen by its index modulo 5, so the keys
     * repeat every five characters, and returns the interned string.
     */
    private static String decode(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 106;
                    break;
                case 1:
                    key = 116;
                    break;
                case 2:
                    key = 108;
                    break;
                case 3:
                    key = 53;
                    break;
                default:
                    key = 122;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
    
    /**
     * Built during class initialization; the log message constants below take entries from it by
     * index.
     */
    private static String[] encodedStrings = {
        decode(decodeChars("")),
        decode(decodeChars("")),
        decode(decodeChars("")),
        decode(decodeChars(""))};
private final static String TOCLOSE      = encodedStrings[0];
private final static String CONVERTING   = encodedStrings[1];
private final static String TO_HTTP_TIMEOUT    = encodedStrings[2];
private final static String HTTP_ERROR   = encodedStrings[3];

}
