package com.veldanor.messenger.common;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Security mode of the servers (security.mode): 0 sends packets and files plain, any other mode
 * encrypts packets after a key request (command 2) and gives each file a seed.
 */
public class SecretManager
{
	public static int mode = 0;

	/** The seed the client encrypts a file with; "" when files travel plain. */
	public static String getSeed(String file_key)
	{
		if (mode == 0 || file_key == null) return "";
		return MD5Hash.hash(file_key);
	}

	/** AES-128 cipher whose key is the MD5 of the key material of a key request. */
	static Cipher getCipher(int cipher_mode, String key_material) throws Exception
	{
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(cipher_mode, new SecretKeySpec(MD5Hash.byte_hash(key_material), "AES"));
		return cipher;
	}
}
