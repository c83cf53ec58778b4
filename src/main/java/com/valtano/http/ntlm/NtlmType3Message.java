/*
 * Builds the client's authentication message from credentials and a parsed challenge, and can also
 * read one back. setChallenge must run before encode, because computeResponses needs the
 * challenge's nonce, flags and target info. encode then computes the LM and NT responses with the
 * shared generator, sizes the message and writes the 72-byte header, followed by domain, user,
 * host, LM and NT payloads. parseMessage reads the five descriptors, length and flags, and decodes
 * each present field after a bounds check.
 */
package com.valtano.http.ntlm;

import com.valtano.http.HttpException;
import com.valtano.util.HexDumper;
import com.valtano.util.Log;
import com.valtano.util.LogUtils;
import com.valtano.util.Util;

import java.security.SecureRandom;

/**
 * Type 3 message, authentication
 */
public class NtlmType3Message extends NtlmMessage
{

	private static final Log logger = LogUtils.makeLogger();

	/**
	 * These fields are public, so they can be set directly as well as through the setters.
	 */
	public String host;
	public String user;
	public String domain;
	public String password;
	public byte[] ntResponse;
	public byte[] lmResponse;
	/**
	 * When false (the default), encode doubles string lengths and writes UTF-16LE; when true it
	 * writes one ASCII byte per character.
	 */
	protected boolean oemEncoding;

	protected NtlmType2Message challenge;

	protected final static int HEADER_LENGTH = 72;
	protected final static int SESSION_KEY_LENGTH = 14;
	protected static final int LM_RESPONSE_LENGTH = 24;
	/**
	 * Assigned once in the static block and shared by every instance.
	 */
	protected static NtlmResponseGenerator responseGenerator;
	protected static final int PADDED_HASH_LENGTH = 21;

	public void setHost(String host)
	{
		this.host = host;
	}

	public void setUser(String user)
	{
		this.user = user;
	}

	public void setDomain(String domain)
	{
		this.domain = domain;
	}

	public void setPassword(String password)
	{
		this.password = password;
	}

	public void setEncodingOem(boolean oem)
	{
		this.oemEncoding = oem;
	}

	public void setChallenge(NtlmType2Message challenge)
	{
		this.challenge = challenge;
		// The nonce is taken here, so this must run before encode.
		this.nonce = challenge.getNonce();
	}

	protected void computeResponses()
	{
		try
		{
			byte[] targetInformation = new byte[challenge.length];
			System.arraycopy(challenge.getBytes(),0,targetInformation,0,
							 challenge.length);
			// A fresh 8-byte client challenge is made on each call, and the LM and NT builders
			// below receive the same one.
			byte[] clientChallenge = new byte[8];
			new SecureRandom().nextBytes(clientChallenge);

			// Mode 1 uses LM, mode 2 uses LMv2, and mode 3 chooses by bit 0x800000 of the
			// challenge flags. Any other value leaves lmResponse unchanged, so encode writes a
			// zero-length LM field if it was never set.
			switch (Ntlm._authMessageLmResponse)
			{
				case 1 :
					lmResponse = responseGenerator.buildLmResponse(password,nonce);
					break;
				case 2 :
					lmResponse = responseGenerator.buildLmv2Response(domain,
																	 user,
																	 password,
																	 nonce,
																	 clientChallenge);
					break;
				case 3 :
					// Use the LMv2 response when the challenge carries target information
					if ((challenge.getFlags() & 0x800000L) != 0)
					{
						lmResponse = responseGenerator
							.buildLmv2Response(domain,user,password,nonce,clientChallenge);
					}
					else
					{
						lmResponse = responseGenerator.buildLmResponse(password,nonce);
					}
					break;
			}

			// The same scheme applies to the NT response. Whenever the v2 builder is used, 0x80000
			// is ORed into this message's flags.
			switch (Ntlm._authMessageNtResponse)
			{
				case 1 :
					ntResponse = responseGenerator.buildNtResponse(password,nonce);
					break;
				case 2 :
					ntResponse = responseGenerator.buildNtlmv2ResponseWithBlob(domain,user,
																	password,challenge.getTargetInfo(),
																	nonce,clientChallenge);
					flags |= 0x80000L;
					break;
				case 3 :
					// Use the NTLMv2 response when the challenge carries target
					// information, otherwise the plain NT response
					if ((challenge.getFlags() & 0x800000L) != 0)
					{
						ntResponse = responseGenerator
							.buildNtlmv2ResponseWithBlob(domain,user,password,challenge.getTargetInfo(),
														 nonce,clientChallenge);
						flags |= 0x80000L;
					}
					else
					{
						ntResponse = responseGenerator.buildNtResponse(password,nonce);
					}
					break;
			}
		}
		catch (Exception e)
		{
			// Any exception from the builders is handed to Util.impossible, and the responses keep
			// their earlier values.
			Util.impossible(e);
		}
	}

