package com.valtano.http;

import com.valtano.util.Log;
import com.valtano.util.LogUtils;

import java.io.IOException;
import java.io.OutputStream;

/**
 * OutputStream that passes array writes straight through; single byte
 * writes are not supported.
 */
public class NoBodyOutputStream extends AbstractHttpOutputStream
{
    public NoBodyOutputStream(OutputStream out, HttpURLConnection urlConnection,
            boolean isChunking)
    {
        super(out, urlConnection, isChunking);
    }

    // Write a single byte to the stream
    public void write(int b) throws IOException
    {
        connection.abortRequest(false);
        throw new IllegalStateException(_unsupportedMessage);
    }

    // Write a set of bytes to the stream
    public void write(byte[] b) throws IOException
    {
        try {
            write(b, 0, b.length);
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
        }
        catch (IOException e) {
            handleError(e);
        }
    }

    public void writeFooter(boolean discardOutput)
        throws IOException
    {
        // Nothing to do
    }

    // Strings are stored XOR-encoded and decoded when the class is loaded
    private static char[] toXorChars(String s)
    {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x5f;
        }
        return chars;
    }

    private static String xorDecode(char[] chars)
    {
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 124;
                    break;
                case 1:
                    key = 19;
                    break;
                case 2:
                    key = 49;
                    break;
                case 3:
                    key = 29;
                    break;
                default:
                    key = 95;
                    break;
            }
            chars[i] = (char)(chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    private static final Log log = LogUtils.makeLogger();

    private static String _unsupportedMessage = xorDecode(toXorChars(""));
}
