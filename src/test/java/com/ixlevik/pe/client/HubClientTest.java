/*
 * Exercises the hub client end to end, through EngineConnection and CamConnectionFactory, against
 * one hub process that HubFixture starts for the whole class. startHub copies the client
 * configuration, sets ClientConfig.BASE_URL to the hub's port and opens the shared BANK1 and BANK2
 * connections that most tests reuse. Tests check replies by reported status, type and sequence,
 * and read single fields out of reply XML with value. The shared connections and the hub's queues
 * carry over from test to test, so tests that queue messages for BANK2 confirm them before they
 * end.
 */
package com.ixlevik.pe.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixlevik.pe.client.EngineConnection.ParticipantIdType;
import com.ixlevik.pe.client.cam.CamConnectionFactory;
import com.ixlevik.pe.data.ParticipantType;
import com.ixlevik.xml.GenericBlock;
import com.ixlevik.xml.ParserXML;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The hub client jobs, through the factories as a caller uses them, against the hub stand-in.
 * The client configuration lists 127.0.0.2, where nothing listens, before 127.0.0.1, so every call
 * also fails over.
 */
public class HubClientTest {
	/**
	 * One hub process for every test, started in startHub and stopped in stopHub.
	 */
	private static HubFixture hub;
	/**
	 * Shared connections for the channels BANK1 and BANK2, built from the copied client
	 * configuration; BANK1 mostly sends and BANK2 mostly receives.
	 */
	private static EngineConnection bank1;
	private static EngineConnection bank2;

	@BeforeClass
	public static void startHub() throws IOException {
		// Runs before any factory call, so the configuration classes load from the copied folder;
		// the 0 passed next asks the hub for no 503 answers.
		HubFixture.useClientConfig("hub-client-test");
		hub = new HubFixture(0);
		// Set before the factory calls, so both connections use the hub's run-time port instead of
		// the configured one.
		ClientConfig.BASE_URL = hub.url();
		bank1 = ConnectionFactory.getEngineConnection("BANK1");
		bank2 = ConnectionFactory.getEngineConnection("BANK2");
		// getMessage and sendTestMessage do not retry: as TestConnetion does, a first query drops
		// the refused address
		bank1.getPositions();
		bank2.getPositions();
	}

	@AfterClass
	public static void stopHub() {
		// Connections are closed before the hub is stopped.
		bank1.closeConnection();
		bank2.closeConnection();
		hub.stop();
	}

	/**
	 * Builds a one-transaction credit transfer with the receiver in GrpHdr/To, a USD amount and
	 * the debtor account, which queue, position and escrow tests key on.
	 */
	private static RTPMessage payment(String to, String amount, String debtorAccount) {
		return new RTPMessage("FIToFICstmrCdtTrf", "<FIToFICstmrCdtTrf><GrpHdr><To>" + to
				+ "</To></GrpHdr><CdtTrfTxInf><IntrBkSttlmAmt Ccy=\"USD\">" + amount
				+ "</IntrBkSttlmAmt><DbtrAcct>" + debtorAccount + "</DbtrAcct></CdtTrfTxInf></FIToFICstmrCdtTrf>", 0);
	}

	/**
	 * Parses the reply without a schema and returns the text of the first element with this name
	 * at any depth.
	 */
	private static String value(String xml, String name) {
		GenericBlock root = ParserXML.parseXml(xml, false);
		return root.findFirstItemInDepth(name).getValue();
	}

