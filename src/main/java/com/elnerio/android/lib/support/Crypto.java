package com.elnerio.android.lib.support;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public final class Crypto {

	private static KeyGenerator keyGenerator = null;
	private static MessageDigest digest = null;
	private static Cipher encryptCipher = null;
	private static Cipher decryptCipher = null;

	static {
		try {
			keyGenerator = KeyGenerator.getInstance("AES"); //$NON-NLS-1$
			keyGenerator.init(128);

			digest = MessageDigest.getInstance("SHA-1"); //$NON-NLS-1$

			encryptCipher = Cipher.getInstance("AES/ECB/NoPadding"); //$NON-NLS-1$
			decryptCipher = Cipher.getInstance("AES/ECB/NoPadding"); //$NON-NLS-1$
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		} catch (NoSuchPaddingException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Hashes the given string using SHA1
	 * 
	 * @param text
	 *            The string to hash
	 * @return The hashed string
	 */
	public static String hashSha1(String text) {
		String hash = null;
		if (text != null && text.length() != 0) {
			byte[] clearTextBytes;
			try {
				clearTextBytes = text.getBytes("UTF-8"); //$NON-NLS-1$
				byte[] digestBytes = digest.digest(clearTextBytes);

				hash = Base64.encodeToString(digestBytes, Base64.NO_WRAP);
			} catch (UnsupportedEncodingException e) {
				throw new IllegalStateException(e);
			}
		}
		return hash;
	}

	/**
	 * Encrypts the given text with AES using the given Base64 encoded key
	 * 
	 * @param text
	 *            The text to encrypt
	 * @param key
	 *            The key
	 * @return The encrypted text
	 */
	public static String encryptAes(String text, final String key) throws ApiException {
		String cipherText = null;
		try {
			byte[] clearTextBytes;
			clearTextBytes = text.getBytes("UTF-8"); //$NON-NLS-1$

			// we must pad 0's to the end to fit a multiple of 16 bytes
			byte[] paddedClearTextBytes = new byte[clearTextBytes.length + (16 - clearTextBytes.length % 16)];
			Arrays.fill(paddedClearTextBytes, (byte) 0);

			System.arraycopy(clearTextBytes, 0, paddedClearTextBytes, 0, clearTextBytes.length);
			final byte[] keyBytes = Base64.decode(key, Base64.NO_WRAP);
			SecretKeySpec secretKeySpec = new SecretKeySpec(keyBytes, "AES"); //$NON-NLS-1$
			encryptCipher.init(Cipher.ENCRYPT_MODE, secretKeySpec);
			final byte[] encrypted = encryptCipher.doFinal(paddedClearTextBytes);
			cipherText = Base64.encodeToString(encrypted, Base64.NO_WRAP);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		} catch (GeneralSecurityException ex) {
			throw new ApiException(ex.getMessage());
		}

		return cipherText;
	}

}
