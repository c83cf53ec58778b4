/*
 * Limits reads from source to a fixed Content-Length, returning -1 once that many bytes have been
 * delivered, even if source has more. bytesRead tracks delivery. Reaching end of source before
 * contentLength goes to throwTruncated, which logs, finishes the stream as failed and passes an
 * IOException to handleError. drain reads off any remainder under the same limit and then marks
 * the body as fully consumed.
 */
package com.valtano.http;

import com.valtano.util.Log;
import com.valtano.util.LogUtils;
import com.valtano.util.Util;

import java.io.IOException;
import java.io.InputStream;

/*
 * Utility class that handles Content-Length semantics
 * for an underlying InputStream.
 */
public class ContentLengthInputStream extends AbstractConnectionInputStream {

    /**
     * Declared body length in bytes; zero makes every read return -1 immediately.
     */
    private int contentLength;
    private int bytesRead;
    private static final Log log = LogUtils.makeLogger();

    public ContentLengthInputStream(
        InputStream source,
        HttpRequestConnection connection,
        int contentLength,
        boolean supportRetry
    ) {
        super(source, connection, supportRetry);
        this.contentLength = contentLength;
    }

    public int read() throws IOException {
    	if (bytesRead >= contentLength) {
    	    return -1;
    	}
        // Counted before the read, which is why the single-byte truncation test uses <= rather
        // than <.
        bytesRead += 1;
        int b;
        try {
            b = source.read();
        }
        catch (IOException e)
        {
            handleError(e);
            return 0;
        }
        // bytesRead already counts this byte
        if ((b == -1) && (bytesRead <= contentLength)) {
            // Example: contentLength 10, bytesRead moves from 9 to 10 and source returns -1; 10 <=
            // 10, so the body is one byte short.
            throwTruncated();
        }
        return b;
    }

    public int read(final byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    public int read(final byte[] b, final int off, final int len) throws IOException {
        if (bytesRead >= contentLength) {
            return -1;
        }
        int count = len;
        // Clamps the request to what remains; for example, contentLength 100, bytesRead 90 and len
        // 64 give count 10.
        if (bytesRead + len > contentLength) {
            count = contentLength - bytesRead;
        }
        int bRead;
        try {
            bRead = source.read(b, off, count);
        }
        catch (IOException e) 
        {
            handleError(e);
            return 0;
        }
        // bytesRead has not been advanced for this call yet, so strict < is the matching
        // truncation test.
        if ((bRead == -1) && (bytesRead < contentLength)) {
            throwTruncated();
        } else {
            bytesRead += bRead;
        }
        return bRead;
    }

    private void throwTruncated() throws IOException {
        // The message combines the declared length with releaser's description, so releaser must
        // be set when truncation is detected.
        String msg = CONTENT_LENGTH_TOO_LONG_0 + contentLength +
            CONTENT_LENGTH_TOO_LONG_1 + releaser.describe(0) + "";
        log.warn(msg);

        // The stream is finished as failed first, and the error then goes to handleError.
        finish(true);
        handleError(new IOException(msg));
    }

    protected void drain(boolean error) throws IOException {
        // Drains only when bytes remain; a fully read body goes straight to being marked consumed.
        if (bytesRead < contentLength) {
            try {
                if (log.isDebugEnabled()) {
                    log.debug(TRY_DRAIN_OF + (contentLength - bytesRead) + BYTES);
                }
                Util.flushStream(this);
            } catch (IOException e) {
                // After a failed drain, the connection is released and bytesRead is left
                // unchanged.
                releaser.releaseConnection(0);
                return;
            }
        }
        // Marks the body fully consumed, so every later read returns -1.
        bytesRead = contentLength;
    }

    /*
     * Short strings get an extra mask on the first character.
     */
    private static char[] decodeChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x33;
        }
        return chars;
    }

    /**
     * XORs each character in place with a key chosen by its index modulo 5 and interns the result.
     */
    private static String decode(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 26;
                    break;
                case 1:
                    key = 71;
                    break;
                case 2:
                    key = 61;
                    break;
                case 3:
                    key = 92;
                    break;
                default:
                    key = 51;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    private static String[] encodedStrings = {
        decode(decodeChars("")),
        decode(decodeChars("")),
        decode(decodeChars("")),
        decode(decodeChars(""))};
    private final static String BYTES         = encodedStrings[0];
    private final static String TRY_DRAIN_OF    = encodedStrings[1];
    private final static String CONTENT_LENGTH_TOO_LONG_0    = encodedStrings[2];
    private final static String CONTENT_LENGTH_TOO_LONG_1    = encodedStrings[3];

}
