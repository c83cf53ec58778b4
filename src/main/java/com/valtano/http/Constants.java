/*
 * Holds one shared string constant, built once when the class initializes by passing a literal
 * through _getChars and _decode.
 */
package com.valtano.http;

/**
 * A helper class to contain common constants.
 */
public class Constants {
    /**
     * A static field initializer may call static methods declared later in the class, so the
     * helpers below are usable here.
     */
    public final static String constant = _decode(_getChars(""));

    private static char[] _getChars(final String text) {
        final char[] chars = text.toCharArray();

        // Short texts get an extra XOR on the first character
        if (chars.length == 1) {
            chars[0] ^= 109;
        }

        return chars;
    }

    /**
     * XORs each character in place with one of five keys chosen by the character's index modulo 5,
     * then interns the result so that equal values share one String instance.
     */
    private static String _decode(final char[] chars) {
        final int _length = chars.length;
        for (int _i = 0; _i < _length; _i++) {
            final char _next = chars[_i];
            final int _key;
            switch (_i % 5) {
                case 0:
                    _key = 3;
                    break;
                case 1:
                    _key = 64;
                    break;
                case 2:
                    _key = 33;
                    break;
                case 3:
                    _key = 77;
                    break;
                default:
                    _key = 109;
                    break;
            }
            chars[_i] = (char)(_next ^ _key);
        }
        return new String(chars).intern();
    }
}; // class Constants
