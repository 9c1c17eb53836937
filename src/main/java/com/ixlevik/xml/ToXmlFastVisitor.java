package com.ixlevik.xml;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Converts the item and block to XML string equivalents, but only a "fast"
 * personal version, not a fully-fledged XML writer.
 *
 */
public class ToXmlFastVisitor implements Visitor<String> {

	/**
	 * Collects all output of this visitor. When a declaration is written, it always comes first.
	 */
	private StringBuilder sb;

	public static final String DEFAULT_LINE_SEPARATOR = "\n";
	public static final String DEFAULT_INDENT_STRING = "\t";
	public static final String DEFAULT_XML_VERSION = "1.0";
	public static final String DEFAULT_ENCODING = "UTF-8";
	public static final String CDATA_START = "<![CDATA[";
	public static final String CDATA_END = "]]>";

	protected String lineSeparator;
	protected String version;
	protected String encoding;
	protected String indentString;
	protected boolean encodeXML = true;

	protected static final Pattern patternAmp = Pattern.compile("&");
	protected static final Pattern patternApos = Pattern.compile("'");
	protected static final Pattern patternBL = Pattern.compile("\"");
	protected static final Pattern patternLT = Pattern.compile("<");
	protected static final Pattern patternGT = Pattern.compile(">");

	public ToXmlFastVisitor() {
		this(DEFAULT_LINE_SEPARATOR, DEFAULT_XML_VERSION, DEFAULT_ENCODING, DEFAULT_INDENT_STRING);
	}

	public ToXmlFastVisitor(char lineSeparator) {
		this(lineSeparator + "");
	}

	public ToXmlFastVisitor(String lineSeparator) {
		this(lineSeparator, DEFAULT_XML_VERSION, DEFAULT_ENCODING, DEFAULT_INDENT_STRING);
	}

	public ToXmlFastVisitor(String lineSeparator, String version, String encoding) {
		this(lineSeparator, version, encoding, DEFAULT_INDENT_STRING);
	}

	public ToXmlFastVisitor(String lineSeparator, String version, String encoding, String indentString) {
		sb = new StringBuilder();
		this.lineSeparator = lineSeparator;
		this.version = version;
		this.encoding = encoding;
		this.indentString = indentString;
		// The XML declaration is written only when both version and encoding are non-null. Pass
		// null for either to omit it.
		if (version != null && encoding != null)
			sb.append("<?xml version=\"" + version + "\" encoding=\"" + encoding + "\"?>" + lineSeparator);
	}

	public ToXmlFastVisitor(String lineSeparator, String version, String encoding, String indentString,
			boolean encodeXML) {
		this(lineSeparator, version, encoding, indentString);
		this.encodeXML = encodeXML;
	}

	public static final String xmlEncodeString(String source) {
		if (source == null || source.length() == 0) {
			return "";
		}
		String result;
		Matcher mAmp = patternAmp.matcher(source);
		// "&" is escaped first so the entities added by the later replacements are not escaped
		// twice.
		result = mAmp.replaceAll("&amp;");
		Matcher mBl = patternBL.matcher(result);
		result = mBl.replaceAll("&quot;");
		Matcher mLt = patternLT.matcher(result);
		result = mLt.replaceAll("&lt;");
		Matcher mGt = patternGT.matcher(result);
		return mGt.replaceAll("&gt;");
	}

	protected String xmlEncode(String source) {
		if (source == null) {
			return "";
		}
		// With encoding disabled, text passes through raw. Null still becomes "".
		if (!encodeXML) {
			return source;
		}
		return xmlEncodeString(source);
	}

	protected String xmlEncodeValue(String source) {
		if (source == null || source.length() == 0) {
			return "";
		}
		if (!encodeXML) {
			return source;
		}

		// Values already wrapped in a CDATA section are written as they are
		if (source.length() >= CDATA_START.length() && source.startsWith(CDATA_START) && source.endsWith(CDATA_END)) {
			return source;
		}

		String result;
		Matcher mAmp = patternAmp.matcher(source);
		result = mAmp.replaceAll("&amp;");
		Matcher mLt = patternLT.matcher(result);
		result = mLt.replaceAll("&lt;");
		Matcher mGt = patternGT.matcher(result);
		return mGt.replaceAll("&gt;");
	}

