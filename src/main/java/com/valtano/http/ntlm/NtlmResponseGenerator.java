/*
 * Declares the builders that turn a password, user and domain plus the server's nonce into the LM
 * and NT response byte arrays of a Type 3 message. NtlmType3Message holds one shared instance, a
 * DefaultNtlmResponseGenerator, and picks which method to call from configured modes and the
 * challenge's flags.
 */
package com.valtano.http.ntlm;

/**
 * Implemented by objects with the responsibility of encoding Type3 response
 * details
 */
public interface NtlmResponseGenerator
{

	byte[] buildV2Response(int mode,
						   String domain,
						   String username,
						   String password,
						   byte[] nonce,
						   byte[] clientChallenge);

	byte[] buildNtlmResponse(int mode,
							 String domain,
							 String username,
							 String password,
							 byte[] nonce,
							 byte[] clientChallenge);

	byte[] buildLmResponse(String password, byte[] challenge);

	byte[] buildNtResponse(String password, byte[] challenge);

	/**
	 * When NtlmType3Message uses this result, it passes the target info from the parsed Type 2
	 * message and then sets flag 0x80000 in its own flags.
	 */
	byte[] buildNtlmv2ResponseWithBlob(String domain,
									   String user,
									   String password,
									   byte[] targetInfo,
									   byte[] nonce,
									   byte[] clientNonce);

	byte[] buildLmv2Response(String domain,
							 String user,
							 String password,
							 byte[] nonce,
							 byte[] clientNonce);

	byte[] buildNtlm2SessionResponse(String password, byte[] challenge,
									 byte[] clientChallenge);
	
	
}
