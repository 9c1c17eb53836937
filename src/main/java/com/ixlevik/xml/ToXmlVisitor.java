/*
 * Each visit returns the XML for just the visited node and its subtree. It does this by creating a
 * new ToXmlFastVisitor with the same settings, letting the node accept it, and returning the text
 * that visitor collected.
 */
package com.ixlevik.xml;

/**
 * Wraps ToXmlFastVisitor so that each visit returns the XML produced for the
 * visited item or block.
 *
 */
public class ToXmlVisitor extends ToXmlFastVisitor {

	public ToXmlVisitor() {
	}

	public ToXmlVisitor(char lineSeparator) {
		super(lineSeparator);
	}

	public ToXmlVisitor(String lineSeparator) {
		super(lineSeparator);
	}

	public ToXmlVisitor(String lineSeparator, String version, String encoding) {
		super(lineSeparator, version, encoding);
	}

	public ToXmlVisitor(String lineSeparator, String version, String encoding, String indentString) {
		super(lineSeparator, version, encoding, indentString);
	}

	public ToXmlVisitor(String lineSeparator, String version, String encoding, String indentString, boolean encodeXML) {
		super(lineSeparator, version, encoding, indentString, encodeXML);
	}

	@Override
	public String visit(GenericItem ai) {
		// A fresh visitor per call keeps earlier visits out of the result. Its constructor adds an
		// XML declaration whenever version and encoding are non-null.
		ToXmlFastVisitor xmlFastVisitor = new ToXmlFastVisitor(lineSeparator, version, encoding, indentString,
				encodeXML);
		ai.accept(xmlFastVisitor);
		return xmlFastVisitor.getXML();
	}

	@Override
	public String visit(GenericBlock ab) {
		ToXmlFastVisitor xmlFastVisitor = new ToXmlFastVisitor(lineSeparator, version, encoding, indentString,
				encodeXML);
		// Children are visited by the inner visitor and not by this one, so the whole subtree
		// comes back as one string.
		ab.accept(xmlFastVisitor);
		return xmlFastVisitor.getXML();
	}

}
