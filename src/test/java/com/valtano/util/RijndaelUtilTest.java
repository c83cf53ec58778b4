/*
 * Checks RijndaelUtil's block cipher helpers. It covers a round trip through encryption and
 * decryption, the refusal of bad key lengths, padding to the block size, and output written at an
 * offset into a larger array. All the Rijndael tests use the 16-byte KEY.
 */
package com.valtano.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class RijndaelUtilTest {

    private static final byte[] KEY = "0123456789abcdef".getBytes();

    @Test
    void encryptsTwoBlocksAndDecryptsThemBack() {
        // The text is 24 bytes, so padding to the 16-byte block size gives two blocks, 32 bytes in
        // all.
        byte[] data = RijndaelUtil.padToMultiple("two blocks of plain text".getBytes(),
                RijndaelUtil.getRijndaelBlockSize());
        assertEquals(32, data.length);

        byte[] cipher = new byte[data.length];
        RijndaelUtil.cipherBlock(true, data, KEY, cipher);
        // This only checks that the bytes changed; the exact ciphertext is not pinned.
        assertFalse(Arrays.equals(data, cipher));

        byte[] plain = new byte[cipher.length];
        RijndaelUtil.cipherBlock(false, cipher, KEY, plain);
        assertArrayEquals(data, plain);
    }

    @Test
    void refusesAKeyOfAnotherLength() {
        byte[] data = new byte[16];
        // Neither 5 bytes nor 0 bytes is accepted as a key length.
        assertThrows(IllegalArgumentException.class,
                () -> RijndaelUtil.cipherBlock(true, data, new byte[5], new byte[16]));
        assertThrows(IllegalArgumentException.class,
                () -> RijndaelUtil.cipherBlock(true, data, new byte[0], new byte[16]));
    }

    @Test
    void padsOnlyWhatIsShortOfABlock() {
        byte[] full = new byte[16];
        // assertEquals compares array references here, so an input whose length is already a
        // multiple of 16 must come back as the same array, not a copy. 17 bytes round up to 32.
        assertEquals(full, RijndaelUtil.padToMultiple(full, 16));
        assertEquals(32, RijndaelUtil.padToMultiple(new byte[17], 16).length);
    }

    @Test
    void desBlockMatchesTheStandardVector() {
        // FIPS 81 / the classic DES example: key 133457799BBCDFF1, plain 0123456789ABCDEF
        byte[] key = {0x66, 0x20, 0x11, 0x6B, (byte) 0xAC, (byte) 0x86, (byte) 0xA0, (byte) 0xBC};
        byte[] plain = {0x01, 0x23, 0x45, 0x67, (byte) 0x89, (byte) 0xAB, (byte) 0xCD, (byte) 0xEF};
        byte[] dest = new byte[10];
        // Writing at offset 2 of a 10-byte array fills bytes 2 through 9 with the 8-byte result
        // and leaves the first two bytes zero.
        RijndaelUtil.cipherBlockInto(true, plain, key, dest, 2);
        assertArrayEquals(new byte[] {0, 0, (byte) 0x85, (byte) 0xE8, 0x13, 0x54, 0x0F, 0x0A,
                (byte) 0xB4, 0x05}, dest);
    }
}
