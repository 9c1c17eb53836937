/*
 * Builds one process-wide set of security settings from the config-path file "security.properties"
 * and the classpath resource "System.properties". From those settings it hands out providers,
 * passwords, aliases, algorithm names and keystores. The constructor registers the BC provider if
 * it is absent, then loads and decrypts the config, then resolves the providers. Getters fall back
 * through chains of related keys and usually put the chosen default back into config. Keystores
 * load lazily under the instance lock and stay cached until clearKeystores. getEncKey reads a
 * password file and rewrites it in XorUtils form when it is not yet encoded.
 */
package com.ixlevik.core.security;

import com.ixlevik.core.ResourceUtils;
import com.ixlevik.core.SystemConfigurationException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Encapsulates access to the security configuration. Identifies the path to the
 * keystores/truststores and loads it into KeyStore objects
 */
public final class SecurityConfig {
	private static final Log log = LogFactory.getLog(SecurityConfig.class);

	private static final String BC_PROVIDER = "BC";
	/**
	 * Prefix marking entries whose values are stored encrypted; prepareProperties strips it, so
	 * "encrypt.keyPass" is served as "keyPass".
	 */
	private static final String ENCRYPT = "encrypt.";

	/**
	 * Null until the matching getter first loads it successfully; clearKeystores resets the four
	 * DS/SSL stores but not hmacKeystore.
	 */
	private KeyStore dsKeystore;
	private KeyStore dsTruststore;
	private KeyStore sslKeystore;
	private KeyStore sslTruststore;
	private KeyStore hmacKeystore;
	/**
	 * Encryption security provider
	 */ 
	private Provider provider;
	
	/**
	 * Verification and signing security provider
	 */
	private Provider verifierProvider;
	
	/**
	 * Boolean.valueOf gives false when "SSLClientAuth" is absent or is anything other than "true"
	 * in any case.
	 */
	private Boolean sslClientAuth;

	/**
	 * Eagerly built when the class loads, so a SystemConfigurationException from readConfig
	 * surfaces as an ExceptionInInitializerError on first use of the class.
	 */
	private static SecurityConfig instance = new SecurityConfig();

	private Properties config = null;

	private Properties systemProperties = null;
	
	private SecurityConfig() {
		// Registration must come before the provider lookup below so that the default name "BC"
		// resolves.
		if (Security.getProvider(BC_PROVIDER) == null) {
			// Register the BC provider dynamically when it is missing from the java.security file
			int position = Security.addProvider(new BouncyCastleProvider());
			log.info("Added provider Bouncy Castle dynamically since it is not present in java.security file! Position: " + position);
		}
		// config must be filled before any getProperty call, which dereferences it;
		// systemProperties is only used by the version getters.
		config = readConfig();
		systemProperties = readSystemProperties();
		// Security.getProvider returns null for a name that is not installed, so provider, and a
		// defaulted verifierProvider, can be null.
		this.provider = Security.getProvider(getProviderName());
		String verifierProviderProperty = getProperty("verifierProvider");
		if (verifierProviderProperty == null) {
			log.info("No value specified for verifier security provider (verifierProvider),"
					+ "Defaulting to: " + getProvider());
			verifierProvider = getProvider();
		} else {
			this.verifierProvider = Security.getProvider(verifierProviderProperty);
		}
		this.sslClientAuth = Boolean.valueOf(getProperty("SSLClientAuth"));
	}

	public static SecurityConfig getInstance() {
		return instance;
	}

	/**
	 * Trimming turns a blank value into "" rather than null, so it counts as configured; each miss
	 * is logged, so fallback chains log once per step.
	 */
	public String getProperty(String key) {
		String rez = this.config.getProperty(key);
		rez = rez == null ? null : rez.trim();
		if (rez == null) {
			log.info("No value specified for: " + key);
		}
		return rez;
	}
	
	public Boolean isSslClientAuth(){
		return this.sslClientAuth;
	}