	// Parse the type 3 message
	public int parseHeader() throws HttpException
	{
		int pos = super.parseHeader();
		// Returns 0, discarding the position that parseMessage returns.
		parseMessage(pos);
		return 0;
	}

	/*
		Parsing the type 3.
	
		0        Identifier
		8        Message Type (0x03)
		12       LM Response Length
		14       LM Response Length
		16       LM Response Offset
		20       NT Response Length
		22       NT Response Length
		24       NT Response Offset
		28       Domain Name Length
		30       Domain Name Length
		32       Domain Name Offset (typically 72)
		36       User Name Length
		38       User Name Length
		40       User Name Offset
		44       Host Name Length
		46       Host Name Length
		48       Host Name Offset
		52       Skipped
		56       Message Length
		60       Flags
	*/
	public int parseMessage(int pos) throws HttpException
	{
		if (type != TYPE_3)
		{
			throw new HttpException(messageLabels[7] + type);
		}

		// The 52 bytes cover the five 8-byte descriptors plus the skipped word, message length and
		// flags read below.
		checkField(pos,52);
		int lmResLen = (int)Util.fromByteLittle(2,bytes,pos);
		pos += 4;
		int lmResOff = (int)Util.fromByteLittle(4,bytes,pos);
		pos += 4;
		int ntResLen = (int)Util.fromByteLittle(2,bytes,pos);
		pos += 4;
		int ntResOff = (int)Util.fromByteLittle(4,bytes,pos);
		pos += 4;
		int domLen = (int)Util.fromByteLittle(2,bytes,pos);
		pos += 4;
		int domOff = (int)Util.fromByteLittle(4,bytes,pos);
		pos += 4;
		int usrLen = (int)Util.fromByteLittle(2,bytes,pos);
		pos += 4;
		int usrOff = (int)Util.fromByteLittle(4,bytes,pos);
		pos += 4;
		int hostLen = (int)Util.fromByteLittle(2,bytes,pos);
		pos += 4;
		int hostOff = (int)Util.fromByteLittle(4,bytes,pos);
		pos += 4;
		pos += 4;
		// length is replaced by the total declared in the message itself.
		length = (int)Util.fromByteLittle(4,bytes,pos);
		pos += 4;
		flags = (int)Util.fromByteLittle(4,bytes,pos);
		pos += 4;

		// Each string is decoded by the OEM flag just read: ASCII, or UTF-16LE with lengths in
		// bytes.
		if (domLen != 0)
		{
			checkField(domOff,domLen);
			if ((flags & FLAG_OEM) != 0)
			{
				domain = Util.fromByteAscii(domLen,bytes,domOff);
			}
			else
			{
				domain = Util.fromByteUnicodeLittle(domLen,bytes,domOff);
			}
		}

		// pos advances by the name lengths in domain, host, user order, independent of their
		// offsets. The returned value is the end of the fixed fields plus the three lengths.
		pos += domLen;

		if (hostLen != 0)
		{
			checkField(hostOff,hostLen);
			if ((flags & FLAG_OEM) != 0)
			{
				host = Util.fromByteAscii(hostLen,bytes,hostOff);
			}
			else
			{
				host = Util.fromByteUnicodeLittle(hostLen,bytes,hostOff);
			}
		}

		pos += hostLen;

		if (usrLen != 0)
		{
			checkField(usrOff,usrLen);
			if ((flags & FLAG_OEM) != 0)
			{
				user = Util.fromByteAscii(usrLen,bytes,usrOff);
			}
			else
			{
				user = Util.fromByteUnicodeLittle(usrLen,bytes,usrOff);
			}
		}

		pos += usrLen;

		// A response is copied only for a positive length. Otherwise the field keeps its earlier
		// value.
		if (lmResLen > 0)
		{
			checkField(lmResOff,lmResLen);
			lmResponse = new byte[lmResLen];
			System.arraycopy(bytes,lmResOff,lmResponse,0,lmResLen);
		}

		if (ntResLen > 0)
		{
			checkField(ntResOff,ntResLen);
			ntResponse = new byte[ntResLen];
			System.arraycopy(bytes,ntResOff,ntResponse,0,ntResLen);
		}

		logDebug();

		return pos;
	}

