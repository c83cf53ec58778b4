/*
 * Wraps URL.openStream so callers obtain resource streams in one place; the caller owns and must
 * close the returned stream.
 */
package com.valtano.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * File helpers.
 */
public class FileUtils
{
    /**
     * Opens the stream of a URL; a missing file gives an IOException.
     */
    public static InputStream openStream(URL url) throws IOException
    {
        return url.openStream();
    }
}
