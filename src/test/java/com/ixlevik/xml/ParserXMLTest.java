/*
 * Checks that ParserXML builds the same GenericBlock tree from a String with junk around it, an
 * InputStream, UTF-16 and UTF-8 byte arrays, and a Reader, each compared with EXPECTED through
 * ParserXML.toString. Malformed input and a DOCTYPE each give exactly one error with its position.
 * ParserXmlSax must match the DOM tree, keep CDATA only with its lexical handler on, and mark the
 * tree when it stops at a length limit.
 */
package com.ixlevik.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * Parsing into the GenericBlock tree with the DOM parser (ParserXML) and the SAX parser
 * (ParserXmlSax).
 */
public class ParserXMLTest {
	/**
	 * DOC holds a default namespace, an escaped ampersand, an empty element, CDATA and two Amt
	 * elements; XmlTreeTest reuses it. EXPECTED is the writer's form: declaration, tab indents, id
	 * written before xmlns, CDATA on its own line.
	 */
	static final String DOC = "<Doc xmlns=\"urn:t\" id=\"7\">\n  <Hdr><Id>A&amp;1</Id><Empty/></Hdr>\n"
			+ "  <Note lang=\"en\"><![CDATA[x<y]]></Note>\n  <Amt ccy=\"USD\">10.5</Amt>\n  <Amt ccy=\"EUR\">3</Amt>\n</Doc>";

	static final String EXPECTED = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Doc id=\"7\" xmlns=\"urn:t\">\n"
			+ "\t<Hdr>\n\t\t<Id>A&amp;1</Id>\n\t\t<Empty/>\n\t</Hdr>\n\t<Note lang=\"en\">\n\t\t<![CDATA[x<y]]>\n\t</Note>\n"
			+ "\t<Amt ccy=\"USD\">10.5</Amt>\n\t<Amt ccy=\"EUR\">3</Amt>\n</Doc>\n";

	static ParserXML parser() {
		ParserXML p = new ParserXML();
		p.setUseSchemaValidation(false);
		return p;
	}

	private static ParserXmlSax saxParser() {
		ParserXmlSax p = new ParserXmlSax();
		p.setUseSchemaValidation(false);
		return p;
	}

	@Test
	public void parsesEveryInputFormIntoTheSameTree() throws Exception {
		ParserXML p = parser();
		// Text before and after the document is ignored by the String form of parse.
		assertTrue(p.parse("junk " + DOC + " trailing"));
		GenericBlock root = p.getRootBlock();
		assertEquals(EXPECTED, ParserXML.toString(root));
		assertEquals("Doc", ((GenericBlockDOM) root).getDocument().getDocumentElement().getTagName());
		// A CDATA section is kept as an item whose value still has its markers.
		assertEquals("<![CDATA[x<y]]>", root.findFirstBlock("Note").getItemAt(0).getValue());
		// Children count from 0 as Hdr, Note, Amt, Amt, so index 3 is the EUR amount.
		assertEquals("EUR", root.getItemAt(3).getAttribute("ccy"));

		p = parser();
		assertTrue(p.parse(new ByteArrayInputStream(DOC.getBytes(StandardCharsets.UTF_8))));
		assertEquals(EXPECTED, ParserXML.toString(p.getRootBlock()));

		ByteArrayOutputStream utf16 = new ByteArrayOutputStream();
		// getBytes("UTF-16") writes a byte order mark ahead of the leading whitespace.
		utf16.write(("\n " + DOC + "\n").getBytes("UTF-16"));
		p = parser();
		assertTrue(p.getErrors().toString(), p.parse(utf16.toByteArray(), "UTF-16"));
		assertEquals(EXPECTED, ParserXML.toString(p.getRootBlock()));

		p = parser();
		assertTrue(p.parse((" " + DOC + " ").getBytes(StandardCharsets.UTF_8), "UTF-8"));
		assertEquals(EXPECTED, ParserXML.toString(p.getRootBlock()));

		p = parser();
		assertTrue(p.parse(new StringReader(DOC)));
		assertEquals(EXPECTED, ParserXML.toString(p.getRootBlock()));

		assertEquals("3", ParserXML.parseXml(DOC, false).getItemAt(3).getValue());
	}

	@Test
	public void malformedInputIsReportedOnceWithPosition() {
		ParserXML p = parser();
		assertFalse(p.parse("<a>\n  <b>text</c>\n</a>"));
		assertEquals(1, p.getErrors().size());
		assertTrue(p.getErrors().get(0), p.getErrors().get(0).endsWith("[L:2, C:12]"));
		assertEquals(1, p.getXmlErrors().size());
		XMLError error = p.getXmlErrors().iterator().next();
		assertEquals(2, error.getLineNumber());
		assertEquals(12, error.getColumnNumber());

		p = parser();
		// A DOCTYPE is refused outright, with one error.
		assertFalse(p.parse("<!DOCTYPE a [<!ENTITY e 'x'>]><a>&e;</a>"));
		assertEquals(1, p.getErrors().size());
		assertTrue(p.getErrors().get(0).startsWith("DOCTYPE is disallowed"));
		assertEquals(1, p.getXmlErrors().size());
	}

	@Test
	public void saxParserBuildsTheSameTree() {
		// Without its lexical handler the SAX parser does not keep CDATA, so this run compares
		// escaped text against the DOM tree.
		String noCdata = DOC.replace("<![CDATA[x<y]]>", "x&lt;y");
		ParserXmlSax sax = saxParser();
		assertTrue(sax.parse(noCdata));
		assertEquals(ParserXML.toString(ParserXML.parseXml(noCdata, false)), ParserXML.toString(sax.getRootBlock()));

		sax = saxParser();
		sax.setUseLexicalHandler(true);
		assertTrue(sax.parse(DOC));
		assertEquals(EXPECTED, ParserXML.toString(sax.getRootBlock()));
		// A parse with no length limit is never marked truncated.
		assertFalse(sax.isTruncated());
	}

	@Test
	public void saxParserStopsAtTheLimit() {
		ParserXmlSax sax = saxParser();
		// DOC's first 40 characters end inside Hdr (the Doc start tag alone is 26), so Hdr gets a
		// TRUNCATED item, Amt is never reached, and parse still returns true.
		sax.setLimitParseLength(40);
		assertTrue(sax.parse(DOC));
		assertTrue(sax.isTruncated());
		GenericBlock hdr = sax.getRootBlock().findFirstBlock("Hdr");
		assertEquals("TRUNCATED", hdr.getItemAt(hdr.getItemCount() - 1).getName());
		assertTrue(sax.getRootBlock().findFirstItem("Amt").isError());

		sax = saxParser();
		sax.setUseLexicalHandler(true);
		// 1000 is more than DOC's length, so the whole document is read.
		sax.setLimitParseLength(1000);
		assertTrue(sax.parse(DOC));
		assertFalse(sax.isTruncated());
		assertEquals(EXPECTED, ParserXML.toString(sax.getRootBlock()));

		sax = saxParser();
		assertFalse(sax.parse("<a><b></a>"));
		assertTrue(sax.getErrors().toString(), sax.getErrors().get(0).endsWith("[L:1, C:9]"));
	}
}
