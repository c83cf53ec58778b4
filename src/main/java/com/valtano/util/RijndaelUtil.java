package com.valtano.util;

import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.DataLengthException;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.DESEngine;
import org.bouncycastle.crypto.engines.RijndaelEngine;
import org.bouncycastle.crypto.params.DESParameters;
import org.bouncycastle.crypto.params.KeyParameter;

public class RijndaelUtil {

    public final static boolean ENABLED = true;

    static public void cipherBlockInto(final boolean isEncrypt,
                                       final byte[] data,
                                       final byte[] key,
                                       final byte[] dest,
                                       final int destPos) {
        final BufferedBlockCipher cipher = new BufferedBlockCipher(
                                                           new DESEngine());
        cipher.init(isEncrypt,
                                     new DESParameters(key));

        // XXX Can we use dest instead of a temp buffer
        final byte out[] = new byte[data.length];
        final int oLen = cipher.processBytes(data, 0, data.length, out, 0);
        try {
            cipher.doFinal(out, oLen);
        } catch (final InvalidCipherTextException ex) {
            Util.impossible(ex);
        } catch (final IllegalStateException e) {
            Util.impossible(e);
        } catch (final DataLengthException ex) {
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
        final BufferedBlockCipher cipher = new BufferedBlockCipher(
                                                           new RijndaelEngine(128));

        cipher.init(isEncrypt,
                                     new KeyParameter(key));

        final int oLen = cipher.processBytes(data, 0, data.length, dest, 0);
        try {
            cipher.doFinal(dest, oLen);
        } catch (final InvalidCipherTextException ex) {
            Util.impossible(ex);
        } catch (final IllegalStateException e) {
            Util.impossible(e);
        } catch (final DataLengthException ex) {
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
        final BufferedBlockCipher rijndael = new BufferedBlockCipher(
                                                                   new RijndaelEngine(128));
        return rijndael.getBlockSize();

    }
}