	@Test
	public void sendsPaymentAndReply() throws Exception {
		// A long remittance gives the hub a processing time above 0
		String remittance = "<RmtInf>" + "<Ustrd>line</Ustrd>".repeat(100000) + "</RmtInf></CdtTrfTxInf>";
		// Replacing the closing CdtTrfTxInf tag puts RmtInf inside the transaction, and the
		// remittance string closes CdtTrfTxInf again; 100000 copies of a 19-character line add
		// about 1.9 million characters.
		RTPMessage reply = bank1.sendNewMessage(new RTPMessage("FIToFICstmrCdtTrf",
				payment("BANK1", "10", "E1").getContent().replace("</CdtTrfTxInf>", remittance), 0));
		assertEquals("ACCP", reply.getReportedStatus());
		assertEquals("FIToFICstmrCdtTrf", reply.getType());
		assertTrue(reply.getSequence() > 0);
		// The hub prints "HUB accepted <seq> in <time>", and the time is the last space-separated
		// token, so a line ending " in 12" must give a reply duration of 12.
		String accepted = hub.awaitLine("HUB accepted " + reply.getSequence() + " in ");
		long processingTime = Long.parseLong(accepted.substring(accepted.lastIndexOf(' ') + 1));
		assertTrue(accepted, processingTime > 0);
		assertEquals(processingTime, reply.getProcessingDuration());
		// The reply body repeats the sequence in its MessageSeq element.
		assertEquals(Long.toString(reply.getSequence()), value(reply.getContent(), "MessageSeq"));

		// The status report gets the sequence right after the payment, so no other message may be
		// accepted between the two calls.
		RTPMessage answer = bank1.replyToPayment(new RTPMessage("FIToFIPmtStsRpt",
				"<FIToFIPmtStsRpt><To>BANK1</To><TxSts>ACSC</TxSts></FIToFIPmtStsRpt>", 0));
		assertEquals("ACCP", answer.getReportedStatus());
		assertEquals("FIToFIPmtStsRpt", answer.getType());
		assertEquals(reply.getSequence() + 1, answer.getSequence());
	}

	@Test
	public void acceptsRepliesWithoutProcessingTime() throws Exception {
		// A second hub started with the noProcessingTime option, which checks that replies lacking
		// a processing time still come back as ACCP for all three kinds of call.
		HubFixture plainHub = new HubFixture(0, "noProcessingTime");
		Map<String, List<String>> direct = Collections.singletonMap("localhost", Arrays.asList("127.0.0.1"));
		// The last argument picks the client key; refusedRequestsEndInIOException passes bank2 for
		// BANK1 to get a 401.
		EngineConnection conn = ConnectionFactory.getEngineConnection(plainHub.url(), direct, "BANK1", "bank1");
		try {
			assertEquals("ACCP", conn.sendNewMessage(payment("BANK2", "3", "E1")).getReportedStatus());
			RTPMessage answer = conn.replyToPayment(new RTPMessage("FIToFIPmtStsRpt", "<FIToFIPmtStsRpt/>", 0));
			assertEquals("ACCP", answer.getReportedStatus());
			assertEquals("FIToFIPmtStsRpt", answer.getType());
			assertEquals("ACCP", CamConnectionFactory.getCamConnection(plainHub.url(), direct, "BANK1", "bank1")
					.sendMessage(new RTPMessage("camt.056", "<FIToFIPmtCxlReq/>", 0)).getReportedStatus());
		} finally {
			conn.closeConnection();
			plainHub.stop();
		}
	}

	@Test
	public void refusedRequestsEndInIOException() {
		// Channel BANK1 with the bank2 key, which the hub answers with HTTP 401.
		EngineConnection wrongKey = ConnectionFactory.getEngineConnection("BANK1", "bank2");
		try {
			wrongKey.sendNewMessage(payment("BANK1", "1", "E1"));
			fail("401 expected");
		} catch (IOException e) {
			// The IOException wraps a cause whose message carries the HTTP outcome.
			assertEquals("Received HTTP_UNAUTHORIZED response. Check TLS Certificates", e.getCause().getMessage());
		} finally {
			wrongKey.closeConnection();
		}
		try {
			// An unclosed root element makes the hub answer 400.
			bank1.sendNewMessage(new RTPMessage("x", "<not-closed>", 0));
			fail("400 expected");
		} catch (IOException e) {
			assertEquals("Error HTTP Request: 400", e.getCause().getMessage());
		}
	}

