package com.valtano.http;

import java.io.OutputStream;

/**
 * Buffered output stream for a connection that notifies the connection
 * manager before each flush.
 */
class ConnectionBufferStream extends com.valtano.util.BufferingOutputStream
{
    ConnectionBufferStream(HttpConnection connection, OutputStream out, int bufferSize)
    {
        super(out, bufferSize);
        _connection = connection;
    }

    /** Called before the buffer is flushed.
     */
    protected void beforeFlush()
    {
        _connection.manager.recordEvent(11);
    }

    final HttpConnection _connection;
 }
