/*
 * Writes a tree of GenericItem and GenericBlock nodes as XML text straight to an output stream
 * instead of building a string. Every piece of output goes through write, which creates one
 * OutputStreamWriter on first use and reuses it afterwards. A block writes its opening tag, has
 * each child accept this visitor, which dispatches back into visit, then writes its closing tag at
 * the same indentation. Indentation comes from each node's own getDepth, not from how deep the
 * recursion is.
 */
package com.ixlevik.xml;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Converts the item and block to XML and writes it to an output stream, but
 * only a "fast" personal version, not a fully-fledged XML writer.
 * 
 */
public class ToXmlStreamVisitor implements Visitor<Object> {

	private OutputStream os;
	/**
	 * Created lazily by write and then reused for the whole output, including the declaration
	 * written by the constructor.
	 */
	private Writer writer;

	public static final String DEFAULT_LINE_SEPARATOR = "\n";
	public static final String DEFAULT_INDENT_STRING = "\t";
	public static final String DEFAULT_XML_VERSION = "1.0";
	public static final String DEFAULT_ENCODING = "UTF-8";

	protected String lineSeparator;
	protected String version;
	protected String encoding;
	protected String indentString;
	/**
	 * When false, names, attribute values and text are written exactly as given, apart from null
	 * becoming an empty string.
	 */
	protected boolean encodeXML = true;

	protected static final Pattern patternAmp = Pattern.compile("&");
	protected static final Pattern patternApos = Pattern.compile("'");
	protected static final Pattern patternBL = Pattern.compile("\"");
	protected static final Pattern patternLT = Pattern.compile("<");
	protected static final Pattern patternGT = Pattern.compile(">");

	public ToXmlStreamVisitor() {
		// A null stream makes the main constructor fall back to standard output.
		this(null);
	}

	public ToXmlStreamVisitor(OutputStream os) {
		this(os, DEFAULT_LINE_SEPARATOR, DEFAULT_XML_VERSION, DEFAULT_ENCODING, DEFAULT_INDENT_STRING);
	}

	public ToXmlStreamVisitor(OutputStream os, char lineSeparator) {
		this(os, lineSeparator + "");
	}

	public ToXmlStreamVisitor(OutputStream os, String lineSeparator) {
		this(os, lineSeparator, DEFAULT_XML_VERSION, DEFAULT_ENCODING, DEFAULT_INDENT_STRING);
	}

	public ToXmlStreamVisitor(OutputStream os, String lineSeparator, String version, String encoding) {
		this(os, lineSeparator, version, encoding, DEFAULT_INDENT_STRING);
	}

	public ToXmlStreamVisitor(OutputStream os, String lineSeparator, String version, String encoding,
			String indentString) {
		this.lineSeparator = lineSeparator;
		this.version = version;
		this.encoding = encoding;
		this.indentString = indentString;
		// Falls back to standard output when no stream is given
		if (os != null)
			this.os = os;
		else
			this.os = System.out;
		// The fields above must already be set at this point, because write reads encoding to
		// build the writer on this first call.
		if (version != null && encoding != null)
			write(this.os, "<?xml version=\"" + version + "\" encoding=\"" + encoding + "\"?>" + lineSeparator);
	}

	public ToXmlStreamVisitor(OutputStream os, String lineSeparator, String version, String encoding,
			String indentString, boolean encodeXML) {
		this(os, lineSeparator, version, encoding, indentString);
		// Set only after the delegated constructor returns, so it affects later visits and not the
		// declaration already written.
		this.encodeXML = encodeXML;
	}

	public static final String xmlEncodeString(String source) {
		if (source == null || source.length() == 0) {
			return "";
		}
		String result;
		Matcher mAmp = patternAmp.matcher(source);
		// Ampersands are replaced first so the entities added by later steps are not escaped a
		// second time, e.g. "a<b" becomes "a&lt;b" and not "a&amp;lt;b".
		result = mAmp.replaceAll("&amp;");
		Matcher mBl = patternBL.matcher(result);
		result = mBl.replaceAll("&quot;");
		Matcher mLt = patternLT.matcher(result);
		result = mLt.replaceAll("&lt;");
		Matcher mGt = patternGT.matcher(result);
		return mGt.replaceAll("&gt;");
	}

