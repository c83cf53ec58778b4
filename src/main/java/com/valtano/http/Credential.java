package com.valtano.http;

/**
 * Credentials that authenticate a request.
 */
public interface Credential
{
}
