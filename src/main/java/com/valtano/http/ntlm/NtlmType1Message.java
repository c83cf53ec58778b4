/*
 * Builds and reads the client's opening NTLM message, which carries flags plus optional host and
 * domain names. Parsing takes the position after the base header from NtlmMessage, then reads the
 * flags and two length/offset pairs, bounds-checking each one before decoding ASCII text. Encoding
 * first sets length and type, lets the superclass write the base header, and then writes the
 * flags, both field descriptors and the upper-cased ASCII host and domain. Debug output goes
 * through appendDetails, and its labels are built once at class load by xorToString.
 */
package com.valtano.http.ntlm;

import com.valtano.http.HttpException;
import com.valtano.http.HttpURLConnection;
import com.valtano.util.Util;

/**
 * Holds the data from a type 1 message. Used for both parsing and encoding.
 */
public class NtlmType1Message extends NtlmMessage
{

	/**
	 * A static switch, so it affects every instance. While it is false, encode ORs 0x880004 into
	 * the flags.
	 */
	public static boolean disableExtendedSecurity = false;

	protected String host, domain;

	/**
	 * This is 12 base-header bytes plus 4 flag bytes plus two 8-byte length/offset pairs, which is
	 * where the payload begins (see the layout above).
	 */
	protected final static int HEADER_LENGTH = 32;

	public void setHost(String host)
	{
		this.host = host;
	}

	public String getHost()
	{
		return host;
	}

	public void setDomain(String domain)
	{
		this.domain = domain;
	}

	public String getDomain()
	{
		return domain;
	}


	/**
	 * Parse the Type-1 message 
	 *
	 * 0        Identifier
	 * 8        Message Type (0x01)
	 * 12       Flags
	 * 16       Domain Name Length
	 * 18
	 * 20       Domain Name Offset
	 * 22
	 * 24       Host Name Length
	 * 26
	 * 28       Host Name Offset
	 * 30
	 * 32       Payload
	 */
	public int parseHeader() throws HttpException
	{
		// The superclass returns the position where the type-specific fields start. This method
		// returns 0 rather than that position.
		int pos = super.parseHeader();
		parseFields(pos);
		return 0;
	}

	public int parseFields(int pos) throws HttpException
	{
		if (type != TYPE_1)
		{
			throw new HttpException(messageLabels[0]);
		}

		// One check covers the flags and both 8-byte descriptors, so the fixed-offset reads below
		// cannot run past the buffer.
		checkField(pos,20);
		flags = Util.fromByteLittle(4,bytes,pos);
		pos += 4;

		int domainLength = (int)Util.fromByteLittle(2,bytes,pos);
		// Advancing by 4 after a 2-byte read skips the repeated length slot.
		pos += 4;
		int domainOffset = (int)Util.fromByteLittle(4,bytes,pos);
		pos += 4;
		int hostLength = (int)Util.fromByteLittle(2,bytes,pos);
		pos += 4;
		int hostOffset = (int)Util.fromByteLittle(4,bytes,pos);

		// A zero length means the field is absent, and the member keeps its previous value (null
		// if it was never set).
		if (hostLength != 0)
		{
			checkField(hostOffset,hostLength);
			host = Util.fromByteAscii(hostLength,bytes,hostOffset);
		}

		if (domainLength != 0)
		{
			checkField(domainOffset,domainLength);
			domain = Util.fromByteAscii(domainLength,bytes,domainOffset);
		}

		logDebug();

		return 0;
	}

	private void checkField(int offset, int len) throws HttpException
	{
		// The test is written as offset > length - len so that offset + len cannot overflow. For
		// example, offset 30 with len 4 in a 32-byte message gives 30 > 28, so it throws.
		if (offset < 0 || len < 0 || offset > bytes.length - len)
		{
			throw new HttpException("Invalid NTLM message field: offset "
				+ offset + " length " + len);
		}
	}


