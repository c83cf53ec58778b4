/*
 * Tests cookie storage and the Set-Cookie rules. CookieContainer replaces or drops cookies as they
 * are added and purges them by a given time. CookieSpec parses Set-Cookie headers against the
 * request's host, port, path and security, and validates what a response may set. It also picks
 * and formats the cookies a request sends.
 */
package com.valtano.http;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;

import org.junit.jupiter.api.Test;

import com.valtano.http.cookie.CookieSpec;
import com.valtano.http.cookie.MalformedCookieException;

class CookieTest {

    /**
     * Puts the name first for readability; the Cookie constructor takes the domain first.
     */
    private static Cookie cookie(String name, String value, String domain, String path, Date expiry,
            boolean secure) {
        return new Cookie(domain, name, value, path, expiry, secure);
    }

    @Test
    void theContainerReplacesTheSameCookieAndDropsExpiredOnes() {
        CookieContainer cookies = new CookieContainer();
        cookies.addCookie(cookie("a", "1", "example.com", "/", null, false));
        cookies.addCookie(cookie("b", "2", "example.com", "/", null, false));
        // Same name, domain and path as the first cookie, so it replaces it. The asserts below
        // show the result listed after b.
        cookies.addCookie(cookie("a", "3", "example.com", "/", null, false));
        // A different path makes this a separate cookie rather than a replacement.
        cookies.addCookie(cookie("a", "4", "example.com", "/other", null, false));
        // A cookie already expired is not kept, so the count is 3: a on "/", b, and a on "/other".
        cookies.addCookie(cookie("c", "5", "example.com", "/", new Date(System.currentTimeMillis() - 1000), false));
        assertEquals(3, cookies.size());
        assertEquals("b=2", cookies.getCookies()[0].toExternalForm());
        assertEquals("a=3", cookies.getCookies()[1].toExternalForm());

        cookies.addCookie(cookie("d", "6", "example.com", "/", new Date(System.currentTimeMillis() + 60000), false));
        // Purging as of two minutes ahead removes d, which expires in one. It returns true because
        // something was removed.
        assertTrue(cookies.purgeExpiredCookies(new Date(System.currentTimeMillis() + 120000)));
        assertEquals(3, cookies.size());
    }

    @Test
    void aSetCookieHeaderTakesItsDefaultsFromTheRequest() throws MalformedCookieException {
        CookieSpec spec = new CookieSpec();
        // Without Domain or Path attributes, the domain is the request host and the path is the
        // request path up to its last slash: "/app/page" gives "/app".
        Cookie[] parsed = spec.parseSetCookie("www.example.com", 80, "/app/page", false,
                "id=7; Expires=Wed, 09 Jun 2100 10:18:14 GMT; Secure");
        assertEquals(1, parsed.length);
        assertEquals("www.example.com", parsed[0].getDomain());
        assertEquals("/app", parsed[0].getPath());
        assertTrue(parsed[0].getSecure());
        assertFalse(parsed[0].isExpired());

        // One header can carry several cookies separated by commas. Max-Age=0 leaves the cookie
        // expired at once.
        parsed = spec.parseSetCookie("www.example.com", 80, "/", false, "a=1; Path=/x, b=2; Max-Age=0");
        assertEquals("/x", parsed[0].getPath());
        assertTrue(parsed[1].isExpired());

        // An Expires value that cannot be read as a date makes the whole header malformed.
        assertThrows(MalformedCookieException.class,
                () -> spec.parseSetCookie("h", 80, "/", false, "a=1; Expires=someday"));
    }

    @Test
    void aResponseMaySetCookiesOnlyForItsOwnDomainAndPath() throws MalformedCookieException {
        CookieSpec spec = new CookieSpec();
        spec.validateCookie("www.example.com", 80, "/app/x", false, cookie("a", "1", ".example.com", "/app", null, false));
        // A domain the host does not belong to is refused.
        assertThrows(MalformedCookieException.class, () -> spec.validateCookie("www.example.com", 80, "/",
                false, cookie("a", "1", "other.com", "/", null, false)));
        // A path that is not a prefix of the request path "/" is refused.
        assertThrows(MalformedCookieException.class, () -> spec.validateCookie("www.example.com", 80, "/",
                false, cookie("a", "1", "example.com", "/app", null, false)));
    }

    @Test
    void aRequestSendsTheCookiesOfItsDomainPathAndSecurity() {
        CookieSpec spec = new CookieSpec();
        Cookie domain = cookie("a", "1", ".example.com", "/", null, false);
        Cookie path = cookie("b", "2", "www.example.com", "/app", null, false);
        Cookie secure = cookie("c", "3", "www.example.com", "/", null, true);
        Cookie other = cookie("d", "4", "other.com", "/", null, false);
        Cookie[] all = {domain, path, secure, other};

        // On plain port 80 for "/app/x", the secure cookie and the other domain's cookie are left
        // out. The order of the input array is kept.
        assertArrayEquals(new Cookie[] {domain, path}, spec.matchCookies("www.example.com", 80, "/app/x", false, all));
        // Over a secure request to "/", the secure cookie is sent, while the "/app" cookie no
        // longer matches the path.
        assertArrayEquals(new Cookie[] {domain, secure}, spec.matchCookies("www.example.com", 443, "/", true, all));
        // Cookies are joined as name=value pairs separated by "; ".
        assertEquals("a=1; b=2", spec.formatCookies(new Cookie[] {domain, path}));
    }
}
