/*
 * Decodes a chunked HTTP body from source, returning only chunk data and consuming size lines,
 * CRLFs and trailers itself. The constructor reads the first size line at once, so a body that is
 * only a zero-size chunk is already at end before the first read. Each read serves bytes from the
 * current chunk until chunkRead reaches chunkSize. Then readChunkBoundary consumes the CRLF and
 * the next size line, or detects the final chunk. After the final chunk, readTrailers hands
 * trailer headers to releaser when it is set, and eof makes every later read return -1.
 */
package com.valtano.http;

import com.valtano.util.Log;
import com.valtano.util.LogUtils;
import com.valtano.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/*
 * Input stream that decodes HTTP chunked transfer encoding
 * from an underlying stream.
 */
public class ChunkedInputStream extends AbstractConnectionInputStream
{
    private static final Log log = LogUtils.makeLogger();

    /**
     * Data bytes declared for the current chunk, parsed as hexadecimal by readChunkSize.
     */
    private int     chunkSize;
    /**
     * Data bytes of the current chunk already returned; no read asks source for more than
     * chunkSize minus chunkRead.
     */
    private int     chunkRead;
    /**
     * Once true, the final chunk and its trailers have been consumed, and every read returns -1
     * without touching source.
     */
    private boolean eof;

    public ChunkedInputStream(
        InputStream source,
        HttpRequestConnection connection,
        boolean supportRetry)
    throws IOException
    {
        super(source, connection, supportRetry);

        // Reading the first size line here means construction itself blocks on, and can fail from,
        // the underlying stream.
        chunkSize = readChunkSize(source);
        if (chunkSize == 0) {
            eof = true;
            readTrailers();
        }

        chunkRead = 0;
    }

    public int read() throws IOException {
        try
        {
            if (eof)
                return -1;
            // The current chunk is used up, so its trailing CRLF and the next size line must be
            // consumed before more data; this may reveal the end of the body.
            if (chunkRead >= chunkSize)
            {
                readChunkBoundary();
                if (eof)
                    return -1;
            }
            chunkRead += 1;
            int b = source.read();
            // The stream may not end inside a chunk
            if (b == -1)
                throw new IOException(UNEXPECTED_END_OF_STREAM);
            return b;
        }
        catch (IOException e)
        {
            handleError(e);
            return 0;
        }
    }

