/*
 * Adds the host and the domain to the user name and password held by UserCredential; all four
 * values are final and returned exactly as given.
 */
package com.valtano.http;

/**
 * Credentials for NTLM: the user and password, and the host and domain
 * they log on from.
 */
public class NtlmCredential extends UserCredential
{
    private final String host;
    private final String domain;

    public NtlmCredential(String user, String password, String host, String domain)
    {
        super(user, password);
        this.host = host;
        this.domain = domain;
    }

    public String getHost()
    {
        return host;
    }

    public String getDomain()
    {
        return domain;
    }
}
