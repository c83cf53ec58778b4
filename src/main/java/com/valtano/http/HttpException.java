/*
 * An IOException with two public flags, set by the code that raises it, so that callers can tell a
 * retryable failure or an authentication challenge from other errors.
 */
package com.valtano.http;

import java.io.IOException;

/**
 * An error of the HTTP exchange.
 */
public class HttpException extends IOException
{
    // Set when the request may be tried again
    public boolean retryable;

    // Set when the response asks for authentication
    public boolean authChallenge;

    public HttpException()
    {
    }

    public HttpException(String message)
    {
        super(message);
    }
}
