/*
 * Supplies fixed credentials to an HTTP user agent. Both lookups ignore host, realm and scheme and
 * return the package-visible fields as they stand, so code in this package must set them
 * beforehand; an unset field comes back as null.
 */
package com.valtano.http.axis2;

import com.valtano.http.Credential;
import com.valtano.http.HttpUserAgent;

public class HttpCredentialProvider
    implements HttpUserAgent
{

    final OaklandHTTPTransportSender2 m_transportSender;

    Credential                        m_credential;
    Credential                        m_proxyCredential;

    public HttpCredentialProvider(OaklandHTTPTransportSender2 transportSender)
    {
        m_transportSender = transportSender;
    }

    /**
     * Every host and realm gets the same credential, even one set for a different server.
     */
    public Credential getCredential(String host, String realm,
                                    int authenticationScheme)
    {
        return m_credential;
    }

    public Credential getProxyCredential(String host, String realm,
                                         int authenticationScheme)
    {
        return m_proxyCredential;
    }

}
