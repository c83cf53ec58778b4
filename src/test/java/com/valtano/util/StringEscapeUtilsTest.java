/*
 * Checks Java and JavaScript string escaping and that unescaping reverses it.
 */
package com.valtano.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class StringEscapeUtilsTest {

    @Test
    void escapesAndUnescapesJavaText() {
        String text = "say \"hi\"\n\tc:\\dir it's a/b";
        String escaped = StringEscapeUtils.escapeJava(text);
        // Quotes, newline, tab and backslash are escaped, while the apostrophe and the forward
        // slash pass through unchanged in Java mode.
        assertEquals("say \\\"hi\\\"\\n\\tc:\\\\dir it's a/b", escaped);
        assertEquals(text, StringEscapeUtils.unescapeJava(escaped));
    }

    @Test
    void javaScriptAlsoEscapesTheSingleQuote() {
        assertEquals("it\\'s", StringEscapeUtils.escapeJavaScript("it's"));
    }

    @Test
    void unescapesUnicodeAndATrailingBackslash() {
        // A Unicode escape is decoded, while a backslash with nothing after it is kept as a
        // literal backslash.
        assertEquals("\u00e9x\\", StringEscapeUtils.unescapeJava("\\u00e9x\\"));
    }
}
