package com.valtano.http;

/**
 * Implementation of {@link HttpUserAgent} which obtains authentication
 * credentials from the connection proxy password properties.
 */
class ProxyUserAgent implements HttpUserAgent
{
    /**
     * Construct a user agent which gets credentials from the specified
     * connection's proxy username and password.
     *
     * @param connection the connection whose information is used
     */
    ProxyUserAgent(HttpRequestConnection connection)
    {
        _connection = connection;
    }

    /* (non-Javadoc)
     * @see com.valtano.http.HttpUserAgent#getCredential(java.lang.String, java.lang.String, int)
     */
    public Credential getCredential(String requestLine, String url, int authScheme)
    {
        // No normal authentication credential for this case, just a proxy credential
        return null;
    }

    /* (non-Javadoc)
     * @see com.valtano.http.HttpUserAgent#getProxyCredential(java.lang.String, java.lang.String, int)
     */
    public Credential getProxyCredential(String requestLine, String url, int authScheme)
    {
        return UserCredential.createCredential(_connection.getConnectionProxyUser(),
                                               _connection.getConnectionProxyPassword());
    }

    private final HttpRequestConnection _connection;

}
