package com.ixlevik.xml;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * SAX content handler rendering the parsed XML as styled, indented HTML.
 */
public class ToHtmlXmlBuilder extends GenericBuilder implements ContentHandler {

	public static final String DEFAULT_LINE_SEPARATOR = "<br />";
	public static final String DEFAULT_INDENT_STRING = "&nbsp;&nbsp;&nbsp;&nbsp;";

	protected static final Pattern patternAmp = Pattern.compile("&");
	protected static final Pattern patternApos = Pattern.compile("'");
	protected static final Pattern patternBL = Pattern.compile("\"");
	protected static final Pattern patternLT = Pattern.compile("<");
	protected static final Pattern patternGT = Pattern.compile(">");

	protected static final String textStyle = "xmlverb-text";
	protected static final String defaultStyle = "xmlverb-default";
	protected static final String elementNamespacePrefixStyle = "xmlverb-element-nsprefix";
	protected static final String elementNameStyle = "xmlverb-element-name";
	protected static final String namespaceAttributeNameStyle = "xmlverb-ns-name";
	protected static final String namespaceAttributeValueStyle = "xmlverb-ns-uri";
	protected static final String regularAttributeNameStyle = "xmlverb-attr-name";
	protected static final String regularAttributeValueStyle = "xmlverb-attr-content";
	protected static final String processingInstructionNameStyle = "xmlverb-pi-name";
	protected static final String processingInstructionContentStyle = "xmlverb-pi-content";

	boolean emptyTag;
	protected String lineSeparator;
	protected String indentString;
	int depth = 0;
	String lastStartedQnameAndDepth;

	protected StringBuilder resultBuff = new StringBuilder();

	/**
	 * Simplified constructor. lineSeparator and indentString will use default 
	 * values of DEFAULT_LINE_SEPARATOR (&lt;br /&gt;) and
	 * DEFAULT_INDENT_STRING (&amp;nbsp; four times), respectively.
	 */
	public ToHtmlXmlBuilder(int limitParseLength) {
		super(limitParseLength);
		this.lineSeparator = DEFAULT_LINE_SEPARATOR;
		this.indentString = DEFAULT_INDENT_STRING;
	}

	public ToHtmlXmlBuilder(int limitParseLength, String lineSeparator, String indentString) {
		super(limitParseLength);
		this.lineSeparator = lineSeparator;
		this.indentString = indentString;
	}

	/**
	 * The following statement escape the "markup" parts so that the browser 
	 * can't render it.
	 * 
	 * @param source
	 * @return
	 */
	public String xmlEncodeString(String source) {
		if (source == null || source.length() == 0) {
			return "";
		}
		String result;
		Matcher mAmp = patternAmp.matcher(source);
		// "&" must be replaced first. Otherwise the "&" of "&quot;", "&lt;" and "&gt;" would be
		// escaped again, e.g. into "&amp;lt;".
		result = mAmp.replaceAll("&amp;");
		Matcher mBl = patternBL.matcher(result);
		result = mBl.replaceAll("&quot;");
		Matcher mLt = patternLT.matcher(result);
		result = mLt.replaceAll("&lt;");
		Matcher mGt = patternGT.matcher(result);
		return mGt.replaceAll("&gt;");
	}

