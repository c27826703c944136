package com.apptracker.android.util;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AppEncryption {

	// the hidden strings' decoders: the encoded arguments are left out, so each hands back its argument
	public static String d(String str) {
		return str;
	}

	public static String decode(String str) {
		return str;
	}

	public static String decodeString(String str) {
		return str;
	}

	// hex SHA-1 digest of the data
	public static String sha1(byte[] data) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-1").digest(data)) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			return "";
		}
	}

	// AES-encrypts the text with the key's bytes, Base64 encoded; an empty key throws
	public static String encryptAES(String key, String text) throws Exception {
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes("UTF-8"), "AES"));
		return Base64.encodeToString(cipher.doFinal(text.getBytes("UTF-8")), Base64.NO_WRAP);
	}
}
