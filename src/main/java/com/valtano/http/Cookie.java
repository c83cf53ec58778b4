/*
 * Holds one cookie's name, value, domain, path, expiry and secure flag, all fixed at construction,
 * and derives expiry, the request form and identity from them.
 */
package com.valtano.http;

import com.valtano.util.StringCompare;

import java.util.Date;

/**
 * An HTTP cookie. Two cookies are the same cookie when their name, domain
 * and path are.
 */
public class Cookie extends NameValuePair
{
    private final String domain;
    private final String path;
    private final Date expiryDate;
    private final boolean secure;

    public Cookie(String domain, String name, String value, String path, Date expiryDate,
        boolean secure)
    {
        super(name, value);
        this.domain = domain;
        this.path = path;
        this.expiryDate = expiryDate;
        this.secure = secure;
    }

    public String getDomain()
    {
        return domain;
    }

    public String getPath()
    {
        return path;
    }

    public boolean getSecure()
    {
        return secure;
    }

    public boolean isExpired()
    {
        return isExpired(new Date());
    }

    public boolean isExpired(Date now)
    {
        // A cookie with a null expiry never expires here; any other cookie counts as expired from
        // the instant of its expiry onward.
        return expiryDate != null && !expiryDate.after(now);
    }

    /**
     * Returns the cookie as a request sends it.
     */
    public String toExternalForm()
    {
        // A null value is sent as an empty one, e.g. name=.
        return getName() + "=" + (getValue() == null ? "" : getValue());
    }

    public boolean equals(Object other)
    {
        if (!(other instanceof Cookie))
            return false;
        Cookie cookie = (Cookie) other;
        // The name must match case for case, the domain ignoring case, and the path exactly, with
        // two null paths counting as equal.
        return getName().equals(cookie.getName()) && StringCompare.equalsIgnoreCase(domain, cookie.domain)
            && (path == null ? cookie.path == null : path.equals(cookie.path));
    }

    public int hashCode()
    {
        // Hashing only the name keeps equal cookies, which always share a name, in the same
        // bucket.
        return getName().hashCode();
    }
}
