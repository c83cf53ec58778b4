/*
 * Implementations receive the URL's host name and the TLS session and return true to accept the
 * mismatch.
 */
package com.valtano.http;

import javax.net.ssl.SSLSession;

/**
 * Decides whether a secure connection may go on when the host name of the
 * URL is not the one of the server's certificate.
 */
public interface HostnameVerifier
{
    boolean verify(String hostname, SSLSession session);
}
