package com.ixlevik.xml;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The Visitor that creates an HTML representation of a GenericBlock or GenericItem XML representation.<br>
 * This implementation of the Visitor is especially suitable for rendering large XML documents with deep tree structure.
 *  
 */
public class ToHtmlFastVisitor implements Visitor<String> {
	
	/**
	 * Output accumulates across every visit and is never cleared, so one instance renders exactly
	 * one document.
	 */
	private StringBuilder sb = new StringBuilder();
	public static final String DEFAULT_LINE_SEPARATOR = "<br />";
	public static final String DEFAULT_INDENT_STRING = "&nbsp;&nbsp;&nbsp;&nbsp;";
	

	/**
	 * The following strings are used to write the styles
	 * to the document.
	 */
	
	// Unformatted text
	protected static final String textStyle = "xmlverb-text";
  
  // Everything that is not colored
  protected static final String defaultStyle = "xmlverb-default";
  
	// Namespace prefix
	protected static final String elementNamespacePrefixStyle = "xmlverb-element-nsprefix";
	
  // Node name
  protected static final String elementNameStyle = "xmlverb-element-name";
	
	// Name of the namespace attributes
	protected static final String namespaceAttributeNameStyle = "xmlverb-ns-name";
	
	// Value of the namespace attributes
	protected static final String namespaceAttributeValueStyle = "xmlverb-ns-uri";
	
	// Name of the standard attributes
	protected static final String regularAttributeNameStyle = "xmlverb-attr-name";
	
	// Value of the standard attributes
	protected static final String regularAttributeValueStyle = "xmlverb-attr-content";
	
	// Name of the processing instruction
	protected static final String processingInstructionNameStyle = "xmlverb-pi-name";
	
	// Value of the processing instruction
	protected static final String processingInstructionContentStyle = "xmlverb-pi-content";
	
	/**
	 * The default XML version
	 */
	public static final String DEFAULT_XML_VERSION = "1.0";
	
	/**
	 * The default encoding
	 */
	public static final String DEFAULT_ENCODING = "UTF-8";
	
	/**
	 * The End Of Line marker (set to &lt;br/&gt; by default)
	 */
	protected String lineSeparator;
	
	/**
	 * The XML version to be written as processing instruction
	 */
	protected String version;
	
	/**
	 * The XML encoding to be written as processing instruction
	 */
	protected String encoding;
	
	/**
	 * The current Indent
	 */
	protected String indentString;
  
	/**
	 * Precompiled patterns for HTML encoding
	 */
  protected static final Pattern  patternAmp  = Pattern.compile("&");
  protected static final Pattern  patternApos = Pattern.compile("'");        
	protected static final Pattern  patternBL   = Pattern.compile("\"");
  protected static final Pattern  patternLT   = Pattern.compile("<");
  protected static final Pattern  patternGT   = Pattern.compile(">");
	
	/**
	 * Default constructor - uses the default line separator (&lt;br&gt;) and the default output encoding (UTF-8)
	 */
	public ToHtmlFastVisitor() {
		this(DEFAULT_LINE_SEPARATOR, DEFAULT_XML_VERSION, DEFAULT_ENCODING, DEFAULT_INDENT_STRING);
	}
	
	/**
	 * Constructor with specified line separator
	 * 
	 * @param lineSeparator - the end-of-line character
	 */
	public ToHtmlFastVisitor(char lineSeparator) {
		this("" + lineSeparator);
	}
	
	/**
	 * Constructor with specified line separator
	 * 
	 * @param lineSeparator - the end-of-line character
	 */
	public ToHtmlFastVisitor(String lineSeparator) {
		this(lineSeparator, DEFAULT_XML_VERSION, DEFAULT_ENCODING, DEFAULT_INDENT_STRING);
	}
	
	/**
	 * Constructor with specified line separator
	 * 
	 * @param lineSeparator - the end-of-line character
	 * @param version - the XML version
	 * @param encoding - the XML encoding
	 */
	public ToHtmlFastVisitor(String lineSeparator, String version, String encoding) {
		this(lineSeparator, version, encoding, DEFAULT_INDENT_STRING);
	}
	
