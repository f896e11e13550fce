/*
 * Encrypts bytes as one block with an X.509-encoded RSA public key, using PKCS#1 v1.5 padding. Any
 * failure is logged and returns null.
 */
package com.galberex.hp.util.crypto;

import com.galberex.hp.util.Logger;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * RSA Algorithm
 */
public class RsaUtils
{

	public static byte[] encryptWithPublicKey(byte[] plainData, byte[] key)
	{

		byte[] encryptedData = null;
		X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(key);
		try
		{
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			PublicKey publicKey = keyFactory.generatePublic(x509KeySpec);
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.ENCRYPT_MODE, publicKey);
			// A single doFinal handles only one block, so input longer than the key size minus 11
			// bytes fails and yields null.
			encryptedData = cipher.doFinal(plainData);
		}
		catch(Exception e)
		{
			Logger.logThrowable("AlgorithmRSA",e);
		}
		return encryptedData;
	}

	
}