	private String getProviderName() {
		String result = getProperty("provider");
		if (result == null) {
			log.info("No value specified for general security provider (provider). Defaulting to: " + BC_PROVIDER);
			result = BC_PROVIDER;
			// Storing the default makes later lookups find "provider" directly.
			config.put("provider", result);
		}
		return result;
	}
	
	public Provider getProvider() {
		return this.provider;
	}
	
	public Provider getVerifierProvider() {
		return this.verifierProvider;
	}

	private char[] getKeystorePassword() {
		String decryptPass = getProperty("keyPass");
		if (decryptPass != null) {
			return decryptPass.toCharArray();
		}
		return null;
	}

	/**
	 * Falls back from dsKeyPass to keyPass. Properties.getProperty ignores non-String values, so
	 * the char[] put here is never returned by getProperty, and every call repeats the fallback.
	 */
	public char[] getDSKeystorePassword() {
		String decryptPass = getProperty("dsKeyPass");
		if (decryptPass != null) {
			return decryptPass.toCharArray();
		}
		log.info("No value specified for key pass (dsKeyPass). Defaulting to (keyPass)");
		char[] ret = getKeystorePassword();
		if (ret != null) config.put("dsKeyPass", ret);
		return ret;
	}

	/**
	 * Chain is dsTrustPass, then dsKeyPass, then keyPass; null only when all three are unset.
	 */
	public char[] getDSTruststorePassword() {
		String decryptPass = getProperty("dsTrustPass");
		if (decryptPass != null) {
			return decryptPass.toCharArray();
		}
		log.info("No value specified for key pass (dsTrustPass). Defaulting to (dsKeyPass)");
		char[] ret = getDSKeystorePassword();
		if (ret != null) config.put("dsTrustPass", ret);
		return ret;
	}

	public char[] getSSLKeystorePassword() {
		String decryptPass = getProperty("sslKeyPass");
		if (decryptPass != null) {
			return decryptPass.toCharArray();
		}
		log.info("No value specified for key pass (sslKeyPass). Defaulting to (keyPass)");
		char[] ret = getKeystorePassword();
		if (ret != null) config.put("sslKeyPass", ret);
		return ret;
	}

	/**
	 * Chain is sslTrustPass, then sslKeyPass, then keyPass, mirroring the DS truststore password.
	 */
	public char[] getSSLTruststorePassword() {
		String decryptPass = getProperty("sslTrustPass");
		if (decryptPass != null) {
			return decryptPass.toCharArray();
		}
		log.info("No value specified for key pass (sslTrustPass). Defaulting to (sslKeyPass)");
		char[] ret = getSSLKeystorePassword();
		if (ret != null) config.put("sslTrustPass", ret);
		return ret;
	}

	/**
	 * @return the signing certificate alias
	 */
	public String getSystemCertificateAlias() {
		return getProperty("certificateAlias");
	}
	/**
	 * @return the encryption/decryption key alias
	 */
	public String getSystemKeyAlias() {
		// Falls back to certificateAlias; the result stays null and nothing is stored when both
		// are unset.
		String result = getProperty("keyAlias");
		if (result == null) {
			log.info("No value specified for key alias (keyAlias). Defaulting to: " + getSystemCertificateAlias());
			result = getSystemCertificateAlias();
			if (result != null) config.put("keyAlias", result);
		}
		return result;
	}

	/**
	 * @return CRL file
	 */
	public String getCRLFileName() {
		return getProperty("crlKeyFile");
	}
	
	/**
	 * @return if certificate revocation status checking is disabled
	 */
	public boolean isRevocationDisabled() {
		String revocationDisabled = getProperty("revocationDisabled");
		// Only a value equal to "true", ignoring case, disables checking; absent means enabled.
		return Boolean.valueOf(revocationDisabled);
	}
	
	/**
	 * @return the path to the DS keystore. Returns null if not configured
	 */
	private String getDSKeystorePath() {
		return getProperty("DSkeyFile");
	}

	private String getSSLKeystorePath() {
		return getProperty("SSLkeyFile");
	}

