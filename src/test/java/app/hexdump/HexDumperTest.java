/*
 * Checks that HexDumper.dumpPairs takes name and pattern pairs and prints each pattern's compiled
 * instructions, as built by the Apache regexp RECompiler, as four hex digits apiece. It also
 * checks that a pattern that does not compile is reported and the pairs after it are still dumped.
 */
package app.hexdump;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.apache.regexp.RECompiler;
import org.junit.jupiter.api.Test;

class HexDumperTest {

    private static String dump(String... args) {
        PrintStream saved = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Output is captured by swapping System.out with an auto-flushing stream. The finally
        // block restores it, so a failing dump cannot leave later tests writing into this buffer.
        System.setOut(new PrintStream(out, true));
        try {
            HexDumper.dumpPairs(args);
        } finally {
            System.setOut(saved);
        }
        return out.toString();
    }

    @Test
    void printsEachCompiledInstructionAsFourHexDigits() throws Exception {
        char[] instructions = new RECompiler().compile("[0-9]+").getInstructions();
        StringBuilder hex = new StringBuilder();
        // The expected text is built the same way, so every instruction char adds exactly four
        // digits. For example, char 0x2a becomes "002a".
        for (char c : instructions)
            hex.append(String.format("%04x", (int) c));

        String printed = dump("digits", "[0-9]+");

        assertTrue(printed.contains(hex.toString()), printed);
    }

    @Test
    void reportsABadPatternAndGoesOnToTheNextPair() {
        String printed = dump("bad", "a(", "word", "ab");

        assertTrue(printed.contains("RESyntaxException"), printed);
        assertTrue(printed.contains("word"), printed);
        // No "Exception" appears after the first "word", which confines the error to the bad pair.
        assertEquals(-1, printed.indexOf("Exception", printed.indexOf("word")));
    }
}
