/*
 * Each callback gets the request line, the URL and an int scheme code, and returns the Credential
 * to answer the challenge with.
 */
package com.valtano.http;

/**
 * Supplies the credentials a server or a proxy asks for.
 */
public interface HttpUserAgent
{
    Credential getCredential(String requestLine, String url, int authScheme);

    Credential getProxyCredential(String requestLine, String url, int authScheme);
}