	/**
	 * Constructor that sets the line separator, the XML version, the XML encoding and indent string
	 * 
	 * @param lineSeparator - the end-of-line character
	 * @param version - the XML version
	 * @param encoding - the XML encoding
	 * @param indentString - the indent string
	 */
	public ToHtmlFastVisitor(String lineSeparator, String version, String encoding, String indentString) {
		this.lineSeparator = lineSeparator;
		this.version = version;
		this.encoding = encoding;
		this.indentString = indentString;

		// The XML declaration is written only when both version and encoding are non-null. Pass
		// null for either one to render a bare fragment.
		if ((null != version) && (null != encoding)) {
			String data = "version=\"" + version + "\" encoding=\"" + encoding + "\"";

			sb.append("&lt;?");
			sb.append("<span class=\"");
    	sb.append(processingInstructionNameStyle);
    	sb.append("\">");
			sb.append("xml");
			sb.append("</span>");
			sb.append(" ");
			sb.append("<span class=\"");
    	sb.append(processingInstructionContentStyle);
    	sb.append("\">");
    	// Quotes stay literal here because xmlEncodeValue does not escape them.
    	sb.append(xmlEncodeValue(data));
    	sb.append("</span>");
			sb.append("?&gt;");

			sb.append(lineSeparator);
		}
	}
	
	/**
	 * Some entities are illegal characters is an attribute content, replace them.
	 * @param source the text to encode
	 * @return the encoded text, or an empty string for null or empty input
	 */
	public final static String xmlEncodeString(String source) {
    // '&' must be replaced first; otherwise the '&' of the entities added later would be escaped
    // again, turning "<" into "&amp;lt;". Example: a<"b" becomes a&lt;&quot;b&quot;. Apostrophes
    // are left unchanged.
    if (source == null || source.length() == 0) {
      return "";
    }
    Matcher matcherAmp = patternAmp.matcher(source);
    String updatedSource = matcherAmp.replaceAll("&amp;");
    Matcher matcherBL  = patternBL.matcher(updatedSource);
    updatedSource = matcherBL.replaceAll("&quot;");
    Matcher matcherLT  = patternLT.matcher(updatedSource);
    updatedSource = matcherLT.replaceAll("&lt;");
    Matcher matcherGT  = patternGT.matcher(updatedSource);
    updatedSource = matcherGT.replaceAll("&gt;");
    return updatedSource;
	}
	
	/**
	 * Some entities are illegal characters is an XML content, replace them.   
	 * @param source the text to encode
	 * @return the encoded text, or an empty string for null or empty input
	 */
	private String xmlEncodeValue(String source) {
    // Same as xmlEncodeString but leaves double quotes as they are, for element text.
    if (source == null || source.length() == 0) {
      return "";
    }
    Matcher matcherAmp = patternAmp.matcher(source);
    String updatedSource = matcherAmp.replaceAll("&amp;");
    Matcher matcherLT  = patternLT.matcher(updatedSource);
    updatedSource = matcherLT.replaceAll("&lt;");
    Matcher matcherGT  = patternGT.matcher(updatedSource);
    updatedSource = matcherGT.replaceAll("&gt;");
    return updatedSource;
	}
	
