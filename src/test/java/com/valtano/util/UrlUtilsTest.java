/*
 * Checks UrlUtils percent-encoding of queries, paths and whole URLs, along with UrlCodecUtil's
 * lower-level encode and decode. It also covers errors reported through CodedIOException and the
 * extraction of scheme and host.
 */
package com.valtano.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class UrlUtilsTest {

    /**
     * Mixes reserved characters, a literal percent sign, a two-byte UTF-8 character and a
     * three-byte one, so each escaping rule is hit.
     */
    private static final String TEXT = "a b/c?d=e&f%g\u00e9\u20ac";

    @Test
    void encodesQueryAndPathAndDecodesThemBack() throws Exception {
        String query = UrlUtils.encodeQuery(TEXT);
        // Query encoding keeps slash, ?, = and & but escapes space and %. Non-ASCII chars become
        // one %XX per UTF-8 byte: two for é and three for €.
        assertEquals("a%20b/c?d=e&f%25g%C3%A9%E2%82%AC", query);
        assertEquals(TEXT, UrlUtils.decodeBytes(query));

        String path = UrlUtils.encodePath(TEXT);
        // Path encoding differs from query encoding only in escaping ? as %3F.
        assertEquals("a%20b/c%3Fd=e&f%25g%C3%A9%E2%82%AC", path);
        assertEquals(TEXT, UrlUtils.decodeBytes(path));
        assertEquals(TEXT, UrlUtils.decodeUrl(query));
    }

    @Test
    void encodesThePathAndTheQueryOfAUrlEachWithItsOwnSet() throws Exception {
        // The path part before the first ? gets its space escaped. In the query part the angle
        // brackets are escaped while = and the second ? stay.
        assertEquals("/a%20b?x=%3Cy%3E?", UrlUtils.encodeUrl("/a b?x=<y>?"));
    }

    @Test
    void codecEncodesEveryByteOutsideTheGivenSet() throws Exception {
        char[] encoded = UrlCodecUtil.encode("a b", UrlUtils.defaultEncodeSet, "UTF-8");
        // Even the letters come out escaped, so a, b and space all fall outside defaultEncodeSet.
        assertEquals("%61%20%62", new String(encoded));
        assertEquals("a b", UrlCodecUtil.decode(encoded, "UTF-8"));
    }

    @Test
    void refusesABrokenEscapeAndAnUnknownCharset() {
        // A truncated escape and an escape with non-hex digits are both refused.
        assertThrows(CodedIOException.class, () -> UrlCodecUtil.decode("%4".toCharArray(), "UTF-8"));
        assertThrows(CodedIOException.class, () -> UrlCodecUtil.decode("%zz".toCharArray(), "UTF-8"));
        CodedIOException e = assertThrows(CodedIOException.class,
                () -> UrlUtils.encodeQueryWithCharset("a", "no-such-charset"));
        // An unknown charset is reported with the UNSUPPORTED_ENCODING reason code.
        assertEquals(CodedIOException.UNSUPPORTED_ENCODING, e.getReasonCode());
    }

    @Test
    void schemeIsWhatStandsBeforeTheFirstColon() {
        assertEquals("http", UrlUtils.getScheme("http://host:80/p"));
        // Input without a colon has no scheme and gives null, while an empty input is expected to
        // give an empty string instead.
        assertNull(UrlUtils.getScheme("no-scheme"));
        assertEquals("", UrlUtils.getScheme(""));
    }

    @Test
    void hostOfNoUrlIsNull() {
        assertNull(UrlUtils.getHost(null));
    }
}
