/*
 * Checks XMLSignatureUtils signing and validation from a configuration folder written under
 * target/signature-test. writeConfig writes security.properties naming the client's DS keystore
 * and a truststore file. trustSigner rewrites that truststore before each test and clears
 * SecurityConfig's cached keystores so the new file is read. The last test then swaps the
 * truststore file to show that validation depends on its contents.
 */
package com.ixlevik.pe.client;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixlevik.core.security.SecurityConfig;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Signs with the stand-in client's DS key and validates against a truststore holding its
 * certificate.
 */
public class XMLSignatureUtilsTest {
	/**
	 * Configuration folder; TRUST is the file that DSTruststore names and that each test rewrites.
	 */
	private static final Path DIR = Paths.get("target", "signature-test");
	private static final Path TRUST = DIR.resolve("ds-trust.p12");

	@BeforeClass
	public static void writeConfig() throws Exception {
		Files.createDirectories(DIR);
		Files.write(DIR.resolve("security.properties"), String.join("\n",
				"keystore.type=PKCS12",
				"keyPass=clientpass",
				"DSkeyFile=stubs/hub/keys/client-ds.p12",
				"DSTruststore=" + TRUST,
				"certificateAlias=client",
				"signingAlgorithm=SHA256withRSA",
				"revocationDisabled=true").getBytes(StandardCharsets.UTF_8));
		// Points SecurityConfig at this folder once the properties file exists.
		System.setProperty("com.ixlevik.config.dir", DIR.toString());
	}

	/** A truststore that holds the client's own signing certificate. */
	@Before
	public void trustSigner() throws Exception {
		KeyStore ds = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream("stubs/hub/keys/client-ds.p12")) {
			ds.load(in, "clientpass".toCharArray());
		}
		KeyStore trust = KeyStore.getInstance("PKCS12");
		// Loading with null creates an empty keystore, which then gets only the signer's
		// certificate.
		trust.load(null, null);
		trust.setCertificateEntry("client", ds.getCertificate("client"));
		try (OutputStream out = new FileOutputStream(TRUST.toFile())) {
			trust.store(out, "clientpass".toCharArray());
		}
		// Without clearing, keystores cached by an earlier use would be used instead of the file
		// just written.
		SecurityConfig.getInstance().clearKeystores();
	}

	private static Document parse(String xml) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Namespace-aware parsing keeps the xmldsig namespace on the Signature element.
		dbf.setNamespaceAware(true);
		return dbf.newDocumentBuilder().parse(new InputSource(new java.io.StringReader(xml)));
	}

	/**
	 * Passes only when SignatureValidationException is thrown; any other exception ends the test
	 * with an error.
	 */
	private static void assertRejected(XMLSignatureUtils utils, String xml) throws Exception {
		try {
			utils.validateSignature(parse(xml));
			fail("SignatureValidationException expected");
		} catch (SignatureValidationException e) {
			// expected
		}
	}

	@Test
	public void signedDocumentValidates() throws Exception {
		XMLSignatureUtils utils = new XMLSignatureUtils();
		String signed = utils.generateSignature("<Doc><Amt>10</Amt><Sgntr/></Doc>");
		// The signature is written inside the Sgntr element.
		assertTrue(signed.contains("<Sgntr><Signature xmlns=\"http://www.w3.org/2000/09/xmldsig#\""));
		utils.validateSignature(parse(signed));
	}

	@Test
	public void alteredUnsignedAndUntrustedDocumentsAreRejected() throws Exception {
		XMLSignatureUtils utils = new XMLSignatureUtils();
		String signed = utils.generateSignature("<Doc><Amt>10</Amt><Sgntr/></Doc>");
		// A changed amount breaks the digest, and a document with an empty Sgntr carries no
		// signature.
		assertRejected(utils, signed.replace("<Amt>10</Amt>", "<Amt>99</Amt>"));
		assertRejected(utils, "<Doc><Amt>10</Amt><Sgntr/></Doc>");

		// After the truststore is replaced and the cache cleared, the same signed text that
		// validated before is rejected.
		Files.copy(Paths.get("stubs/hub/keys/client-ds-trust.p12"), TRUST, StandardCopyOption.REPLACE_EXISTING);
		SecurityConfig.getInstance().clearKeystores();
		assertRejected(utils, signed);
	}
}
