/*
 * Checks the response body streams: ContentLengthInputStream stops at the declared length and
 * fails if the input ends early, and ChunkedOutputStream writes nothing for an empty write.
 */
package com.valtano.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.junit.jupiter.api.Test;

import com.valtano.util.InputBuffer;

class ResponseStreamsTest {

    @Test
    void aContentLengthBodyEndsAtItsLengthAndFailsWhenCutShort() throws IOException {
        HttpRequestConnection request = new HttpRequestConnection(new URL("http://localhost/"));
        InputBuffer in = new InputBuffer(new ByteArrayInputStream("hello world".getBytes()), 4);
        // A length of 5 over a 4-byte buffer means the stream must read across a refill and stop
        // partway through the second.
        InputStream body = new ContentLengthInputStream(in, request, 5, false);
        assertEquals("hello", new String(body.readAllBytes()));
        assertEquals(-1, body.read());
        // The byte after the body is left unread for whatever comes next.
        assertEquals(' ', in.read());

        InputStream cut = new ContentLengthInputStream(
                new InputBuffer(new ByteArrayInputStream("hel".getBytes()), 4), request, 5, false);
        // Three bytes where five were declared ends in an IOException, not a short read.
        assertThrows(IOException.class, cut::readAllBytes);
    }

    @Test
    void anEmptyWriteSendsNoChunk() throws IOException {
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        new ChunkedOutputStream(sent, new HttpRequestConnection(new URL("http://localhost/")), false)
                .write(new byte[0]);
        assertEquals(0, sent.size());
    }
}
