/*
 * Builds the Authorization or Proxy-Authorization header, either before any challenge or in answer
 * to the challenge headers of a response. parseChallenge turns those headers into a map from
 * scheme to parameter text. performAuth then finds a credential, picks a scheme with chooseScheme,
 * builds the Basic, Digest or NTLM header and records the scheme and the next phase on the
 * request. The phase kept in the request's authPhases drives the handshake: Basic and Digest are
 * answered once, while NTLM sends a type 1 message in phase CHALLENGE before its type 3 answer.
 */
package com.valtano.http;

import com.valtano.http.ntlm.NtlmType1Message;
import com.valtano.http.ntlm.NtlmType2Message;
import com.valtano.http.ntlm.NtlmType3Message;
import com.valtano.util.Util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Answers the authentication challenges of the host (index 0) and the proxy
 * (index 1) in the schemes the library numbers: 1 Basic, 2 Digest, 3 NTLM.
 */
class Authenticator
{
    // The challenge header of each index
    static final String[] challengeHeaders = {"WWW-Authenticate", "Proxy-Authenticate"};
    static final byte[][] challengeHeaderNames = {"www-authenticate".getBytes(), "proxy-authenticate".getBytes()};
    static final byte[][] requestHeaderNames = {"Authorization".getBytes(), "Proxy-Authorization".getBytes()};

    // The names of the schemes by number, as challenges give them
    private static final String[] SCHEMES = {null, "basic", "digest", "ntlm"};

    static boolean hasAuthHeader(Map challenges)
    {
        return challenges != null && !challenges.isEmpty();
    }

    /**
     * Returns the challenges of the response headers of that name: the scheme
     * in lower case, mapped to the text that follows it.
     */
    static Map parseChallenge(HttpHeaders headers, String headerName, HttpRequestConnection request)
    {
        byte[] name = headerName.toLowerCase().getBytes();
        Map challenges = new HashMap();
        for (int i = 0; i < headers.count; i++) {
            if (headers.names[i] == null || !Util.bytesEqual(name, headers.lowerNames[i], headers.nameLengths[i]))
                continue;
            String value = Util.bytesToString(headers.values[i], headers.valueLengths[i]).trim();
            int space = value.indexOf(' ');
            // Only the scheme before the first space is lower-cased, and a later header of the
            // same scheme replaces an earlier one. For example, a bare NTLM maps ntlm to the empty
            // string, and Digest realm="r", nonce="n" maps digest to realm="r", nonce="n".
            challenges.put((space < 0 ? value : value.substring(0, space)).toLowerCase(),
                space < 0 ? "" : value.substring(space + 1).trim());
        }
        return challenges;
    }

