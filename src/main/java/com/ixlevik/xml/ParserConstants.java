package com.ixlevik.xml;

/** 
 * constants for the xml parser
 */
public final class ParserConstants {

	/**
	 * With the class final and this constructor private, the class only holds static constants,
	 * such as FILE_TYPE_TEXT, which Parser.getFileType returns.
	 */
	private ParserConstants(){
		//empty constructor to restrict object creation
	}
	/**
	 * FileFormat Is XML
	 */
	public static final String FILE_TYPE_XML ="xml";
	/**
	 * File Format is Text.
	 */
	public static final String FILE_TYPE_TEXT = "txt";
	/**
	 * Parser Err preamble
	 */
	public static final String PARSER_ERROR = "Parser Error: ";

	/**
	 * Name of file with XSL for producing verbatim xml in string form.
	 */
	public static final String XSL_VERBATIM = "xmlverbatim.xsl";

	/**
	 * xmlverbatim.xsl namespace delimiter ":"
	 */
	public static final char XML_NAMESPACE_DELIM = ':';
	
	/**
	 * Xml Verbatim XSL Start character '<'
	 */
	public static final char XML_START_CHAR = '<';
	/**
	 * Xml verbatim XSL end character '>'
	 */
	public static final char XML_END_CHAR = '>';
	
	/**
	 * String which represents start of a CDATA section.
	 */
	public static final String CDATA_SECTION_START = "<![CDATA[";
	/**
	 * String which represents end of a CDATA section.
	 */
	public static final String CDATA_SECTION_END = "]]>";
	
}
