/*
 * Parses Set-Cookie headers into Cookie objects, checks them against the request's host and path,
 * and chooses which stored cookies to send back. The domain and path rules are the same for
 * validating and matching: a host matches when it equals the domain or ends with it after a dot,
 * and a path matches when the request path starts with it. An expiry comes from max-age in seconds
 * when present, otherwise from expires, read in either of two date forms. formatCookies joins the
 * cookies with "; " to make the value of a Cookie header.
 */
package com.valtano.http.cookie;

import com.valtano.http.Cookie;
import com.valtano.http.HeaderElement;
import com.valtano.http.NameValuePair;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The rules of cookies: which cookies a Set-Cookie header sets, which of them
 * a response may set, and which cookies go with a request.
 */
public class CookieSpec
{
    // Netscape and RFC 1123 forms of the expires attribute
    private static final String[] DATE_PATTERNS = {
        "EEE, dd-MMM-yyyy HH:mm:ss zzz", "EEE, dd MMM yyyy HH:mm:ss zzz"
    };

    /**
     * Parses the cookies of a Set-Cookie header received for the request to
     * host and path; the domain and path default to those of the request.
     */
    public Cookie[] parseSetCookie(String host, int port, String path, boolean secure, String header)
        throws MalformedCookieException
    {
        // An expires date holds a comma: quote it, so that it stays one value
        HeaderElement[] elements =
            HeaderElement.parseElements(header.replaceAll("(?i)(expires=)([^;\"]*)", "$1\"$2\""));
        // The result has one Cookie per parsed element, in header order.
        Cookie[] cookies = new Cookie[elements.length];
        for (int i = 0; i < elements.length; i++) {
            HeaderElement element = elements[i];
            // An element with an empty name, such as one starting with "=", makes the whole header
            // invalid.
            if (element.getName().length() == 0)
                throw new MalformedCookieException(header);
            // A missing or valueless domain attribute falls back to the request host.
            String domain = attribute(element, "domain", host);
            // The default path is the request path up to its last slash, through defaultPath.
            String cookiePath = attribute(element, "path", defaultPath(path));
            cookies[i] = new Cookie(domain, element.getName(), element.getValue(), cookiePath,
                expiryDate(element), element.getParameterByName("secure") != null);
        }
        return cookies;
    }

    /**
     * Refuses a cookie whose domain does not take in the host, or whose path
     * is not a prefix of the request path.
     */
    public void validateCookie(String host, int port, String path, boolean secure, Cookie cookie)
        throws MalformedCookieException
    {
        // The port and secure arguments play no part in the check.
        if (!domainMatch(host, cookie.getDomain()))
            throw new MalformedCookieException(cookie.getDomain());
        // A plain prefix test, so a cookie path of "/doc" also passes for a request to "/docs".
        if (!path.startsWith(cookie.getPath()))
            throw new MalformedCookieException(cookie.getPath());
    }

    /**
     * Returns the cookies that go with a request to host and path.
     */
    public Cookie[] matchCookies(String host, int port, String path, boolean secure, Cookie[] cookies)
    {
        List matching = new ArrayList();
        for (int i = 0; i < cookies.length; i++) {
            Cookie cookie = cookies[i];
            // A secure cookie goes only with a secure request, and expired cookies are left out.
            if (domainMatch(host, cookie.getDomain()) && path.startsWith(cookie.getPath())
                && (secure || !cookie.getSecure()) && !cookie.isExpired())
                matching.add(cookie);
        }
        // Returns an empty array, never null, when nothing matches.
        return (Cookie[]) matching.toArray(new Cookie[matching.size()]);
    }

    public String formatCookie(Cookie cookie)
    {
        return cookie.toExternalForm();
    }

    /**
     * Returns the value of a Cookie header that sends the cookies.
     */
    public String formatCookies(Cookie[] cookies)
    {
        StringBuffer value = new StringBuffer();
        for (int i = 0; i < cookies.length; i++) {
            if (i > 0)
                value.append("; ");
            value.append(formatCookie(cookies[i]));
        }
        return value.toString();
    }

    private static boolean domainMatch(String host, String domain)
    {
        host = host.toLowerCase();
        domain = domain.toLowerCase();
        return host.equals(domain)
            || host.endsWith(domain.startsWith(".") ? domain : "." + domain);
    }

    private static String defaultPath(String path)
    {
        int slash = path.lastIndexOf('/');
        // "/docs/page.html" gives "/docs", while "/index.html" (slash at 0) and "page" (no slash)
        // both give "/".
        return slash <= 0 ? "/" : path.substring(0, slash);
    }

    private static String attribute(HeaderElement element, String name, String defaultValue)
    {
        NameValuePair attribute = element.getParameterByName(name);
        // An attribute that has no value is treated the same as a missing one.
        return attribute == null || attribute.getValue() == null ? defaultValue : attribute.getValue();
    }

    private static Date expiryDate(HeaderElement element) throws MalformedCookieException
    {
        NameValuePair maxAge = element.getParameterByName("max-age");
        // max-age takes precedence over expires when both are present.
        if (maxAge != null && maxAge.getValue() != null) {
            try {
                // A max-age of 3600 gives a date 3,600,000 ms from now; a negative value gives a
                // date already in the past.
                return new Date(System.currentTimeMillis() + 1000L * Long.parseLong(maxAge.getValue()));
            } catch (NumberFormatException e) {
                throw new MalformedCookieException(maxAge.getValue());
            }
        }
        NameValuePair expires = element.getParameterByName("expires");
        // No expires value means no expiry date, so the result is null.
        if (expires == null || expires.getValue() == null)
            return null;
        // Each date form is tried in turn with a US locale, and the first one that parses wins.
        for (int i = 0; i < DATE_PATTERNS.length; i++) {
            try {
                return new SimpleDateFormat(DATE_PATTERNS[i], Locale.US).parse(expires.getValue());
            } catch (ParseException e) {
                // try the next form
            }
        }
        // Reached only when neither date form parses the value.
        throw new MalformedCookieException(expires.getValue());
    }
}
