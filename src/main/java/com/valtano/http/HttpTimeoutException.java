package com.valtano.http;

import java.io.IOException;

/**
 * A connection or a request took longer than its timeout.
 */
public class HttpTimeoutException extends IOException
{
}
