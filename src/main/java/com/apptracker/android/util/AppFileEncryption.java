/*
 * Encrypts and decrypts strings with a 128-bit key built from a seed string: the seed bytes seed a
 * SecureRandom, which drives a KeyGenerator. Decrypt rebuilds the key from the seed the same way
 * encrypt does. Ciphertext moves as uppercase hex: encrypt returns toHex of the cipher output, and
 * decrypt parses it with fromHex before running the cipher. The key algorithm, cipher
 * transformation and random algorithm names come from decodeString calls.
 */
package com.apptracker.android.util;

import com.apptracker.android.BuildConfig;
import com.apptracker.android.nativead.ATNativeAdCollection;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class AppFileEncryption {

	private static final String HEX_CHARS = "0123456789ABCDEF";

	public static String decrypt(final String seedStr, final String toDecrypt) throws Exception {
		final byte[] rawKey = generateAesKey(seedStr.getBytes());
		final byte[] enc = fromHex(toDecrypt);
		final byte[] result = decryptAes(rawKey, enc);
		return new String(result);
	}

	public static String encrypt(final String seedStr, final String clearText) throws Exception {
		final byte[] rawKey = generateAesKey(seedStr.getBytes());
		final byte[] result = encryptAes(rawKey, clearText.getBytes());
		return toHex(result);
	}

	private static String toHex(final byte[] buf) {
		if (buf == null) {
			return "";
		}
		// Each byte becomes exactly two hex chars, so the buffer is sized to fit; a null array
		// gives an empty string instead of an exception.
		final StringBuffer result = new StringBuffer(2 * buf.length);
		for (int i = 0; i < buf.length; i++) {
			appendHexByte(result, buf[i]);
		}
		return result.toString();
	}

	private static void appendHexByte(final StringBuffer hex, final byte b) {
		// Masking with 0x0F after the shift drops the sign bits of a negative byte; for b = -1
		// (0xFF) both nibbles are 15, so it appends "FF".
		hex.append(HEX_CHARS.charAt((b >> 4) & 0x0F));
		hex.append(HEX_CHARS.charAt(b & 0x0F));
	}

	private static byte[] fromHex(final String hex) {
		// Each pair of chars is parsed as a base-16 number. An odd trailing char is ignored, and
		// byteValue keeps the low 8 bits, so "FF" becomes -1.
		final byte[] binary = new byte[hex.length() / 2];
		for (int i = 0; i < binary.length; i++) {
			binary[i] = Integer.valueOf(hex.substring(2 * i, 2 * i + 2), 16).byteValue();
		}
		return binary;
	}

	private static byte[] decryptAes(final byte[] raw, final byte[] encrypted) throws Exception {
		final SecretKeySpec skeySpec = new SecretKeySpec(raw, BuildConfig.decodeString(""));
		final Cipher cipher = Cipher.getInstance(ATNativeAdCollection.decodeString(""));
		cipher.init(Cipher.DECRYPT_MODE, skeySpec);
		final byte[] decrypted = cipher.doFinal(encrypted);
		return decrypted;
	}

	public static String xorDecode(final String input) {
		final char[] bytes = new char[input.length()];
		int i = input.length() - 1;
		// Uses the same backward alternating XOR as AppExceptionHandler.xorDecode: 0x49 for the
		// last char and every second char before it, 0x10 for the others.
		while (i >= 0) {
			bytes[i] = (char) (input.charAt(i) ^ 0x49);
			i--;
			if (i < 0) {
				break;
			}
			bytes[i] = (char) (input.charAt(i) ^ 0x10);
			i--;
		}
		return new String(bytes);
	}

	private static byte[] generateAesKey(final byte[] seed) throws Exception {
		final KeyGenerator kgen = KeyGenerator.getInstance(BuildConfig.decodeString(""));
		final SecureRandom sr = SecureRandom.getInstance(ATNativeAdCollection.decodeString(""));
		sr.setSeed(seed);
		// 128 is the key size in bits, and the seeded SecureRandom supplies the randomness for the
		// key.
		kgen.init(128, sr);
		final SecretKey skey = kgen.generateKey();
		// These raw key bytes are wrapped in a SecretKeySpec by encryptAes and decryptAes.
		final byte[] raw = skey.getEncoded();
		return raw;
	}

	private static byte[] encryptAes(final byte[] raw, final byte[] clear) throws Exception {
		final SecretKeySpec skeySpec = new SecretKeySpec(raw, BuildConfig.decodeString(""));
		final Cipher cipher = Cipher.getInstance(ATNativeAdCollection.decodeString(""));
		cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
		final byte[] encrypted = cipher.doFinal(clear);
		return encrypted;
	}

}