	protected String xmlEncode(String source) {
		return source == null ? "" : !encodeXML ? source : xmlEncodeString(source);
	}

	/**
	 * Used for element text, so double quotes are kept: say "x" & y becomes say "x" &amp; y.
	 */
	protected String xmlEncodeValue(String source) {
		if (source == null || source.length() == 0) {
			return "";
		}
		if (!encodeXML) {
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

	/**
	 * Strings are encoded with the same encoding named in the declaration, UTF-8 when it is null,
	 * through one writer, so a byte order mark is written once. The stream is flushed after each
	 * write but never closed here; the caller owns it.
	 */
	private void write(OutputStream os, String str) {
		try {
			// The writer stays bound to the stream passed on the first call; every caller in this
			// class passes the same field.
			if (writer == null)
				writer = new OutputStreamWriter(os, encoding == null ? "UTF-8" : encoding);
			writer.write(str);
			writer.flush();
		} catch (IOException ioe) {
			// Rethrown unchecked, so a failing stream stops the visit with a RuntimeException.
			throw new RuntimeException(ioe);
		}
	}

	@Override
	public Object visit(GenericItem ai) {

		long depth = ai.getDepth();

		if (indentString != null && indentString.length() > 0) {
			// With depth 2 and the default tab this writes two tabs before the tag.
			for (int i = 0; i < depth; i++)
				write(os, indentString);
		}

		// An item with an empty name has its value written raw, with no tag and no escaping.
		if (ai.getName() != null && ai.getName().length() == 0) {
			write(os, ai.getValue());
			write(os, lineSeparator);
			return null;
		}

		write(os, "<");
		write(os, xmlEncode(ai.getName()));

		for (GenericItem attr : ai.getAllAttributes()) {
			write(os, " ");
			write(os, xmlEncode(attr.getName()));
			write(os, "=\"");
			write(os, xmlEncode(attr.getValue()));
			write(os, "\"");
		}

		// A null or empty value gives a self-closing tag such as <a x="1"/>.
		if (ai.getValue() == null || ai.getValue().length() == 0) {
			write(os, "/>");
			write(os, lineSeparator);
		} else {
			write(os, ">");
			write(os, xmlEncodeValue(ai.getValue()));
			write(os, "</");
			write(os, xmlEncode(ai.getName()));
			write(os, ">");
			write(os, lineSeparator);
		}

		return null;
	}

	@Override
	public Object visit(GenericBlock ab) {

		long depth = ab.getDepth();

		// Built once so the closing tag below gets exactly the same indentation as the opening
		// tag.
		StringBuilder fillBuff = new StringBuilder();
		if (indentString != null && indentString.length() > 0) {
			for (int i = 0; i < depth; i++)
				fillBuff.append(indentString);
		}
		write(os, fillBuff.toString());

		write(os, "<");
		write(os, xmlEncode(ab.getName()));

		for (GenericItem attr : ab.getAllAttributes()) {
			write(os, " ");
			write(os, xmlEncode(attr.getName()));
			write(os, "=\"");
			write(os, xmlEncode(attr.getValue()));
			write(os, "\"");
		}

		write(os, ">");
		write(os, lineSeparator);

		for (GenericItem ai : ab) {
			ai.accept(this);
		}

		write(os, fillBuff.toString());

		write(os, "</");
		write(os, xmlEncode(ab.getName()));
		write(os, ">");
		write(os, lineSeparator);

		return null;
	}

	/**
	 * Returns the value as given, which can be null even though write then falls back to UTF-8.
	 */
	public String getEncoding() {
		return encoding;
	}

}
