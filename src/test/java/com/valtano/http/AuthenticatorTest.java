/*
 * Drives Authenticator against an HttpRequestConnection whose user agent hands out a fixed
 * credential. Challenges are read with Authenticator.parseChallenge from headers fed through the
 * request's header parser. They are answered with performAuth, and the Authorization header it
 * adds to the outgoing headers is then inspected. The digest case recomputes the expected response
 * from the challenge and the cnonce found in the header.
 */
package com.valtano.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import com.valtano.util.InputBuffer;
import com.valtano.util.Util;

class AuthenticatorTest {

    /**
     * Whatever the challenge line, URL or scheme, the agent returns the given credential for the
     * server and null for a proxy, so a null argument models a user with no credentials.
     */
    private static HttpRequestConnection request(Credential credential) throws Exception {
        HttpRequestConnection request = new HttpRequestConnection(new URL("http://localhost/"));
        request.setUserAgent(new HttpUserAgent() {
            public Credential getCredential(String line, String url, int scheme) {
                return credential;
            }

            public Credential getProxyCredential(String line, String url, int scheme) {
                return null;
            }
        });
        return request;
    }

    // The value of the last request header of that name
    private static String header(HttpHeaders headers, String name) {
        // The scan runs from the last slot back and skips null names, so when a header is set
        // twice the later value wins.
        for (int i = headers.count - 1; i >= 0; i--) {
            if (headers.names[i] != null && new String(headers.names[i]).equalsIgnoreCase(name))
                return Util.bytesToString(headers.values[i], headers.valueLengths[i]);
        }
        return null;
    }

    private static String md5(String text) throws Exception {
        // BigInteger with signum 1 keeps the digest non-negative, and %032x puts back the leading
        // zeros BigInteger drops, so the result is always 32 hex digits.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes())));
    }

    @Test
    void challengesAreReadFromEveryChallengeHeader() throws Exception {
        HttpRequestConnection request = request(null);
        // A 16-byte buffer is shorter than the header block, so the parser must refill mid-line.
        request.headerParser.parse(new InputBuffer(new ByteArrayInputStream(
                "WWW-Authenticate: NTLM\r\nWWW-Authenticate: Basic realm=\"r\"\r\n\r\n".getBytes()), 16), request);
        Map challenges = Authenticator.parseChallenge(request.headerParser, "WWW-Authenticate", request);
        // Scheme names are keyed in lower case. A scheme with no parameters maps to the empty
        // string, not to null.
        assertEquals("", challenges.get("ntlm"));
        assertEquals("realm=\"r\"", challenges.get("basic"));
    }

    @Test
    void basicAnswersOnceAndNotAgainAfterARefusal() throws Exception {
        HttpRequestConnection request = request(new UserCredential("user", "pass"));
        Map basic = Collections.singletonMap("basic", "realm=\"r\"");
        assertTrue(Authenticator.performAuth(request, null, "WWW-Authenticate", basic, 0));
        assertEquals("Basic dXNlcjpwYXNz", header(request.outgoingHeaders, "Authorization"));
        // The same Basic challenge a second time gets no answer: the earlier credential was
        // refused, so it is not sent again.
        assertFalse(Authenticator.performAuth(request, null, "WWW-Authenticate", basic, 0));
    }

    @Test
    void withoutCredentialsOrAKnownSchemeThereIsNoAnswer() throws Exception {
        assertFalse(Authenticator.performAuth(request(null), null, "WWW-Authenticate",
                Collections.singletonMap("basic", ""), 0));
        assertFalse(Authenticator.performAuth(request(new UserCredential("u", "p")), null, "WWW-Authenticate",
                Collections.singletonMap("negotiate", ""), 0));
        // A null header name and null challenge map give false rather than an exception.
        assertFalse(Authenticator.performAuth(request(new UserCredential("u", "p")), null, null, null, 0));
    }

    @Test
    void digestIsPreferredToBasicAndAnswersTheChallenge() throws Exception {
        HttpRequestConnection request = request(new UserCredential("Mufasa", "Circle Of Life"));
        request.setPathQuery("/dir/index.html");
        String challenge = "realm=\"testrealm@host.com\", qop=\"auth,auth-int\", "
                + "nonce=\"dcd98b7102dd2f0e8b11d0f600bfb0c093\", opaque=\"5ccc069c403ebaf9f0171e9517f40e41\"";
        Map challenges = new java.util.HashMap();
        challenges.put("basic", "realm=\"r\"");
        challenges.put("digest", challenge);
        // With both schemes offered, Digest is the one answered.
        assertTrue(Authenticator.performAuth(request, null, "WWW-Authenticate", challenges, 0));

        String header = header(request.outgoingHeaders, "Authorization");
        assertTrue(header.startsWith("Digest username=\"Mufasa\", realm=\"testrealm@host.com\", "
                + "nonce=\"dcd98b7102dd2f0e8b11d0f600bfb0c093\", uri=\"/dir/index.html\", qop=auth, nc=00000001"), header);
        assertTrue(header.endsWith("opaque=\"5ccc069c403ebaf9f0171e9517f40e41\""), header);
        Matcher cnonce = Pattern.compile("cnonce=\"([^\"]*)\"").matcher(header);
        Matcher response = Pattern.compile("response=\"([^\"]*)\"").matcher(header);
        assertTrue(cnonce.find() && response.find(), header);
        // Response = MD5(HA1:nonce:nc:cnonce:qop:HA2), with HA1 = MD5(user:realm:password) and HA2
        // = MD5(GET:uri), GET being the default method. The cnonce is taken from the header
        // because the client chooses it.
        String expected = md5(md5("Mufasa:testrealm@host.com:Circle Of Life") + ":dcd98b7102dd2f0e8b11d0f600bfb0c093:00000001:"
                + cnonce.group(1) + ":auth:" + md5("GET:/dir/index.html"));
        assertEquals(expected, response.group(1));
    }
}