	/**
	 * @return the keystore for DS
	 */
	public synchronized KeyStore getDSKeystore() {
		// A failed load leaves the field null, so the next call retries the load.
		if (dsKeystore == null) {
			dsKeystore = loadKeystore(getDSKeystorePath(), getDSKeystorePassword(),
					getKeystoreType());
		}
		return dsKeystore;
	}

	/**
	 * @return the truststore for DS
	 */
	public synchronized KeyStore getDSTruststore() {
		if (dsTruststore == null) {
			String storeName = getProperty("DSTruststore");
			// Without DSTruststore the DS keystore file is reused, opened with the truststore
			// password chain and truststore type.
			if (storeName == null) {
				log.info("No value specified for DSTruststore. Defaulting to: " + getDSKeystorePath());
				storeName = getDSKeystorePath();
			}
			dsTruststore = loadKeystore(storeName, getDSTruststorePassword(),
					getTruststoreKeystoreType());
		}
		return dsTruststore;
	}

	/**
	 * @return the keystore for SSL
	 */
	public synchronized KeyStore getSSLKeystore() {
		if (sslKeystore == null) {
			sslKeystore = loadKeystore(getSSLKeystorePath(), getSSLKeystorePassword(),
					getKeystoreType());
		}
		return sslKeystore;
	}

	/**
	 * @return the truststore for SSL
	 */
	public synchronized KeyStore getSSLTruststore() {
		if (sslTruststore == null) {
			String storeName = getProperty("SSLTruststore");
			if (storeName == null) {
				log.info("No value specified for SSLTruststore. Defaulting to: " + getSSLKeystorePath());
				storeName = getSSLKeystorePath();
			}
			sslTruststore = loadKeystore(storeName,
					getSSLTruststorePassword(), getTruststoreKeystoreType());
		}
		return sslTruststore;
	}

	/**
	 * Always JCEKS, with no password fallback; a null hmacKeyStore path makes loadKeystore build
	 * an empty store from the configured provider.
	 */
	public synchronized KeyStore getHmacKeystore() {
		if (hmacKeystore == null) {
			hmacKeystore = loadKeystore(getProperty("hmacKeyStore"),
					getHmacKeystorePassword(), "JCEKS");
		}
		return hmacKeystore;
	}
	
	public char[] getHmacKeystorePassword() {
		String decryptPass = getProperty("hmacKeyStorePass");
		if (decryptPass != null) {
			return decryptPass.toCharArray();
		}
		return null;
	}

	private String getKeystoreType() {
		String result = getProperty("keystore.type");
		if (result == null) {
			log.info("No value specified for keystore type (keystore.type). Defaulting to: JKS");
			result = "JKS";
			config.put("keystore.type", result);
		}
		return result;
	}

	/**
	 * Chain is truststore.type, then keystore.type, then "JKS".
	 */
	private String getTruststoreKeystoreType() {
		String result = getProperty("truststore.type");
		if (result == null) {
			log.info("No value specified for truststore type (truststore.type).");
			result = getKeystoreType();
			config.put("truststore.type", result);
		}
		return result;
	}

	/**
	 * @return the signing algorithm
	 */
	public String getSigningAlgorithm() {
		String result = getProperty("signingAlgorithm");
		if (result == null) {
			log.info("No value specified for signing algorithm (signingAlgorithm). Defaulting to: SHA1withRSA");
			result = "SHA1withRSA";
			config.put("signingAlgorithm", result);
		}
		return result;
	}

	public String getHashAlgorithm() {
		String result = getProperty("hashAlgorithm");
		if (result == null) {
			log.info("No value specified for hash algorithm (hashAlgorithm). Defaulting to: SHA256");
			// The stored default is the standard JCA name "SHA-256", with a hyphen.
			result = "SHA-256";
			config.put("hashAlgorithm", result);
		}
		return result;
	}

	/**
	 * @return the deployment site
	 */
	public String getDeploymentSite() {
		// site should be in the security configuration
		String site = getProperty("com.ixlevik.deployment.site");
		// The security configuration takes precedence over the JVM system property of the same
		// name.
		if (site == null) {
			// if not found, search in java properties
			site = System.getProperty("com.ixlevik.deployment.site");
		}
		return site;
	}

