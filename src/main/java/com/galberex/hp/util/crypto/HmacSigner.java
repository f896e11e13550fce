/*
 * Signs an auth key, nonce and timestamp. The three values are written as compact Gson JSON, that
 * text is HMAC-SHA1'd with the secret, and the raw MAC is returned as Md5Utils' lowercase hex MD5.
 */
package com.galberex.hp.util.crypto;

import com.google.gson.JsonObject;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class HmacSigner {

	public static String sign(String authKey,String nonce,String timeStamp,String authSecret) throws InvalidKeyException, NoSuchAlgorithmException 
	{
		JsonObject jsonObject = new JsonObject();
		// Gson keeps insertion order, so the signed text lists auth_timestamp, auth_key and
		// auth_nonce in that order; reordering these lines changes every signature.
		jsonObject.addProperty("auth_timestamp", timeStamp);
		jsonObject.addProperty("auth_key", authKey);
		jsonObject.addProperty("auth_nonce", nonce);
		String jsonStr = jsonObject.toString();
		return hmacSha1(jsonStr.getBytes(), authSecret.getBytes());
	}

	private static String hmacSha1(byte[] data, byte[] secret) throws InvalidKeyException, NoSuchAlgorithmException
	{
		// An empty key cannot build a SecretKeySpec, so an empty secret returns an empty signature
		// instead.
		if(secret.length==0) {
			return "";
		}
		SecretKeySpec signingKey = new SecretKeySpec(secret, "HmacSHA1");
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(signingKey);
		byte[] rawHmac = mac.doFinal(data);
		return Md5Utils.md5(rawHmac);
	} 
}
