/*
 * Provides small String search and replace helpers that work on plain text, without regular
 * expressions.
 */
package com.valtano.util;

/**
 * String helpers.
 */
public class Strings
{
    /**
     * Replaces each occurrence of from in text by to; an empty from leaves
     * the text as it is.
     */
    public static String replace(String text, String from, String to)
    {
        // indexOf with an empty string matches at start every time, so without this return the
        // loop below would never advance.
        if (from.length() == 0)
            return text;
        StringBuffer result = new StringBuffer(text.length());
        int start = 0;
        int found;
        // Matches do not overlap, and scanning resumes after each replacement: replace("aaa",
        // "aa", "b") gives "ba".
        while ((found = text.indexOf(from, start)) >= 0) {
            result.append(text, start, found).append(to);
            start = found + from.length();
        }
        return result.append(text.substring(start)).toString();
    }

    /**
     * Returns the index of the first character of text that is one of chars,
     * or -1.
     */
    public static int indexOfAny(String text, char[] chars)
    {
        // Text order wins over chars order: indexOfAny("xab", {'b', 'a'}) returns 1; an empty
        // chars array gives -1.
        for (int i = 0; i < text.length(); i++) {
            for (int j = 0; j < chars.length; j++) {
                if (text.charAt(i) == chars[j])
                    return i;
            }
        }
        return -1;
    }
}
