package com.valtano.http;

import com.valtano.util.Log;
import com.valtano.util.LogUtils;
import com.valtano.util.Util;

import java.io.IOException;
import java.io.OutputStream;

/*
 * Output stream that writes its data using HTTP chunked
 * transfer encoding.
 */
public class ChunkedOutputStream extends AbstractHttpOutputStream {

    private static final Log log = LogUtils.makeLogger();

    public ChunkedOutputStream(
            OutputStream out,
            HttpURLConnection connection,
            boolean retryOnFailure) {
        super(out, connection, retryOnFailure);
    }

    public void write(int b) throws IOException {
        // Single bytes are not supported
        connection.streamFinished(false);
        throw new IllegalStateException(CHUNK_SINGLE_BYTE);
    }

    public void write(final byte[] b) throws IOException {
        write(b, 0, b.length);
    }

    public void write(final byte[] b, final int offset, final int length) throws IOException {
        // A chunk of size zero would end the body
        if (length == 0)
            return;
        try {
            // write the chunk size
            out.write(Integer.toHexString(length).getBytes(charset));
            // write HTTP/1.1 CRLF
            out.write(Util.CRLF_BYTES, 0, Util.CRLF_BYTES.length);
            // write the array of bytes
            out.write(b, offset, length);
            // write HTTP/1.1 CRLF
            out.write(Util.CRLF_BYTES, 0, Util.CRLF_BYTES.length);
        }
        catch (IOException e) {
            handleError(e);
        }
    }

    public void writeFooter(boolean error) throws IOException {
        // Nothing is written after an error
    	if (error)
    		return;

    	// Last chunk, of size zero
		out.write(LAST_CHUNK, 0, LAST_CHUNK.length);

		// Terminate the last chunk with CRLF
        out.write(Util.CRLF_BYTES, 0, Util.CRLF_BYTES.length);

		// Terminate the (empty) trailer with CRLF
        out.write(Util.CRLF_BYTES, 0, Util.CRLF_BYTES.length);
    }

    /*
     * Short strings get an extra mask on the first character.
     */
    private static char[] decodeChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x3b;
        }
        return chars;
    }

    private static String decode(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 114;
                    break;
                case 1:
                    key = 45;
                    break;
                case 2:
                    key = 42;
                    break;
                case 3:
                    key = 118;
                    break;
                default:
                    key = 59;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    private static String[] encodedStrings = {
        decode(decodeChars("")),
        decode(decodeChars(""))};
private final static String charset = encodedStrings[0];
private final static String CHUNK_SINGLE_BYTE    = encodedStrings[1];

private final static byte[] LAST_CHUNK = new byte[] {'0'};

}
