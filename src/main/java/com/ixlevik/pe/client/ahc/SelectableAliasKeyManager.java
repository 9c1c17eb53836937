/*
 * Wraps a key manager so that TLS client authentication always offers the certificate under one
 * fixed alias, whatever key types or issuers the server asks for. Alias lists, server side
 * choices, and the lookup of chains and keys all go to the delegate. That lookup is how the fixed
 * alias returned here is turned into the chain and private key actually sent.
 */
package com.ixlevik.pe.client.ahc;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedKeyManager;

/**
 * Presents the client certificate under one chosen alias and delegates everything else.
 */
public class SelectableAliasKeyManager extends X509ExtendedKeyManager {
	private final X509ExtendedKeyManager delegate;
	private final String alias;

	public SelectableAliasKeyManager(X509ExtendedKeyManager delegate, String alias) {
		this.delegate = delegate;
		this.alias = alias;
	}

	/**
	 * Returns the alias without looking at keyType or issuers, so a server asking for another key
	 * type or CA still receives this certificate.
	 */
	@Override
	public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
		return alias;
	}

	@Override
	public String chooseEngineClientAlias(String[] keyType, Principal[] issuers, SSLEngine engine) {
		return alias;
	}

	@Override
	public String[] getClientAliases(String keyType, Principal[] issuers) {
		return delegate.getClientAliases(keyType, issuers);
	}

	@Override
	public String[] getServerAliases(String keyType, Principal[] issuers) {
		return delegate.getServerAliases(keyType, issuers);
	}

	@Override
	public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
		return delegate.chooseServerAlias(keyType, issuers, socket);
	}

	@Override
	public String chooseEngineServerAlias(String keyType, Principal[] issuers, SSLEngine engine) {
		return delegate.chooseEngineServerAlias(keyType, issuers, engine);
	}

	/**
	 * This receives the alias returned by chooseClientAlias during the handshake. Whatever the
	 * delegate holds under it is what gets presented.
	 */
	@Override
	public X509Certificate[] getCertificateChain(String alias) {
		return delegate.getCertificateChain(alias);
	}

	@Override
	public PrivateKey getPrivateKey(String alias) {
		return delegate.getPrivateKey(alias);
	}
}
