/*
 * Checks DefaultNtlmResponseGenerator and the Type 1, 2 and 3 messages. Expected v2 values are
 * recomputed here with the JDK's HmacMD5 and the Bouncy Castle MD4 digest, not copied from
 * constants. NTOWF_V2 is derived once when the class loads, and hmacMd5 and assertProves use it to
 * check each v2 response's first 16 bytes against the rest. Message fields are read at fixed
 * offsets, shifted by how far the signature's length differs from seven characters.
 */
package com.valtano.http.ntlm;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.digests.MD4Digest;
import org.junit.jupiter.api.Test;

/**
 * The responses for the example of the NTLM specification (MS-NLMP 4.2: user
 * "User", domain "Domain", password "Password"), and the messages of one
 * exchange. The v1 responses are the specification's; the v2 ones use the
 * domain upper-cased, as the library hashes it and sends it in Type 3.
 */
class NtlmTest
{
    /**
     * Both challenges are 8 bytes, given as 16 hex digits.
     */
    private static final byte[] SERVER_CHALLENGE = bytes("0123456789abcdef");
    private static final byte[] CLIENT_CHALLENGE = bytes("aaaaaaaaaaaaaaaa");
    // NTOWFv2, the key of the LMv2 and NTLMv2 responses: HMAC-MD5 keyed with
    // the MD4 of the password, over "USER" + "DOMAIN", both in UTF-16LE
    private static final byte[] NTOWF_V2 = ntowfV2();
    // The specification's AV pairs: domain "Domain", server "Server", end
    private static final String TARGET_INFO =
        "02000c0044006f006d00610069006e0001000c0053006500720076006500720000000000";

    private final DefaultNtlmResponseGenerator generator = new DefaultNtlmResponseGenerator();

    @Test
    void v1ResponsesMatchSpecification()
    {
        // A v1 NT response is 24 bytes, 48 hex digits.
        assertEquals("67c43011f30298a2ad35ece64f16331c44bdbed927841f94",
                     hex(generator.buildNtResponse("Password", SERVER_CHALLENGE)));
        assertEquals("7537f803ae367128ca458204bde7caf81e97ed2683267232",
                     hex(generator.buildNtlm2SessionResponse("Password", SERVER_CHALLENGE, CLIENT_CHALLENGE)));
    }

    @Test
    void v2ResponsesHashTheDomainUpperCased() throws Exception
    {
        byte[] lmv2 = generator.buildLmv2Response("Domain", "User", "Password",
                                                          SERVER_CHALLENGE, CLIENT_CHALLENGE);
        // LMv2 is 24 bytes: the 16-byte HMAC over server challenge plus client challenge, followed
        // by the 8-byte client challenge itself.
        assertEquals(hex(hmacMd5(SERVER_CHALLENGE, CLIENT_CHALLENGE)) + hex(CLIENT_CHALLENGE), hex(lmv2));
        // "DOMAIN" gives the same bytes as "Domain", which shows the domain is upper-cased before
        // hashing.
        assertArrayEquals(lmv2, generator.buildLmv2Response("DOMAIN", "User", "Password",
                                                                    SERVER_CHALLENGE, CLIENT_CHALLENGE));
        byte[] response = generator.buildNtlmv2ResponseWithBlob("Domain", "User", "Password",
                                                                bytes(TARGET_INFO),
                                                                SERVER_CHALLENGE, CLIENT_CHALLENGE);
        assertProves(response, SERVER_CHALLENGE);
        // The blob starts after the 16-byte proof at the front of the response.
        byte[] blob = Arrays.copyOfRange(response, 16, response.length);
        Arrays.fill(blob, 8, 16, (byte) 0); // the time stamp, 0 in the specification
        // After zeroing, the blob is the fixed header, the zeroed time stamp, the client
        // challenge, four zero bytes, the target info and four more zero bytes.
        assertEquals("0101000000000000" + "0000000000000000" + "aaaaaaaaaaaaaaaa" + "00000000"
                     + TARGET_INFO + "00000000", hex(blob));
    }

