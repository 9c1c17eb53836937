package com.ixlevik.xml;

/**
 * The Visitor that creates an HTML representation of a GenericBlock or GenericItem XML representation.<br>
 * This implementation of the Visitor creates an additional data structure internally, hence the use of 
 * this visitor may be slow when the XML document is to big and/or have too deep tree structure.  
 */
public class ToHtmlOutVisitor extends ToHtmlFastVisitor {

	/**
	 * Default constructor - uses the default line separator (&lt;br&gt;) and indent string (&nbsp;&nbsp;&nbsp;&nbsp;) 
	 */
	public ToHtmlOutVisitor() {
	}
	
	/**
	 * Constructor with specified line separator and default indent string (&nbsp;&nbsp;&nbsp;&nbsp;)
	 * 
	 * @param lineSeparator - the end-of-line character
	 */
	public ToHtmlOutVisitor(char lineSeparator) {
		// A char separator becomes a one-character String through the parent constructors. Each
		// constructor also writes a declaration into this visitor's own buffer, which these
		// overrides never read.
		super(lineSeparator);
	}
	
	/**
	 * Constructor with specified line separator and default indent string (&nbsp;&nbsp;&nbsp;&nbsp;)
	 * 
	 * @param lineSeparator - the end-of-line character
	 */
	public ToHtmlOutVisitor(String lineSeparator) {
		super(lineSeparator);
	}
	
	/**
	 * Constructor with specified line separator and default indent string (&nbsp;&nbsp;&nbsp;&nbsp;),
	 * the XML version and the XML encoding.
	 * 
	 * @param lineSeparator - the end-of-line character
	 * @param version - the XML version
	 * @param encoding - the XML encoding
	 */
	public ToHtmlOutVisitor(String lineSeparator, String version, String encoding) {
		super(lineSeparator, version, encoding);
	}
	
	/**
	 * Constructor that sets the line separator and indent string, the XML version and the XML encoding
	 * 
	 * @param lineSeparator - the end-of-line character
	 * @param version - the XML version
	 * @param encoding - the XML encoding
	 * @param indentString - the indent string
	 */
	public ToHtmlOutVisitor(String lineSeparator, String version, String encoding, String indentString) {
		super(lineSeparator, version, encoding, indentString);
	}

  /**
   * Visit a GenericItem object and write it to string as HTML.
   * @param item the GenericItem object to be visited
   * @return the HTML as string
   */
	@Override
	public String visit(GenericItem item) {	
	  /*
	   * Special implementation: We use a separate fast HTML visitor to render the XML fragment.
	   */
	  
	  ToHtmlFastVisitor xmlFastVisitor = new ToHtmlFastVisitor(lineSeparator, version, encoding, indentString);
	  // A new fast visitor for each call, so every returned string has its own declaration and
	  // nothing leaks between calls. Children are visited by the fast visitor, so the div wrapper
	  // appears only once, at the top.
	  item.accept(xmlFastVisitor);
    
		// return the result as string
		return new StringBuilder("<div class=\"").append(defaultStyle).append("\">").append(xmlFastVisitor.getHTML()).append("</div>").toString();
	}

  /**
   * Visit a GenericBlock object (and recursively all objects contained in it) and write it to string as HTML.
   * 
   * Overwriting the general visit method is necessary, as GenericBlock extends GenericItem,
   * so if we do not overwrite the method for blocks, the item method will be called, not
   * the block method.
   * 
   * @param block the GenericBlock object to be visited
   * @return the HTML as string
   */
	@Override
	public String visit(GenericBlock block) {
    
		/*
	   * Special implementation: We use a separate fast HTML visitor to render the XML fragment.
	   */
	  
	  ToHtmlFastVisitor xmlFastVisitor = new ToHtmlFastVisitor(lineSeparator, version, encoding, indentString);
	  // Same as visit(GenericItem): separate buffer per call, one wrapper around the whole
	  // subtree.
	  block.accept(xmlFastVisitor);
    
		// return the result as string.
	  return new StringBuilder("<div class=\"").append(defaultStyle).append("\">").append(xmlFastVisitor.getHTML()).append("</div>").toString();
	}
}
