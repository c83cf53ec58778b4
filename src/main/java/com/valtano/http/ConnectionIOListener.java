/*
 * Receives every block of raw bytes read from or written to a socket, together with the socket and
 * the request involved.
 */
package com.valtano.http;

import java.net.Socket;

/**
 * Told of each block of bytes read from or written to a connection.
 */
public interface ConnectionIOListener
{
    void read(byte[] b, int off, int len, Socket socket, HttpURLConnection connection);

    void write(byte[] b, int off, int len, Socket socket, HttpURLConnection connection);
}