    /**
     * Sets the authorization header that answers the challenges, or, when
     * challenges is null, the one sent before any challenge. Returns false
     * when there is nothing to answer with.
     */
    static boolean performAuth(HttpRequestConnection request, HttpHeaders headers, String headerName,
        Map challenges, int index) throws HttpException
    {
        int phase = request.authPhases[index];
        boolean pending = phase == HttpRequestConnection.AUTH_STATE_CHALLENGE
            || phase == HttpRequestConnection.AUTH_STATE_RETRY;
        // A call without challenges while the phase is CHALLENGE or RETRY returns true and touches
        // neither the headers nor the phase.
        if (challenges == null && pending)
            return true;
        UserCredential credential = credential(request, index);
        int scheme = chooseScheme(request, challenges, credential, index);
        // Without a usable credential, or without a scheme that is both offered and supported, the
        // caller has nothing to send.
        if (credential == null || scheme <= 0)
            return false;
        // chooseScheme only returns a scheme whose name is a key of the map, so this text is never
        // null here; before any challenge it is empty.
        String challenge = challenges == null ? "" : (String) challenges.get(SCHEMES[scheme]);
        HttpConnection connection = request.getConnection();
        String header;
        int nextPhase = HttpRequestConnection.AUTH_STATE_RETRY;
        switch (scheme) {
        case 1:
            // Phase RETRY means an answer was already sent, so a new Basic challenge is not
            // answered again. Sending Basic before any challenge is still allowed.
            if (challenges != null && phase == HttpRequestConnection.AUTH_STATE_RETRY)
                return false;
            header = "Basic " + base64((credential.getUser() + ":" + credential.getPassword()).getBytes());
            break;
        case 2:
            // Digest needs the nonce of a challenge, and it is answered only once.
            if (challenges == null || phase == HttpRequestConnection.AUTH_STATE_RETRY)
                return false;
            header = digest(request, credential, challenge);
            break;
        default:
            // An empty NTLM challenge starts the handshake with a type 1 message and moves to
            // phase CHALLENGE, so the next challenge, which carries type 2 data, gets the type 3
            // answer. Before any challenge, a type 1 message is sent only while the connection's
            // attempt count for this index is still -1.
            if (challenge.length() == 0) {
                if (phase == HttpRequestConnection.AUTH_STATE_RETRY
                    || challenges == null && connection.attemptCounts[index] != -1)
                    return false;
                header = "NTLM " + base64(type1(credential));
                nextPhase = HttpRequestConnection.AUTH_STATE_CHALLENGE;
            } else {
                header = "NTLM " + base64(type3(credential, challenge));
            }
            // Counts NTLM messages on the connection: -1 and 0 both become 1, and 2 becomes 3.
            connection.attemptCounts[index] = Math.max(connection.attemptCounts[index], 0) + 1;
            break;
        }
        request.outgoingHeaders.set(requestHeaderNames[index], header.getBytes());
        request.authTypes[index] = scheme;
        // Every answer except the type 1 message leaves the request in phase RETRY. That phase
        // blocks a second Basic or Digest answer and a fresh type 1 message.
        request.setCredential(scheme, index, credential, nextPhase);
        return true;
    }

    // The credential of the request, else the one its user agent gives
    private static UserCredential credential(HttpRequestConnection request, int index)
    {
        Credential credential = request.getCredential(index);
        if (credential == null) {
            HttpUserAgent agent = request.getUserAgent();
            // With no user agent, proxy credentials still come from a ProxyUserAgent built on the
            // request.
            if (agent == null && index == 1)
                agent = new ProxyUserAgent(request);
            if (agent != null)
                credential = index == 0
                    ? agent.getCredential(null, request.getUrlString(), request.authTypes[index])
                    : agent.getProxyCredential(null, request.getUrlString(), request.authTypes[index]);
        }
        // Only a UserCredential carries a user and a password, so any other kind yields null and
        // no header.
        return credential instanceof UserCredential ? (UserCredential) credential : null;
    }

    // The scheme set on the request if the server offers it, else NTLM for
    // NTLM credentials, else the strongest offered
    private static int chooseScheme(HttpRequestConnection request, Map challenges, Credential credential,
        int index)
    {
        int set = request.authTypes[index];
        // Before a challenge only Basic or NTLM can be sent, because Digest needs the server's
        // nonce.
        if (challenges == null)
            return set == 1 || set == 3 ? set : 0;
        if (set > 0 && challenges.containsKey(SCHEMES[set]))
            return set;
        if (credential instanceof NtlmCredential && challenges.containsKey(SCHEMES[3]))
            return 3;
        // Digest is tried before Basic, so {basic, digest} gives 2. For {basic, ntlm}, a plain
        // UserCredential gets 1, while an NtlmCredential got 3 above.
        for (int scheme = 2; scheme > 0; scheme--) {
            if (challenges.containsKey(SCHEMES[scheme]))
                return scheme;
        }
        return challenges.containsKey(SCHEMES[3]) ? 3 : 0;
    }

