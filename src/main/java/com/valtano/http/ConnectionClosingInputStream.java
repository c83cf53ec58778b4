/*
 * Wraps a response body so that close drops the request's connection through releaseConnection(0)
 * instead of closing the wrapped stream. A second close does nothing, because the request no
 * longer holds a connection.
 */
package com.valtano.http;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The body of a response after which the connection closes: closing the
 * stream closes the connection instead of giving it back for reuse.
 */
class ConnectionClosingInputStream extends FilterInputStream
{
    private final HttpRequestConnection request;

    ConnectionClosingInputStream(InputStream in, HttpRequestConnection request)
    {
        super(in);
        this.request = request;
    }

    public void close() throws IOException
    {
        request.releaseConnection(0);
    }
}
