/*
 * Trust strategy that never vouches for a certificate chain itself. Returning false leaves
 * validation to the SSL context's normal trust managers, and one shared object is kept in
 * instance.
 */
package com.ixlevik.pe.client.ahc;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import org.apache.http.conn.ssl.TrustStrategy;

public class SSLTrustStrategy implements TrustStrategy {
	
	public final static TrustStrategy instance = new SSLTrustStrategy();


	@Override
	public boolean isTrusted(X509Certificate[] chain, String authType)
			throws CertificateException {
		// Leave the chain to the default trust manager's validation
		return false;
	}

}
