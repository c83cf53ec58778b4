package com.valtano.http;

import com.valtano.util.Log;
import com.valtano.util.LogUtils;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An OutputStream that logs what gets written to it, escaping line
 * terminators and nonprinting characters, and passes the data on to
 * the underlying stream.
 */

class LoggingOutputStream extends OutputStream
{
    /**
     * Create a new LoggingOutputStream which writes to the specified destination.
     */
    public LoggingOutputStream(OutputStream out)
    {
        _out = out;
        _lineBuffer = new StringBuffer();
    }

    /**
     * Write a byte to the stream.
     */
    public void write(int c)
        throws IOException
    {
        appendEscaped(_lineBuffer, (char)c);
        flushLine();

        _out.write(c);
    }

    /**
     * Write a portion of an array of bytes to the stream.
     */
    public void write(byte buf[], int offset, int len)
        throws IOException
    {
        // Escape line terminators and non-printable characters
        for (int i = 0; i < len; i++)
            appendEscaped(_lineBuffer, (char)buf[offset + i]);

        flushLine();
        _out.write(buf, offset, len);
    }

    /**
     * Flush the stream.
     */
    public void flush()
        throws IOException
    {
        flushLine();
        _out.flush();
    }

    /**
     * Close the stream.
     */
    public void close()
        throws IOException
    {
        flushLine();
        _out.close();
    }

    /** Append a char to a buffer, escaping it if it's a CR, LF or non-printable char. */
    public static void appendEscaped(StringBuffer buf, char c)
    {
        if (c == '\n') {
            buf.append(_encodedStrings[2]);
        }
        else if (c == '\r') {
            buf.append(_encodedStrings[1]);
        }
        else if (c < ' ') {
            String s = Integer.toHexString(c);
            buf.append("" + s + "");
        }
        else {
            buf.append(c);
        }
    }

    private final void flushLine()
    {
        // Don't do anything if there isn't anything to print
        if (_lineBuffer.length() == 0)
            return;

        String line = _lineBuffer.toString();
        if (line.charAt(_lineBuffer.length()-1) == '\n')
            line = line.substring(0,_lineBuffer.length()-1);
        log.debug(_encodedStrings[0] + line);
        _lineBuffer = new StringBuffer();
    }

    // Strings are stored XOR-encoded and decoded when the class is loaded
    private static char[] toKeyChars(String s)
    {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x16;
        }
        return chars;
    }

    private static String decodeString(char[] chars)
    {
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 62;
                    break;
                case 1:
                    key = 27;
                    break;
                case 2:
                    key = 22;
                    break;
                case 3:
                    key = 8;
                    break;
                default:
                    key = 22;
                    break;
            }
            chars[i] = (char)(chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    protected OutputStream _out;
    /** The buffer that is logged, with treatment of nonprinting
     * characters.
     */
    private StringBuffer _lineBuffer;

    private static final Log log =
      LogUtils.makeLogger(decodeString(toKeyChars("")));

    private static String _encodedStrings[] = {
        decodeString(toKeyChars("")),
        decodeString(toKeyChars("")),
        decodeString(toKeyChars(""))
    };
 }
