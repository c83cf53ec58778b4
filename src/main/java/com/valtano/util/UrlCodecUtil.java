/*
 * Exposes UrlEncoder's encodeUrl and decodeUrl as static calls and adds plain string helpers. One
 * helper checks that a char array is well-formed percent-encoded text, and the others replace
 * characters one for one. The constructor is protected, so instances come only from subclasses.
 */
package com.valtano.util;

import java.util.BitSet;

public class UrlCodecUtil
    extends UrlEncoder
{

    protected UrlCodecUtil()
    {
    }

    public static char[] encode(String s, BitSet bitset, String encoding)
        throws CodedIOException
    {
        return UrlEncoder.encodeUrl(s, bitset, encoding);
    }

    public static String decode(char[] s, String encoding)
        throws CodedIOException
    {
        return UrlEncoder.decodeUrl(s, encoding);
    }

    public static boolean isValidEncoding(char[] d)
    {
        int i = 0; // index of current char
        int j = d.length; // length of char arr
        char c; // the character we're looking at

        while (i < j)
        {
            c = d[i++];
            // Chars above '\200' (128) are rejected; 128 itself and everything below it pass this
            // test.
            if (c > '\200')
            { // non ascii char
                return false;
            }
            else if (c == '%')
            { // escaped?
                // Each '%' must be followed by two hex digits: "%2F" passes, while "%2G" and a
                // trailing "%4" fail.
                if ((i >= j) || (Character.digit(d[i++], 16) == -1)
                    || (i >= j) || (Character.digit(d[i++], 16) == -1))
                {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Replaces each character of oldch by the character of newch at the
     * same position
     */
    public static String replaceChars(String s, char oldch[], char newch[])
    {
        // Pairs are applied from last to first, so with oldch {'a','b'} and newch {'b','c'}, "ab"
        // first becomes "ac" and then "bc". newch must be at least as long as oldch.
        for (int x = oldch.length - 1; x >= 0; x--) {
          s = replaceChar(s, oldch[x], newch[x]);
        }
        return s.toString();
    }

    /**
     * Replaces one character by another
     */
    public static String replaceChar(String s, char oldch, char newch)
    {
        int i = 0;
        StringBuffer ret = new StringBuffer(s.length());
        do
        {
            // Example: "a.b.c" with '.' and '/' appends "a/" and then "b/" on the first two passes
            // and the remaining "c" on the third.
            i = s.indexOf(oldch);
            if (i >= 0)
            {
                ret.append(s.substring(0, i));
                ret.append(newch);
                s = s.substring(i + 1);
            }
            else
            {
                ret.append(s);
            }
        }
        while (i >= 0);
        return ret.toString();
    }

}
