/*
 * Supplies URL stream handlers to the JVM for two protocol names stored in labels: the first maps
 * to com.valtano.http.Handler and the second to com.valtano.https.Handler. Matching ignores case,
 * and each call builds a new handler instance.
 */
package com.valtano.http;

import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

public class ProtocolHandlerFactory implements URLStreamHandlerFactory {
    /**
     * Filled in during class initialization, so both protocol names are ready before
     * createURLStreamHandler can run.
     */
    private static String[] labels = {
            _decode(_getChars("")),
            _decode(_getChars("")) };

    public URLStreamHandler createURLStreamHandler(String protocol) {
        if (protocol.equalsIgnoreCase(labels[0])) {
            return new com.valtano.http.Handler();
        } else if (protocol.equalsIgnoreCase(labels[1])) {
            return new com.valtano.https.Handler();
        }
        // Returning null tells the URL machinery that this factory has no handler for the
        // protocol, so it falls back to its default lookup.
        return null;
    }

    private static char[] _getChars(final String text) {
        final char[] chars = text.toCharArray();

        // Short texts get an extra XOR on the first character
        if (chars.length == 1) {
            chars[0] ^= 50;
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
                    _key = 65;
                    break;
                case 1:
                    _key = 85;
                    break;
                case 2:
                    _key = 96;
                    break;
                case 3:
                    _key = 17;
                    break;
                default:
                    _key = 50;
                    break;
            }
            chars[_i] = (char)(_next ^ _key);
        }
        return new String(chars).intern();
    }
};
