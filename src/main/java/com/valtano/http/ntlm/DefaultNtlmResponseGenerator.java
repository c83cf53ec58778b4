/*
 * Computes NTLM authentication responses from a password, a nonce and, for the v2 forms, a client
 * challenge. buildV2Response and buildNtlmResponse choose a response kind by mode. The builders
 * then combine one of three hashes with one of two finishers. The hashes are lmHash over the
 * uppercased password, ntlmHash (MD4 of the UTF-16LE password) and ntlmv2Hash (an HMAC-MD5 of user
 * and domain). The finishers are desChallengeResponse, which encrypts the nonce under three keys,
 * and hmacMd5Blob, which MACs the nonce and a blob. No per-call state is kept; strings is filled
 * once by the static initializer and only read afterwards.
 */
package com.valtano.http.ntlm;

import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.MD4Digest;
import org.bouncycastle.crypto.digests.MD5Digest;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.params.DESParameters;
import org.bouncycastle.crypto.params.KeyParameter;

import com.valtano.util.Log;
import com.valtano.util.LogUtils;
import com.valtano.util.RijndaelUtil;
import com.valtano.util.Util;

import java.io.UnsupportedEncodingException;

public class DefaultNtlmResponseGenerator implements NtlmResponseGenerator {
  private final static Log log = LogUtils.makeLogger();

  /**
   * Length that holds three seven-byte DES key slices (3 × 7 = 21); ntlmHash and
   * desChallengeResponse both size their buffers with it.
   */
  protected final static int KEY_LENGTH = 21;

  /**
   * Built once at class load through decodeString; lmHash reads entries 0 and 1 as its charset
   * name and constant, and entry 2 prefixes the error text for an unknown mode.
   */
  private static String[] strings = {
      decodeString(decodeChars("")),
      decodeString(decodeChars("")),
      decodeString(decodeChars("")),
  };

  /**
   * Modes 0 to 2 give the 24-byte DES response over lmHash, and modes 3 to 5 give the LMv2 HMAC.
   * Any other mode throws IllegalStateException from Util.impossible, so the return null after it
   * is never reached.
   */
  public byte[] buildV2Response(int mode, String domain, String username,
                                String password, byte[] nonce, byte[] clientChallenge) {
    switch (mode) {
      case 0:
      case 1:
      case 2:
        return buildLmResponse(password, nonce);
      case 3:
      case 4:
      case 5:
        return buildLmv2Response(domain, username, password, nonce, clientChallenge);
    }
    Util.impossible(strings[2] + mode);
    return null;
  }

  /**
   * Same mode split as buildV2Response: 0 to 2 give the 24-byte DES response over the MD4 hash. 3
   * to 5 give an NTLMv2 response whose blob carries target information built from the domain
   * alone, which is only the terminator entry when domain is null.
   */
  public byte[] buildNtlmResponse(int mode, String domain, String username,
                                  String password, byte[] nonce, byte[] clientChallenge) {
    switch (mode) {
      case 0:
      case 1:
      case 2:
        return buildNtResponse(password, nonce);
      case 3:
      case 4:
      case 5:
        return buildNtlmv2ResponseWithBlob(domain, username, password,
                                           Ntlm.createTargetInfo(domain, null),
                                           nonce, clientChallenge);
    }
    Util.impossible(strings[2] + mode);
    return null;
  }

  public byte[] buildLmResponse(String password, byte[] nonce) {
    return desChallengeResponse(lmHash(password), nonce);
  }

  public byte[] buildNtResponse(String password, byte[] nonce) {
    return desChallengeResponse(ntlmHash(password), nonce);
  }

  /**
   * Builds the blob once, stamped with the current time, and MACs nonce plus blob with the v2
   * hash; the returned response repeats that same blob after the 16-byte MAC.
   */
  public byte[] buildNtlmv2ResponseWithBlob(String domain, String username, String password,
                                            byte[] targetInfo, byte[] nonce, byte[] clientChallenge) {
    byte[] v2Hash = ntlmv2Hash(domain, username, password);
    byte[] blob = createNtlmv2Blob(targetInfo, clientChallenge);
    return hmacMd5Blob(v2Hash, blob, nonce);
  }

  /**
   * LMv2 uses the client challenge itself as the blob, so the result is the 16-byte MAC followed
   * by that challenge.
   */
  public byte[] buildLmv2Response(String domain, String username,
                                  String password, byte[] nonce, byte[] clientChallenge) {
    byte[] v2Hash = ntlmv2Hash(domain, username, password);
    return hmacMd5Blob(v2Hash, clientChallenge, nonce);
  }

  /**
   * The first 8 bytes of the combined MD5 take the place of the nonce in the same three-key DES
   * response that buildNtResponse uses, so the client challenge changes the output.
   */
  public byte[] buildNtlm2SessionResponse(String password, byte[] nonce, byte[] clientChallenge) {
    // Get MD4(unicode(password))
    byte[] ntlmHash = ntlmHash(password);

    // MD5 of concatenate(nonce, clientChallenge)
    Digest digest = new MD5Digest();
    byte[] sessionHash = new byte[digest.getDigestSize()];
    digest.update(nonce, 0, nonce.length);
    digest.update(clientChallenge, 0, clientChallenge.length);
    digest.doFinal(sessionHash, 0);

    // 8 bytes of the result
    byte[] sessionNonce = new byte[8];
    System.arraycopy(sessionHash, 0, sessionNonce, 0, 8);

    return desChallengeResponse(ntlmHash, sessionNonce);
  }

