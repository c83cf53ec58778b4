/*
 * Callers implement it so that a request run on the manager's thread can write its body, consume
 * its response, or learn of the exception that stopped it.
 */
package com.valtano.http;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Handles a request that the connection manager runs on its own thread:
 * writes its body, reads its response or hears of its failure.
 */
public interface Callback
{
    void writeRequest(HttpRequestConnection request, OutputStream out) throws java.io.IOException;

    void readResponse(HttpRequestConnection request, InputStream in) throws java.io.IOException;

    void error(HttpRequestConnection request, InputStream in, Exception exception);
}
