package com.valtano.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;

/**
 * Static helpers used throughout the library.
 */
public class Util
{
    // Asks getExceptionMessage for the text shown to a user
    public static final boolean FOR_USER = true;

    /**
     * Reports a state that cannot happen; never returns.
     */
    public static void impossible()
    {
        throw new IllegalStateException();
    }

    public static void impossible(String message)
    {
        throw new IllegalStateException(message);
    }

    public static void impossible(Throwable cause)
    {
        throw new IllegalStateException(cause);
    }

    public static void impossible(String message, Throwable cause)
    {
        throw new IllegalStateException(message, cause);
    }

    /**
     * Returns the name of the local host.
     */
    public static String getHostName()
    {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            return InetAddress.getLoopbackAddress().getHostName();
        }
    }

    /**
     * Reads the stream to its end and returns its bytes as text.
     */
    public static String getStringFromInputStream(InputStream in) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0)
            out.write(buffer, 0, n);
        return out.toString();
    }

    /**
     * Returns the elements separated by blanks.
     */
    public static String arrayToString(String[] array)
    {
        return array == null ? null : String.join(" ", array);
    }

    public static Throwable getExceptionCause(Throwable t)
    {
        return t.getCause();
    }

    /**
     * Returns the stack trace of the exception.
     */
    public static String getExceptionString(Throwable t)
    {
        StringWriter out = new StringWriter();
        t.printStackTrace(new PrintWriter(out));
        return out.toString();
    }

    /**
     * Returns the message of the exception; for other than a user, with the
     * name of its class.
     */
    public static String getExceptionMessage(Throwable t, boolean forUser)
    {
        if (forUser && t.getMessage() != null)
            return t.getMessage();
        return t.toString();
    }

    public static File fileFromURIString(String uri) throws URISyntaxException
    {
        return new File(new URI(uri));
    }
}