	private void checkField(int offset, int len) throws HttpException
	{
		if (offset < 0 || len < 0 || offset > bytes.length - len)
		{
			throw new HttpException("Invalid NTLM message field: offset "
				+ offset + " length " + len);
		}
	}

	public int encode()
	{
		int hostLen = 0;
		int domLen = 0;
		int userLen = 0;
		int ntLen = 0;
		int lmLen = 0;

		int pos;

		// Responses must exist before sizing, because their lengths are part of length. This step
		// may also add 0x80000 to the flags before they are written.
		computeResponses();

		domLen = domain == null ? 0 : domain.length();
		hostLen = host == null ? 0 : host.length();
		userLen = user == null ? 0 : user.length();
		ntLen = ntResponse == null ? 0 : ntResponse.length;
		lmLen = lmResponse == null ? 0 : lmResponse.length;

		// Example in Unicode with domain "CORP", user "bob", host "PC1" and 24-byte responses:
		// lengths are 8, 6 and 6, length is 72 + 20 + 48 = 140, and the offsets are domain 72,
		// user 80, host 86, LM 92, NT 116.
		if (!oemEncoding)
		{
			domLen *= 2;
			hostLen *= 2;
			userLen *= 2;
		}

		length = HEADER_LENGTH + hostLen + userLen + domLen + ntLen + lmLen;
		type = TYPE_3;
		int writePos = super.encode();

		// User-configurable flags
		flags |= Ntlm._authMessageFlags;

		// Tell the server which encoding is used: OEM or Unicode
		if (oemEncoding)
		{
			flags |= FLAG_OEM;
		}
		else
		{
			flags |= FLAG_UNICODE;
		}

		// set up the location/length fields
		pos = HEADER_LENGTH;

		int domOff = pos;
		pos += domLen;
		int userOff = pos;
		pos += userLen;
		int hostOff = pos;
		pos += hostLen;
		int lmOff = pos;
		pos += lmLen;
		int ntOff = pos;

		// Only the domain gets offset 0 when empty. Empty user and host fields keep their computed
		// offsets.
		if (domLen == 0)
		{
			domOff = 0;
		}

		writePos = Util.toByteLittle(lmLen,2,this.bytes,writePos);
		writePos = Util.toByteLittle(lmLen,2,this.bytes,writePos);
		writePos = Util.toByteLittle(lmOff,4,this.bytes,writePos);
		writePos = Util.toByteLittle(ntLen,2,this.bytes,writePos);
		writePos = Util.toByteLittle(ntLen,2,this.bytes,writePos);
		writePos = Util.toByteLittle(ntOff,4,this.bytes,writePos);
		writePos = Util.toByteLittle(domLen,2,this.bytes,writePos);
		writePos = Util.toByteLittle(domLen,2,this.bytes,writePos);
		writePos = Util.toByteLittle(domOff,4,this.bytes,writePos);
		writePos = Util.toByteLittle(userLen,2,this.bytes,writePos);
		writePos = Util.toByteLittle(userLen,2,this.bytes,writePos);
		writePos = Util.toByteLittle(userOff,4,this.bytes,writePos);
		writePos = Util.toByteLittle(hostLen,2,this.bytes,writePos);
		writePos = Util.toByteLittle(hostLen,2,this.bytes,writePos);
		writePos = Util.toByteLittle(hostOff,4,this.bytes,writePos);
		// This is the 4-byte word that parseMessage skips.
		writePos = Util.toByteLittle(0,4,this.bytes,writePos);
		writePos = Util.toByteLittle(length,4,this.bytes,writePos);
		writePos = Util.toByteLittle(flags,4,this.bytes,writePos);

		// These 8 zero bytes bring writePos to 72, so the sequential payload writes below start
		// where domOff expects.
		writePos = Util.toByteLittle(0,4,this.bytes,writePos);
		writePos = Util.toByteLittle(0,4,this.bytes,writePos);

		if (domLen != 0)
		{
			if (oemEncoding)
			{
				writePos = Util.toByteAscii(domain.toUpperCase(),this.bytes,writePos);
			}
			else
			{
				writePos = Util.toByteUnicodeLittle(domain.toUpperCase(),
												this.bytes,writePos);
			}
		}

		// Strings are written one after another using the returned positions, so their order must
		// stay domain, user, host to match the offsets.
		if (oemEncoding)
		{
			if (user != null)
			{
				writePos = Util.toByteAscii(user.toUpperCase(),this.bytes,writePos);
			}
			if (host != null)
			{
				writePos = Util.toByteAscii(host.toUpperCase(),this.bytes,writePos);
			}
		}
		else
		{
			// In Unicode mode the user name keeps its case, while the domain and host are
			// upper-cased.
			if (user != null)
			{
				writePos = Util.toByteUnicodeLittle(user,this.bytes,writePos);
			}
			if (host != null)
			{
				writePos = Util.toByteUnicodeLittle(host.toUpperCase(),
												this.bytes,writePos);
			}
		}

		// Responses are copied at their computed offsets rather than at writePos.
		if (lmResponse != null)
		{
			System.arraycopy(lmResponse,0,this.bytes,lmOff,lmResponse.length);
		}
		if (ntResponse != null)
		{
			System.arraycopy(ntResponse,0,this.bytes,ntOff,ntResponse.length);
		}

		logDebug();
		return 0;
	}

