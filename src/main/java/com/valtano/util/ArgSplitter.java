/*
 * Breaks a command-file line into arguments at unquoted white space, with double quotes grouping
 * blanks into a single word.
 */
package com.valtano.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits one line of a command file into its arguments.
 */
public class ArgSplitter
{
    /**
     * Returns the words of the line; a double-quoted word may hold blanks.
     */
    public static String[] split(String line)
    {
        List words = new ArrayList();
        StringBuffer word = null;
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            // A quote only toggles the mode and is never kept, but it still starts a word; so ""
            // yields an empty argument and a"b c"d yields ab cd.
            if (c == '"') {
                quoted = !quoted;
                if (word == null)
                    word = new StringBuffer();
            } else if (Character.isWhitespace(c) && !quoted) {
                if (word != null)
                    words.add(word.toString());
                word = null;
            } else {
                if (word == null)
                    word = new StringBuffer();
                word.append(c);
            }
        }
        // Keeps the last word, also when a quote is left open to the end of the line.
        if (word != null)
            words.add(word.toString());
        return (String[]) words.toArray(new String[words.size()]);
    }
}
