/*
 * Takes command-line arguments as name and pattern pairs, compiles each pattern with the Apache
 * Regexp compiler, and prints its instruction array as four-digit hex words in groups of seven,
 * wrapped in text taken from the strings table by index. main passes every argument to dumpPairs.
 * The table is built once when the class loads, through prepare and then decrypt. A pattern that
 * fails prints a message, and the loop goes on to the next pair.
 */
package app.hexdump;

import org.apache.regexp.RECompiler;
import org.apache.regexp.REProgram;
import org.apache.regexp.RESyntaxException;

/**
 * Compiles regular expressions and prints the hex representation of their
 * instructions.
 */
public class HexDumper {

    /**
     * Holds seventeen entries, so dumpPairs may use indexes 0 through 16.
     */
    private static String[] strings = { decrypt(prepare("")),
                                        decrypt(prepare("")),
                                        decrypt(prepare("")),
                                        decrypt(prepare("")),
                                        decrypt(prepare("")),
                                        decrypt(prepare("")),
                                        decrypt(prepare("")),
                                        decrypt(prepare("")),
                                        decrypt(prepare("")),
                                        decrypt(prepare("")),
                                        decrypt(prepare("")),
                                        decrypt(prepare("")),
                                        decrypt(prepare("")),
                                        decrypt(prepare("")),
                                        decrypt(prepare("")),
                                        decrypt(prepare("")),
                                        decrypt(prepare("")),
                                    };

    public static void main(String[] args) {
        dumpPairs(args);
    }

    // Compile and print each pattern in turn.
    // Arguments come in (<name> <source>) pairs.
    public static void dumpPairs(String[] args) {
        // The same compiler is reused for every pair.
        RECompiler compiler = new RECompiler();

        // Check arguments are (<name> <source>) pairs
        if (args.length <= 0 || args.length % 2 != 0) {
            System.out.println(strings[6]);
            System.exit(0);
        }

        // For each pair (<name> <source>):
        for (int argi = 0; argi < args.length; argi+=2) {
            try {
                String name = args[argi], pattern = args[argi + 1];
                String dump = name + strings[0];

                System.out.print(strings[2] + pattern + strings[5] + strings[16] + dump + strings[15]);
                // A bad pattern throws RESyntaxException here, but the header from the print above
                // has already been output.
                REProgram code = compiler.compile(pattern);
                char[] instrs = code.getInstructions();

                // Print instructions as zero-padded hex, n per line
                for (int i = 0; i < instrs.length; ++i) {
                    int n = 7;
                    // strings[8] is printed before indexes 0, 7, 14 and so on.
                    if (i % n == 0) System.out.print(strings[8]);
                    // A char is unsigned from 0 to 0xFFFF, so this gives one to four digits, and
                    // the loop pads 0x1f to "001f".
                    String val = Integer.toHexString(instrs[i]);
                    while (val.length() < 4) val = "0" + val;
                    System.out.print(strings[11] + val + strings[13]);
                }
                System.out.println(strings[7]);

                System.out.println(strings[3] + name + strings[14] +
                                   dump + strings[4]);

            }
            catch (RESyntaxException e) {
                System.out.println(strings[10] + args[argi] +
                                   strings[9] + e.toString());
            } catch (Exception e) {
                System.out.println(strings[12] + e.toString());
            } catch (Error e) {
                System.out.println(strings[1] + e.toString());
            }
        }
    }

    private static char[] prepare(String literal) {
        char[] array = literal.toCharArray();
        // Only a one-character literal is XORed with 0x1A here; other lengths are returned
        // unchanged.
        if (array.length == 1) array[0] ^= 0x1A;
        return array;
    }

    private static String decrypt(char[] array) {
        // Each char is XORed in place with one of five key values, chosen by i % 5, and the result
        // is interned.
        for (int i = 0, n = array.length; i < n; i++)
            array[i] ^= (i % 5 == 0 ? ';' : i % 5 == 1 ? '_' : i % 5 == 2 ? 28 : i % 5 == 3 ? '\u001D' : 0x1A);
        return new String(array).intern();
    }

}
