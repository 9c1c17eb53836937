package com.ixlevik.xml;

import java.io.IOException;
import java.io.StringReader;

import org.apache.xerces.parsers.SAXParser;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;

/**
 * A lightweight and fast XML parser based on SAX + Xerces-J
 */
public class ParserXmlSax extends ParserXML {

  /**
   * Read only when parse(InputSource) builds its GenericBuilder, so a new limit takes effect on
   * the next parse call, not on one already running.
   */
  protected int limitParseLength = -1; // -1 : disabled
  /**
   * Set only by the TruncatedXMLException branch and cleared only by reset(), so it stays true
   * across later parses until reset() is called.
   */
  protected boolean truncated    = false;
  protected boolean useLexicalHandler = false;
  
  /**
   * Parse function for settings stored in this parser
   *
   * @param isThe InputSource 
   * @return true if <i>NO ERRORS</i>
  */  
  @Override
public boolean parse(InputSource isThe)	{
    // A fresh builder for each call, so no tree is carried over from an earlier parse.
    GenericBuilder contentHandler = new GenericBuilder(limitParseLength);
    return this.parse(isThe, contentHandler);
	}

  /**
   * Parse function for settings stored in this parser
   *
   * @param isThe InputSource
   * @param contentHandler a content handler for this parse
   * @return true if <i>NO ERRORS</i>
  */
    public boolean parse(InputSource isThe, GenericBuilder contentHandler)	{
				
		try {
			SAXParser parser = getNewParser();
						
			// parse the document with validation
			parser.setFeature("http://xml.org/sax/features/namespace-prefixes", true); // to process xmlns attributes

			// security features
			parser.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			// With DOCTYPE declarations rejected, a document that has one fails with a
			// SAXException and is recorded as a parse error. These three flags also keep external
			// DTDs and entities from being loaded.
			parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
			parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

			if (this.getUseSchemaValidation()) {
				parser.setFeature("http://xml.org/sax/features/validation", true);
				parser.setFeature("http://apache.org/xml/features/validation/schema", true);
				parser.setFeature("http://apache.org/xml/features/validation/schema-full-checking", true);
				parser.setFeature("http://apache.org/xml/features/validation/schema/augment-psvi",false);

				if (this.getSchemaLocationDefinitions() != null && this.getSchemaLocationDefinitions().length() > 0) {
					parser.setProperty("http://apache.org/xml/properties/schema/external-schemaLocation", this.getSchemaLocationDefinitions());
				}

				// set grammar cache
				if (this.getUserSchemaCaching()) {
					// The grammar pool lets compiled schemas be reused across parsers instead of
					// being rebuilt on every parse.
					parser.setProperty("http://apache.org/xml/properties/internal/grammar-pool", this.getSchemaCache());
				}
			}
			// build xml structure ?
			if (this.getCreateRepository()) {
				// Without a repository the builder gets no events, yet its root block is still
				// copied into parsedList after the parse.
				parser.setContentHandler(contentHandler);

			  if (this.getUseLexicalHandler()) {
          //used to produce a stream of xml events that include comments and text.
          try {
            parser.setProperty("http://xml.org/sax/properties/lexical-handler", contentHandler);
          }
          catch (SAXNotRecognizedException snre) {
            // if there is no support from the parser for the lexical handler then warn the log
            XMLLogger.warn("No support from parser for lexical-handler", snre);
            // and set the flag to false so people can detect afterwards if this handler should be used or not
            this.setUseLexicalHandler(false);
          }
        }
			}
			// Validation and well-formedness problems reach getErrors() through this handler,
			// which the return value depends on.
			parser.setErrorHandler(this);	// register parse errors to XmlObject

			// use the configured entity resolver, if any
			if (this.getResolver() != null) {
				parser.setEntityResolver(this.getResolver());
			}

			parser.parse(isThe);

			parsedList = contentHandler.getRootBlock();
	  } catch (IOException e){
      this.addError("Error reading URI: " + e.getMessage());
      XMLLogger.error("Error reading URI: " + e.getMessage(), e);
    } catch (TruncatedXMLException e) {
      truncated = true;
      parsedList = contentHandler.getRootBlock();
      XMLLogger.debug("Truncated: ", e);
    } catch (SAXException e){				
			this.addError("Error in parsing: " + e.getMessage());
      XMLLogger.error("Error in parsing: " + e.getMessage(), e);
		}
			
		// A truncated parse still returns true when nothing else went wrong; check isTruncated()
		// to tell it apart.
		return this.getErrors().isEmpty();
	}


	// method returns SAXParser
	@Override
	protected SAXParser getNewParser() {
		return new SAXParser();
	}
	
  /**
   * Parse function for settings stored in this parser
   *
   * @param file String (XML file)
   * @return true if <i>NO ERRORS</i>
	*/
	public boolean parse(String file, GenericBuilder contentHandler ) {
    // Null is recorded as an error instead of throwing, and fileContents is left untouched.
    if (file == null) {
      this.addError("parse() called with null parameter");
      return false;
    }
		String s  = file;

		// Example: "  junk<a/>\n" becomes "<a/>". A '<' at index 0 is kept, and the end is cut
		// only when characters follow the last '>'.
		if (useTrim) {
			// strip beginning of file until '<'
			int pos = s.indexOf('<');
			if (pos > 0) s = s.substring(pos);
	
			// strip end of file after ='>'	
			pos = s.lastIndexOf('>');
			if (pos > 0 && pos < s.length()-1) 
				s = s.substring(0, pos+1);
		}

		// Stores the trimmed text, not the caller's original string.
		fileContents = new StringBuffer(s);	// store input for later reference
		return this.parse(new InputSource( new StringReader(s) ), contentHandler);		
	}

	public static GenericBlock parseXml(String xml, boolean useSchemaValidation) {
		ParserXmlSax parser = new ParserXmlSax();
		parser.setUseSchemaValidation(useSchemaValidation);
		// The success flag is ignored, so callers get the root block even when parsing failed.
		parser.parse(xml);
		return parser.getRootBlock();
	}

  /** 
   * Limit the number of read characters that will be parsed when calling the parse-methods 
   * @param len maximal number of character to parse (-1 to disable)
   */
  public void setLimitParseLength(int len) {
    limitParseLength = len;
  }

  /** 
   * True when last parse-call was truncated 
   */
  public boolean isTruncated() {
    return truncated;
  }

  @Override
  public void reset() {
    // Clears the truncation flag along with the state reset by the parent class.
    super.reset();
    truncated = false;
  }
	
	public boolean getUseLexicalHandler() {
	  return useLexicalHandler;
	}
	
	public void setUseLexicalHandler(boolean useLexicalHandler) {
	  this.useLexicalHandler = useLexicalHandler;
	}
}
