/*
 * Writes a NameValuePair as its name followed, when the value is non-null, by the value, with each
 * double quote and backslash preceded by a backslash. format and appendNameValue use the
 * instance's alwaysUseQuotes setting, while the static appendValue takes the flag as an argument.
 * With the flag on, the value is always wrapped in quotes. With it off, quotes are added only when
 * some character counts as a separator.
 */
package com.valtano.http;

/**
 * Formatter for a Name-Value pair.
 */
public class NameValueFormatter {
    /**
     * An empty array of characters.
     */
    private static final char[] emptyChars = new char[] {};

    /**
     * Characters which should be escaped or unescaped using backslash
     */
    private static final char[] escapedChars = new char[] { '"', '\\' };

    /**
     * Starts as true, so a new formatter quotes every value until setAlwaysUseQuotes(false) is
     * called.
     */
    private boolean alwaysUseQuotes = true;

    private static boolean contains(char[] chars, char ch) {
        boolean result = false;
        for (int i = 0; i < chars.length; i++) {
            if (ch == chars[i]) {
                result = true;
                break;
            }
        }
        return result;
    }

    private static boolean needsEscape(char ch) {
        return contains(escapedChars, ch);
    }

    private static boolean isSeparator(char ch) {
        return contains(emptyChars, ch);
    }

    /** Get if always use quotes in formatting? */
    public boolean isAlwaysUseQuotes() {
        return alwaysUseQuotes;
    }

    /** Set if always use quotes in formatting? */
    public void setAlwaysUseQuotes(boolean alwaysUseQuotes) {
        this.alwaysUseQuotes = alwaysUseQuotes;
    }

    /**
     * Both arguments are checked for null before anything is appended, so a rejected call leaves
     * the buffer unchanged. For example, with quoting on, the value a"b is written as "a\"b" and
     * an empty value is written as two quote characters.
     */
    public static void appendValue(final StringBuffer buffer, String value,
            boolean alwaysUseQuotes) {
        if (buffer == null) {
            throw new IllegalArgumentException(labels[1]);
        }
        if (value == null) {
            throw new IllegalArgumentException(labels[2]);
        }

        if (alwaysUseQuotes) {
            // Append the value.
            buffer.append('"');
            for (int i = 0; i < value.length(); i++) {
                char ch = value.charAt(i);
                if (needsEscape(ch)) {
                    buffer.append('\\');
                }
                buffer.append(ch);
            }
            buffer.append('"');
        } else {
            // Records where the value starts, so that an opening quote can be inserted there after
            // the loop, once it is known whether any character needed quoting.
            int valPos = buffer.length();
            boolean needQuotes = false;
            for (int i = 0; i < value.length(); i++) {
                char ch = value.charAt(i);

                if (isSeparator(ch)) {
                    needQuotes = true;
                }

                if (needsEscape(ch)) {
                    buffer.append('\\');
                }
                buffer.append(ch);
            }
            if (needQuotes) {
                // Surround the value with quotes
                buffer.insert(valPos, '\"');
                buffer.append('\"');
            }
        }
    }

    public void appendNameValue(final StringBuffer buffer,
            final NameValuePair nvp) {
        // Only buffer and nvp are checked here. A null value is allowed and skips the value part,
        // while a null name is appended by StringBuffer as the text null.
        if (buffer == null) {
            throw new IllegalArgumentException(labels[1]);
        }
        if (nvp == null) {
            throw new IllegalArgumentException(labels[0]);
        }

        // Append the name.
        buffer.append(nvp.getName());

        // Append the value, if there is one.
        String value = nvp.getValue();
        if (value != null) {
            buffer.append("");
            appendValue(buffer, value, alwaysUseQuotes);
        }
    }

    /**
     * Builds the text in a fresh buffer, so the result holds only this pair; the
     * IllegalArgumentException for a null pair propagates to the caller.
     */
    public String format(final NameValuePair nvp) {
        StringBuffer buffer = new StringBuffer();
        appendNameValue(buffer, nvp);
        return buffer.toString();
    }

    private static char[] _getChars(final String text) {
        final char[] chars = text.toCharArray();

        // Short texts get an extra XOR on the first character
        if (chars.length == 1) {
            chars[0] ^= 24;
        }

        return chars;
    }

    private static String _decode(final char[] chars) {
        final int _length = chars.length;
        for (int _i = 0; _i < _length; _i++) {
            final char _next = chars[_i];
            final int _key;
            switch (_i % 5) {
                case 0:
                    _key = 119;
                    break;
                case 1:
                    _key = 96;
                    break;
                case 2:
                    _key = 88;
                    break;
                case 3:
                    _key = 110;
                    break;
                default:
                    _key = 24;
                    break;
            }
            chars[_i] = (char)(_next ^ _key);
        }
        return new String(chars).intern();
    }

    private static String[] labels = {
            _decode(_getChars("")),
            _decode(_getChars("")),
            _decode(_getChars("")) };

}; // class NameValueFormatter