	@Test
	public void receivesInOrderUntilAcknowledged() throws IOException {
		// Two payments queued for BANK2, in this order.
		long first = bank1.sendNewMessage(payment("BANK2", "1", "E2")).getSequence();
		long second = bank1.sendNewMessage(payment("BANK2", "2", "E2")).getSequence();

		RTPMessage received = bank2.getMessage();
		assertEquals(first, received.getSequence());
		assertEquals("FIToFICstmrCdtTrf", received.getType());
		assertEquals("1", value(received.getContent(), "IntrBkSttlmAmt"));
		// Reading without confirming returns the same head message again.
		assertEquals(first, bank2.getMessage().getSequence());

		// Only a confirm removes the head; once both are confirmed getMessage returns null, and
		// confirming a sequence that is gone gets 404.
		bank2.confirmMessage(first);
		assertEquals(second, bank2.getMessage().getSequence());
		bank2.confirmMessage(second);
		assertNull(bank2.getMessage());
		try {
			bank2.confirmMessage(second);
			fail("unknown sequence");
		} catch (IOException e) {
			assertEquals("Error HTTP Request: 404", e.getCause().getMessage());
		}
	}

	@Test
	public void positionsCountAcceptedMessages() throws IOException {
		// Sent must rise by one and Net fall by the amount, e.g. Net 100 before gives 74.5 after;
		// compareTo ignores scale, so 74.50 and 74.5 are equal.
		String before = bank1.getPositions();
		bank1.sendNewMessage(payment("BANK2", "25.5", "E3"));
		String after = bank1.getPositions();
		assertEquals(Integer.parseInt(value(before, "Sent")) + 1, Integer.parseInt(value(after, "Sent")));
		assertEquals(0, new java.math.BigDecimal(value(before, "Net")).subtract(new java.math.BigDecimal("25.5"))
				.compareTo(new java.math.BigDecimal(value(after, "Net"))));
		// Removes the payment from BANK2's queue so later queue tests start empty.
		bank2.confirmMessage(bank2.getMessage().getSequence());
	}

	@Test
	public void queriesRatesParticipantsAndEscrow() throws IOException {
		// The amount form multiplies by the rate: 100 × 1500.50 gives 150050.00.
		assertEquals("1500.50", value(bank1.getFXRate("USD", "US", "NGN", "NG", "BANKXBXX", "CRED"), "Rate"));
		assertEquals("150050.00",
				value(bank1.getFXRate("USD", "US", "NGN", "NG", "BANKXBXX", "CRED", "100", false), "Amount"));
		try {
			bank1.getFXRate("USD", "US", "EUR", "FR", "BANKXBXX", "CRED");
			fail("unknown pair");
		} catch (IOException e) {
			// For a pair without a rate, the hub's error code is appended to the HTTP status in
			// the message.
			assertEquals("Error HTTP Request: 404. ErrorCode: RATE_NOT_FOUND", e.getCause().getMessage());
		}

		// A participant can be looked up by BIC, which returns its Id, or by GALBEVAN_ID, which
		// returns its BIC.
		assertEquals("XA0003", value(bank1.getParticipantStatus(ParticipantIdType.BIC, "CBNKXAXX"), "Id"));
		assertEquals("BANKXBXX", value(bank1.getParticipantStatus(ParticipantIdType.GALBEVAN_ID, "XA0002"), "BIC"));
		try {
			bank1.getParticipantStatus(ParticipantIdType.BIC, "NOBANKXX");
			fail("unknown participant");
		} catch (IOException e) {
			assertEquals("Error HTTP Request: 404. ErrorCode: PARTICIPANT_NOT_FOUND", e.getCause().getMessage());
		}
		// Null filters return all four participants; online BANK participants narrow that to one.
		assertEquals(4, ParserXML.parseXml(bank1.getAllParticipantsStatus(null, null), false).getItemCount());
		GenericBlock online = ParserXML.parseXml(bank1.getAllParticipantsStatus(true, ParticipantType.BANK), false);
		assertEquals(1, online.getItemCount());
		assertEquals("XA0001", online.findFirstItemInDepth("Id").getValue());

		// The escrow query matches on the debtor account, so the account name ESCROW-9 must be
		// used by no other test.
		long seq = bank1.sendNewMessage(payment("BANK1", "7", "ESCROW-9")).getSequence();
		GenericBlock escrow = ParserXML.parseXml(bank1.getEscrowTransactions("ESCROW-9"), false);
		assertEquals(1, escrow.getItemCount());
		assertEquals(Long.toString(seq), escrow.findFirstItemInDepth("MessageSeq").getValue());
	}

