/*
 * Round trip tests for Encryptor and XorUtils. Text encrypted with a key string decrypts under any
 * Encryptor built from the same string, and fails under another one. getEncryptedOnce leaves text
 * it has already encrypted unchanged. XOR output carries the {XOR} prefix, and decrypting text
 * without it throws IOException.
 */
package com.ixlevik.core.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EncryptorTest {

	@Test
	public void encryptsAndDecryptsBack() throws Exception {
		Encryptor enc = new Encryptor("secret key");
		String encrypted = enc.encrypt("pässword");
		assertNotEquals("pässword", encrypted);
		assertEquals("pässword", enc.decrypt(encrypted));
		// A fresh instance with the same key string decrypts, so nothing needed for decryption is
		// held only in the first instance.
		assertEquals("pässword", new Encryptor("secret key").decrypt(encrypted));
	}

	@Test(expected = Exception.class)
	public void otherKeyDoesNotDecrypt() throws Exception {
		new Encryptor("other").decrypt(new Encryptor("secret key").encrypt("password"));
	}

	@Test
	public void encryptsOnlyOnce() throws Exception {
		// A null key string is accepted, and encryption still round trips with it.
		Encryptor enc = new Encryptor(null);
		String once = enc.getEncryptedOnce("changeit");
		assertNotEquals("changeit", once);
		assertEquals("changeit", enc.decrypt(once));
		// Feeding the encrypted text back returns it unchanged, so repeated calls never stack a
		// second layer of encryption.
		assertEquals(once, enc.getEncryptedOnce(once));
	}

	@Test
	public void xorEncodesWithPrefixAndDecodes() throws Exception {
		XorUtils xor = new XorUtils();
		String encoded = xor.encrypt("storepass");
		assertTrue(encoded.startsWith("{XOR}"));
		assertTrue(xor.isEncoded(encoded));
		assertEquals("storepass", xor.decrypt(encoded));
	}

	@Test(expected = java.io.IOException.class)
	public void xorRefusesPlainText() throws Exception {
		new XorUtils().decrypt("storepass");
	}
}
