/*
 * Handles the server's challenge message in both directions. setupOutgoing fills the flags, nonce,
 * target name and target info from the client's Type 1 message and the given domain or server, and
 * encode then lays these out after the base header. parseFields reads a received challenge: flags,
 * target name in OEM or UTF-16LE, the nonce, and a target info block when bytes remain.
 * NtlmType3Message later reads getNonce, getFlags and getTargetInfo from a parsed instance.
 */
package com.valtano.http.ntlm;

import com.valtano.http.HttpException;
import com.valtano.util.HexDumper;
import com.valtano.util.Log;
import com.valtano.util.LogUtils;
import com.valtano.util.Util;

/**
 * Decodes and encodes type 2 message.
 */
public class NtlmType2Message extends NtlmMessage
{

	private static final Log logger = LogUtils.makeLogger();

	/**
	 * encode always writes the target name at this offset, and the target info follows the name.
	 */
	protected final static int CHALLENGE_HEADER_LENGTH = 56;

	protected byte[] nonce2;
	/**
	 * Only its length is used: encode skips 8 bytes after the nonce without writing them.
	 */
	protected final static byte[] RESERVED_BYTES = new byte[8];
	protected String targetName;
	protected byte[] targetInfo;
	protected final static String MISSING_TARGET_MESSAGE = xorToString(toCharArrayXor(""));

	public byte[] getTargetInfo()
	{
		return targetInfo;
	}

	public void setupOutgoing(byte[] challenge, NtlmType1Message type1,
							  String domain, String server)
	{
		if (logger.isDebugEnabled())
		{
			logger.debug(messageLabels[1] + HexDumper.dump(challenge));
		}

		// The flags start as the configured challenge flags ORed with every flag the client sent.
		setFlags(Ntlm._challengeMessageFlags | type1.getFlags());

		setNonce(challenge);

		// A target name is set only if the client asked for one. The domain takes priority over
		// the server, and each choice sets its own bit.
		if ((type1.flags & FLAG_REQUEST_TARGET) != 0)
		{
			if (domain != null)
			{
				targetName = domain;
				flags |= 0x10000L;
				if (logger.isDebugEnabled())
				{
					logger.debug(messageLabels[0] + targetName);
				}
			}
			else if (server != null)
			{
				targetName = server;
				flags |= 0x20000L;
				if (logger.isDebugEnabled())
				{
					logger.debug(messageLabels[2] + targetName);
				}
			}
			else
			{
				throw new IllegalStateException(MISSING_TARGET_MESSAGE);
			}
		}

		// Target info is required whenever either name is given. With both null the method throws,
		// even when no target name was requested.
		if (domain != null || server != null)
		{
			targetInfo = Ntlm.createTargetInfo(domain,server);
			flags |= 0x800000L;
			if (logger.isDebugEnabled())
			{
				logger.debug(messageLabels[3] + HexDumper.dump(targetInfo));
			}
		}
		else
		{
			throw new IllegalStateException(MISSING_TARGET_MESSAGE);
		}

		// Client asked for Unicode, so clear the OEM flag
		if ((type1.flags & FLAG_UNICODE) != 0)
		{
			flags &= ~FLAG_OEM;
		}

	}

	/**
	 * Parse the Type-2 message 
	 *
	 * 0        Identifier
	 * 8        Message Type (0x02)
	 * 12       Target Name Length
	 * 14       Target Name Length
	 * 16       Target Name Offset
	 * 20       Flags
	 * 24       Challenge
	 * 32       Zero filled
	 * 40       Target Info Length
	 * 42       Target Info Length
	 * 44       Target Info Offset
	*/
	public int parseHeader() throws HttpException
	{
		// Unlike the Type 1 and Type 3 classes, this returns the position after the base header,
		// not 0.
		int pos = super.parseHeader();
		parseFields(pos);
		return pos;
	}

	public int parseFields(int pos) throws HttpException
	{
		if (type != TYPE_2)
		{
			throw new HttpException(messageLabels[4] + type);
		}

		// The 20 bytes checked span the name descriptor, the flags and the 8 bytes after them.
		checkField(pos,20);
		int namelength = (int)Util.fromByteLittle(2,bytes,pos);
		pos += 2;
		pos += 2;
		int name_offset = (int)Util.fromByteLittle(4,bytes,pos);
		pos += 4;
		// The flags tell the encoding of the target name
		flags = Util.fromByteLittle(4,bytes,pos);
		pos += 4;

		// The OEM flag read just above decides the decoding: one byte per character, or UTF-16LE
		// with namelength counted in bytes.
		checkField(name_offset,namelength);
		if ((flags & FLAG_OEM) != 0)
		{
			targetName = Util.fromByteAscii(namelength,bytes,name_offset);
		}
		else
		{
			targetName = Util
				.fromByteUnicodeLittle(namelength,bytes,name_offset);
		}

		nonce = new byte[NONCE_LENGTH];
		System.arraycopy(bytes,pos,nonce,0,nonce.length);
		pos += NONCE_LENGTH;

		// The target info block is read only if bytes remain after the challenge and the name ends
		// before the buffer does. Both branches assign targetInfo, so it is non-null after
		// parsing.
		if (pos < bytes.length
			&& name_offset + namelength < bytes.length)
		{
			// this part does not appear to be present in all type 2 messages
			pos += 8;
			checkField(pos,16);
			namelength = (int)Util.fromByteLittle(2,bytes,pos);
			pos += 2;
			pos += 2;
			name_offset = (int)Util.fromByteLittle(4,bytes,pos);
			pos += 4;
			pos += 8;

			checkField(name_offset,namelength);
			targetInfo = new byte[namelength];
			System.arraycopy(bytes,name_offset,targetInfo,0,namelength);
		}
		else
		{
			targetInfo = new byte[0];
		}

		logDebug();
		return 0;
	}