  /**
   * Uppercases the password, encodes it with the charset named by strings[0], and truncates or
   * zero-pads it to 14 bytes; a 5-byte password gets 9 trailing zeros. Each seven-byte half
   * becomes a key through toDesKey and encrypts the strings[1] constant, filling bytes 0 to 7 and
   * 8 to 15 of the result.
   */
  private byte[] lmHash(String password) {
    try {
      byte[] oemPassword = password.toUpperCase().getBytes(strings[0]);
      int length = Math.min(oemPassword.length, 14);
      byte[] keyBytes = new byte[14];
      System.arraycopy(oemPassword, 0, keyBytes, 0, length);
      byte[] lmConstant = strings[1].getBytes(strings[0]);
      byte[] outputBytes = new byte[16];
      RijndaelUtil.cipherBlockInto(true, lmConstant, toDesKey(keyBytes, 0), outputBytes, 0);
      RijndaelUtil.cipherBlockInto(true, lmConstant, toDesKey(keyBytes, 7), outputBytes, 8);

      return outputBytes;
    }
    catch (UnsupportedEncodingException e) {
      // The charset name is fixed, so a failed lookup is treated as impossible and rethrown as
      // IllegalStateException; the return null below is not reached.
      Util.impossible(e);
    }
    return null;
  }

  /** Turn 7 bytes of key material into a full 8 byte key for DES
   */
  private byte[] toDesKey(byte[] keyBytes, int offset) {
    byte[] material = new byte[7];
    System.arraycopy(keyBytes, offset, material, 0, 7);
    byte[] key = new byte[8];

    // Each key byte's top seven bits take the next seven bits of the 56-bit material; key[1] holds
    // the last bit of material[0] and then bits of material[1]. The & 0xff stops the unsigned
    // shift from pulling in the sign bits of negative bytes.
    key[0] = material[0];
    key[1] = (byte)((material[0] << 7) | ((material[1] & 0xff) >>> 1));
    key[2] = (byte)((material[1] << 6) | ((material[2] & 0xff) >>> 2));
    key[3] = (byte)((material[2] << 5) | ((material[3] & 0xff) >>> 3));
    key[4] = (byte)((material[3] << 4) | ((material[4] & 0xff) >>> 4));
    key[5] = (byte)((material[4] << 3) | ((material[5] & 0xff) >>> 5));
    key[6] = (byte)((material[5] << 2) | ((material[6] & 0xff) >>> 6));
    key[7] = (byte)(material[6] << 1);

    // Rewrites each byte's lowest bit, which the shifts filled with a spare bit, so the byte has
    // an odd number of one bits; all-zero material therefore gives eight 0x01 bytes.
    DESParameters.setOddParity(key);
    return key;
  }

  /**
   * MD4 yields 16 bytes; the 5 zero bytes appended to reach KEY_LENGTH let desChallengeResponse
   * cut a third seven-byte slice at offset 14.
   */
  private byte[] ntlmHash(String password) {
    byte[] unicodePassword = Util.getUnicodeLittleBytes(password);
    Digest digest = new MD4Digest();
    byte[] ntlmHash = new byte[digest.getDigestSize()];
    digest.update(unicodePassword, 0, unicodePassword.length);
    digest.doFinal(ntlmHash, 0);

    // Pad with 0's to 21
    byte[] result = new byte[KEY_LENGTH];
    System.arraycopy(ntlmHash, 0, result, 0, ntlmHash.length);

    return result;
  }

  /**
   * Keys HMAC-MD5 with the 21-byte padded hash; its trailing zeros do not change the MAC, because
   * HMAC zero-pads keys shorter than the 64-byte MD5 block anyway. The message is UTF-16LE of the
   * uppercased username followed by the uppercased domain, and a null domain adds nothing.
   */
  private byte[] ntlmv2Hash(String domain, String username, String password) {
    byte[] digest = ntlmHash(password);
    String identity = username.toUpperCase() + (domain == null ? "" : domain.toUpperCase());

    // Initialize an Hmac MD5 digest with the ntlm password hash as the key
    HMac ntlmv2Hash = new HMac(new MD5Digest());
    byte[] result = new byte[ntlmv2Hash.getMacSize()];
    ntlmv2Hash.init(new KeyParameter(digest));
    byte[] unicodeIdentity = Util.getUnicodeLittleBytes(identity);
    ntlmv2Hash.update(unicodeIdentity, 0, unicodeIdentity.length);
    ntlmv2Hash.doFinal(result, 0);

    return result;
  }

