/*
 * Stand-in for the PE/GALBEVAN payment hub, which cannot be had here. It serves, over HTTPS with
 * a required client certificate, on 127.0.0.1 only, the endpoints the client library calls, and
 * keeps its state in memory. Run from the project folder with the library on the class path:
 *
 *   java -cp <jar and dependencies> -Dcom.ixlevik.config.dir=stubs/hub/conf stubs/hub/HubStub.java <port> [fail503 [noProcessingTime]]
 *
 * fail503 makes it answer 503 to that many first requests. noProcessingTime leaves out the
 * optional X-PAPSSRTP-ProcessingTime header. Port 0 picks a free port; the port in
 * use is printed as "HUB LISTENING <port>".
 */

import com.ixlevik.core.security.SecurityConfig;
import com.ixlevik.pe.client.XMLSignatureUtils;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class HubStub {
	private static final String DIR = "stubs/hub/";

	/** An accepted message and what the hub read from it. */
	static class Message {
		long seq;
		String type, content, sender, receiver, debtorAccount;
		BigDecimal amount;
		boolean handedOut;
	}

	private final Map<String, List<Message>> queues = new HashMap<>();
	private final List<Message> accepted = new ArrayList<>();
	private final Map<String, String> indirectPositions = new HashMap<>();
	private final Properties rates = new Properties();
	private final List<String[]> participants = new ArrayList<>();
	private final AtomicInteger fail503;
	private final boolean reportProcessingTime;
	private long nextSeq = 1;

	HubStub(int fail503, boolean reportProcessingTime) throws IOException {
		this.fail503 = new AtomicInteger(fail503);
		this.reportProcessingTime = reportProcessingTime;
		rates.load(Files.newInputStream(Paths.get(DIR + "rates.properties")));
		for (String line : Files.readAllLines(Paths.get(DIR + "participants.txt"))) {
			if (!line.isBlank() && !line.startsWith("#")) {
				participants.add(line.trim().split(","));
			}
		}
	}

	public static void main(String[] args) throws Exception {
		SecurityConfig config = SecurityConfig.getInstance();
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(config.getSSLKeystore(), config.getSSLKeystorePassword());
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(config.getSSLTruststore());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

		HubStub hub = new HubStub(args.length > 1 ? Integer.parseInt(args[1]) : 0,
				args.length < 3 || !args[2].equals("noProcessingTime"));
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl) {
			@Override
			public void configure(HttpsParameters params) {
				javax.net.ssl.SSLParameters sslParams = getSSLContext().getDefaultSSLParameters();
				sslParams.setNeedClientAuth(true);
				params.setSSLParameters(sslParams);
			}
		});
		server.createContext("/pe/", hub::handle);
		server.setExecutor(Executors.newFixedThreadPool(4));
		server.start();
		System.out.println("HUB LISTENING " + server.getAddress().getPort());
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath().substring("/pe".length());
			String channel = ex.getRequestHeaders().getFirst("X-PAPSSRTP-Channel");
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			System.out.println("HUB " + ex.getRequestMethod() + " " + ex.getRequestURI() + " channel " + channel);
			if (fail503.getAndDecrement() > 0) {
				reply(ex, 503, null, "");
			} else if (channel == null || !channel.equalsIgnoreCase(clientName(ex))) {
				reply(ex, 401, null, "");
			} else {
				route(ex, ex.getRequestMethod() + " " + path, channel.toUpperCase(), body);
			}
		} catch (Exception e) {
			e.printStackTrace();
			reply(ex, 500, "ERROR", "");
		}
	}

	private static String clientName(HttpExchange ex) throws Exception {
		X509Certificate cert = (X509Certificate) ((HttpsExchange) ex).getSSLSession().getPeerCertificates()[0];
		for (Rdn rdn : new LdapName(cert.getSubjectX500Principal().getName()).getRdns()) {
			if ("CN".equalsIgnoreCase(rdn.getType())) {
				return rdn.getValue().toString();
			}
		}
		return null;
	}

	private synchronized void route(HttpExchange ex, String call, String channel, String body) throws Exception {
		Map<String, String> query = query(ex.getRequestURI().getRawQuery());
		if (call.equals("POST /Message") || call.equals("POST /CAM/message")) {
			accept(ex, channel, body);
		} else if (call.equals("GET /Message")) {
			for (Message m : queue(channel)) {
				ex.getResponseHeaders().add("X-PAPSSRTP-MessageSeq", Long.toString(m.seq));
				ex.getResponseHeaders().add("X-PAPSSRTP-MessageType", m.type);
				if (m.handedOut) {
					ex.getResponseHeaders().add("X-PAPSSRTP-PossibleDuplicate", "true");
				}
				m.handedOut = true;
				reply(ex, 200, "ACCP", m.content);
				return;
			}
			reply(ex, 200, "EMPTY", "");
		} else if (call.equals("POST /MessageAck")) {
			String seq = ex.getRequestHeaders().getFirst("X-PAPSSRTP-MessageSeq");
			boolean removed = queue(channel).removeIf(m -> Long.toString(m.seq).equals(seq));
			reply(ex, removed ? 200 : 404, removed ? "ACCP" : "NOT_FOUND", "");
		} else if (call.equals("GET /Positions")) {
			positions(ex, channel);
		} else if (call.equals("POST /IndirectPositions")) {
			if (parse(body) == null) {
				reply(ex, 400, "RJCT", "");
			} else {
				indirectPositions.put(channel, body);
				reply(ex, 200, "ACCP", "");
			}
		} else if (call.equals("GET /IndirectPositions")) {
			reply(ex, 200, "ACCP", indirectPositions.getOrDefault(channel, "<IndirectPositions/>"));
		} else if (call.equals("GET /FXRate")) {
			fxRate(ex, query);
		} else if (call.startsWith("GET /api/participants")) {
			participants(ex, call.substring("GET /api/participants".length()), query);
		} else if (call.equals("GET /api/escrow")) {
			StringBuilder sb = new StringBuilder("<EscrowTransactions>");
			for (Message m : accepted) {
				if (m.debtorAccount != null && m.debtorAccount.equals(query.get("dbtrAccount"))) {
					sb.append("<Transaction><MessageSeq>").append(m.seq).append("</MessageSeq><MessageType>").append(m.type)
							.append("</MessageType><Amount>").append(m.amount).append("</Amount></Transaction>");
				}
			}
			reply(ex, 200, "ACCP", sb.append("</EscrowTransactions>").toString());
		} else if (call.equals("POST /api/test/post")) {
			testPost(ex, body);
		} else {
			reply(ex, 404, "NOT_FOUND", "");
		}
	}

	private void accept(HttpExchange ex, String channel, String body) throws IOException {
		long start = System.currentTimeMillis();
		Document doc = parse(body);
		if (doc == null) {
			reply(ex, 400, "RJCT", "");
			return;
		}
		Message m = new Message();
		m.seq = nextSeq++;
		m.type = doc.getDocumentElement().getLocalName();
		m.content = body;
		m.sender = channel;
		String to = text(doc, "To");
		m.receiver = to == null ? channel : to.toUpperCase();
		String amount = text(doc, "IntrBkSttlmAmt");
		m.amount = amount == null ? BigDecimal.ZERO : new BigDecimal(amount);
		m.debtorAccount = text(doc, "DbtrAcct");
		accepted.add(m);
		queue(m.receiver).add(m);
		long processingTime = System.currentTimeMillis() - start;
		System.out.println("HUB accepted " + m.seq + " in " + processingTime);
		if (reportProcessingTime) {
			ex.getResponseHeaders().add("X-PAPSSRTP-ProcessingTime", Long.toString(processingTime));
		}
		ex.getResponseHeaders().add("X-PAPSSRTP-MessageSeq", Long.toString(m.seq));
		ex.getResponseHeaders().add("X-PAPSSRTP-MessageType", m.type);
		reply(ex, 200, "ACCP", "<Status><MessageSeq>" + m.seq + "</MessageSeq><ReqSts>ACCP</ReqSts></Status>");
	}

	private void positions(HttpExchange ex, String channel) throws IOException {
		int sent = 0, received = 0;
		BigDecimal net = BigDecimal.ZERO;
		for (Message m : accepted) {
			if (m.sender.equals(channel)) {
				sent++;
				net = net.subtract(m.amount);
			}
			if (m.receiver.equals(channel)) {
				received++;
				net = net.add(m.amount);
			}
		}
		reply(ex, 200, "ACCP", "<Positions><Channel>" + channel + "</Channel><Sent>" + sent + "</Sent><Received>"
				+ received + "</Received><Net>" + net + "</Net></Positions>");
	}

	private void fxRate(HttpExchange ex, Map<String, String> query) throws IOException {
		String from = query.get("SenderCurrency"), to = query.get("ReceiverCurrency");
		String rate = rates.getProperty(from + "." + to);
		if (rate == null) {
			reply(ex, 404, "RATE_NOT_FOUND", "");
			return;
		}
		StringBuilder sb = new StringBuilder("<FXRate><SenderCurrency>").append(from).append("</SenderCurrency><ReceiverCurrency>")
				.append(to).append("</ReceiverCurrency><Rate>").append(rate).append("</Rate>");
		if (query.get("amount") != null) {
			sb.append("<Amount>").append(new BigDecimal(query.get("amount")).multiply(new BigDecimal(rate))).append("</Amount>");
		}
		reply(ex, 200, "ACCP", sb.append("</FXRate>").toString());
	}

	private void participants(HttpExchange ex, String idPath, Map<String, String> query) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (String[] p : participants) {
			boolean match = idPath.startsWith("/BIC/") ? p[1].equals(idPath.substring(5))
					: idPath.startsWith("/PAPSSID/") ? p[0].equals(idPath.substring(9))
					: (query.get("online") == null || query.get("online").equals(p[3]))
							&& (query.get("type") == null || query.get("type").equals(p[2]));
			if (match) {
				sb.append("<Participant><Id>").append(p[0]).append("</Id><BIC>").append(p[1]).append("</BIC><Type>")
						.append(p[2]).append("</Type><Online>").append(p[3]).append("</Online></Participant>");
			}
		}
		if (idPath.length() > 1) {
			if (sb.length() == 0) {
				reply(ex, 404, "PARTICIPANT_NOT_FOUND", "");
			} else {
				reply(ex, 200, "ACCP", sb.toString());
			}
		} else {
			reply(ex, 200, "ACCP", "<Participants>" + sb + "</Participants>");
		}
	}

	/** Signs the posted document with the hub's key, in place of any signature it holds. */
	private void testPost(HttpExchange ex, String body) throws Exception {
		Document doc = parse(body);
		if (doc == null) {
			reply(ex, 400, "RJCT", "");
			return;
		}
		NodeList signatures = doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
		while (signatures.getLength() > 0) {
			signatures.item(0).getParentNode().removeChild(signatures.item(0));
		}
		StringWriter out = new StringWriter();
		TransformerFactory.newDefaultInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
		reply(ex, 200, "ACCP", new XMLSignatureUtils().generateSignature(out.toString()));
	}

	private List<Message> queue(String channel) {
		return queues.computeIfAbsent(channel, c -> new ArrayList<>());
	}

	private static Document parse(String xml) {
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			return dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			return null;
		}
	}

	/** The trimmed text of the first element with this local name, at any depth. */
	private static String text(Document doc, String localName) {
		Node node = doc.getElementsByTagNameNS("*", localName).item(0);
		return node == null ? null : node.getTextContent().trim();
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> result = new LinkedHashMap<>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					result.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return result;
	}

	private static void reply(HttpExchange ex, int code, String status, String body) throws IOException {
		if (status != null) {
			ex.getResponseHeaders().add("X-PAPSSRTP-ReqSts", status);
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(bytes);
		}
	}
}
