/*
 * Exercises HttpHeaders parsing of a response header block from an InputBuffer into an
 * HttpRequestConnection, which keeps the Content-Length and Connection values it needs. It also
 * covers writing headers back out, removing them, and deciding whether a body follows. Header
 * element and name/value parsing are checked on their own strings.
 */
package com.valtano.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.valtano.util.InputBuffer;
import com.valtano.util.Util;

class HeaderParsingTest {

    private static InputBuffer input(String text) {
        // An 8-byte buffer makes most headers span several refills.
        return new InputBuffer(new ByteArrayInputStream(text.getBytes()), 8);
    }

    @Test
    void responseHeadersReachTheRequestAndTheBodyIsLeft() throws IOException {
        HttpRequestConnection request = new HttpRequestConnection(new URL("http://localhost/"));
        // The Content-Length value loses its surrounding spaces. The folded line joins its
        // continuation with one space, and the lower-case "connection" is still recognised.
        // Parsing stops at the blank line, so the next byte read is the body's 'h'.
        InputBuffer in = input("Content-Length:  5 \r\nX-Folded: a\r\n  b\r\nconnection: close\r\n\r\nhello");
        request.headerParser.parse(in, request);
        assertEquals("5", Util.bytesToString(request.contentLengthValue, request.contentLengthLen));
        assertEquals("close", Util.bytesToString(request.connectionValue, request.connectionLen));
        assertEquals("a b", Util.bytesToString(request.headerParser.values[1], request.headerParser.valueLengths[1]));
        assertEquals('h', in.read());

        // A CR not followed by LF is a protocol error.
        assertThrows(HttpException.class, () -> request.headerParser.parse(input("A: b\rC: d\r\n\r\n"), request));
        // Input that ends before the blank line fails as an I/O error instead.
        assertThrows(IOException.class, () -> request.headerParser.parse(input("A: b"), request));
    }

    @Test
    void parsedHeadersWriteTheirLengthsAndRemovedOnesAreLeftOut() throws IOException {
        HttpRequestConnection request = new HttpRequestConnection(new URL("http://localhost/"));
        HttpHeaders headers = request.headerParser;
        headers.parse(input("A: b\r\nC: d\r\n\r\n"), request);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        headers.writeTo(out);
        // Each header is written as "name: value" with CRLF, without the final blank line.
        assertEquals("A: b\r\nC: d\r\n", out.toString());

        // Removal matches the name without regard to case, so "a" removes "A".
        headers.remove("a");
        assertEquals(Map.of("C", List.of("d")), headers.getMap());
        assertFalse(headers.toString().contains("b"), headers.toString());
    }

    @Test
    void theResponseHasNoBodyWhenTheLengthIsZeroOrTheStatusSaysSo() throws IOException {
        HttpRequestConnection request = new HttpRequestConnection(new URL("http://localhost/"));
        request.statusCode = 204;
        // A 204 status means no body whatever the headers say.
        request.determineNoBody();
        assertTrue(request.noBody);

        request.statusCode = 200;
        // noBody is cleared so that this check starts over rather than inheriting the 204 result.
        request.noBody = false;
        request.contentLengthValue = "0".getBytes();
        request.contentLengthLen = 1;
        request.determineNoBody();
        assertTrue(request.noBody);

        // The length count stays 1, so the value "x" is read and rejected as not a number.
        request.contentLengthValue = "x".getBytes();
        assertThrows(HttpException.class, request::determineNoBody);
    }

    @Test
    void headerElementsSplitAtCommasOutsideQuotes() {
        // The comma inside quotes does not split elements, and the parameter is found by name
        // without regard to case. An element with no "=" has a null value.
        HeaderElement[] elements = HeaderElement.parseElements("a=1; b=\"x, y\", c");
        assertEquals(2, elements.length);
        assertEquals("a", elements[0].getName());
        assertEquals("1", elements[0].getValue());
        assertEquals("x, y", elements[0].getParameterByName("B").getValue());
        assertEquals("c", elements[1].getName());
        assertNull(elements[1].getValue());
    }

    @Test
    void theParserReadsPairsAndQuotedValues() {
        List pairs = new NameValueParser().parse("a=1; b=\"x;y\"; c", ';');
        // The quoted semicolon stays inside the value and the quotes are dropped. A name with no
        // value prints alone.
        assertEquals("[a=1, b=x;y, c]", pairs.toString());
    }
}
