package com.ixlevik.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ParserXMLTest {

	private static ParserXML parser() {
		ParserXML p = new ParserXML();
		p.setUseSchemaValidation(false);
		return p;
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
	}
}