	@Override
	public String visit(GenericItem ai) {

		long depth = ai.getDepth();

		if (indentString != null && indentString.length() > 0) {
			for (int i = 0; i < depth; i++)
				sb.append(indentString);
		}

		// An empty (not null) name marks a raw text line. Its value is written without escaping
		// and without a tag.
		if (ai.getName() != null && ai.getName().length() == 0) {
			// indentation for whitespace items is already added above, might be
			// useless
			sb.append(ai.getValue());
			sb.append(lineSeparator);
			return null;
		}

		sb.append("<");
		sb.append(xmlEncode(ai.getName()));

		// Attribute values go through xmlEncode(), which also escapes double quotes. Element text
		// uses xmlEncodeValue(), which does not.
		for (GenericItem attr : ai.getAllAttributes()) {
			sb.append(" ");
			sb.append(xmlEncode(attr.getName()));
			sb.append("=\"");
			sb.append(xmlEncode(attr.getValue()));
			sb.append("\"");
		}

		// A null or empty value produces a self-closing tag.
		if (ai.getValue() == null || ai.getValue().length() == 0) {
			sb.append("/>");
			sb.append(lineSeparator);
		} else {
			sb.append(">");
			sb.append(xmlEncodeValue(ai.getValue()));
			sb.append("</");
			sb.append(xmlEncode(ai.getName()));
			sb.append(">");
			sb.append(lineSeparator);
		}

		return null;
	}

	@Override
	public String visit(GenericBlock ab) {

		long depth = ab.getDepth();

		// The same indentation is reused for the end tag, so the open and close tags line up.
		StringBuilder fillBuff = new StringBuilder();
		if (indentString != null && indentString.length() > 0) {
			for (int i = 0; i < depth; i++)
				fillBuff.append(indentString);
		}
		sb.append(fillBuff);

		sb.append("<");
		sb.append(xmlEncode(ab.getName()));

		for (GenericItem attr : ab.getAllAttributes()) {
			sb.append(" ");
			sb.append(xmlEncode(attr.getName()));
			sb.append("=\"");
			sb.append(xmlEncode(attr.getValue()));
			sb.append("\"");
		}

		sb.append(">");
		sb.append(lineSeparator);

		// Children append to the same buffer between this block's tags. Each child indents by its
		// own getDepth(), not relative to this block.
		for (GenericItem ai : ab) {
			ai.accept(this);
		}

		sb.append(fillBuff);

		sb.append("</");
		sb.append(xmlEncode(ab.getName()));
		sb.append(">");
		sb.append(lineSeparator);

		return null;
	}

	protected String getXML() {
		return sb.toString();
	}

	// ////////////////////////////////
	// //// Utility Functions ////////
	// //////////////////////////////

	/**
	 * Create XML start tag. Does not check for illegal characters in tag.
	 *
	 * @param tag
	 * @return XML start tag
	 */
	public static String tagStart(final String tag) {
		return "<" + tag + ">";
	}

	/**
	 * Create XML end tag. Does not check for illegal characters in tag.
	 *
	 * @param tag
	 * @return XML end tag
	 */
	public static String tagEnd(final String tag) {
		return "</" + tag + ">";
	}

	/**
	 * Create XML element with start tag, value and end tag, followed by a new
	 * line. Does not check for illegal characters in tag or value.
	 *
	 * @param tag
	 * @param value
	 * @return XML tag, including tags and value.
	 */
	public static String tagWithValue(final String tag, final String value) {
		StringBuilder sb = new StringBuilder();
		sb.append(tagStart(tag));
		sb.append(value);
		sb.append(tagEnd(tag));
		// Always ends with '\n', regardless of any lineSeparator configured on an instance.
		sb.append('\n');

		return sb.toString();
	}

	/**
	 * Create XML attribute.
	 *
	 * @param name
	 * @param value
	 * @return XML attribute
	 */
	public static String attribute(final String name, final String value) {
		return " " + name + "=\"" + value + "\"";
	}

	/**
	 * Static, so version "1.0" and encoding "UTF-8" are fixed here, independent of any instance
	 * settings.
	 */
	public static String xmlDeclaration() {
		StringBuilder sb = new StringBuilder();
		sb.append("<?xml");
		sb.append(attribute("version", DEFAULT_XML_VERSION));
		sb.append(attribute("encoding", DEFAULT_ENCODING));
		sb.append(" ?>");

		return sb.toString();
	}

}