    public int read(final byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    public int read(final byte[] b, final int off, final int len) throws IOException {
        try
        {
            if (eof)
                return -1;
            if (chunkRead >= chunkSize)
            {
                readChunkBoundary();
                if (eof)
                    return -1;
            }
            // Clamped so one call never crosses a chunk boundary. For example, with chunkSize 16,
            // chunkRead 10 and len 100, only 6 bytes are requested, and the next call handles the
            // boundary.
            int num = Math.min(len, chunkSize - this.chunkRead);
            int read = source.read(b, off, num);
            // End of stream inside a chunk is truncation, not end of body.
            if (read == -1)
                throw new IOException(UNEXPECTED_END_OF_STREAM);
            this.chunkRead += read;
            return read;
        }
        catch (IOException e)
        {
            handleError(e);
            return 0;
        }
    }

    /*
     * Performs check for end of chunk followed by read of
     * crlf and the start of a new chunk.
     */
    private void readChunkBoundary() throws IOException {
        // Reads the two bytes that follow the chunk data, normally CRLF before the next size line.
        int first = source.read();
        int second = source.read();
        // A '0' followed by CRLF right after the data is also taken as the final chunk, with no
        // size line parsed.
        if (first == '0' && second == '\r') {
            int last = source.read();
            if (last == '\n') {
                eof = true;
                readTrailers();
            }
            else
                throw new IOException(CHUNK_ENC_ERROR_1+last);
        }
        else if (first == '\r' && second == '\n') {
            // A new size of zero is the last chunk, and trailers follow it.
            chunkSize = readChunkSize(source);
            chunkRead = 0;
            if (chunkSize == 0) {
                eof = true;
                readTrailers();
            }
        }
        else
            throw new IOException(CHUNK_ENC_ERROR_0+first+""+second);
    }

    /*
     * Read the chunk size for the next chunk.
     */
    private int readChunkSize(
        final InputStream in)
    throws IOException
    {
        final ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // State 0 copies plain bytes, 1 has seen CR and needs LF, 2 is inside a quoted string, and
        // -1 ends the loop once CRLF has been read.
        int state = 0;
        while (state != -1) {
            int b = in.read();
            if (b == -1)
                handleError(new IOException(UNEXPECTED_END_OF_STREAM));
            switch (state) {
                case 0:
                        switch (b) {
                            // CR is not copied into buf, so the parsed text holds only the size
                            // and any extensions; a quote switches to state 2 and is still copied
                            // through the fall-through.
                            case '\r':
                                state = 1;
                                break;
                            case '\"':
                                state = 2;
                                /* fall through */
                            default:
                                buf.write(b);
                        }
                        break;

                case 1:
                        // Any byte other than LF after CR is a format error.
                        if (b == '\n') {
                            state = -1;
                        }
                        else {
                            // this was not CRLF
                            throw new IOException(CRLF_EXPECTED);
                        }
                        break;

                case 2:
                        switch (b) {
                            // Inside quotes, a backslash copies the following byte without
                            // examining it, so an escaped quote does not end the quoted section; a
                            // closing quote returns to state 0 and is copied.
                            case '\\':
                                b = in.read();
                                buf.write(b);
                                break;
                            case '\"':
                                state = 0;
                                /* fall through */
                            default:
                                buf.write(b);
                        }
                        break;
                default: Util.impossible(UNEXPECT_STATE + state);
            }
        }

        // parse data
        final String dataString = new String(buf.toByteArray(), charset);
        // Extensions start at the first ';' and are cut off. For example, 1a;name="v" becomes 1a,
        // which parses as hex 26. A ';' at index 0 is not treated as a separator.
        int separator = dataString.indexOf(';');
        String sizeData = (separator > 0) ? 
                          dataString.substring(0, separator).trim() :
                          dataString.trim();

        try {
            // Parsed as hexadecimal; text that is not a valid hex int, such as a blank size line,
            // is reported as a bad chunk size that includes the offending text.
            return Integer.parseInt(sizeData.trim(), 16);
        } catch (NumberFormatException e) {
            throw new IOException(BAD_CHUNK_SIZE + sizeData);
        }
    }

    /*
     * Reads the trailer lines after the last chunk and passes
     * each header to the connection, if there is one.
     */
    private void readTrailers() throws IOException {
        // Stops at the blank line that ends the trailer section, or at end of stream.
        for (String line = readLine(); line != null
            && !line.equals(""); line = readLine()) {
            // trailer handling
            int i = line.indexOf(':');
            // Lines without a colon are skipped; the name and value are split at the first colon
            // and trimmed.
            if (i != -1) {
                String name = line.substring(0, i).trim();
                String value = line.substring(i + 1).trim();

                if (releaser != null) {
                    releaser.addRequestHeader(name, value);
                }
            }
        }
    }

    /*
     * Gets a line of input text.
     */
    private String readLine() throws IOException {
        // Each byte is cast straight to a char, so byte values 0 to 255 map to the same char
        // values.
        StringBuffer line = new StringBuffer();
        for (;;) {
            int b = source.read();
            if (b < 0) {
                // End of stream with nothing read gives null, which readTrailers takes as the end
                // of the trailers.
                if (line.length() == 0) {
                    return null;
                } else {
                    return line.toString();
                }
            } else if (b == '\r') {
                // CR is discarded wherever it appears; only LF ends a line.
                continue;
            } else if (b == '\n') {
                return line.toString();
            } else {
                line.append((char)b);
            }
        }
    }

    protected void drain(boolean error) throws IOException {
        try {
            // Consumes the rest of the body through this stream's own chunk decoding; if that
            // fails, releaser, when set, is asked to release the connection.
            Util.flushStream(this);
        } catch (IOException e) {
            if (releaser != null) {
                releaser.releaseConnection(0);
            }
        }
    }

    /*
     * Short strings get an extra mask on the first character.
     */
    private static char[] decodeChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x6f;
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
                    key = 114;
                    break;
                case 1:
                    key = 92;
                    break;
                case 2:
                    key = 8;
                    break;
                case 3:
                    key = 60;
                    break;
                default:
                    key = 111;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Charset name used to turn size-line bytes into text, produced by decode at class
     * initialization.
     */
    private final static String    charset = decode(decodeChars(""));
    /**
     * The message constants below pick entries by index, not in array order.
     */
    private static String[] encodedStrings = {
        decode(decodeChars("")),
        decode(decodeChars("")),
        decode(decodeChars("")),
        decode(decodeChars("")),
        decode(decodeChars("")),
        decode(decodeChars(""))};
    private final static String CHUNK_ENC_ERROR_0  = encodedStrings[0];
    private final static String CHUNK_ENC_ERROR_1  = encodedStrings[1];
    private final static String UNEXPECTED_END_OF_STREAM  = encodedStrings[4];
    private final static String CRLF_EXPECTED      = encodedStrings[5];
    private final static String UNEXPECT_STATE     = encodedStrings[2];
    private final static String BAD_CHUNK_SIZE     = encodedStrings[3];

}
