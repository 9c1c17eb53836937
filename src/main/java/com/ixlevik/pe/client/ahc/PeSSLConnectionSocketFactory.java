package com.ixlevik.pe.client.ahc;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;

import org.apache.http.HttpHost;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.protocol.HttpContext;

/**
 * TLS socket factory that records the address of each connection attempt in the request context
 * under {@link ApacheHttpConnection#SOCK_ADRESS_KEY}, so a failed address can be dropped from the
 * resolver.
 */
public class PeSSLConnectionSocketFactory extends SSLConnectionSocketFactory {

	public PeSSLConnectionSocketFactory(SSLContext sslContext, String[] supportedProtocols,
			String[] supportedCipherSuites, HostnameVerifier hostnameVerifier) {
		super(sslContext, supportedProtocols, supportedCipherSuites, hostnameVerifier);
	}

	@Override
	public Socket connectSocket(int connectTimeout, Socket socket, HttpHost host, InetSocketAddress remoteAddress,
			InetSocketAddress localAddress, HttpContext context) throws IOException {
		context.setAttribute(ApacheHttpConnection.SOCK_ADRESS_KEY, remoteAddress);
		return super.connectSocket(connectTimeout, socket, host, remoteAddress, localAddress, context);
	}
}
