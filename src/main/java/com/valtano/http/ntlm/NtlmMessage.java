/*
 * Holds the fields common to the NTLM messages and their shared header: an ASCII signature, a zero
 * byte, then the message type as a 32-bit little-endian number. parseHeader checks that header and
 * encode writes it, and each returns the offset where a subclass carries on. Encoding needs
 * setLength to have been called first. describe builds text in a fixed order and lets a subclass
 * insert its own part through appendDetails. Type and flag names come from a string table that the
 * static initializer fills when the class loads.
 */
package com.valtano.http.ntlm;

import com.valtano.http.HttpException;
import com.valtano.util.Encodable;
import com.valtano.util.HexDumper;
import com.valtano.util.Log;
import com.valtano.util.LogUtils;
import com.valtano.util.Util;

public class NtlmMessage implements Encodable
{
    private static final Log       logger = LogUtils.makeLogger();

    /**
     * Raw wire form of the message, either handed in through setBytes for parsing or replaced by a
     * new array each time encode runs.
     */
    protected byte[]               bytes;
    /**
     * Size that encode allocates. Only setLength changes it, so it stays zero until that is
     * called.
     */
    protected int                  length;
    /**
     * Matched against the first seven bytes in parseHeader and written first by encode. It is
     * assigned once, in the static initializer.
     */
    protected static final String  signature;
    protected static final int     NONCE_LENGTH = 8;

    public static final int        TYPE_1 = 1;
    public static final int        TYPE_2 = 2;
    public static final int        TYPE_3 = 3;
    public static final int        TYPE_4 = 4;

    protected int                  type;

    public static final long       FLAG_UNICODE = 1;
    public static final long       FLAG_OEM = 2;
    public static final long       FLAG_REQUEST_TARGET = 4;
    public static final long       FLAG_SIGN = 16;
    public static final long       FLAG_SEAL = 32;
    public static final long       FLAG_DATAGRAM = 64;
    public static final long       FLAG_LAN_MANAGER = 128;
    public static final long       FLAG_NTLM = 256;
    public static final long       FLAG_DOMAIN = 512;
    public static final long       FLAG_LOCAL_CALL = 4096;
    public static final long       FLAG_ALWAYS_SIGN = 8192;
    public static final long       FLAG_TARGET_TYPE_SERVER = 16384;
    public static final long       FLAG_IDENTIFY = 32768;
    public static final long       FLAG_NTLM2 = 65536;
    public static final long       FLAG_REQUEST_INIT_RESPONSE = 131072;
    public static final long       FLAG_ACCEPT_RESPONSE = 262144;
    public static final long       FLAG_NON_NT_SESSION_KEY = 524288;
    public static final long       FLAG_TARGET_INFO = 1048576;
    public static final long       FLAG_BIT_21 = 2097152;
    public static final long       FLAG_BIT_22 = 4194304;
    public static final long       FLAG_BIT_23 = 8388608;
    public static final long       FLAG_BIT_29 = 536870912;
    public static final long       FLAG_BIT_30 = 1073741824;
    /**
     * Written as a negative long, so the mask is bit 31 sign-extended through bits 32 to 63. An
     * AND with it is nonzero if any of those bits is set.
     */
    public static final long       FLAG_BIT_31 = -2147483648L;

    protected long                 flags;

    protected byte[]               nonce;
    protected static final int     NONCE_SIZE   = 8;

    /**
     * Declared before the static block, so the array already exists when that block fills all 36
     * slots.
     */
    private static String[]        strings      = new String[36];

    public void setBytes(byte[] bytes)
    {
        this.bytes = bytes;
    }

    public byte[] getBytes()
    {
        return bytes;
    }

    public long getFlags()
    {
        return flags;
    }

    public void setFlags(long flags)
    {
        this.flags = flags;
    }

    public int getType()
    {
        return type;
    }

    public void setType(int type)
    {
        this.type = type;
    }

    public byte[] getNonce()
    {
        return nonce;
    }

    /**
     * Stores the caller's array itself, not a copy. A null argument fails with
     * NullPointerException when its length is read. Any length other than 8 throws before the
     * field changes.
     */
    public void setNonce(byte[] nonce) throws IllegalArgumentException
    {
        if (nonce.length != NONCE_LENGTH)
            throw new IllegalArgumentException(strings[0]);
        this.nonce = nonce;
    }

