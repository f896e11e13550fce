/*
 * Encrypts strings with the fixed RSA public key below through RsaUtils. The ciphertext is
 * returned as Base64, optionally URL-encoded so it can go in a query string.
 */
package com.galberex.hp.util.crypto;

import java.net.URLEncoder;

import org.apache.commons.codec.binary.Base64;

/**
 * RSA Encoder
 */
public class RsaEncoder
{		
	/**
	 * Holds X.509 public key bytes as RsaUtils expects; the decoder skips the embedded newlines.
	 */
	private final static byte[] publicKey = Base64.decodeBase64("MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCNGL6Hwy7WyMMSM4vhHJfgLISOiqWbG0Z4ERB4\n" +
		"Q+++cymT+q1r5KE4xEp4vPaKYA+iTxy1wvjd3gd/LSP2Dr6+mdL2yT3UDZwymylbD1j/PdG9dvQT\n" +
		"gUKsD/YFzHt0vHZtwsE2t7tIAcDQki1HJxRhzNQ7ewoOCBHeLCtWPXIbHQIDAQAB\n");

	public static String encrypt(String plainData)
	{
		return encryptToBase64(plainData);	
	}

	public static String encryptAndUrlEncode(String plainData)
	{
		// The one-argument URLEncoder.encode uses the platform default charset.
		return URLEncoder.encode(encryptToBase64(plainData));
	}
	
	private static String encryptToBase64(String plainData)
	{
		return Base64.encodeBase64String(RsaUtils.encryptWithPublicKey(plainData.getBytes(),publicKey));	
	}
}
