package com.ixlevik.xml;

import org.xml.sax.SAXException;

/**
 * Thrown when the parse length limit is reached, requesting the SAX parsing to
 * stop so that no partial data of the truncated XML is rendered.
 * 
 */
public class TruncatedXMLException extends SAXException {

	/**
	 * An explicit id keeps the serialized form stable while the class is unchanged.
	 */
	private static final long serialVersionUID = -4793481601951055694L;

}