    protected void setLength(int length)
    {
        this.length = length;
    }

    /**
     * Needs bytes to be set first. The first seven bytes, read as ASCII, must match signature.
     * Bytes 8 to 11 hold the type in little-endian order. Always returns 12, the offset where a
     * subclass continues; flags and nonce are left untouched.
     */
    public int parseHeader() throws HttpException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug(strings[10]);
            // The hex dump is built only when debug logging is on.
            logger.debug("\n" + HexDumper.dump(bytes));
        }
        int index = 0;

        if (!Util.fromByteAscii(7, bytes, index).equals(signature))
            throw new HttpException(strings[11]);

        // Skips eight bytes, not seven: the zero byte that encode writes after the signature
        // belongs to the header.
        index += 8;
        type = (int) Util.fromByteLittle(4, bytes, index);

        index += 4;

        return index;

    }

    /**
     * Throws away any earlier bytes and allocates exactly length bytes, so length must leave room
     * for the header. Writes signature, a zero byte and the four-byte type. Returns the offset
     * after them, where subclass fields start.
     */
    public int encode() throws IllegalArgumentException
    {
        bytes = new byte[length];
        int index = Util.toByteAscii(signature, bytes, 0);
        bytes[index++] = 0x00;
        return Util.toByteLittle(type, 4, bytes, index);
    }

    /**
     * TYPE_4 and any unlisted number fall to the default name.
     */
    public static String typeName(int t)
    {
        switch (t)
        {
            case TYPE_1:
                return strings[3];
            case TYPE_2:
                return strings[1];
            case TYPE_3:
                return strings[2];
            default:
                return strings[4];
        }
    }

    /**
     * Appends one name for each set bit, in ascending bit order. Bits without a constant, such as
     * bit 3 (value 8) or bit 10 (value 1024), add nothing. A mask of 0 gives an empty string.
     */
    public static String flagNames(long f)
    {
        StringBuffer sb = new StringBuffer();

        if ((f & FLAG_UNICODE) != 0)
            sb.append(strings[26]);

        if ((f & FLAG_OEM) != 0)
            sb.append(strings[21]);

        if ((f & FLAG_REQUEST_TARGET) != 0)
            sb.append(strings[18]);

        if ((f & FLAG_SIGN) != 0)
            sb.append(strings[22]);

        if ((f & FLAG_SEAL) != 0)
            sb.append(strings[20]);

        if ((f & FLAG_DATAGRAM) != 0)
            sb.append(strings[17]);

        if ((f & FLAG_LAN_MANAGER) != 0)
            sb.append(strings[15]);

        if ((f & FLAG_NTLM) != 0)
            sb.append(strings[32]);

        if ((f & FLAG_DOMAIN) != 0)
            sb.append(strings[16]);

        if ((f & FLAG_LOCAL_CALL) != 0)
            sb.append(strings[29]);

        if ((f & FLAG_ALWAYS_SIGN) != 0)
            sb.append(strings[27]);

        if ((f & FLAG_TARGET_TYPE_SERVER) != 0)
            sb.append(strings[34]);

        if ((f & FLAG_IDENTIFY) != 0)
            sb.append(strings[23]);

        if ((f & FLAG_NTLM2) != 0)
            sb.append(strings[25]);

        if ((f & FLAG_REQUEST_INIT_RESPONSE) != 0)
            sb.append(strings[13]);

        if ((f & FLAG_ACCEPT_RESPONSE) != 0)
            sb.append(strings[14]);

        if ((f & FLAG_NON_NT_SESSION_KEY) != 0)
            sb.append(strings[31]);

        if ((f & FLAG_TARGET_INFO) != 0)
            sb.append(strings[24]);

        if ((f & FLAG_BIT_21) != 0)
            sb.append(strings[19]);

        if ((f & FLAG_BIT_22) != 0)
            sb.append(strings[30]);

        if ((f & FLAG_BIT_23) != 0)
            sb.append(strings[12]);

        if ((f & FLAG_BIT_29) != 0)
            sb.append(strings[35]);

        if ((f & FLAG_BIT_30) != 0)
            sb.append(strings[28]);

        if ((f & (FLAG_BIT_31)) != 0)
            sb.append(strings[33]);

        return sb.toString();
    }

    /**
     * The first line holds the type name, length and flag names. After it comes a nonce dump if a
     * nonce is set, then whatever appendDetails adds, and finally a dump of bytes.
     */
    public String describe(int detail)
    {
        StringBuffer sb = new StringBuffer();

        sb.append(strings[9]);
        sb.append(typeName(type));
        sb.append(strings[8]);
        sb.append(Integer.toString(length));
        sb.append(strings[7]);
        sb.append(flagNames(flags));
        sb.append("\n");

        if (nonce != null)
        {
            sb.append(strings[5]);
            sb.append(HexDumper.dump(nonce));
        }

        // Tell the derived classes to append details
        appendDetails(sb);

        sb.append(strings[6]);
        sb.append(HexDumper.dump(bytes));

        return sb.toString();
    }

    /**
     * The base message adds nothing here, so describe goes straight from the nonce to the byte
     * dump.
     */
    public void appendDetails(StringBuffer sb)
    {
    }

    public void logDebug()
    {
        logger.debug(describe(0));
    }

    /**
     * Only a one-character string has its character XORed with 'K'. Longer strings pass through
     * unchanged.
     */
    private static char[] toCharArrayXor(String encodedString)
    {
        char[] chars = encodedString.toCharArray();
        if (chars.length == 1)
            chars[0] = (char) (chars[0] ^ 'K');
        return chars;
    }

    /**
     * Each character is XORed in place with a key chosen by its position modulo 5, cycling through
     * 16, 64, 86, 67, 75. For example, position 7 gives 7 % 5 = 2, so the key is 86. Every
     * remainder has a case, so the starting value 75 is always replaced.
     */
    private static String xorToString(char[] chars)
    {
        for (int i = 0, len = chars.length; len > i; i++)
        {
            int key = 75;

            switch (i % 5)
            {
            case 0:
                key = 16;
                break;
            case 1:
                key = 64;
                break;
            case 2:
                key = 86;
                break;
            case 3:
                key = 67;
                break;
            case 4:
                key = 75;
                break;
            }

            chars[i] = (char) (chars[i] ^ key);
        }

        return new String(chars).intern();
    }

    /**
     * Runs once when the class loads, before any method can read signature or strings.
     */
    static
    {
        signature = xorToString(toCharArrayXor(""));

        strings[0] = xorToString(toCharArrayXor(""));
        strings[1] = xorToString(toCharArrayXor(""));
        strings[2] = xorToString(toCharArrayXor(""));
        strings[3] = xorToString(toCharArrayXor(""));
        strings[4] = xorToString(toCharArrayXor(""));
        strings[5] = xorToString(toCharArrayXor(""));
        strings[6] = xorToString(toCharArrayXor(""));
        strings[7] = xorToString(toCharArrayXor(""));
        strings[8] = xorToString(toCharArrayXor(""));
        strings[9] = xorToString(toCharArrayXor(""));
        strings[10] = xorToString(toCharArrayXor(""));
        strings[11] = xorToString(toCharArrayXor(""));
        strings[12] = xorToString(toCharArrayXor(""));
        strings[13] = xorToString(toCharArrayXor(""));
        strings[14] = xorToString(toCharArrayXor(""));
        strings[15] = xorToString(toCharArrayXor(""));
        strings[16] = xorToString(toCharArrayXor(""));
        strings[17] = xorToString(toCharArrayXor(""));
        strings[18] = xorToString(toCharArrayXor(""));
        strings[19] = xorToString(toCharArrayXor(""));
        strings[20] = xorToString(toCharArrayXor(""));
        strings[21] = xorToString(toCharArrayXor(""));
        strings[22] = xorToString(toCharArrayXor(""));
        strings[23] = xorToString(toCharArrayXor(""));
        strings[24] = xorToString(toCharArrayXor(""));
        strings[25] = xorToString(toCharArrayXor(""));
        strings[26] = xorToString(toCharArrayXor(""));
        strings[27] = xorToString(toCharArrayXor(""));
        strings[28] = xorToString(toCharArrayXor(""));
        strings[29] = xorToString(toCharArrayXor(""));
        strings[30] = xorToString(toCharArrayXor(""));
        strings[31] = xorToString(toCharArrayXor(""));
        strings[32] = xorToString(toCharArrayXor(""));
        strings[33] = xorToString(toCharArrayXor(""));
        strings[34] = xorToString(toCharArrayXor(""));
        strings[35] = xorToString(toCharArrayXor(""));
    }
}