  /**
   * Accepts a 16- or 21-byte hash but copies only its first 16 bytes into a zeroed 21-byte buffer.
   * The slices at 0, 7 and 14 each yield a key, the third being 2 hash bytes and 5 zeros. Each key
   * encrypts the nonce into the result at offsets 0, 8 and 16, giving 24 bytes.
   */
  private byte[] desChallengeResponse(byte[] digest, byte[] nonce) {
    byte[] mdResult = new byte[24];

    // Digest needs to be 21 bytes long
    byte[] adjDigest = new byte[KEY_LENGTH];
    System.arraycopy(digest, 0, adjDigest, 0, 16);

    RijndaelUtil.cipherBlockInto(true, nonce, toDesKey(adjDigest, 0), mdResult, 0);
    RijndaelUtil.cipherBlockInto(true, nonce, toDesKey(adjDigest, 7), mdResult, 8);
    RijndaelUtil.cipherBlockInto(true, nonce, toDesKey(adjDigest, 14), mdResult, 16);

    return mdResult;
  }

  /**
   * Returns HMAC-MD5 keyed by v2Hash over nonce followed by blob, then the blob itself; with an
   * 8-byte client challenge as the blob, as in buildLmv2Response, the result is 16 + 8 = 24 bytes.
   */
  private byte[] hmacMd5Blob(byte[] v2Hash, byte[] blob, byte[] nonce) {
    byte[] encData = new byte[nonce.length + blob.length];
    System.arraycopy(nonce, 0, encData, 0, nonce.length);
    System.arraycopy(blob, 0, encData, nonce.length, blob.length);

    HMac hmacv2 = new HMac(new MD5Digest());
    byte[] buffer = new byte[hmacv2.getMacSize()];
    hmacv2.init(new KeyParameter(v2Hash));
    hmacv2.update(encData, 0, encData.length);
    hmacv2.doFinal(buffer, 0);

    byte[] responseEncData = new byte[buffer.length + blob.length];
    System.arraycopy(buffer, 0, responseEncData, 0, buffer.length);
    System.arraycopy(blob, 0, responseEncData, buffer.length, blob.length);

    return responseEncData;
  }

  /**
   * Lays out the 4-byte signature, 4 zero bytes, an 8-byte timestamp, the client challenge, 4 zero
   * bytes, the target information and 4 more zero bytes, in that order. Its length is 28 plus the
   * two variable parts, so an 8-byte challenge and 12-byte target information give 48 bytes.
   */
  private byte[] createNtlmv2Blob(byte[] targetInfo, byte[] clientChallenge) {
    byte[] blobSignature = {(byte)0x01, (byte)0x01, (byte)0x00, (byte)0x00};
    byte[] reserved = new byte[4];
    byte[] unknown1 = new byte[4];
    byte[] unknown2 = new byte[4];
    long time = System.currentTimeMillis();
    time += 11644473600000L; // milliseconds from January 1, 1601 -> epoch.
    time *= 10000; // tenths of a microsecond.
    // convert to little-endian byte array.
    byte[] timestamp = new byte[8];
    // Stores the lowest byte first and shifts unsigned, so the 64-bit count lands little-endian; a
    // value of 10000 is stored as 10 27 followed by six zero bytes.
    for (int i = 0; i < 8; i++) {
      timestamp[i] = (byte)time;
      time >>>= 8;
    }
    byte[] blob = new byte[blobSignature.length + reserved.length + timestamp.length + clientChallenge.length + unknown1.length +
        targetInfo.length + unknown2.length];
    // Each copy advances offset by its part's length, so the parts land back to back in the same
    // order the size sum above counts them.
    int offset = 0;
    System.arraycopy(blobSignature, 0, blob, offset, blobSignature.length);
    offset += blobSignature.length;
    System.arraycopy(reserved, 0, blob, offset, reserved.length);
    offset += reserved.length;
    System.arraycopy(timestamp, 0, blob, offset, timestamp.length);
    offset += timestamp.length;
    System.arraycopy(clientChallenge, 0, blob, offset, clientChallenge.length);
    offset += clientChallenge.length;
    System.arraycopy(unknown1, 0, blob, offset, unknown1.length);
    offset += unknown1.length;
    System.arraycopy(targetInfo, 0, blob, offset, targetInfo.length);
    offset += targetInfo.length;
    System.arraycopy(unknown2, 0, blob, offset, unknown2.length);

    return blob;
  }

  /**
   * XORs each char in place with one of five fixed masks chosen by its index modulo 5, then
   * interns the resulting string.
   */
  private static String decodeString(char[] p) {
    int l = p.length;
    for (int i = 0, l2 = l; i < l2; i++) {

      int m = 0;
      switch (i % 5) {
        case 0:
          m = 0x007;
          break;
        case 1:
          m = 0x037;
          break;
        case 2:
          m = 0x060;
          break;
        case 3:
          m = 0x00d;
          break;
        case 4:
          m = 0x054;
          break;
      }
      p[i] ^= m;
    }
    return new String(p).intern();
  }

  /**
   * Converts the string to a mutable char array for decodeString; a one-char string also has its
   * char XORed with 0x54 first.
   */
  private static char[] decodeChars(String s) {
    char[] p = s.toCharArray();
    if (p.length == 1) {
      p[0] ^= 0x54;
    }
    return p;
  }

}
