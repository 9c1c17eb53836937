/*
 * Checks schema validation, stylesheet transforms and rule validation, resolving files through
 * EntityResolver. ParserXML validates payments against payment.xsd either by namespace definitions
 * or by a file path, and transform returns an error string instead of throwing. A jar written at
 * run time shows XslURIResolver following a relative include inside a jar URL. ValidatorXML runs
 * the schema check and then a rules stylesheet, while CountingValidator shows one compiled
 * stylesheet serving every call.
 */
package com.ixlevik.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.junit.Test;

/**
 * Schemas, stylesheets and rule validation, with resources under the class path folder xmltest/.
 */
public class XmlSchemaTest {
	/**
	 * Puts the urn:test to payment.xsd pair in the document itself, which the ValidatorXML checks
	 * use; validatingParser supplies the same pair through setSchemaLocationDefinitions.
	 */
	private static final String LOCATION = " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
			+ " xsi:schemaLocation=\"urn:test payment.xsd\"";

	/**
	 * location is inserted into the root start tag, so an empty string gives a payment with no
	 * schema hint.
	 */
	private static String payment(String amount, String location) {
		return "<Payment xmlns=\"urn:test\"" + location + "><Id>P1</Id><Amt>" + amount
				+ "</Amt><Dbtr><Nm>Ada</Nm></Dbtr></Payment>";
	}

	private static ParserXML validatingParser() {
		ParserXML parser = new ParserXML();
		// The resolver finds payment.xsd and what it includes under the class path folder
		// xmltest/.
		parser.setResolver(new EntityResolver("xmltest/"));
		parser.setSchemaLocationDefinitions("urn:test payment.xsd");
		return parser;
	}

	@Test
	public void validatesAgainstSchemaWithInclude() {
		ParserXML parser = validatingParser();
		assertTrue(parser.getErrors().toString(), parser.parse(payment("10.50", "")));
		assertEquals("Ada", parser.getRootBlock().getItemByPath("Dbtr/Nm").getValue());

		parser = validatingParser();
		assertFalse(parser.parse(payment("ten", "")));
		assertTrue(parser.getErrors().toString(), parser.getErrors().get(0).contains("'ten'"));
		assertEquals(1, parser.getXmlErrors().iterator().next().getLineNumber());

		String xsd = "src/test/resources/xmltest/payment.xsd";
		// This form takes the schema as a file path and needs no resolver.
		assertTrue(new ParserXML().validateWithSchema(new StringReader(payment("3", "")), xsd));
		ParserXML invalid = new ParserXML();
		assertFalse(invalid.validateWithSchema(new StringReader(payment("x", "")), xsd));
		assertFalse(invalid.getXmlErrors().isEmpty());
	}

	@Test
	public void transformsWithStylesheetFromClassPath() {
		EntityResolver resolver = new EntityResolver("xmltest/");
		// summary.xsl prints Id, amount and the debtor name in upper case, so Ada becomes ADA.
		assertEquals("P1: 10.50 from ADA", new ParserXML().transform(payment("10.50", ""), "summary.xsl", resolver));
		// A stylesheet that cannot be compiled produces a string starting with "Parser Error: ".
		assertTrue(new ParserXML().transform(payment("1", ""), "broken.xsl", resolver).startsWith("Parser Error: "));
	}

