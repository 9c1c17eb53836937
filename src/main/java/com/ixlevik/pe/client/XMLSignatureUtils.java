/*
 * Produces and checks enveloped XML signatures. generateSignature parses the text namespace aware,
 * finds the first Sgntr element in any namespace, and loads the private key and certificate under
 * the system certificate alias from the DS keystore. It then signs the whole document with one
 * reference, places the Signature inside Sgntr and serialises the document back to text.
 * validateSignature takes the first XML DSig Signature element and checks it through a key
 * selector that yields a public key only for a certificate passing PKIX validation against the DS
 * truststore. The configured algorithm names are turned into XML DSig URIs through two static maps
 * filled once at class load.
 */
package com.ixlevik.pe.client;

import com.ixlevik.core.security.SecurityConfig;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SignatureException;
import java.security.cert.CertPathValidator;
import java.security.cert.CertStore;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXParameters;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Signs documents with an enveloped XML signature placed in their Sgntr element, using the DS key
 * of {@link SecurityConfig}, and validates such signatures against the DS truststore.
 */
public class XMLSignatureUtils {
	private static final Log log = LogFactory.getLog(XMLSignatureUtils.class);

	/**
	 * Matched by local name only, so Sgntr with any prefix or namespace is found.
	 */
	private static final String SIGNATURE_ELEMENT = "Sgntr";

	/**
	 * Keys are the JCA names used in the configuration. A name not in a map gives null, the
	 * factory call then throws, and generateSignature reports that as "Failed to sign document".
	 */
	private static final Map<String, String> SIGNATURE_METHODS = new HashMap<String, String>();
	private static final Map<String, String> DIGEST_METHODS = new HashMap<String, String>();

	static {
		SIGNATURE_METHODS.put("SHA1withRSA", SignatureMethod.RSA_SHA1);
		SIGNATURE_METHODS.put("SHA256withRSA", SignatureMethod.RSA_SHA256);
		SIGNATURE_METHODS.put("SHA384withRSA", SignatureMethod.RSA_SHA384);
		SIGNATURE_METHODS.put("SHA512withRSA", SignatureMethod.RSA_SHA512);
		DIGEST_METHODS.put("SHA-1", DigestMethod.SHA1);
		DIGEST_METHODS.put("SHA-256", DigestMethod.SHA256);
		DIGEST_METHODS.put("SHA-384", DigestMethod.SHA384);
		DIGEST_METHODS.put("SHA-512", DigestMethod.SHA512);
	}

	/**
	 * Kept per instance, but the alias, keystore, password and algorithms are read from it again
	 * on every call.
	 */
	private final SecurityConfig config = SecurityConfig.getInstance();
	/**
	 * The DOM mechanism is what the DOMSignContext and DOMValidateContext used below require.
	 */
	private final XMLSignatureFactory factory = XMLSignatureFactory.getInstance("DOM");

