/*
 * Signals a cookie error through the library's HttpException type, carrying only a message string.
 */
package com.valtano.http.cookie;

import com.valtano.http.HttpException;

/**
 * A cookie that cannot be parsed or that the request may not set.
 */
public class MalformedCookieException extends HttpException
{
    public MalformedCookieException(String message)
    {
        super(message);
    }
}