    @Test
    void type3BuiltFromType2Encodes() throws Exception
    {
        // The fields follow the signature and its 0 byte
        int shift = NtlmMessage.signature.length() - 7;

        NtlmType1Message type1 = new NtlmType1Message();
        type1.setHost("Computer");
        type1.setDomain("Domain");
        type1.encode();
        byte[] m1 = type1.getBytes();
        assertEquals("01000000" + "07b208a2" + "0600060028000000" + "0800080020000000",
                     hex(m1, 8 + shift, 24));
        // Host and domain are upper-cased and sent as 8-bit text, host first: 8 plus 6 bytes make
        // 14.
        assertEquals("COMPUTERDOMAIN", new String(m1, 32 + shift, 14, StandardCharsets.ISO_8859_1));

        NtlmType2Message type2 = new NtlmType2Message();
        // The Type 2 reply is built from the Type 1 message, the server challenge, and the domain
        // and server names.
        type2.setupOutgoing(SERVER_CHALLENGE, type1, "Domain", "Server");
        type2.encode();
        byte[] m2 = type2.getBytes();
        assertEquals("02000000" + "0c000c0038000000" + "05b289a2" + "0123456789abcdef"
                     + "0000000000000000" + "2400240044000000", hex(m2, 8 + shift, 40));
        // The target name "DOMAIN" in UTF-16LE is followed directly by the target info.
        assertEquals(hex("DOMAIN".getBytes(StandardCharsets.UTF_16LE)) + TARGET_INFO,
                     hex(m2, 56, m2.length - 56));

        NtlmType3Message type3 = new NtlmType3Message();
        type3.setChallenge(type2);
        type3.setUser("User");
        type3.setPassword("Password");
        type3.setHost("Computer");
        type3.setDomain("Domain");
        // The clock is read on both sides of encode so the assert below can rule out a time-based
        // client challenge.
        long before = System.currentTimeMillis();
        type3.encode();
        long after = System.currentTimeMillis();
        byte[] m3 = type3.getBytes();
        assertEquals("03000000" + "180018006c000000" + "5400540084000000" + "0c000c0048000000"
                     + "0800080054000000" + "100010005c000000" + "00000000d8000000" + "01020800",
                     hex(m3, 8 + shift, 56));
        // Domain and host are upper-cased, the user is sent as given, all in UTF-16LE: 18
        // characters give 36 bytes.
        assertEquals(hex("DOMAINUserCOMPUTER".getBytes(StandardCharsets.UTF_16LE)), hex(m3, 72 + shift, 36));
        // The 24-byte LM field: its first 16 bytes must be the HMAC of the server challenge and
        // its last 8.
        byte[] lm = Arrays.copyOfRange(m3, 108, 132);
        assertArrayEquals(hmacMd5(SERVER_CHALLENGE, Arrays.copyOfRange(lm, 16, 24)), Arrays.copyOf(lm, 16));
        // The client challenge is random, not the clock
        long clientChallenge = ByteBuffer.wrap(lm, 16, 8).order(ByteOrder.LITTLE_ENDIAN).getLong();
        assertFalse(clientChallenge >= before && clientChallenge <= after, "client challenge " + clientChallenge);
        // The NT response occupies the 84 bytes that follow the LM field.
        assertProves(Arrays.copyOfRange(m3, 132, 216), SERVER_CHALLENGE);
    }

    /** An NTLMv2 response starts with the HMAC-MD5 of the challenge and its blob. */
    private static void assertProves(byte[] response, byte[] challenge) throws Exception
    {
        // The proof is the HMAC of the challenge and everything after byte 16.
        assertArrayEquals(hmacMd5(challenge, Arrays.copyOfRange(response, 16, response.length)),
                          Arrays.copyOf(response, 16));
    }

    private static byte[] hmacMd5(byte[] challenge, byte[] data) throws Exception
    {
        Mac mac = Mac.getInstance("HmacMD5");
        // Keyed with NTOWF_V2, and fed the challenge before the data, matching the response
        // layout.
        mac.init(new SecretKeySpec(NTOWF_V2, "HmacMD5"));
        mac.update(challenge);
        return mac.doFinal(data);
    }

    private static byte[] ntowfV2()
    {
        // The NT hash is MD4 over the password in UTF-16LE.
        byte[] password = "Password".getBytes(StandardCharsets.UTF_16LE);
        MD4Digest md4 = new MD4Digest();
        md4.update(password, 0, password.length);
        byte[] key = new byte[16];
        md4.doFinal(key, 0);
        try {
            Mac mac = Mac.getInstance("HmacMD5");
            mac.init(new SecretKeySpec(key, "HmacMD5"));
            // "USERDOMAIN" is the user upper-cased followed by the domain; this key must match
            // what the library uses for its v2 responses.
            return mac.doFinal("USERDOMAIN".getBytes(StandardCharsets.UTF_16LE));
        } catch (Exception e) {
            // A checked exception cannot leave a static field initialiser, so it is wrapped.
            throw new IllegalStateException(e);
        }
    }

    private static byte[] bytes(String hex)
    {
        // Two hex digits make one byte; an odd trailing digit would be ignored.
        byte[] result = new byte[hex.length() / 2];
        for (int i = 0; i < result.length; i++)
            result[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return result;
    }

    private static String hex(byte[] bytes)
    {
        return hex(bytes, 0, bytes.length);
    }

    private static String hex(byte[] bytes, int offset, int length)
    {
        StringBuilder result = new StringBuilder();
        for (int i = offset; i < offset + length; i++)
            result.append(String.format("%02x", bytes[i] & 0xff));
        return result.toString();
    }
}