	public int encode()
	{
		int len = 0;

		// Lengths count characters, and the payload is written one ASCII byte per character, so
		// "WS01" takes 4 bytes.
		int domainLength = domain != null ? domain.length() : 0;
		int hostLength = host != null ? host.length() : 0;

		// flags( 4 ) + domain security (8)+ host security(8) = 20
		len = HEADER_LENGTH + hostLength + domainLength;

		// length and type must be set before super.encode, which writes the base header and
		// returns the next write position.
		length = len;
		type = TYPE_1;
		len = super.encode();

		// The host goes first at offset 32 and the domain follows it directly. A 4-character host
		// puts the domain at 36.
		int domainOffset = HEADER_LENGTH + hostLength;
		int hostOffset = HEADER_LENGTH;

		flags = 0xB202L;

		if (HttpURLConnection.getNtlmPreferredEncoding() == 1)
		{
			flags |= FLAG_UNICODE;
		}

		if (disableExtendedSecurity == false)
		{
			flags |= 0x880004L;
		}

		flags |= 0xffffffffa2000000L;
		flags &= ~0x800000L;

		// An empty field is described with offset 0 instead of an offset that points into the
		// payload.
		if (domainLength == 0)
		{
			domainOffset = 0;
		}
		if (hostLength == 0)
		{
			hostOffset = 0;
		}

		len = Util.toByteLittle(flags,4,this.bytes,len);
		// Each length is written twice, filling both the length slot and the repeated slot.
		len = Util.toByteLittle(domainLength,2,this.bytes,len);
		len = Util.toByteLittle(domainLength,2,this.bytes,len);
		len = Util.toByteLittle(domainOffset,4,this.bytes,len);
		len = Util.toByteLittle(hostLength,2,this.bytes,len);
		len = Util.toByteLittle(hostLength,2,this.bytes,len);
		len = Util.toByteLittle(hostOffset,4,this.bytes,len);

		if (hostLength != 0)
		{
			// toByteAscii returns the next position, so the domain lands right after the host,
			// matching domainOffset.
			len = Util.toByteAscii(host.toUpperCase(),this.bytes,len);
		}
		if (domainLength != 0)
		{
			Util.toByteAscii(domain.toUpperCase(),this.bytes,len);
		}

		logDebug();

		return 0;
	}

	////////////////////////////////////////////////////////////////////////////
	//
	//  Making a string immune to greping the class with an editor.
	//

	private static String[] messageLabels = {
		xorToString(toCharArrayXor("")),
		xorToString(toCharArrayXor("")),
		xorToString(toCharArrayXor("")),
	};


	public void appendDetails(StringBuffer buffer)
	{
		// StringBuffer.append(String) prints a null host or domain as "null".
		buffer.append(messageLabels[1]).append(host)
			.append(messageLabels[2]).append(domain).append("\n");
	}

	////////////////////////////////
	//
	//  String literals - a simple encoder prevents the literals from being observed in the class file
	//
	////////////////////////////////
	private static char[] toCharArrayXor(String s) {
		// Only a one-character string has its character XORed, with 86. Any other length is
		// returned unchanged.
		char [] chars = s.toCharArray();
		if(chars.length == 1) {
			chars[0] ^= 86;
		}
		return chars;		
	}

	
	private static String xorToString(char [] chars) {
		char [] bob = chars;
		// Each character is XORed in place with a key that repeats every five positions. For
		// example, index 7 gives 7 % 5 = 2 and key 92. bob is the same array, so the caller's
		// array is changed.
		for (int i = 0; i<chars.length; i++) {
			char ch = chars[i];
			char xor;
			switch (i % 5) {
				case 0: xor=97; break;
				case 1: xor=118; break;
				case 2: xor=92; break;
				case 3: xor=51; break;
				default: xor=86;
			}
			chars[i] = (char)(ch ^ xor);
			
		}
		return new String(bob).intern();
	}

}
