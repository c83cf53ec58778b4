/*
 * Extends the java.net exception of the same name with a public location field, so that a caller
 * can follow the Location itself.
 */
package com.valtano.http;

/**
 * A response that the request would have to follow, which it cannot do
 * because its body has been streamed.
 */
public class HttpRetryException extends java.net.HttpRetryException
{
    // The Location of the response, if any
    public String location;

    public HttpRetryException(String detail, int code)
    {
        super(detail, code);
    }
}