    private static byte[] type1(UserCredential credential)
    {
        NtlmType1Message type1 = new NtlmType1Message();
        if (credential instanceof NtlmCredential) {
            type1.setDomain(((NtlmCredential) credential).getDomain());
            type1.setHost(((NtlmCredential) credential).getHost());
        }
        type1.encode();
        return type1.getBytes();
    }

    private static byte[] type3(UserCredential credential, String challenge) throws HttpException
    {
        NtlmType2Message type2 = new NtlmType2Message();
        try {
            // Invalid Base64 in the challenge becomes an HttpException whose message is the
            // challenge text.
            type2.setBytes(Base64.getDecoder().decode(challenge));
        } catch (IllegalArgumentException e) {
            throw new HttpException(challenge);
        }
        type2.parseHeader();
        NtlmType3Message type3 = new NtlmType3Message();
        type3.setChallenge(type2);
        type3.setUser(credential.getUser());
        type3.setPassword(credential.getPassword());
        if (credential instanceof NtlmCredential) {
            type3.setDomain(((NtlmCredential) credential).getDomain());
            type3.setHost(((NtlmCredential) credential).getHost());
        }
        type3.encode();
        return type3.getBytes();
    }

    // RFC 2617 Digest with MD5, and qop auth when the server offers it
    private static String digest(HttpRequestConnection request, UserCredential credential, String challenge)
    {
        Map params = new HashMap();
        // Parameter names are lower-cased so that Realm and realm match; values are used just as
        // NameValueParser returns them.
        List pairs = new NameValueParser().parse(challenge, ',');
        for (int i = 0; i < pairs.size(); i++) {
            NameValuePair pair = (NameValuePair) pairs.get(i);
            params.put(pair.getName().toLowerCase(), pair.getValue());
        }
        String realm = (String) params.get("realm");
        String nonce = (String) params.get("nonce");
        String qop = (String) params.get("qop");
        String opaque = (String) params.get("opaque");
        String uri = request.getPathQuery();
        // HA1 is MD5(user:realm:password) and HA2 is MD5(method:path and query), both written as
        // lower-case hex.
        String ha1 = md5(credential.getUser() + ":" + realm + ":" + credential.getPassword());
        String ha2 = md5(request.getRequestMethod() + ":" + uri);
        StringBuffer header = new StringBuffer("Digest username=\"").append(credential.getUser())
            .append("\", realm=\"").append(realm).append("\", nonce=\"").append(nonce)
            .append("\", uri=\"").append(uri).append('"');
        // Any qop containing auth, such as auth,auth-int, is answered with qop=auth and a fresh
        // random cnonce. nc is always 00000001.
        if (qop != null && qop.indexOf("auth") >= 0) {
            String cnonce = Long.toHexString(new SecureRandom().nextLong());
            header.append(", qop=auth, nc=00000001, cnonce=\"").append(cnonce).append("\", response=\"")
                .append(md5(ha1 + ":" + nonce + ":00000001:" + cnonce + ":auth:" + ha2)).append('"');
        } else {
            // Without qop, the response is MD5(HA1:nonce:HA2).
            header.append(", response=\"").append(md5(ha1 + ":" + nonce + ":" + ha2)).append('"');
        }
        if (opaque != null)
            header.append(", opaque=\"").append(opaque).append('"');
        return header.toString();
    }

    private static String md5(String text)
    {
        try {
            // ISO-8859-1 turns each char below 256 into one byte, and the 16-byte hash becomes 32
            // lower-case hex digits.
            byte[] hash = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.ISO_8859_1));
            StringBuffer hex = new StringBuffer();
            for (int i = 0; i < hash.length; i++)
                hex.append(String.format("%02x", hash[i] & 0xff));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform is required to provide MD5, so this branch is not expected to
            // run.
            Util.impossible(e);
            return null;
        }
    }

    private static String base64(byte[] bytes)
    {
        return Base64.getEncoder().encodeToString(bytes);
    }
}
