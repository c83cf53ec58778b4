package com.valtano.http;

/**
 * <p>
 * This exception is thrown when a connection or HTTP error occurs that can be
 * automatically retried.
 * 
 */
public class AutomaticHttpRetryException extends HttpException
{
    public AutomaticHttpRetryException(String msg)
    {
        super(msg);
        retryable = true;
    }

}
