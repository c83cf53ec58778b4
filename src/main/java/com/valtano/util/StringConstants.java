/*
 * Exposes one constant, VALUE, which is computed during class initialization. A literal goes
 * through xorPrepare and then xorDecrypt, which XOR its characters with keys chosen by position
 * and intern the result.
 */
package com.valtano.util;

public class StringConstants
{
    public static final String VALUE = xorDecrypt(xorPrepare(""));

    /*
     * Decode obfuscated strings
     */
    private static char[] xorPrepare(String s)
    {
        // A one-character input is XORed with 109 before the position cycle is applied. Longer
        // inputs are left as they are.
        char[] chars = s.toCharArray();
        if (chars.length == 1)
        {
            chars[0] ^= 109;
        }
        return chars;
    }

    private static String xorDecrypt(char[] chars)
    {
        // Characters are changed in place. The key repeats every five positions, so index 5 reuses
        // the key of index 0.
        for (int i = 0, n = chars.length; i < n; i++)
        {
            int magic;

            switch (i % 5)
            {
                case 0:
                    {
                        magic = 20;
                        break;
                    }

                case 1:
                    {
                        magic = 27;
                        break;
                    }

                case 2:
                    {
                        magic = 39;
                        break;
                    }

                case 3:
                    {
                        magic = 18;
                        break;
                    }

                default:
                    {
                        magic = 109;
                    }
            }

            chars[i] ^= magic;
        }

        return new String(chars).intern();
    }
}