	@Test
	public void resolvesIncludesInsideJar() throws Exception {
		// main.xsl includes common.xsl by a relative href, and only common.xsl's template writes
		// "from the jar".
		File jar = new File("target/xsl-test.jar");
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
			out.putNextEntry(new JarEntry("xsl/main.xsl"));
			out.write(("<xsl:stylesheet version=\"2.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
					+ "<xsl:include href=\"common.xsl\"/><xsl:output method=\"text\"/>"
					+ "<xsl:template match=\"/\"><xsl:call-template name=\"greet\"/></xsl:template>"
					+ "</xsl:stylesheet>").getBytes(StandardCharsets.UTF_8));
			out.putNextEntry(new JarEntry("xsl/common.xsl"));
			out.write(("<xsl:stylesheet version=\"2.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
					+ "<xsl:template name=\"greet\">from the jar</xsl:template></xsl:stylesheet>")
					.getBytes(StandardCharsets.UTF_8));
		}
		// Asks for Saxon's factory by class name, so Saxon must be on the test class path.
		TransformerFactory factory = TransformerFactory.newInstance("net.sf.saxon.TransformerFactoryImpl", null);
		// The resolver has to resolve common.xsl against the jar URL of main.xsl for the transform
		// to produce the expected text.
		factory.setURIResolver(new XslURIResolver(""));
		Transformer transformer = factory.newTransformer(
				new StreamSource("jar:" + jar.toURI() + "!/xsl/main.xsl"));
		StringWriter result = new StringWriter();
		transformer.transform(new StreamSource(new StringReader("<a/>")), new StreamResult(result));
		assertEquals("from the jar", result.toString());
	}

	/** Counts the stylesheets it compiles. */
	static class CountingValidator extends ValidatorXML {
		/**
		 * Static and never reset; validatesWithSchemaThenRules is the only place that creates a
		 * CountingValidator.
		 */
		static int created;

		@Override
		protected Transformer createTransformer(String xslFileName) throws TransformerConfigurationException {
			// Counts before delegating, so a compile that fails is still counted.
			created++;
			return super.createTransformer(xslFileName);
		}
	}

	/**
	 * Keeps just the error codes, in the collection's order.
	 */
	private static List<String> codes(Collection<XMLError> errors) {
		List<String> codes = new ArrayList<>();
		for (XMLError error : errors) {
			codes.add(error.getCode());
		}
		return codes;
	}

	@Test
	public void validatesWithSchemaThenRules() throws Exception {
		CountingValidator validator = new CountingValidator();
		validator.setResolver(new EntityResolver("xmltest/"));

		// An amount that fails the schema is reported with XML_ERROR_CODE before any rule runs.
		List<String> schemaErrors = codes(validator.validate(payment("lots", LOCATION), "rules.xsl"));
		assertFalse(schemaErrors.isEmpty());
		assertEquals("XML_ERROR_CODE", schemaErrors.get(0));

		// The schema accepts 5000 but rules.xsl limits it, giving one LIMIT error whose message
		// names the field.
		Collection<XMLError> ruleErrors = validator.validate(payment("5000", LOCATION), "rules.xsl");
		assertEquals(1, ruleErrors.size());
		XMLError error = ruleErrors.iterator().next();
		assertEquals("LIMIT", error.getCode());
		assertEquals("Field: Amt - Error: Amount over 1000", error.getMessage());

		assertTrue(validator.validate(payment("50", LOCATION), "rules.xsl").isEmpty());
		// Three validate calls compiled rules.xsl once, so the compiled stylesheet is reused.
		assertEquals(1, CountingValidator.created);

		ValidatorXML dom = new ValidatorXML();
		dom.setResolver(new EntityResolver("xmltest/"));
		// validateWithDOM gives the same three outcomes as validate.
		assertEquals("XML_ERROR_CODE", codes(dom.validateWithDOM(payment("lots", LOCATION), "rules.xsl")).get(0));
		assertEquals("[LIMIT]", codes(dom.validateWithDOM(payment("5000", LOCATION), "rules.xsl")).toString());
		assertTrue(dom.validateWithDOM(payment("50", LOCATION), "rules.xsl").isEmpty());

		// the same stylesheet name under another home folder is another stylesheet
		ValidatorXML strict = new ValidatorXML();
		strict.setResolver(new EntityResolver("xmltest/strict/"));
		// With the schema check off, only the strict folder's rules run, and they report STRICT
		// for an amount the default rules accept.
		strict.setValidateXsd(false);
		assertEquals("[STRICT]", codes(strict.validate(payment("50", LOCATION), "rules.xsl")).toString());
	}
}
