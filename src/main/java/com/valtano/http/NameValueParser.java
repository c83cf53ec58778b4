package com.valtano.http;

import java.util.ArrayList;
import java.util.List;

/**
 * Parser of name-value pairs.
 */
public class NameValueParser {
    private char[] chars = null;
    private int pos = 0;
    private int limit = 0;
    private int tokenStart = 0;
    private int tokenEnd = 0;

    /**
     * Flag indicating whether there are more characters to be parsed.
     * 
     * @return true if there are more characters, otherwise false
     */
    private boolean hasMore() {
        return pos < limit;
    }

    private String readToken(boolean unquote) {
        // Trim leading and trailing whitespace.
        while (tokenStart < tokenEnd
                && Character.isWhitespace(chars[tokenStart])) {
            ++tokenStart;
        }
        while (tokenEnd > tokenStart
                && Character.isWhitespace(chars[tokenEnd - 1])) {
            --tokenEnd;
        }

        // Unwrap quoted values.
        if (unquote && tokenEnd - tokenStart >= 2) {
            if (chars[tokenStart] == '\"'
                    && chars[tokenEnd - 1] == '\"') {
                ++tokenStart;
                --tokenEnd;
            }
        }

        String result = null;
        if (tokenEnd >= tokenStart) {
            result = new String(chars, tokenStart, tokenEnd - tokenStart);
        }

        return result;
    }

    private boolean contains(char ch, char[] delimiters) {
        boolean result = false;
        for (int i = 0; i < delimiters.length; i++) {
            if (ch == delimiters[i]) {
                result = true;
                break;
            }
        }
        return result;
    }

    private String readName(char[] delimiters) {
        tokenStart = pos;
        tokenEnd = pos;
        while (hasMore()) {
            if (contains(chars[pos], delimiters)) {
                break;
            } else {
                ++tokenEnd;
                ++pos;
            }
        }
        return readToken(false);
    }

    private String readValue(char[] delimiters) {
        tokenStart = pos;
        tokenEnd = pos;
        boolean inQuotes = false;
        boolean escaped = false;
        while (hasMore()) {
            char ch = chars[pos];
            if (inQuotes || !contains(ch, delimiters)) {
                if (!escaped && ch == '"') {
                    inQuotes = !inQuotes;
                }
                escaped = !escaped && ch == '\\';
                ++tokenEnd;
                ++pos;

            } else {
                break;
            }
        }

        return readToken(true);
    }

    /**
     * Return a list of parsed name-value pairs. Each NameValuePair will have
     * trimmed whitespace and an unwrapped value (if surrounded by quotes).
     * 
     * Quoted values are allowed to contain the separator.
     * 
     * @param string
     *            the string to be parsed. If <tt>null</tt>, returns an empty
     *            list of parameters.
     * @param separator
     *            name-value pair separator
     * @return a list of parsed name-value pairs in the order they appeared in
     *         the string
     */
    public List parse(final String string, char separator) {
        if (string == null) {
            return new ArrayList();
        }
        return parse(string.toCharArray(), separator);
    }

    /**
     * Return a list of parsed name-value pairs. Each NameValuePair will have
     * trimmed whitespace and an unwrapped value (if surrounded by quotes).
     * 
     * Quoted values are allowed to contain the separator.
     * 
     * @param chars
     *            the characters to be parsed. If <tt>null</tt>, returns an
     *            empty list of parameters.
     * @param separator
     *            name-value pair separator
     * @return a list of parsed name-value pairs in the order they appeared in
     *         the characters
     */
    public List parse(final char[] chars, char separator) {
        if (chars == null) {
            return new ArrayList();
        }
        return parse(chars, 0, chars.length, separator);
    }

    /**
     * Return a list of parsed name-value pairs. Each NameValuePair will have
     * trimmed whitespace and an unwrapped value (if surrounded by quotes).
     * 
     * @param string
     *            the characters to be parsed. If <tt>null</tt>, returns an
     *            empty list of parameters.
     * @param start
     *            the index where parsing starts
     * @param end
     *            the index where parsing stops
     * @param separator
     *            name-value pair separator
     * @return a list of parsed name-value pairs in the order they appeared in
     *         the characters
     */
    public List parse(final char[] string, int start, int end, char separator) {
        if (string == null) {
            return new ArrayList();
        }
        List result = new ArrayList();
        this.chars = string;
        this.pos = start;
        this.limit = end;

        String name = null;
        String value = null;
        while (hasMore()) {
            name = readName(new char[] { '=', separator });
            value = null;
            if (hasMore()) {
                if (chars[pos] == '=') {
                    pos++; // skip '='
                    value = readValue(new char[] { separator });
                }
                if (hasMore()) {
                    if (chars[pos] == separator) {
                        pos++; // skip separator
                    }
                }
            }
            if (name != null) {
                if (!name.equals("") || value != null) {
                    result.add(new NameValuePair(name, value));
                }
            }
        }
        return result;
    }
}