	static
	{
		responseGenerator = new DefaultNtlmResponseGenerator();
	}

	private static String[] messageLabels = {
		xorToString(toCharArrayXor("")),
		xorToString(toCharArrayXor("")),
		xorToString(toCharArrayXor("")),
		xorToString(toCharArrayXor("")),
		xorToString(toCharArrayXor("")),
		xorToString(toCharArrayXor("")),
		xorToString(toCharArrayXor("")),
		xorToString(toCharArrayXor(""))
	};

	public void appendDetails(StringBuffer buffer)
	{
		// Null fields print as "null". The password appears only when LogUtils._logShowPasswords
		// is set; otherwise a label takes its place.
		buffer.append(messageLabels[6]).append(host).append(messageLabels[4])
			.append(user).append(messageLabels[0])
			.append(domain).append(messageLabels[2]);
		if (LogUtils._logShowPasswords)
		{
			buffer.append(password);
		}
		else
		{
			buffer.append(messageLabels[3]);
		}
		buffer.append("\n");
		if (lmResponse != null)
		{
			buffer.append(messageLabels[5]).append(HexDumper.dump(lmResponse));
		}
		if (ntResponse != null)
		{
			buffer.append(messageLabels[1]).append(HexDumper.dump(ntResponse));
		}
	}


	////////////////////////////////
	//
	//  String literals - a simple encoder prevents the literals from being observed in the class file
	//
	////////////////////////////////
	private static char[] toCharArrayXor(String s) {
		char [] chars = s.toCharArray();
		// Only a one-character string is changed, being XORed with 14.
		if(chars.length == 1) {
			chars[0] ^= 14;
		}
		return chars;		
	}

	
	private static String xorToString(char [] chars) {
		char [] bob = chars;
		// Same per-position XOR as the other message classes, but with this class's five keys. It
		// changes the passed array and returns an interned string.
		for (int i = 0; i<chars.length; i++) {
			char ch = chars[i];
			char xor;
			switch (i % 5) {
				case 0: xor=34; break;
				case 1: xor=3; break;
				case 2: xor=96; break;
				case 3: xor=28; break;
				default: xor=14;
			}
			chars[i] = (char)(ch ^ xor);
			
		}
		return new String(bob).intern();
	}

}