	private void checkField(int offset, int len) throws HttpException
	{
		if (offset < 0 || len < 0 || offset > bytes.length - len)
		{
			throw new HttpException("Invalid NTLM message field: offset "
				+ offset + " length " + len);
		}
	}

	public int encode() throws IllegalArgumentException
	{
		// Substituting an empty array keeps the length arithmetic and the final copy working.
		if (targetInfo == null)
		{
			targetInfo = new byte[0];
		}

		int targetNameLength = 0;
		int targetInfoOffset = 0;
		int pos = CHALLENGE_HEADER_LENGTH;

		// Size depends on the OEM flag: "SRV" takes 3 bytes as OEM and 6 as Unicode. In Unicode
		// with 20 bytes of target info, targetInfoOffset is 62 and length is 82.
		if (targetName != null)
		{
			if ((flags & FLAG_OEM) != 0)
			{
				targetNameLength = targetName.length();
			}
			else
			{
				targetNameLength = targetName.length() * 2;
			}
			pos += targetNameLength;
		}
		// The target info follows the target name
		targetInfoOffset = pos;
		pos += targetInfo.length;

		length = pos;
		type = TYPE_2;

		pos = super.encode();

		// The target name may be null
		if (targetName != null)
		{
			pos = Util.toByteLittle(targetNameLength,2,this.bytes,pos);
			pos = Util.toByteLittle(targetNameLength,2,this.bytes,pos);
			pos = Util.toByteLittle(CHALLENGE_HEADER_LENGTH,4,this.bytes,pos);
		}
		else
		{
			// Without a target name, the 8-byte descriptor is skipped and not written.
			pos += 8;
		}

		pos = Util.toByteLittle(flags,4,this.bytes,pos);

		// The nonce must already be set (setupOutgoing does this) or this copy fails.
		System.arraycopy(nonce,0,this.bytes,pos,nonce.length);
		pos += nonce.length;
		pos += RESERVED_BYTES.length;

		pos = Util.toByteLittle(targetInfo.length,2,this.bytes,pos);
		pos = Util.toByteLittle(targetInfo.length,2,this.bytes,pos);
		pos = Util.toByteLittle(targetInfoOffset,4,this.bytes,pos);

		if (targetName != null)
		{
			if ((flags & FLAG_OEM) != 0)
			{
				Util.toByteAscii(targetName.toUpperCase(),this.bytes,
								 CHALLENGE_HEADER_LENGTH);
			}
			else
			{
				Util.toByteUnicodeLittle(targetName.toUpperCase(),
										 this.bytes,CHALLENGE_HEADER_LENGTH);
			}
		}

		// Target info is copied to the offset computed before super.encode, directly after the
		// name.
		System.arraycopy(targetInfo,0,this.bytes,targetInfoOffset,targetInfo.length);

		logDebug();

		return 0;
	}

	private static String[] messageLabels = {
		xorToString(toCharArrayXor("")),
		xorToString(toCharArrayXor("")),
		xorToString(toCharArrayXor("")),
		xorToString(toCharArrayXor("")),
		xorToString(toCharArrayXor("")),
		xorToString(toCharArrayXor("")),
		xorToString(toCharArrayXor("")),
	};
	public void appendDetails(StringBuffer buffer)
	{
		if (targetName != null)
		{
			buffer.append(messageLabels[6]).append(targetName);
		}
		if (targetInfo != null)
		{
			buffer.append(messageLabels[5])
				.append(HexDumper.dump(targetInfo));
		}
	}

	////////////////////////////////
	//
	//  String literals - a simple encoder prevents the literals from being observed in the class file
	//
	////////////////////////////////
	private static char[] toCharArrayXor(String s) {
		// Only a one-character string is changed, being XORed with 18.
		char [] chars = s.toCharArray();
		if(chars.length == 1) {
			chars[0] ^= 18;
		}
		return chars;		
	}

	
	private static String xorToString(char [] chars) {
		char [] bob = chars;
		// Same per-position XOR as in the Type 1 class, but with this class's five keys.
		for (int i = 0; i<chars.length; i++) {
			char ch = chars[i];
			char xor;
			switch (i % 5) {
				case 0: xor=93; break;
				case 1: xor=112; break;
				case 2: xor=12; break;
				case 3: xor=119; break;
				default: xor=18;
			}
			chars[i] = (char)(ch ^ xor);
			
		}
		return new String(bob).intern();
	}

}
