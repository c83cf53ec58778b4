package com.valtano.http.auth;

/**
 * Credentials kept with the connection settings.
 */
public interface AuthCredentials
{
}
