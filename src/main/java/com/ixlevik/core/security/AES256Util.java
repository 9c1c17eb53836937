package com.ixlevik.core.security;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-256 in GCM mode. The key is the SHA-256 digest of the given key bytes; the random IV is kept
 * in front of the ciphertext and the whole is Base64 encoded. Text that was not produced by
 * encrypt fails the authentication check and decrypt throws.
 */
public class AES256Util {
	private static final int IV_LENGTH = 12;
	private static final int TAG_BITS = 128;

	private final SecretKeySpec key;

	public AES256Util(byte[] key) throws GeneralSecurityException {
		this.key = new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(key), "AES");
	}

	public String encrypt(String input) throws GeneralSecurityException {
		byte[] iv = new byte[IV_LENGTH];
		new SecureRandom().nextBytes(iv);
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, iv));
		byte[] encrypted = cipher.doFinal(input.getBytes(StandardCharsets.UTF_8));
		return Base64.getEncoder().encodeToString(
				ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array());
	}

	public String decrypt(String input) throws GeneralSecurityException {
		byte[] data;
		try {
			data = Base64.getDecoder().decode(input);
		} catch (IllegalArgumentException e) {
			throw new GeneralSecurityException("Input is not encrypted", e);
		}
		if (data.length <= IV_LENGTH) {
			throw new GeneralSecurityException("Input is not encrypted");
		}
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, data, 0, IV_LENGTH));
		return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
	}
}