	@Test
	public void setsAccountOverdraft() throws IOException {
		String overdraft = "<AccountOverdraft><Acct>ACC-1</Acct><Amt>500</Amt></AccountOverdraft>";
		// The overdraft is stored and then read back unchanged through getIndirectPositions.
		bank2.setAccountOverdraft(new RTPMessage("AccountOverdraft", overdraft, 0));
		assertEquals(overdraft, bank2.getIndirectPositions());

		RTPMessage broken = new RTPMessage("AccountOverdraft", "<AccountOverdraft>", 0);
		try {
			bank2.setAccountOverdraft(broken);
			fail("400 expected");
		} catch (IOException e) {
			// Even though the call throws, the message passed in gets its reported status set to
			// RJCT.
			assertEquals("RJCT", broken.getReportedStatus());
		}
	}

	@Test
	public void sendsCamMessage() throws Exception {
		// With only a channel, the CAM factory uses the configured base URL; the reply type is the
		// root element name, not the camt.056 type that was sent.
		RTPMessage reply = CamConnectionFactory.getCamConnection("BANK1")
				.sendMessage(new RTPMessage("camt.056", "<FIToFIPmtCxlReq><To>BANK1</To></FIToFIPmtCxlReq>", 0));
		assertEquals("ACCP", reply.getReportedStatus());
		assertEquals("FIToFIPmtCxlReq", reply.getType());
		assertTrue(reply.getSequence() > 0);
		assertNotNull(reply.getContent());
		// The hub logs the CAM path together with the channel, which shows the request carried
		// BANK1.
		assertNotNull(hub.awaitLine("HUB POST /pe/CAM/message channel BANK1"));
	}

	@Test
	public void testConnetionValidatesHubSignature() {
		// A copy-on-write list lets publish add records from any thread while the test reads them.
		List<String> logged = new CopyOnWriteArrayList<>();
		Handler capture = new Handler() {
			@Override
			public void publish(LogRecord record) {
				logged.add(record.getMessage());
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		};
		// The handler goes on TestConnetion's logger and is removed in finally, so it never
		// outlives this test.
		Logger logger = Logger.getLogger(TestConnetion.class.getName());
		logger.addHandler(capture);
		try {
			TestConnetion.main(new String[] {"channel=BANK1"});
		} finally {
			logger.removeHandler(capture);
		}
		// On failure the whole captured log is shown.
		assertTrue(logged.toString(), logged.contains("Succesfull validate signature from server"));
	}

	@Test
	public void hubSignsTestMessage() throws Exception {
		XMLSignatureUtils utils = new XMLSignatureUtils();
		// The client signs into the empty Sgntr element and the hub answers with a document it has
		// signed itself.
		String signed = bank1.sendTestMessage(utils.generateSignature("<test>hello<Sgntr></Sgntr></test>"));
		ParserXML parser = new ParserXML();
		parser.setUseSchemaValidation(false);
		assertTrue(parser.parse(signed));
		// The DOM parser's root block gives the Document; validateSignature throws if the hub's
		// signature does not verify.
		utils.validateSignature(((com.ixlevik.xml.GenericBlockDOM) parser.getRootBlock()).getDocument());
	}
}
