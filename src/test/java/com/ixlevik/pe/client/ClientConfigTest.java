/*
 * ClientConfig reads its values into static fields when the class is first used. The properties
 * that name the config file and the connection classes are therefore set in a BeforeClass method,
 * before any test touches ClientConfig or the factories. Two public nested subclasses give the
 * factories classes to create by name, and the second test checks that the factories return those
 * types.
 */
package com.ixlevik.pe.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixlevik.pe.client.ahc.ApacheHttpConnection;
import com.ixlevik.pe.client.cam.ApacheHttpCamConnection;
import com.ixlevik.pe.client.cam.CamConnectionFactory;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Client configuration from the file named by rtpClientConfig (on the class path here), the
 * connection classes named by system properties, and the shipped security.properties.
 */
public class ClientConfigTest {

	/**
	 * Public and static, with the parent's four-argument constructor, so a factory can create it
	 * from the class name alone.
	 */
	public static class NamedConnection extends ApacheHttpConnection {
		public NamedConnection(String url, Map<String, List<String>> myDns, String channel, String alias) {
			super(url, myDns, channel, alias);
		}
	}

	public static class NamedCamConnection extends ApacheHttpCamConnection {
		public NamedCamConnection(String url, Map<String, List<String>> myDns, String channel, String alias) {
			super(url, myDns, channel, alias);
		}
	}

	@BeforeClass
	public static void nameFiles() {
		// Resolved as a class path resource here, which is why no folder needs to exist.
		System.setProperty("rtpClientConfig", "client-e8.properties");
		System.setProperty("peConnectionClassName", NamedConnection.class.getName());
		System.setProperty("proxyConnectionClassName", NamedCamConnection.class.getName());
	}

	@Test
	public void readsTypedFieldsAndKeepsDefaultsForBadValues() {
		// All expected values come from client-e8.properties on the class path, so editing that
		// file changes what these assertions need.
		assertEquals("http://localhost:1/pe", ClientConfig.BASE_URL);
		assertEquals("http://localhost:1/pe/Admin", ClientConfig.ADMIN_URL);
		assertEquals(Arrays.asList("127.0.0.2", "127.0.0.1"), ClientConfig.MY_DNS.get("hub"));
		assertEquals(4, ClientConfig.HTTP_CONNECTION_TIMEOUT);
		assertEquals(7, ClientConfig.RETRY_COUNT);
		assertEquals("XA0009", ClientConfig.RTP_CLR_MMB_ID);
		assertEquals(1000, ClientConfig.RETRY_DELAY);
		assertFalse(ClientConfig.SIGN_OUTGOING);
	}

	@Test
	public void factoriesBuildTheNamedClassesWithShippedSecurityConfig() {
		EngineConnection conn = ConnectionFactory.getEngineConnection("BANK1");
		assertTrue(conn instanceof NamedConnection);
		// Closed so the test leaves no open connection behind.
		conn.closeConnection();
		assertTrue(CamConnectionFactory.getCamConnection("BANK1") instanceof NamedCamConnection);
	}
}
