/*
 * Checks how EngineConnection handles 503 answers and refused addresses, against a hub that
 * answers 503 to its first three requests. Connections are built with explicit address maps, and
 * the static ClientConfig.RETRY_COUNT is set before each connection is made.
 */
package com.ixlevik.pe.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.HttpRetryException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Fail over and retry, against a hub stand-in that answers 503 to its first three requests.
 */
public class HubRetryTest {
	/**
	 * Started once; its three 503 answers are all used up by the first send.
	 */
	private static HubFixture hub;

	@BeforeClass
	public static void startHub() throws IOException {
		HubFixture.useClientConfig("hub-retry-test");
		hub = new HubFixture(3);
	}

	@AfterClass
	public static void stopHub() {
		hub.stop();
	}

	private static RTPMessage payment() {
		return new RTPMessage("FIToFICstmrCdtTrf", "<FIToFICstmrCdtTrf><IntrBkSttlmAmt>1</IntrBkSttlmAmt></FIToFICstmrCdtTrf>", 0);
	}

	@Test
	public void retriesUnavailableUpToRetryCountThenFailsOver() throws IOException {
		// Three tries meet three 503 answers, so the first send throws HttpRetryException with
		// code 503; the hub then has none left, so the second send is accepted.
		ClientConfig.RETRY_COUNT = 3;
		Map<String, List<String>> direct = Collections.singletonMap("localhost", Arrays.asList("127.0.0.1"));
		EngineConnection conn = ConnectionFactory.getEngineConnection(hub.url(), direct, "BANK1", "bank1");
		try {
			conn.sendNewMessage(payment());
			fail("three 503 answers use up RETRY_COUNT");
		} catch (HttpRetryException e) {
			assertEquals(503, e.responseCode());
		}
		assertEquals("ACCP", conn.sendNewMessage(payment()).getReportedStatus());
		conn.closeConnection();

		// 127.0.0.2 refuses; with two tries the call succeeds only if it is dropped after the first
		ClientConfig.RETRY_COUNT = 2;
		// Lists the refused address first, ahead of the listening one.
		Map<String, List<String>> failover = Collections.singletonMap("localhost", Arrays.asList("127.0.0.2", "127.0.0.1"));
		conn = ConnectionFactory.getEngineConnection(hub.url(), failover, "BANK1", "bank1");
		assertEquals("ACCP", conn.sendNewMessage(payment()).getReportedStatus());
		conn.closeConnection();
	}
}