	/**
	 * @return full name of the system, incl. product, version and build
	 */
	public String getSystemLongVersion() {
		// For example, title "App", site "S1", version "2.0" and build "15" give "App S1 2.0,
		// Build: 15"; missing System.properties entries append the text "null".
		StringBuilder version = new StringBuilder();
		version.append(getSystemShortVersion());
		version.append(" ");
		version.append(systemProperties.getProperty("system.version"));
		version.append(", Build: ");
		version.append(systemProperties.getProperty("system.buildNumber"));
		return version.toString();
	}

	/**
	 * @return short name of the system, a product name and deploymentSite
	 */
	public String getSystemShortVersion() {
		StringBuilder version = new StringBuilder();
		version.append(systemProperties.getProperty("system.title"));
		String s = getDeploymentSite();
		if (s != null) {
			version.append(" ");
			version.append(getDeploymentSite());
		}
		return version.toString();
	}
	
	/**
	 * One password from encKeyFile both opens the JCEKS store and recovers the encKeyAlias entry.
	 * Any failure returns null. That includes a missing alias, where getKey returns null and
	 * getEncoded throws, which the catch absorbs.
	 */
	public byte[] getEncKey() {
		String encKeyFile = getProperty("encKeyFile");
		String encKeyStore = getProperty("encKeyStore");
		String alias = getProperty("encKeyAlias");
		char[] password = getEncPassword(encKeyFile);
		
		KeyStore k = loadKeystore(encKeyStore, password, "JCEKS");
		byte[] key = null;
		if (k != null) {
			try {
				key = k.getKey(alias, password).getEncoded();
			} catch (Exception e) {
				log.error("Failed to obtain key for encryption",e);
			}
		}
		return key;
	
	}
	
	
	/**
	 * Reads the whole file untrimmed, so a trailing newline is part of the password. Content
	 * starting with "{XOR}" is decoded. Otherwise the file is overwritten in encoded form and the
	 * plain text is returned, so only the first read sees it unencoded. A null path or an I/O
	 * failure is logged and returns null.
	 */
	private char[] getEncPassword(String path) {
		char[] result = null;
		try {
			byte[] pass = path == null ? null : readFile(path);
			if (pass == null) {
				throw new IOException("No password in file");
			}
			String s = new String(pass);
			XorUtils xorUtils = new XorUtils();
			if (xorUtils.isEncoded(s)) {
				return xorUtils.decrypt(s).toCharArray();
			} else {
				String encoded = xorUtils.encrypt(s);
				writeFile(path, encoded.getBytes());
				return s.toCharArray();
			}
		} catch (IOException e) {
			log.error("Failed to decode.", e);
		}
		
		return result;
	}
	
	private byte[] readFile(String filePath) throws IOException {
		return ResourceUtils.toByteArray(new File(filePath).toURI());
	}

	private void writeFile(String filePath, byte[] data) throws IOException  {
		// FileOutputStream truncates the existing file; try-with-resources closes it even if write
		// fails.
		try(OutputStream out = new FileOutputStream(filePath)){
			out.write(data);
			out.flush();
		}
	}

	/**
	 * Used to load the keystores
	 * 
	 * @return loaded keystore
	 */
	private synchronized KeyStore loadKeystore(String path, char[] password, String keystoreType) {
		KeyStore result = null;
		try {
			KeyStore.ProtectionParameter protection =
			        new KeyStore.PasswordProtection(password);
			KeyStore.Builder builder = null;
			// With no path the Builder creates a new empty keystore from the configured provider
			// rather than failing.
			if (path == null) {
				builder = KeyStore.Builder.newInstance(keystoreType, getProvider(), protection);
			} else {
				log.info("Loading keystore from: " + path + ". Type: " + keystoreType);
				// The explicit existence check gives a clear message; the file-based Builder below
				// passes a null provider, so the first installed provider supporting the type is
				// used.
				if (!new File(path).exists()) {
					throw new FileNotFoundException("Keystore not found at " + path);
				}
				builder = KeyStore.Builder.newInstance(keystoreType, null,
						new File(path), protection);
			}
			 result = builder.getKeyStore();
		} catch (Exception e) {
			result = null;
			log.error("Could not load the keystore from: " + path, e);
		}
		return result;
	}
	
	
	private Properties readConfig() {
		Properties properties = new Properties();
		String path = "security.properties";
		try (InputStream is = ResourceUtils
				.getFromConfigPathAsStream(path)){
			// Order matters: prepareEnc may rewrite the file with encrypted values before
			// prepareProperties decrypts them into the map that is actually served.
			properties.load(is);
			prepareEnc(properties, path);
			properties = prepareProperties(properties);
		} catch (Exception e) {
			log.error("Unable to read security configuration file. ", e);
			// Any read, encrypt or decrypt failure is fatal for configuration.
			throw new SystemConfigurationException("Invalid system configuration");

		}
		return properties;
	}
	
