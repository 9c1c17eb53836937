package com.ixlevik.pe.client;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class ClientConfigTest {

	@Test
	public void buildsEngineConnectionForHttpUrlWithShippedSecurityConfig() {
		EngineConnection conn = ConnectionFactory.getEngineConnection("http://localhost:1/pe", null, "BANK1", "bank1");
		assertNotNull(conn);
		conn.closeConnection();
	}
}