  /**
   * Visit a GenericItem object and write it to string as HTML, indented by its depth.
   * @param item the GenericItem object to be visited
   * @return null
   */
	@Override
	public String visit(GenericItem item) {
		// Depth 2 with the default indent produces eight &nbsp; entities before the tag.
		long depth = item.getDepth();
    
		if (indentString != null && indentString.length() > 0) {
			for (int i = 0; i < depth; i++) {
				sb.append(indentString);
			}
		}
				  	  
  	String qName = item.getName();
  	
  	// An empty name marks a raw text line, such as a CDATA section. Its value is written
  	// escaped, without a tag.
  	if (qName.length() == 0) {
  		sb.append(xmlEncodeValue(item.getValue()));
  		sb.append(lineSeparator);
  		return null;
  	}
  	
  	/*
  	 * Cut off the XML namespace prefix.
  	 */
  
  	String localName = qName;
  	int i;
  	// Splits at the first colon. "soap:Body" gives prefix "soap" and local name "Body"; "a:b:c"
  	// gives prefix "a" and local name "b:c".
  	if ((i = localName.indexOf(':')) != -1) {
  		localName = localName.substring(i+1);
  	}
  	
  	// Write the beginning of the opening tag to the StringBuilder.
  	// We use '&lt;' for '<', i.e. "less than" - as this is a SGML/XML
  	// special character.
  	sb.append("&lt;");
  
    // Add Name Space Prefix
		if (!localName.equals(qName)) {
			sb.append("<span class=\"");
			sb.append(elementNamespacePrefixStyle);
			sb.append("\">");
    	sb.append(xmlEncodeString(qName.substring(0, qName.length() - localName.length() - 1)));
    	sb.append("</span>");
			sb.append(":");
		}
	
		sb.append("<span class=\"");
		sb.append(elementNameStyle);
		sb.append("\">");
		sb.append(xmlEncodeString(localName));
		sb.append("</span>");
		
		
		/*
		 * Write attributes to the node (if there are any)...
		 */
		
    for (GenericItem a : item.getAllAttributes()) {
			// Any name starting with "xmlns" gets namespace styling, including a plain "xmlns" and
			// names like "xmlnsx".
			if (a.getName().startsWith("xmlns")) {
				sb.append(" ");
				sb.append("<span class=\"");
				sb.append(namespaceAttributeNameStyle);
				sb.append("\">");
      	sb.append(xmlEncodeString(a.getName()));
      	sb.append("</span>");
				sb.append("=");
				sb.append("\"");
				sb.append("<span class=\"");
				sb.append(namespaceAttributeValueStyle);
				sb.append("\">");
				sb.append(xmlEncodeString(a.getValue()));
				sb.append("</span>");
      	sb.append("\"");
			} else {
				sb.append(" ");
				sb.append("<span class=\"");
				sb.append(regularAttributeNameStyle);
	    	sb.append("\">");
	    	sb.append(xmlEncodeString(a.getName()));
	    	sb.append("</span>");
				sb.append("=");
				sb.append("\"");
				sb.append("<span class=\"");
				sb.append(regularAttributeValueStyle);
				sb.append("\">");
				sb.append(xmlEncodeString(a.getValue()));
				sb.append("</span>");
	    	sb.append("\"");
			}

    }
	
    // A null or empty value renders as a self-closing tag. Otherwise the open tag, text and close
    // tag go on one line.
    if (null==item.getValue() || item.getValue().length() == 0) {
    	sb.append("/");
      sb.append("&gt;");
    	sb.append(lineSeparator);
    } else {
    	sb.append("&gt;");
  
    	// Add Text
    	sb.append("<span class=\"").append(textStyle).append("\">");
    	sb.append(xmlEncodeValue(item.getValue()));
    	sb.append("</span>");

    	sb.append("&lt;");
    	sb.append("/");
    
      // Add Name Space Prefix
    	if (!localName.equals(qName)) {
  			sb.append("<span class=\"");
  			sb.append(elementNamespacePrefixStyle);
    		sb.append("\">");
    		sb.append(xmlEncodeString(qName.substring(0, qName.length() - localName.length() - 1)));
    		sb.append("</span>");
  			sb.append(":");
  		}
    
    	// node name closure sign
    	sb.append("<span class=\"");
    	sb.append(elementNameStyle);
    	sb.append("\">");
    	sb.append(xmlEncodeString(localName));
    	sb.append("</span>");
    
    	sb.append("&gt;");
   		sb.append(lineSeparator);
    }
   
		// The visitor writes into sb; read the result with getHTML().
		return null;
	}

