/*
 * Encrypts and decrypts strings with AES in CBC mode with PKCS5 padding, carrying cipher text as
 * Base64. Each direction builds the key from the key string's bytes in the platform default
 * charset and an IV from a fixed constant string, then obtains an initialised cipher from
 * initCipher. Because the same key bytes and IV are used both ways, a string decrypts only with
 * the key string it was encrypted with.
 */
package com.cydelor.lib.crypto;

import com.cydelor.lib.Base64Codec;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class AesCipher {

	public final String encrypt(String plaintext, String key) {
		SecretKeySpec secretKeySpec = new SecretKeySpec(key.getBytes(), "AES");
		IvParameterSpec iv = new IvParameterSpec("JYEDFHDGJDAFDESG".getBytes());
		
		Cipher cipher = initCipher(secretKeySpec, iv, Cipher.ENCRYPT_MODE); // call a private method
		
		byte[] plainBytes = null;
		
		try {
			plainBytes = plaintext.getBytes("UTF8");
		} catch (Exception e) {
		}
		
		byte[] finalEncrypted = null;
		
		try {
			finalEncrypted = cipher.doFinal(plainBytes);
		} catch (Exception e) {
		}
		
		// The false flag is passed through to Base64Codec.encode unchanged, and decrypt hands the
		// result straight to Base64Codec.decode.
		return Base64Codec.encode(finalEncrypted, false);
	}

	public final String decrypt(String encryptedString, String key) {
		// The key length is counted in bytes, not characters, so a 16-character key containing
		// non-ASCII characters can encode to more than 16 bytes and be rejected.
		SecretKeySpec secretKeySpec = new SecretKeySpec(key.getBytes(), "AES");
		IvParameterSpec iv = new IvParameterSpec("JYEDFHDGJDAFDESG".getBytes());
		
		Cipher cipher = initCipher(secretKeySpec, iv, Cipher.DECRYPT_MODE); // call a private method
		
		byte[] encryptedByteArray = null;
		
		try {
			encryptedByteArray = Base64Codec.decode(encryptedString);
		} catch (Exception e) {
		}
		
		byte[] finalDecrypted = null;
		
		try {
			finalDecrypted = cipher.doFinal(encryptedByteArray);
		} catch (Exception e) {
			return null; // a wrong key or damaged cipher text
		}

		// Starts as the empty string, so this is what is returned if the UTF-8 conversion below
		// throws.
		String finishedString = "";
		
		try {
			finishedString = new String(finalDecrypted, "UTF8");
		} catch (Exception e) {
		}
		
		return finishedString;
	}
	
	private static Cipher initCipher(SecretKeySpec secretKeySpec, IvParameterSpec iv, int mode) {
		
		Cipher c = null;
		
		try {
			c = Cipher.getInstance("AES/CBC/PKCS5Padding");
		} catch (Exception e) {
			
		}
		
		try {
			c.init(mode, secretKeySpec, iv);
		} catch (Exception e) {
			// Any init failure is reported with this key-length message, even when the cause is
			// different.
			throw new IllegalArgumentException("the AES key must be 16, 24 or 32 bytes", e);
		}
		
		return c;
	}

}
