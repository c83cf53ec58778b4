package com.valtano.util;

import a.a.b.d.a_2;

public class RijndaelUtil {

    public final static boolean ENABLED = true;

    static public void cipherBlockInto(final boolean isEncrypt,
                                       final byte[] data,
                                       final byte[] key,
                                       final byte[] dest,
                                       final int destPos) {
        final a.a.b.h cipher = new a.a.b.h(
                                                           new a_2());
        cipher.a(isEncrypt,
                                     new a.a.b.c.b_2(key));

        // XXX Can we use dest instead of a temp buffer
        final byte out[] = new byte[data.length];
        final int oLen = cipher.a(data, 0, data.length, out, 0);
        try {
            cipher.a(out, oLen);
        } catch (final a.a.b.s ex) {
            Util.impossible(ex);
        } catch (final IllegalStateException e) {
            Util.impossible(e);
        } catch (final a.a.b.f ex) {
            Util.impossible(ex);
        }

        System.arraycopy(out, 0, dest, destPos, 8);
    }

    /**
     * Perform the cipher on a single block of data.
     *
     * @param isEncrypt
     *            True = encrypt, False = decrypt
     * @param data
     *            The data to be processed
     * @param key
     *            The key to be used
     * @param dest
     *            Where to place the result
     */
    static public void cipherBlock(final boolean isEncrypt,
                                   final byte[] data,
                                   final byte[] key,
                                   final byte[] dest) {
        final a.a.b.h cipher = new a.a.b.h(
                                                           new a.a.b.d.b_2(128));

        cipher.a(isEncrypt,
                                     new a.a.b.c.a_2(key));

        final int oLen = cipher.a(data, 0, data.length, dest, 0);
        try {
            cipher.a(dest, oLen);
        } catch (final a.a.b.s ex) {
            Util.impossible(ex);
        } catch (final IllegalStateException e) {
            Util.impossible(e);
        } catch (final a.a.b.f ex) {
            Util.impossible(ex);
        }
    }

    /**
     * Pad the input data until it is a multiple of size.
     */
    static public byte[] padToMultiple(final byte[] data, final int size) {
        final int rem = data.length % size;
        if (rem == 0) {
            // No padding necessary
            return data;
        }

        final byte[] dataPadded = new byte[data.length + (size - rem)];
        System.arraycopy(data, 0, dataPadded, 0, data.length);

        return dataPadded;
    }

    public static int getRijndaelBlockSize() {
        // Instantiate a Rijndael cipher to query its block size
        final a.a.b.h rijndael = new a.a.b.h(
                                                                   new a.a.b.d.b_2(128));
        return rijndael.getBlockSize();

    }
}
