/*
 * When its parent package is listed in java.protocol.handler.pkgs, every http URL opens an
 * HttpRequestConnection through this handler.
 */
package com.valtano.http;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * Handler for HTTP URLs, opening each connection as an HttpRequestConnection.
 */
public class Handler extends URLStreamHandler
{
    public URLConnection openConnection(URL url) throws IOException
    {
        return new HttpRequestConnection(url);
    }
}