  /**
   * Visit a GenericBlock object (and recursively all objects contained in it) and write it to string as HTML.
   * 
   * Overwriting the general visit method is necessary, as GenericBlock extends GenericItem,
   * so if we do not overwrite the method for blocks, the item method will be called, not
   * the block method.
   * 
   * @param block the GenericBlock object to be visited
   * @return null
   */
	@Override
	public String visit(GenericBlock block) {
	  long depth = block.getDepth();
		// Built once so the closing tag gets the same indent as the opening tag.
		StringBuilder fillBuff = new StringBuilder();
    
		if (indentString != null && indentString.length() > 0) {
			for (int i = 0; i < depth; i++) {
				fillBuff.append(indentString);
			}
		}
		sb.append(fillBuff);
		
    String qName = block.getName();
    
    /*
     * Cut off the XML namespace prefix.
     */
    
    String localName = qName;
  	int i;
  	if ((i = localName.indexOf(':')) != -1) {
  		localName = localName.substring(i+1);
  	}
    
	  // Write the beginning of the opening tag to the StringBuilder.
    // We use '&lt;' for '<', i.e. "less than" - as this is a SGML/XML
    // special character.
    sb.append("&lt;");
    
    // Add Name Space Prefix
  	if (!localName.equals(qName)) {
			sb.append("<span class=\"");
			sb.append(elementNamespacePrefixStyle);
  		sb.append("\">");
  		sb.append(xmlEncodeString(qName.substring(0, qName.length() - localName.length() - 1)));
  		sb.append("</span>");
			sb.append(":");
		}

		// Write node name
		sb.append("<span class=\"");
		sb.append(elementNameStyle);
		sb.append("\">");
		sb.append(xmlEncodeString(localName));
		sb.append("</span>");
    
    for (GenericItem a : block.getAllAttributes()) {
			if (a.getName().startsWith("xmlns")) {
				sb.append(" ");
				sb.append("<span class=\"");
				sb.append(namespaceAttributeNameStyle);
	    	sb.append("\">");
      	sb.append(xmlEncodeString(a.getName()));
	    	sb.append("</span>");
				sb.append("=");
				sb.append("\"");
				sb.append("<span class=\"");
				sb.append(namespaceAttributeValueStyle);
				sb.append("\">");
				sb.append(xmlEncodeString(a.getValue()));
	    	sb.append("</span>");
      	sb.append("\"");
			} else {
	    	sb.append(" ");
	    	sb.append("<span class=\"");
	    	sb.append(regularAttributeNameStyle);
	    	sb.append("\">");
	    	sb.append(xmlEncodeString(a.getName()));
	    	sb.append("</span>");
	    	sb.append("=");
	    	sb.append("\"");
	    	sb.append("<span class=\"");
				sb.append(regularAttributeValueStyle);
				sb.append("\">");
				sb.append(xmlEncodeString(a.getValue()));
	    	sb.append("</span>");
	    	sb.append("\"");
			}
    }
    // The block's own value is never written; only its attributes and children appear.
    sb.append("&gt;");
    sb.append(lineSeparator);
    
    // Write contents of block itself
    for (GenericItem child: block) {
      // Each child dispatches back to the matching visit overload, so nesting is handled by
      // recursion one level per depth.
      child.accept(this);
    }
    
    sb.append(fillBuff);
    sb.append("&lt;");
    sb.append("/");
    
    // Add Name Space Prefix
    if (!localName.equals(qName)) {
  		sb.append("<span class=\"");
  		sb.append(elementNamespacePrefixStyle);
  		sb.append("\">");
  		sb.append(xmlEncodeString(qName.substring(0, qName.length() - localName.length() - 1)));
  		sb.append("</span>");
			sb.append(":");
		}
    
    // node name closure sign
    sb.append("<span class=\"");
    sb.append(elementNameStyle);
    sb.append("\">");
		sb.append(xmlEncodeString(localName));
		sb.append("</span>");
    
    sb.append("&gt;");
    sb.append(lineSeparator);
    
		return null;
	}
	
	/**
	 * Get HTML as string.
	 * 
	 * @return HTML as string.
	 */
	protected String getHTML() {
		// Includes the XML declaration written by the constructor, if any.
		return sb.toString();
	}
}
