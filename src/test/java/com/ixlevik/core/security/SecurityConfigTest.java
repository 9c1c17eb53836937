/*
 * Runs SecurityConfig against a configuration folder written under target before any test runs.
 * Two JCEKS stores hold a random AES encryption key and an HMAC key, a password file holds the
 * encryption store password in plain text, and security.properties points at the shipped client
 * keystores. The folder is chosen with the com.ixlevik.config.dir system property. getInstance
 * keeps one instance, so tests that need a fresh read call the private constructor by reflection.
 * Loading rewrites security.properties and enc.pass, so later assertions look at the rewritten
 * content.
 */
package com.ixlevik.core.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * SecurityConfig on a config folder of its own, with the stand-in's client keystores.
 */
public class SecurityConfigTest {
	private static final Path DIR = Paths.get("target", "security-config-test");
	/**
	 * Kept so that readsEncKeyAndXorEncodesItsPasswordFile can compare the key bytes
	 * SecurityConfig returns with the key that was stored.
	 */
	private static SecretKey encKey;

	@BeforeClass
	public static void writeConfig() throws Exception {
		Files.createDirectories(DIR);
		encKey = KeyGenerator.getInstance("AES").generateKey();
		// storeSecretKey uses one password for both the store and the entry, so encpass opens
		// both.
		storeSecretKey(DIR.resolve("enc.jceks"), "enc", encKey, "encpass");
		storeSecretKey(DIR.resolve("hmac.jceks"), "hmac", KeyGenerator.getInstance("HmacSHA256").generateKey(), "hmacpass");
		// Written in plain text. After the first read, the test of the encryption key expects this
		// file to hold an {XOR} value instead.
		Files.write(DIR.resolve("enc.pass"), "encpass".getBytes(StandardCharsets.UTF_8));
		// The encrypt. prefix marks a value that is encrypted in the file and served decrypted
		// under the name without the prefix, keyPass here. No truststore passwords are given, so
		// the tests expect them to fall back to that keyPass value.
		Files.write(DIR.resolve("security.properties"), String.join("\n",
				"keystore.type=PKCS12",
				"encrypt.keyPass=clientpass",
				"SSLkeyFile=stubs/hub/keys/client-ssl.p12",
				"DSkeyFile=stubs/hub/keys/client-ds.p12",
				"DSTruststore=stubs/hub/keys/client-ds-trust.p12",
				"hmacKeyStore=" + DIR.resolve("hmac.jceks"),
				"hmacKeyStorePass=hmacpass",
				"encKeyStore=" + DIR.resolve("enc.jceks"),
				"encKeyFile=" + DIR.resolve("enc.pass"),
				"encKeyAlias=enc",
				"certificateAlias=client").getBytes(StandardCharsets.UTF_8));
		// Set only after every file exists, so the first SecurityConfig read sees a complete
		// folder.
		System.setProperty("com.ixlevik.config.dir", DIR.toString());
	}

	private static void storeSecretKey(Path file, String alias, SecretKey key, String password) throws Exception {
		KeyStore ks = KeyStore.getInstance("JCEKS");
		// Loading with null input creates an empty store that entries can be added to.
		ks.load(null, null);
		ks.setEntry(alias, new KeyStore.SecretKeyEntry(key), new KeyStore.PasswordProtection(password.toCharArray()));
		try (OutputStream out = new FileOutputStream(file.toFile())) {
			ks.store(out, password.toCharArray());
		}
	}

	private static String file() throws Exception {
		return new String(Files.readAllBytes(DIR.resolve("security.properties")), StandardCharsets.UTF_8);
	}

	@Test
	public void encryptsPrefixedValuesOnceAndServesThemDecrypted() throws Exception {
		SecurityConfig config = SecurityConfig.getInstance();
		assertEquals("clientpass", config.getProperty("keyPass"));
		// Read after the first load, which has already replaced the plain password with its
		// encrypted form.
		String written = file();
		assertFalse(written.contains("clientpass"));
		assertTrue(written.contains("encrypt.keyPass="));

		Constructor<SecurityConfig> constructor = SecurityConfig.class.getDeclaredConstructor();
		constructor.setAccessible(true);
		// A second instance must decrypt the stored value and leave the file byte for byte as it
		// was, so values are encrypted only once.
		SecurityConfig second = constructor.newInstance();
		assertEquals("clientpass", second.getProperty("keyPass"));
		assertEquals(written, file());
	}

	@Test
	public void loadsKeystoresWithPasswordFallbacks() throws Exception {
		SecurityConfig config = SecurityConfig.getInstance();
		// Neither truststore password is configured, and both come back as the keyPass value.
		assertArrayEquals("clientpass".toCharArray(), config.getSSLTruststorePassword());
		assertArrayEquals("clientpass".toCharArray(), config.getDSTruststorePassword());
		assertTrue(config.getSSLKeystore().isKeyEntry("bank1"));
		assertTrue(config.getSSLTruststore().containsAlias("bank2"));
		assertTrue(config.getDSKeystore().isKeyEntry("client"));
		assertTrue(config.getDSTruststore().isCertificateEntry("hub"));
		assertTrue(config.getHmacKeystore().isKeyEntry("hmac"));

		KeyStore ssl = config.getSSLKeystore();
		// Keystores are cached, so the same object comes back until clearKeystores, after which a
		// new one is loaded.
		assertSame(ssl, config.getSSLKeystore());
		config.clearKeystores();
		assertNotSame(ssl, config.getSSLKeystore());
	}

	@Test
	public void unsetPasswordsAndAliasesGiveNull() throws Exception {
		// Makes the shared instance read DIR before the property is pointed at the bare folder.
		SecurityConfig.getInstance();
		Path bare = Paths.get("target", "security-config-bare");
		Files.createDirectories(bare);
		Files.write(bare.resolve("security.properties"), "keystore.type=PKCS12\n".getBytes(StandardCharsets.UTF_8));
		System.setProperty("com.ixlevik.config.dir", bare.toString());
		SecurityConfig config;
		try {
			Constructor<SecurityConfig> constructor = SecurityConfig.class.getDeclaredConstructor();
			constructor.setAccessible(true);
			config = constructor.newInstance();
		} finally {
			System.setProperty("com.ixlevik.config.dir", DIR.toString());
		}
		// With only the keystore type set, these getters give null rather than throwing.
		assertNull(config.getDSTruststorePassword());
		assertNull(config.getSSLTruststorePassword());
		assertNull(config.getSystemKeyAlias());
	}

	@Test
	public void readsEncKeyAndXorEncodesItsPasswordFile() throws Exception {
		SecurityConfig config = SecurityConfig.getInstance();
		// getEncKey opens the encryption store with the password from enc.pass and returns the raw
		// key bytes.
		assertArrayEquals(encKey.getEncoded(), config.getEncKey());
		String stored = new String(Files.readAllBytes(DIR.resolve("enc.pass")), StandardCharsets.UTF_8);
		assertTrue(stored.startsWith("{XOR}"));
		// A second read, now through the XOR encoded file, must give the same key, so the rewrite
		// does not change what is served.
		assertArrayEquals(encKey.getEncoded(), config.getEncKey());
	}

	@Test
	public void versionComesFromSystemProperties() {
		SecurityConfig config = SecurityConfig.getInstance();
		// The expected string comes from System.properties on the class path.
		assertEquals("ixlevik PE client 0.9.0, Build: 1", config.getSystemLongVersion());
		assertNotNull(config.getProvider());
	}
}
