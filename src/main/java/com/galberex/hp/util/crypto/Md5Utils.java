/*
 * Computes an MD5 digest and returns it as a 32-character lowercase hex string. If the digest
 * fails, the failure is logged and null is returned.
 */
package com.galberex.hp.util.crypto;

import com.galberex.hp.util.Logger;

import java.security.MessageDigest;

/**
 * MD5 Algorithm
 */
public class Md5Utils
{

	public static String md5(byte[] data)
	{
		String encodedData = null;
		try
		{
			MessageDigest messageDigest = MessageDigest.getInstance("MD5");
			messageDigest.update(data);
			byte[] digest = messageDigest.digest();
			encodedData = toHex(digest);
		}
		catch(Exception e)
		{
			Logger.logThrowable("AlgorithmMD5",e);
		}
		return encodedData;
	}
	
	private static String toHex(byte[] bytes) {
        
        StringBuffer buffer = new StringBuffer();
        for(int i=0;i<bytes.length;i++) {
            int bt = bytes[i]&0xff;
            int bth = bt >>> 4;
            int btl = bt & 0x0f;
            // 'W' is 'a' minus 10, so nibbles 10 to 15 map to 'a' through 'f'. For example, byte
            // 0xAB gives 'a' and then 'b'.
            char btH = (char)((bth<10)?'0'+bth:'W'+bth);
            char btL = (char)((btl<10)?'0'+btl:'W'+btl);
            buffer.append(btH);
            buffer.append(btL);
        }
        return buffer.toString();
    }
}