	/**
	 * @param xml a document with a Sgntr element
	 * @return the document with its enveloped signature in the Sgntr element
	 * @throws SignatureException when the document or the key cannot be used
	 */
	public String generateSignature(String xml) throws SignatureException {
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// Without namespace awareness getElementsByTagNameNS matches nothing, and the
			// signature elements would not be bound to the XML DSig namespace.
			dbf.setNamespaceAware(true);
			Document doc = dbf.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
			// Only item(0) is used below, so when there are several Sgntr elements the signature
			// goes into the first one in document order.
			NodeList sgntr = doc.getElementsByTagNameNS("*", SIGNATURE_ELEMENT);
			if (sgntr.getLength() == 0) {
				throw new SignatureException("No " + SIGNATURE_ELEMENT + " element in document");
			}
			String alias = config.getSystemCertificateAlias();
			KeyStore keystore = config.getDSKeystore();
			// For an alias that is not in the keystore, getKey and getCertificate return null
			// rather than throwing, which the next check turns into a clear message.
			PrivateKey key = (PrivateKey) keystore.getKey(alias, config.getDSKeystorePassword());
			X509Certificate cert = (X509Certificate) keystore.getCertificate(alias);
			if (key == null || cert == null) {
				throw new SignatureException("No signing key under alias " + alias);
			}

			// The empty URI references the whole document. The enveloped transform leaves the
			// Signature element out of the digest, which is what lets the signature sit inside the
			// document it covers.
			Reference ref = factory.newReference("",
					factory.newDigestMethod(DIGEST_METHODS.get(config.getHashAlgorithm()), null),
					Collections.singletonList(factory.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null)),
					null, null);
			// Uses inclusive canonicalisation without comments, with exactly one reference.
			SignedInfo signedInfo = factory.newSignedInfo(
					factory.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null),
					factory.newSignatureMethod(SIGNATURE_METHODS.get(config.getSigningAlgorithm()), null),
					Collections.singletonList(ref));
			// Only the signer certificate is embedded, not its chain. The validating side reads it
			// from this X509Data.
			KeyInfoFactory kif = factory.getKeyInfoFactory();
			KeyInfo keyInfo = kif.newKeyInfo(Collections.singletonList(
					kif.newX509Data(Collections.singletonList(cert))));
			// With Sgntr as the parent, the Signature element is appended as its last child.
			factory.newXMLSignature(signedInfo, keyInfo).sign(new DOMSignContext(key, sgntr.item(0)));

			StringWriter out = new StringWriter();
			// Serialises the whole DOM, signature included, into the returned string.
			TransformerFactory.newDefaultInstance().newTransformer()
					.transform(new DOMSource(doc), new StreamResult(out));
			return out.toString();
		} catch (SignatureException e) {
			// Rethrown as is so its specific message is not replaced by the generic wrapper below.
			throw e;
		} catch (Exception e) {
			throw new SignatureException("Failed to sign document", e);
		}
	}

	/**
	 * @param doc a namespace aware document holding an enveloped signature
	 * @throws SignatureValidationException when the signature is missing, does not match the
	 *             document, or its certificate is not trusted by the DS truststore
	 */
	public void validateSignature(Document doc) throws SignatureValidationException {
		// Only the first signature in the XML DSig namespace is checked. A document parsed without
		// namespace awareness yields none here.
		NodeList signatures = doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
		if (signatures.getLength() == 0) {
			throw new SignatureValidationException("No signature in document");
		}
		boolean valid;
		try {
			// The key selector runs the trust check during validation, so an untrusted certificate
			// surfaces as an exception caught below, not as valid being false.
			DOMValidateContext ctx = new DOMValidateContext(new TrustedCertificateSelector(), signatures.item(0));
			// false means the reference digest or the signature value does not match. Malformed
			// signatures and rejections by the selector arrive as exceptions instead.
			valid = factory.unmarshalXMLSignature(ctx).validate(ctx);
		} catch (Exception e) {
			throw new SignatureValidationException("Failed to validate signature: " + e.getMessage(), e);
		}
		if (!valid) {
			throw new SignatureValidationException("Signature does not match the document");
		}
	}

	/**
	 * Checks the certificate against the DS truststore, with revocation as configured.
	 */
	private void checkTrusted(X509Certificate cert) throws Exception {
		// Built fresh on each call, so truststore changes are seen. The constructor throws if the
		// truststore holds no trusted certificate entries.
		PKIXParameters params = new PKIXParameters(config.getDSTruststore());
		params.setRevocationEnabled(!config.isRevocationDisabled());
		String crlFile = config.getCRLFileName();
		// The CRL file is optional. When it is named but cannot be opened, the exception
		// propagates and the selector treats the certificate as untrusted.
		if (crlFile != null) {
			try (InputStream in = new FileInputStream(crlFile)) {
				params.addCertStore(CertStore.getInstance("Collection", new CollectionCertStoreParameters(
						CertificateFactory.getInstance("X.509").generateCRLs(in))));
			}
		}
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		// The path holds only the signer certificate, so it must be issued directly by a trust
		// anchor in the truststore. No intermediates are looked up.
		CertPathValidator.getInstance("PKIX").validate(cf.generateCertPath(Collections.singletonList(cert)), params);
	}

	/**
	 * Takes the key of the first X509 certificate in KeyInfo that the DS truststore trusts.
	 */
	private class TrustedCertificateSelector extends KeySelector {
		/**
		 * The first X509Certificate found decides the outcome: it either returns its key or
		 * throws, and later certificates are never tried. The purpose and method arguments are not
		 * used.
		 */
		@Override
		public KeySelectorResult select(KeyInfo keyInfo, Purpose purpose, AlgorithmMethod method,
				XMLCryptoContext context) throws KeySelectorException {
			if (keyInfo != null) {
				for (Object info : keyInfo.getContent()) {
					if (!(info instanceof X509Data)) {
						continue;
					}
					for (Object data : (List<?>) ((X509Data) info).getContent()) {
						if (data instanceof X509Certificate) {
							X509Certificate cert = (X509Certificate) data;
							try {
								checkTrusted(cert);
							} catch (Exception e) {
								log.warn("Certificate " + cert.getSubjectX500Principal() + " is not trusted", e);
								throw new KeySelectorException("Certificate not trusted: "
										+ cert.getSubjectX500Principal(), e);
							}
							// KeySelectorResult has the single method getKey, so a lambda
							// returning the certificate's public key serves as the result.
							return () -> cert.getPublicKey();
						}
					}
				}
			}
			// Reached when KeyInfo is null or none of its X509Data entries holds a certificate.
			throw new KeySelectorException("No X509 certificate in signature");
		}
	}
}
