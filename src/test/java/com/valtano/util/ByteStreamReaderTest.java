/*
 * Checks that ByteStreamReader turns each input byte into the char of the same value, with no
 * charset decoding.
 */
package com.valtano.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.junit.jupiter.api.Test;

class ByteStreamReaderTest {

    @Test
    void readsEachByteAsOneCharacterUntilTheEnd() throws IOException {
        ByteStreamReader reader = new ByteStreamReader(new ByteArrayInputStream(new byte[] {'a', (byte) 0xe9, 'b'}));
        char[] buffer = new char[5];
        // Four chars are requested at offset 1 but the stream holds only three, so read returns 3
        // and the byte 0xe9 becomes U+00E9. The next read returns -1 once the stream is exhausted.
        assertEquals(3, reader.read(buffer, 1, 4));
        assertEquals("a\u00e9b", new String(buffer, 1, 3));
        assertEquals(-1, reader.read(buffer, 0, 5));
    }
}
