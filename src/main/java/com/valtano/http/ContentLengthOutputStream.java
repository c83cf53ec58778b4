/*
 * Counts the bytes passed to the wrapped stream and, when the footer is written, checks that count
 * against the declared content length. Each write forwards to out and adds to the count only after
 * out.write returns, so a failed write stays uncounted and goes to handleError. writeFooter must
 * come after the body writes, since it compares the running total.
 */
package com.valtano.http;

import com.valtano.util.Log;
import com.valtano.util.LogUtils;

import java.io.IOException;
import java.io.OutputStream;

/**
 * OutputStream for requests that have a content-length.
 */
public class ContentLengthOutputStream extends AbstractHttpOutputStream
{
    public ContentLengthOutputStream(OutputStream out, HttpURLConnection urlConnection,
      boolean isChunking, int contentLength)
    {
        super(out, urlConnection, isChunking);
        this.contentLength = contentLength;
    }

    // Write a single byte to the stream
    public void write(int b) throws IOException
    {
        try {
            out.write(b);
            // Counted after the write, so a write that throws leaves the total unchanged.
            _bytesWritten++;
        }
        catch (IOException e) {
            handleError(e);
        }
    }

    // Write a set of bytes to the stream
    public void write(byte[] b) throws IOException
    {
        try {
            out.write(b, 0, b.length);
            _bytesWritten += b.length;
        }
        catch (IOException e) {
            handleError(e);
        }
    }

    // Write a set of bytes to the stream
    public void write(byte[] b, int offset, int length)
        throws IOException
    {
        try {
            out.write(b, offset, length);
            _bytesWritten += length;
        }
        catch (IOException e) {
            handleError(e);
        }
    }

    public void writeFooter(boolean discardOutput)
        throws IOException
    {
        // With output discarded the length check is skipped, so a short or long body is not
        // reported.
        if (discardOutput) {
            // Nothing to do
            return;
        }

        // The number of bytes written must match the content length
        if (_bytesWritten != contentLength) {
            // The request is aborted before the exception is built and thrown.
            connection.abortRequest(false);
            throw new HttpException(_encodedStrings[0] + _bytesWritten + _encodedStrings[1] + contentLength);
        }
    }

    // Strings are stored XOR-encoded and decoded when the class is loaded
    private static char[] toXorChars(String s)
    {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x76;
        }
        return chars;
    }

    private static String xorDecode(char[] chars)
    {
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The key is chosen by the character's position and cycles through five values, so one
            // character can decode differently at different positions.
            switch (i % 5) {
                case 0:
                    key = 44;
                    break;
                case 1:
                    key = 85;
                    break;
                case 2:
                    key = 66;
                    break;
                case 3:
                    key = 122;
                    break;
                default:
                    key = 118;
                    break;
            }
            chars[i] = (char)(chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    private static final Log log = LogUtils.makeLogger();

    /**
     * Running total of bytes accepted by out, held as an int like contentLength.
     */
    private int _bytesWritten;
    protected int contentLength;
    private static String _encodedStrings[] = {
        xorDecode(toXorChars("")),
        xorDecode(toXorChars(""))
    };
}
