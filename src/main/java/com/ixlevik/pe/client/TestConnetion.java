/*
 * Command-line connectivity check that reads key=value arguments for channel and keyAlias, falling
 * back to the SecurityConfig keyAlias. It opens a connection through ConnectionFactory, signs a
 * small test XML document, probes the link with getPositions and sends the signed message. The
 * server's reply is parsed and its signature validated. I/O, signing and validation failures are
 * logged separately.
 */
package com.ixlevik.pe.client;

import com.ixlevik.core.security.SecurityConfig;
import com.ixlevik.pe.engine.ValidationException;
import com.ixlevik.xml.GenericBlockDOM;
import com.ixlevik.xml.ParserXML;

import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TestConnetion {
	
	private static Log logger = LogFactory.getLog (TestConnetion.class);

	public static void main(String[] args) {
		SecurityConfig config = SecurityConfig.getInstance();
		Map <String, String> params = new TreeMap <String, String> ();
		for (String s : args) {
			// An argument without "=" throws ArrayIndexOutOfBoundsException at split[1]. In
			// "a=b=c" only "b" is kept, and a repeated key keeps its last value.
			String [] split = s.split("=");
			params.put(split[0], split[1]);
		}
		if (params.get("keyAlias") == null) {
			params.put("keyAlias", config.getProperty("keyAlias"));
		}
		logger.info("Connecting to GALBEVAN using channel: " + params.get("channel")
				+ " and keyAlias: " + params.get("keyAlias") + " ... ");
		EngineConnection connection = ConnectionFactory.getEngineConnection
				(params.get("channel"), params.get("keyAlias"));
		try {
			XMLSignatureUtils utils = new XMLSignatureUtils ();
			logger.info("Preparing test message:");
			String textXML = "<test>This is a test<Sgntr></Sgntr></test>";
			logger.info("Signing test message:");
			String message = utils.generateSignature(textXML);
			// The returned positions are discarded; the call only shows that a request succeeds
			// before the test message is sent.
			connection.getPositions();
			logger.info("GALBEVAN connection succesfull");
			String response = connection.sendTestMessage(message);
			// A ValidationException from a parse failure is not caught below and ends main.
			ParserXML p = parseWithCoreParser(response);
			// Assumes the parser's root block is a GenericBlockDOM; any other type throws
			// ClassCastException.
			utils.validateSignature(((GenericBlockDOM) p.getRootBlock()).getDocument());
			logger.info("Succesfull validate signature from server");
		} catch (IOException e) {
			logger.error("Failed to connect to GALBEVAN");
			e.printStackTrace();
		} catch (java.security.SignatureException e) {
			logger.error("Failed to sign text message");
			e.printStackTrace();
		} catch (SignatureValidationException e) {
			logger.error("Failed to verify response signature");
			e.printStackTrace();
		}
	}
	
	private static ParserXML parseWithCoreParser (String content) {
		ParserXML parser = new ParserXML ();
		// The response is parsed without schema validation.
		parser.setUseSchemaValidation(false);
		if (!parser.parse(content)) {
			throw new ValidationException(
					"XML Parser Erorr: "  + parser.getErrorMessages(),
					parser.getErrors());
		}
		return parser;
	}

}