	/**
	 * Escapes ampersands and angle brackets of a text value; quotes are left as they are.
	 * 
	 * @param source
	 * @return
	 */
	protected String xmlEncodeValue(String source) {
		if (source == null || source.length() == 0) {
			return "";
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
	public void setDocumentLocator(Locator locator) {
	}

	@Override
	public void startDocument() throws SAXException {
		// Opens the wrapper div. endDocument() closes it, or characters() closes it when the
		// output is truncated.
		resultBuff.append("<div class=\"").append(defaultStyle).append("\">");
	}

	/**
	 * Closes the &lt;div&gt; opened in startDocument().
	 */
	@Override
	public void endDocument() throws SAXException {
		resultBuff.append("</div>");
	}

	@Override
	public void startPrefixMapping(String prefix, String uri) throws SAXException {
	}

	@Override
	public void endPrefixMapping(String prefix) throws SAXException {
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
		// Discard any characters in contentBuff
		contentBuff.setLength(0);
		// A new line is started when there is a last started element
		if (lastStartedQnameAndDepth != null)
			resultBuff.append(lineSeparator);
		// Records the name together with the depth before it is incremented, e.g. "item" at depth
		// 2 gives "item2". endElement() decrements depth first, so it rebuilds the same key only
		// when closing this element with no child started in between.
		lastStartedQnameAndDepth = qName + depth;
		// Indent according to depth
		if (indentString != null && indentString.length() > 0) {
			for (int i = 0; i < depth; i++)
				resultBuff.append(indentString);
		}
		// The block starts with an open tag, so it's empty until some charaters
		// come
		
		if(limitParseLength!=-1) {
			// Adds 2 for the angle brackets. A limit of -1 turns all size accounting off.
			approximateSize+=qName.length()+2;
		}
		// Stays true until characters() arrives or the element ends. endElement() relies on it to
		// decide between a self-closing tag and a full end tag.
		emptyTag = true;
		resultBuff.append("&lt;");
		// Don't display the prefix part for elements not using namespace
		if (!localName.equals(qName)) {
			resultBuff.append("<span class=\"").append(elementNamespacePrefixStyle).append("\">");
			// The prefix is qName minus ":" and localName. For example, "ns:item" (7) with "item"
			// (4) gives substring(0, 7 - 4 - 1 = 2), which is "ns".
			resultBuff.append(xmlEncodeString(qName.substring(0, qName.length() - localName.length() - 1)));
			resultBuff.append("</span>:");
		}
		resultBuff.append("<span class=\"").append(elementNameStyle).append("\">");
		resultBuff.append(xmlEncodeString(localName));
		resultBuff.append("</span>");
		for (int i = 0; i < atts.getLength(); i++) {
			if(limitParseLength!=-1) {
				// Adds 3 for "=" and the two quotes around the value.
				approximateSize+=atts.getQName(i).length()+atts.getValue(i).length()+3;
			}
			
			// Any attribute whose qName starts with "xmlns" gets the namespace styles. This covers
			// both xmlns and xmlns:p.
			if (atts.getQName(i).startsWith("xmlns")) {
				resultBuff.append(" <span class=\"").append(namespaceAttributeNameStyle).append("\">");
				resultBuff.append(xmlEncodeString(atts.getQName(i)));
				resultBuff.append("</span>=\"<span class=\"").append(namespaceAttributeValueStyle).append("\">");
				resultBuff.append(xmlEncodeString(atts.getValue(i)));
				resultBuff.append("</span>\"");
			} else {
				resultBuff.append(" <span class=\"").append(regularAttributeNameStyle).append("\">");
				resultBuff.append(xmlEncodeString(atts.getQName(i)));
				resultBuff.append("</span>=\"<span class=\"").append(regularAttributeValueStyle).append("\">");
				resultBuff.append(xmlEncodeString(atts.getValue(i)));
				resultBuff.append("</span>\"");
			}
		}
		// Tag normally closed
		resultBuff.append("&gt;");
		// Incremented only after this tag's indentation is written, so child elements indent one
		// level deeper.
		depth++;
	}

	/**
	 * If the block is not an empty one, flush the cached character data. If the
	 * block is empty, remove the closing part of the tag we just added in
	 * startElement() and close it. Indent according to depth if it's not an
	 * empty block.
	 */
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		// Restores the depth this element had in startElement(). The key comparison and the
		// closing indentation both need that value.
		depth--;
		// Deletes the last 4 characters, the "&gt;" appended at the end of startElement(). This is
		// correct only because nothing is written between them while emptyTag is true.
		if (emptyTag) {
			// Remove the closing part of the tag
			resultBuff.delete(resultBuff.length() - 4, resultBuff.length());
			// Close the tag to finish the block
			resultBuff.append(" />");
			emptyTag = false;
		} else {
			// If this endElement is not for the last started element, start a
			// new indented line; otherwise print the data of that element first
			if (!(qName + depth).equals(lastStartedQnameAndDepth)) {
				resultBuff.append(lineSeparator);
				if (indentString != null && indentString.length() > 0) {
					for (int i = 0; i < depth; i++)
						resultBuff.append(indentString);
				}
			} else {
				// Writes only the character data cached since the most recent startElement().
				// Elements that had children get their end tag on a new indented line instead.
				resultBuff.append(contentBuff);
			}
			// Close the tag to finish the block
			resultBuff.append("&lt;/");
			// Don't display the prefix part for elements not using namespace
			if (!localName.equals(qName)) {
				resultBuff.append("<span class=\"").append(elementNamespacePrefixStyle).append("\">");
				resultBuff.append(xmlEncodeString(qName.substring(0, qName.length() - localName.length() - 1)));
				resultBuff.append("</span>:");
			}
			resultBuff.append("<span class=\"").append(elementNameStyle).append("\">");
			resultBuff.append(xmlEncodeString(localName));
			resultBuff.append("</span>");
			resultBuff.append("&gt;");
		}
	}

	/**
	 * Cache character data. The cache is reset when an element starts. Once the
	 * parse length limit would be exceeded, the output is closed and a
	 * TruncatedXMLException stops the parsing.
	 */
	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		this.emptyTag = false;
		// The limit is checked before this chunk is counted or cached, so text that would cross
		// the limit is never rendered.
		if(limitParseLength!=-1 && approximateSize + length > limitParseLength) {
			// The exception ends parsing before endDocument() runs, so the wrapper div is closed
			// here.
			resultBuff.append("</div>");
			throw new TruncatedXMLException();
		}
		if(limitParseLength!=-1) {
			approximateSize += length;
		}
		contentBuff.append("<span class=\"").append(textStyle).append("\">");
		// characters() may be called several times for one text node. Each chunk gets its own
		// span, and all of them accumulate in contentBuff.
		StringBuilder buff = new StringBuilder();
		buff.append(ch, start, length);
		contentBuff.append(xmlEncodeValue(buff.toString()));
		contentBuff.append("</span>");
	}

	@Override
	public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
	}

	/**
	 * Renders the processing instruction on a new line when an element was
	 * already started.
	 */
	@Override
	public void processingInstruction(String target, String data) throws SAXException {
		// A break is added only after the first element has started, so a processing instruction
		// before the root does not start the output with a line separator.
		if (lastStartedQnameAndDepth != null)
			resultBuff.append(lineSeparator);
		this.emptyTag = false;
		resultBuff.append("&lt;?");
		resultBuff.append("<span class=\"").append(processingInstructionNameStyle).append("\">");
		resultBuff.append(xmlEncodeString(target));
		resultBuff.append("</span>");
		// Get the processing instruction's data if any
		if (data != null && data.length() > 0) {
			resultBuff.append(" ");
			resultBuff.append("<span class=\"").append(processingInstructionContentStyle).append("\">");
			resultBuff.append(xmlEncodeValue(data));
			resultBuff.append("</span>");
		}
		resultBuff.append("?&gt;");
	}

	@Override
	public void skippedEntity(String name) throws SAXException {
	}

	
	public String getContent() {
		return resultBuff.toString();
	}
	
}