	private Properties readSystemProperties() {
		Properties properties = new Properties();
		String path = "System.properties";
		try (InputStream is = ResourceUtils
				.getResourceAsStream(path)){
			properties.load(is);
		} catch (Exception ioex) {
			// A missing resource only warns; the empty Properties makes the version strings
			// contain "null".
			log.warn("Cannot load System.properties", ioex);
		}
		return properties;
	}
	
	private void prepareEnc(Properties properties, String path){
		Encryptor enc = new Encryptor(null);
		Set<Object> en = properties.keySet();
		boolean write = false;
		for(Object o : en){
			String name = (String)o;
			// An entry is replaced when getEncryptedOnce returns something different from the
			// stored value, and that marks the file for rewriting.
			if(name.startsWith(ENCRYPT)){
				String oldValue = properties.getProperty(name);
				String newValue = enc.getEncryptedOnce(oldValue);
				if(!oldValue.equals(newValue)){
					properties.setProperty(name, newValue);
					write = true;
				}
			}
		}
		// The whole file is stored back to the config path. A write failure is only logged, so the
		// in-memory values are still the replaced ones.
		if(write){
			try (OutputStream os = new FileOutputStream(
					new File(ResourceUtils.getFromConfigPath(path)))) {
				log.info("Writing security configuration file: " + path);
				properties.store(os, "");
			} catch (Exception e) {
				log.error("Unable to write security configuration file: "
						+ path, e);
			}
		}
	}

	private Properties prepareProperties(Properties properties){
		Properties props = new Properties();
		for(Object o : properties.keySet()){
			String name = (String)o;
			// If both "encrypt.X" and "X" are present, whichever key the Hashtable iterates last
			// wins, and that order is unspecified.
			if(name.startsWith(ENCRYPT)){
				String toDecrypt = properties.getProperty(name);
				toDecrypt = toDecrypt == null ? null : toDecrypt.trim();
				String newKey = name.substring(ENCRYPT.length());
				String newVal = decrypt(toDecrypt);
				if(newVal != null){
					props.setProperty(newKey, newVal);
				}
			}else{
				String val = properties.getProperty(name);
				// Values are trimmed here as well as in getProperty.
				if(val != null){
					props.setProperty(name, val.trim());
				}
			}
		}
		return props;
	}
	
	private String decrypt(String toDecrypt){
		if(toDecrypt != null){
			Encryptor enc = new Encryptor(null);
			try {
				return enc.decrypt(toDecrypt.trim());
			} catch (Exception e) {
				// Falling back to the trimmed raw value lets a plain value under an "encrypt." key
				// still be served.
				return toDecrypt.trim();
			}
		} 
		return toDecrypt;
	}
	
	@Override
	public String toString() {
		return config != null ? "Security Config loaded size: " + config.size() : "Security Config not loaded";
	}

	/**
	 * Synchronized with the lazy getters, so a clear cannot interleave with a load; the next
	 * getter call reloads from disk.
	 */
	public synchronized void clearKeystores() {
		log.info("Clearing all loaded keystores");
		sslKeystore = null;
		sslTruststore = null;
		dsKeystore = null;
		dsTruststore = null;
		
	}
}
