/*
 * Checks that BufferingOutputStream holds writes in a buffer of fixed size and calls its
 * beforeFlush hook before passing bytes to the target. It also checks that whatever is still
 * buffered goes out on flush and on close.
 */
package com.valtano.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.junit.jupiter.api.Test;

class BufferingOutputStreamTest {

    @Test
    void callsItsHookBeforeAFullBufferIsWrittenOn() throws IOException {
        ByteArrayOutputStream target = new ByteArrayOutputStream();
        StringBuilder events = new StringBuilder();
        BufferingOutputStream out = new BufferingOutputStream(target, 4) {
            protected void beforeFlush() {
                // Records the target's size at each call, which shows whether the hook ran before
                // or after bytes reached the target.
                events.append("hook at ").append(target.size()).append(';');
            }
        };
        out.write("abc".getBytes());
        assertEquals("", events.toString());
        // 3 buffered bytes plus 2 more exceed the capacity of 4. The hook therefore fires while
        // the target is still empty, then abc is written out and de stays buffered.
        out.write("de".getBytes());
        assertEquals("hook at 0;", events.toString());
        assertEquals("abc", target.toString());
        // Six bytes exceed the whole buffer, so the buffered de goes out first and longer follows,
        // leaving nothing buffered.
        out.write("longer".getBytes());
        assertEquals("abcdelonger", target.toString());
        // z fits in the buffer, so only the flush moves it to the target.
        out.write("z".getBytes());
        out.flush();
        assertEquals("abcdelongerz", target.toString());
    }

    @Test
    void closeWritesTheBufferedBytesAndClosesTheTarget() throws IOException {
        boolean[] closed = new boolean[1];
        ByteArrayOutputStream target = new ByteArrayOutputStream() {
            public void close() {
                closed[0] = true;
            }
        };
        BufferingOutputStream out = new BufferingOutputStream(target, 4);
        out.write("ab".getBytes());
        // close must both write the two buffered bytes and close the target; the overridden close
        // records the second part.
        out.close();
        assertEquals("ab", target.toString());
        assertTrue(closed[0]);
    }
}
