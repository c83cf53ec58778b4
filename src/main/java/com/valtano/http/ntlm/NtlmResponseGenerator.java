package com.valtano.http.ntlm;

/**
 * Implemented by objects with the responsibility of encoding Type3 response
 * details
 */
public interface NtlmResponseGenerator
{

	byte[] buildV2Response(int ntlmRevision,
						   String serverName,
						   String userName,
						   String password,
						   byte[] targetInformation,
						   byte[] challenge);

	byte[] buildNtlmResponse(int ntlmRevision,
							 String serverName,
							 String userName,
							 String password,
							 byte[] targetInformation,
							 byte[] challenge);

	byte[] buildLmResponse(String password, byte[] challenge);

	byte[] buildNtResponse(String password, byte[] challenge);

	byte[] buildNtlmv2ResponseWithBlob(String domain,
									   String user,
									   String password,
									   byte[] targetInfo,
									   byte[] nonce,
									   byte[] clientNonce);

	byte[] buildNtlm2SessionResponse(String domain,
									 String user,
									 String password,
									 byte[] nonce,
									 byte[] clientNonce);

	byte[] buildLmv2Response(String password, byte[] challenge,
							 byte[] clientChallenge);
	
	
}
