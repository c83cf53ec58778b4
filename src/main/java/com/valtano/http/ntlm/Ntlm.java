/*
 * Holds the process-wide switches that choose the flags and response kinds of NTLM messages, and
 * builds the target-information block placed in NTLMv2 blobs. The switches are public, static and
 * mutable, so every reader in the JVM sees the same values.
 */
package com.valtano.http.ntlm;

import com.valtano.util.Util;

import java.io.ByteArrayOutputStream;

/**
 * Settings of the NTLM messages, and the target information they carry.
 */
public class Ntlm
{
    // Flags a Type 2 message sets besides those of the Type 1 it answers: NTLM
    public static long _challengeMessageFlags = 0x200L;

    // Flags every Type 3 message sets: NTLM
    public static long _authMessageFlags = 0x200L;

    // The LM response of a Type 3 message: 1 LM, 2 LMv2,
    // 3 LMv2 when the challenge carries target information, else LM
    public static int _authMessageLmResponse = 3;

    // The NT response of a Type 3 message: 1 NT, 2 NTLMv2,
    // 3 NTLMv2 when the challenge carries target information, else NT
    public static int _authMessageNtResponse = 3;

    /**
     * Type codes for the entries of the target information; the terminating entry uses type 0.
     */
    private static final int DOMAIN_NAME = 2;
    private static final int SERVER_NAME = 1;

    /**
     * Returns the target information block: the domain and server names, each
     * as a type, a length and its UTF-16LE bytes, ended by an empty entry.
     */
    public static byte[] createTargetInfo(String domain, String server)
    {
        ByteArrayOutputStream info = new ByteArrayOutputStream();
        if (domain != null)
            writeEntry(info, DOMAIN_NAME, Util.getUnicodeLittleBytes(domain));
        if (server != null)
            writeEntry(info, SERVER_NAME, Util.getUnicodeLittleBytes(server));
        // The empty type 0 entry ends the list, so even with both names null the result is 4 zero
        // bytes.
        writeEntry(info, 0, new byte[0]);
        return info.toByteArray();
    }

    private static void writeEntry(ByteArrayOutputStream info, int type, byte[] value)
    {
        byte[] header = new byte[4];
        // The inner call writes the type into bytes 0 and 1 and returns 2, where the outer call
        // writes the value length; domain "AB" thus gives 02 00 04 00 and then 41 00 42 00.
        Util.toByteLittle(value.length, 2, header, Util.toByteLittle(type, 2, header, 0));
        info.write(header, 0, header.length);
        info.write(value, 0, value.length);
    }
}
