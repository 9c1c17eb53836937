package com.ixlevik.xml;

import com.ixlevik.core.RuntimeProcessException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

import javax.xml.XMLConstants;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.w3c.dom.ls.LSResourceResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * This class is used to parse XML messages, either String objects with contents
 * of files or Reader objects. It uses the Xerces DOMParser and implements the
 * ErrorHandler interface for parsing XML errors.
 */
public class ParserXML extends Parser implements ErrorHandler
{
    /**
     * These settings are static and shared by every instance.
     */
    private static String schemaBasePath = "";
    private static String xmlNs = "";
    private static String xmlNsXsi = "http://www.w3.org/2001/XMLSchema-instance";

    private boolean useSchemaValidation = true;
    private boolean createRepository = true;
    private EntityResolver resolver = null;

    protected boolean useTrim = true;
    private String schemaLocationDefinitions = null;
    private boolean userSchemaCaching = true;
    private static final String xsdErrorCode = "XML_ERROR_CODE";
    private Collection<XMLError> xmlErrors = new ArrayList<XMLError>();
    private static final String xmlSchemaLanguage = "http://www.w3.org/2001/XMLSchema";

    /**
     * Schemas compiled by validateWithSchema, keyed by schema file path.
     */
    static Map<String, Schema> schemaCache = new ConcurrentSkipListMap<String, Schema>();
    private String transformerImplCassName = "net.sf.saxon.TransformerFactoryImpl";

    /**
     * @return the schemaLocationDefinitions
     */
    public String getSchemaLocationDefinitions()
    {
        return schemaLocationDefinitions;
    }

    /**
     * @param schemaLocationDefinitions the schemaLocationDefinitions to set
     */
    public void setSchemaLocationDefinitions(String schemaLocationDefinitions)
    {
        this.schemaLocationDefinitions = schemaLocationDefinitions;
    }

    /**
     * @param trim the useTrim to set
     */
    public void setUseTrim(boolean trim)
    {
        this.useTrim = trim;
    }

    /**
     * This method parses the given XML contents. If any errors
     * occur, they are stored in an internal list.
     * 
     * @param string -
     *            a String with the XML contents.
     * @return the method returns true if parsing the XML file was successful
     *         and false otherwise.
     */
    public boolean parse(String string)
    {
        if (string == null)
        {
            addError("parse() called with null parameter");
            return false;
        }

        // The trimmed text, not the original, is what gets stored in fileContents and parsed.
        String result = string;
        if (useTrim)
            result = trim(result);

        // save the XML content
        this.fileContents = new StringBuffer(result);

        StringReader fileReader = new StringReader(result);
        return parse(fileReader);
    }

    /**
     * This method parses the contents of an input stream, using the
     * ErrorHandler interface to store any parsing errors in an internal list.
     * 
     * @param fileStream -
     *            an InputStream with the XML file.
     * @return the method returns true if parsing the XML file was successful
     *         and false otherwise.
     */
    public boolean parse(InputStream fileStream) throws IOException
    {
        return parse(fileStream, null);
    }

    /**
     * This method parses the contents of an input stream, using the
     * ErrorHandler interface to store any parsing errors in an internal list.
     * 
     * @param stream
     *            the stream with the XML file to parse.
     * @param encoding
     *            the encoding of the stream.
     * @return the method returns true if parsing the XML file was successful
     *         and false otherwise.
     */
    public boolean parse(InputStream stream, String encoding) throws IOException
    {
        // Trimming needs the whole input, so the stream is read fully into memory and closed here.
        // On the other path the stream is left open.
        if (useTrim)
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buff = new byte[10000];
            int count;
            while ((count = stream.read(buff)) != -1)
                baos.write(buff, 0, count);
            stream.close();
            return parse(baos.toByteArray(), encoding);
        }

        InputSource isrc = new InputSource(stream);
        isrc.setEncoding(encoding);
        return parse(isrc);
    }

    public boolean parse(byte[] bytes, String encoding)
    {
        if (bytes == null)
        {
            addError("parse() called with null parameter");
            return false;
        }

        InputStream streamToUse = null;
        if (useTrim)
        {
            try
            {
                byte[] trimBytes = trim(bytes, encoding);
                streamToUse = new ByteArrayInputStream(trimBytes);
            }
            catch (UnsupportedEncodingException e)
            {
                addError("unsupported encoding " + e);
                return false;
            }
        }

        if (streamToUse == null)
        {
            streamToUse = new ByteArrayInputStream(bytes);
        }

        // A null encoding is passed on as-is, so the parser determines the encoding from the
        // bytes.
        InputSource isrc = new InputSource(streamToUse);
        isrc.setEncoding(encoding);
        return parse(isrc);
    }
    
    public static int indexOf(byte[] bytes, byte [] startBytes)
    {
        return indexOf(bytes, startBytes, bytes.length);
    }

    /**
     * Returns the index where the first full match of startBytes begins, looking only at the first
     * compareLimit bytes, or -1. The BOM checks pass a limit of 2 or 4, so only the head of the
     * data is examined. For example, {FE, FF, 00, 3C} searched for {FE, FF} with limit 2 gives 0.
     */
    public static int indexOf(byte[] bytes, byte [] startBytes, int compareLimit)
    {
        int startPos = 0;
        boolean aquire = false;
        int matchPos = 0;
        for(int end = Math.min(compareLimit, bytes.length); startPos < end; startPos++)
        {
            if (bytes[startPos] == startBytes[matchPos])
            {
                aquire = true;
                if (matchPos == startBytes.length - 1)
                    break;
                else
                    matchPos ++;
            }
            else
            {
                matchPos = 0;
                aquire = false;
            }
        }
        
        if (aquire && matchPos == startBytes.length - 1)
            return startPos - matchPos;
        else
            return -1;   
    }

    /**
     * Finds the last index of <tt>endBytes</tt> in the byte array <tt>bytes</tt>.
     * Finds the last occurrences in the byte array of bytes from the <tt>endBytes</tt> array in
     * sequence. When a match is found and the whole <tt>endBytes</tt> array is matched, it returns
     * the beginning index in the <tt>bytes</tt> array.
     * 
     * @param bytes the byte array to be searched.
     * @param endBytes the bytes used to find the last occurrence in the <tt>bytes</tt> array.
     *
     * @return -1 is returned if this is not a full match of the <tt>endBytes</tt> bytes inside the
     * <tt>bytes</tt> array or an integer representing the last match index.
     */
    static int lastIndexOf(byte[] bytes, byte[] endBytes)
    {
        int endPos = bytes.length - 1;
        boolean aquire = false;
        int matchPos = endBytes.length - 1;
        for(; endPos > 0; endPos --)
        {
            if (bytes[endPos] == endBytes[matchPos])
            {
                aquire = true;
                if (matchPos == 0)
                    break;
                else
                    matchPos --;
            }
            else
            {
                matchPos = endBytes.length - 1;
                aquire = false;
            }
        }
        
        if (aquire && matchPos == 0)
            return endPos;
        else
            return -1;    
    }

    /**
     * This method parses the contens of a Reader object, using the ErrorHandler
     * interface to store any parsing errors in an internal list.
     * 
     * @param reader -
     *            a Reader with the XML file.
     * @return the method returns true if parsing the XML file was successful
     *         and false otherwise.
     */
    public boolean parse(Reader reader)
    {
        return parse(new InputSource(reader));
    }

    /**
     * Override point for the parser instance. parse(InputSource) casts the result to DOMParser, so
     * an override must return one.
     */
    protected Object getNewParser()
    {
        return new DOMParser();
    }

    /**
     * This method parses the contens of an InputSource file, using the
     * ErrorHandler interface to store any parsing errors in an internal list.
     * 
     * @param inputSource -
     *            an InputSource file to parse.
     * @return the method returns true if parsing the XML file was successful
     *         and false otherwise.
     */
    public boolean parse(InputSource inputSource)
    {
        try
        {
            DOMParser myDOMParser = (DOMParser)getNewParser();

            myDOMParser.setFeature("http://xml.org/sax/features/namespaces", true);
            // With this feature any document containing a DOCTYPE fails with a fatal error, and
            // parse returns false.
            myDOMParser.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);//XXE protection
            myDOMParser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            myDOMParser.setFeature("http://xml.org/sax/features/external-general-entities", false);
            myDOMParser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            myDOMParser.setFeature("http://xml.org/sax/features/validation", useSchemaValidation);
            myDOMParser.setFeature("http://apache.org/xml/features/validation/schema", useSchemaValidation);
            myDOMParser.setFeature("http://apache.org/xml/features/validation/schema-full-checking", useSchemaValidation);

            if (useSchemaValidation)
            {
                if (schemaLocationDefinitions != null && schemaLocationDefinitions.length() > 0)
                    myDOMParser.setProperty("http://apache.org/xml/properties/schema/external-schemaLocation", schemaLocationDefinitions);
                
                if (userSchemaCaching)
                    myDOMParser.setProperty("http://apache.org/xml/properties/internal/grammar-pool", getSchemaCache());
            }

            // Routes all warnings, errors and fatal errors to the handler methods below, which
            // record them through addError.
            myDOMParser.setErrorHandler(this);
            if (resolver != null)
            {
                myDOMParser.setEntityResolver(resolver);
            }

            myDOMParser.parse(inputSource);

            // A document with recoverable errors is parsed to the end, but no tree is built and
            // false is returned.
            if (!getErrors().isEmpty())
            {
                return false;
            }

            if (createRepository)
            {
                Document doc = myDOMParser.getDocument();
                Element rootElement = doc.getDocumentElement();
                parsedList = new GenericBlockDOM(rootElement.getNodeName());
                ((GenericBlockDOM)parsedList).setDocument(doc);
                // Attributes of the root are stored before its children are walked.
                parseAttributes(rootElement, parsedList);
                parseBlock(rootElement, parsedList);
            }

            return true;
        }
        catch (Exception ex)
        {
            // A fatal error reaches here after fatalError has already recorded it. The duplicate
            // check in addError keeps an identical message from being listed twice.
            addError(ex);
            return false;
        }
    }

    /**
     * Validate the contents of a Reader against a given schema file. The
     * EntityResolver resolver will be used for this validation.
     * 
     * @param reader -
     *            a Reader with the XML contents to validate.
     * @param schemaFilePath -
     *            the path to the schema file.
     * @return true if the XML matches the schema.
     */
    public boolean validateWithSchema(Reader reader, String schemaFilePath)
    {
        return validateWithSchema(reader, schemaFilePath, getResolver(), null);
    }

    /**
     * Validate the contents of a Reader against a given schema file. The given
     * EntityResolver resolver will be used for this validation.
     * 
     * @param reader -
     *            a Reader with the XML contents to validate.
     * @param schemaFilePath -
     *            the path to the schema file.
     * @param resolver -
     *            the resolver to use when validating XML against schemas.
     * @param errorHandler -
     *            the handler receiving validation errors; if null, errors are
     *            stored in this parser.
     * @return true if the XML matches the schema.
     */
    public boolean validateWithSchema(Reader reader, String schemaFilePath, EntityResolver resolver, ErrorHandler errorHandler)
    {
        try
        {
            SchemaFactory xmlSchemaFactory = javax.xml.validation.SchemaFactory.newInstance(xmlSchemaLanguage);
            
            String key = (schemaFilePath == null) ? "" : schemaFilePath;

            // The schema cache is static and shared by all instances. ConcurrentSkipListMap
            // rejects null keys, so a null path is stored under "". A compiled Schema is reused
            // for every later validation with the same path.
            Schema schema = schemaCache.get(key);
            if (schema == null)
            {
                if (schemaFilePath != null)
                    schema = xmlSchemaFactory.newSchema(new File(schemaFilePath));
                else
                    schema = xmlSchemaFactory.newSchema();
                schemaCache.put(key, schema);
            }
            
            Validator validator = schema.newValidator();
            disableExternalEntities(validator);
            if (resolver != null)
            {
                // A resolver that is not already an LSResourceResolver is replaced by a
                // ResourceResolver built from its home folder.
                if (!(resolver instanceof LSResourceResolver))
                    validator.setResourceResolver(new ResourceResolver(resolver.getHomeFolder()));
                else
                {
                	validator.setResourceResolver((LSResourceResolver)resolver);
                }
            }

            // When the caller supplies a handler, validation errors go only to that handler. The
            // result returned at the end then reflects only errors already stored in this parser.
            if (errorHandler != null)
            	validator.setErrorHandler(errorHandler);
            else
            	validator.setErrorHandler(this);
            
            validator.validate(new StreamSource(reader));
        }
        catch (Exception ex)
        {
        	if (errorHandler != null)
        	{
        		try
        		{
					// A setup failure is reported to the caller's handler as a fatal error with no
					// locator. If the handler throws, the failure becomes an unchecked
					// RuntimeProcessException.
					errorHandler.fatalError(new SAXParseException("Failed running validation" + ex, null));
				}
        		catch (SAXException e)
        		{
        			throw new RuntimeProcessException("Failed logging validation setup error to caller handler");
				}
        	}
        	else
	            addError(ex);
            return false;
        }

        return getErrors().isEmpty();
    }

    /**
     * Each setting is attempted on its own, so if one is unsupported by the validator the
     * remaining ones are still applied.
     */
    private static void disableExternalEntities(Validator validator)
    {
        try
        {
            validator.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
        }
        catch (SAXException e)
        {
            // property not supported by this validator implementation
        }
        String[] features = { "http://xml.org/sax/features/external-general-entities",
                              "http://xml.org/sax/features/external-parameter-entities",
                              "http://apache.org/xml/features/nonvalidating/load-external-dtd" };
        for (String feature : features)
        {
            try
            {
                validator.setFeature(feature, false);
            }
            catch (SAXException e)
            {
                // feature not supported by this validator implementation
            }
        }
    }

    /**
     * Converts DOM children into the generic tree. Plain text between elements is dropped, CDATA
     * is kept with its markers as an unnamed item, and comments are skipped. An element with
     * exactly one non-CDATA text child becomes a named item holding that text. Any other element
     * with children becomes a block and is walked recursively.
     */
    private boolean parseBlock(Node node, GenericBlock currBlock) throws IOException
    {
        NodeList childlist = node.getChildNodes();
        for (int i = 0; i < childlist.getLength(); i++)
        {
            Node tmpnode = childlist.item(i);

            if (tmpnode instanceof Text)
            {
                if (tmpnode instanceof CDATASection)
                {
                    GenericItem aitem = new GenericItem(null, ParserConstants.CDATA_SECTION_START
                            + tmpnode.getNodeValue() + ParserConstants.CDATA_SECTION_END);
                    currBlock.add(aitem);
                }
            }
            else
            {
                if (tmpnode instanceof Comment)
                {
                    // Just ignore the node
                }
                else
                {
                    if (tmpnode.hasChildNodes())
                    {
                        NodeList tmplist = tmpnode.getChildNodes();
                        Node tmpitem0 = tmplist.item(0);

                        if ((tmplist.getLength() == 1) && (tmpitem0 instanceof Text) && (!(tmpitem0 instanceof CDATASection)))
                        {
                            GenericItem aitem = new GenericItem(tmpnode.getNodeName(), tmpitem0.getNodeValue());
                            parseAttributes(tmpnode, aitem);
                            currBlock.add(aitem);
                        }
                        else
                        {
                            GenericBlock abloc = new GenericBlock(tmpnode.getNodeName());
                            parseAttributes(tmpnode, abloc);
                            currBlock.add(abloc);
                            parseBlock(tmpnode, abloc);
                        }
                    }
                    else
                    {
                        // A childless element becomes an item with an empty value.
                        String tag = tmpnode.getNodeName();

                        if ((tag != null) && (tag.length() > 0))
                        {
                            GenericItem aitem = new GenericItem(tag, "");
                            parseAttributes(tmpnode, aitem);
                            currBlock.add(aitem);
                        }
                    }
                }
            }
        }

        return true;
    }

    private void parseAttributes(Node tmpnode, GenericItem currItem)
    {
        NamedNodeMap nnm = tmpnode.getAttributes();

        if (nnm != null)
        {
            for (int j = 0; j < nnm.getLength(); j++)
            {
            	Node attr = nnm.item(j);
            	if (attr instanceof Attr)
            	{
	                Attr attribute = (Attr)attr;
	                currItem.setAttribute(attribute.getName(), attribute.getValue());
            	}
            }
        }
    }

    /**
     * This method is used to return an exception message that occured during
     * parsing, using the ErrorHandler interface. Several XML errors can be
     * found in the same input stream. It adds an error to the erros list.
     * 
     * @param exception -
     *            the exceptin that occurred during parsing.
     */
    public void error(SAXParseException exception)
    {
        addError(exception);
    }

    /**
     * This method is used to return an exception fatal message that occured
     * during parsing, using the ErrorHandler interface. It adds an error to
     * the erros list.
     * 
     * @param exception -
     *            the exceptin that occurred during parsing.
     */
    public void fatalError(SAXParseException exception)
    {
        addError(exception);
    }

    /**
     * This method is used to return an exception warning message that occured
     * during parsing, using the ErrorHandler interface. It adds an error to
     * the erros list.
     * 
     * @param exception -
     *            the exceptin that occurred during parsing.
     */
    public void warning(SAXParseException exception)
    {
        // Warnings are recorded through the same path as errors and fatal errors.
        addError(exception);
    }

    /**
     * This method adds a parsing exception as a String object to the list of
     * errors.
     * 
     * @param exc -
     *            the parsing exception.
     */
    public void addError(Exception exc)
    {
        // Line and column are appended only for SAXParseException. For example, "bad tag" at line
        // 3, column 7 becomes "bad tag [L:3, C:7]". Structured XMLError entries are kept apart
        // from the plain message list.
        String excMessage = exc.getMessage();
        XMLError error = new XMLError(xsdErrorCode, excMessage);

        if (exc instanceof SAXParseException)
        {
            SAXParseException spe = (SAXParseException)exc;
            error.setColumnNumber(spe.getColumnNumber());
            error.setLineNumber(spe.getLineNumber());

            excMessage += " [L:" + error.getLineNumber() + ", C:" + error.getColumnNumber() + "]"; 
        }

        if (!xmlErrors.contains(error))
            xmlErrors.add(error);

        addError(excMessage);
    }

    public String getFileType()
    {
        return ParserConstants.FILE_TYPE_XML;
    }

    /**
     * This method parses a String containing a message.
     * 
     * @param xmlMessage -
     *            the String with the contents of a message.
     * @param useSchemaValidation -
     *            if the message should be validated with schema.
     * @return the GenericBlock object that contains all the elements, items and
     *         their subelements in the input message.
     */
    public static GenericBlock parseXml(String xmlMessage, boolean useSchemaValidation)
    {
        ParserXML parser = new ParserXML();
        parser.setUseSchemaValidation(useSchemaValidation);
        parser.parse(xmlMessage);

        return parser.getRootBlock();
    }

    /**
     * This method parses a GenericBlock object and builds the XML from its
     * elements and subelements.
     * 
     * @param message -
     *            a GenericBlock object that contains an XML message.
     * @param schema -
     *            the schema name of the XML document.
     * @return the method returns the XML contents of the param as a String
     *         object.
     */
    public static String buildXML(GenericBlock message, String schema)
    {
        // Changes the attributes of the given message. The schema location is the namespace, a
        // space, the base path and the schema name. For example, "urn:x", "xsd/" and "a.xsd" give
        // "urn:x xsd/a.xsd".
        if (xmlNs != null && xmlNs.length() > 0)
            message.setAttribute("xmlns", xmlNs);
        if (schema != null && schema.length() > 0)
        {
            message.setAttribute("xmlns:xsi", xmlNsXsi);
            message.setAttribute("xsi:schemaLocation", xmlNs + " " + ParserXML.schemaBasePath + schema);
        }

        return toString(message);
    }

    public static String toString(GenericBlock message)
    {
        return message.accept(new ToXmlVisitor());
    }

    /**
     * This method applies a provided XSLT transformation types to the contents
     * of a XML block.
     * 
     * @param input
     *            the input XML data.
     * @param xslPath
     *            the path of the XSL transformation file, resolved through
     *            the entity resolver.
     * @param entityResolver
     *            the entity resolver for the XSLT parser.
     */
    public String transform(String input, String xslPath, EntityResolver entityResolver)
    {
        // A null class loader makes JAXP use the context class loader to find the named factory
        // class.
        TransformerFactory tFactory = TransformerFactory.newInstance(transformerImplCassName, null);
        tFactory.setURIResolver(entityResolver);
        Transformer transformer = null;

        try
        {
            // These restrictions are set before the stylesheet is loaded, so they also apply while
            // it is compiled.
            tFactory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);//XXE protection
		    tFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");//XXE protection
		    tFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");//XXE protection
            transformer = tFactory.newTransformer(entityResolver.resolve(xslPath, ""));
        }
        catch (TransformerConfigurationException tce)
        {
            XMLLogger.error("Parser error: ", tce);
            // Failures are returned as text starting with "Parser Error: " rather than thrown, so
            // callers must check the result for that prefix.
            return ParserConstants.PARSER_ERROR + tce.getMessage();
        }
        catch (TransformerException te)
        {
            XMLLogger.error("Parser error: ", te);
            return ParserConstants.PARSER_ERROR + te.getMessage();
        }

        StringWriter sw = new StringWriter();
        try
        {
            transformer.transform(new StreamSource(new StringReader(input)), new StreamResult(sw));
        }
        catch (TransformerException te)
        {
            XMLLogger.error("Parser error: ", te);
            return ParserConstants.PARSER_ERROR + te.getMessage();
        }

        return sw.getBuffer().toString();
    }

    /**
     * This method applies a provided XSLT transformation types to the contents
     * of a XML block.
     * 
     * @param input
     *            the input XML data.
     * @param xslPath
     *            the path of the XSL transformation file, resolved through
     *            the entity resolver.
     * @param entityResolver
     *            the entity resolver for the XSLT parser.
     * @param indent
     *            if indent is true, all new lines and returns in the input XML
     *            data are replaced with spaces.
     */
    public String transform(String input, String xslPath, EntityResolver entityResolver, boolean indent)
    {
        assert input != null;
        String in = input;
        // Each CR and each LF becomes one space, so "a\r\nb" becomes "a  b" with two spaces.
        if (indent)
        {
            in = in.replace('\n', ' ');
            in = in.replace('\r', ' ');
        }
        return transform(in, xslPath, entityResolver);
    }

    /**
     * This method sets the base path for all XML schemas.
     * 
     * @param schemaBasePath -
     *            a String object with the base path to XML schemas.
     */
    public static void setSchemaBasePath(String schemaBasePath)
    {
        // A null path is ignored, and a non-empty path gets a trailing '/'. For example, "
        // /opt/xsd " becomes "/opt/xsd/". The value is static, so it applies to all instances.
        if (schemaBasePath != null)
        {
            String sbp = schemaBasePath.trim();
            int len = sbp.length();
            if (len > 0 && sbp.charAt(len - 1) != '/')
                sbp += '/';

            ParserXML.schemaBasePath = sbp;
        }
    }

    /**
     * This method sets the name spaces URL of XML schemas.
     * 
     * @param xmlNs -
     *            a String object with the URL to XML schemas.
     */
    public static void setXmlNs(String xmlNs)
    {
        if (xmlNs != null)
        {
            ParserXML.xmlNs = xmlNs;
        }
    }

    /**
     * This method sets the name spaces URL for the schema instance.
     * 
     * @param xmlNsXsi -
     *            a String object with the URL for the schema instance.
     */
    public static void setXmlNsXsi(String xmlNsXsi)
    {
        if (xmlNsXsi != null)
        {
            ParserXML.xmlNsXsi = xmlNsXsi;
        }
    }

    /**
     * This method adds an error to the parser error list.
     * 
     * @param error -
     *            a String object with the error description.
     */
    public void addError(String error)
    {
        // Repeated messages are stored once, and a null message is recorded as "Unknown error.".
        if (error != null)
        {
            if (!getErrors().contains(error))
                super.addError(error);
        }
        else
        {
            super.addError("Unknown error.");
        }
    }

    /*
     * Getters and Setters for ParserXML class
     */

    /**
     * Sets the field representing if parsing should be validated with schema.
     * 
     * @param useSchemaValidation -
     *            the field.
     */
    public void setUseSchemaValidation(boolean useSchemaValidation)
    {
        this.useSchemaValidation = useSchemaValidation;
    }

    /**
     * Gets the schema validation flag.
     * 
     * @return the method returns the schema validation field.
     */
    protected boolean getUseSchemaValidation()
    {
        return useSchemaValidation;
    }

    /**
     * Gets the caching mechanism.
     * 
     * @return the method returns the caching mechanism.
     */
    public boolean getUserSchemaCaching()
    {
        return this.userSchemaCaching;
    }

    /**
     * Sets the field representing if schema grammars should be cached while
     * parsing.
     * 
     * @param userSchemaCaching
     *            -the new field value.
     */
    public void setUserSchemaCaching(boolean userSchemaCaching)
    {
        this.userSchemaCaching = userSchemaCaching;
    }

    /**
     * Sets the field representing if the parser should create a DOM object.
     * 
     * @param createRepository -
     *            the field.
     */
    public void setCreateRepository(boolean createRepository)
    {
        this.createRepository = createRepository;
    }

    /**
     * Gets the field representing if the parser should create a DOM object.
     * 
     * @return the method returns the create Repository field.
     */
    public boolean getCreateRepository()
    {
        return createRepository;
    }

    /**
     * Counts the characters after the first '.', so "12.345" with digits 2 returns false. A null
     * amount, or one without a '.', always passes.
     */
    public static boolean validateAmountDigits(String amount, int digits)
    {
        if (amount == null)
            return true;

        int n = amount.indexOf("."); //decimal sign position
        if (n < 0)
            return true;
        
        int nDigits = amount.length() - n - ".".length();
        if (nDigits > digits)
            return false;
        
        return true;
    }
    
    /**
     * Drops text before the first '<' and after the last '>'. For example, "  <a/>\n" becomes
     * "<a/>". Input without '<' or '>' is returned as it is.
     */
    public static String trim(String xml)
    {
        if (xml != null)
        {
            int pos = xml.indexOf('<');
            if (pos > 0)
                xml = xml.substring(pos);

            pos = xml.lastIndexOf('>');
            if (pos > 0 && pos < xml.length() - 1)
                xml = xml.substring(0, pos + 1);
        }

        return xml;
    }

    /**
     * Cuts any bytes before the first '<' and after the last '>' in the given encoding, while
     * keeping a leading byte order mark. For "UTF-16" and "UTF-32" the mark picks the byte order
     * used in the search, and without a mark big-endian is assumed, as the parser reads it. A null
     * or empty encoding searches with the platform default encoding.
     */
    public static byte[] trim(byte[] bytes, String encoding) throws UnsupportedEncodingException
    {
        int skipBOM = 0;
        String searchEncoding = encoding;
        if ("UTF-16".equals(encoding))
        {
            if (indexOf(bytes, new byte[] { (byte)0xFE, (byte)0xFF }, 2) == 0)
            {
                searchEncoding = "UTF-16BE";
                skipBOM = 2;
            }
            else if (indexOf(bytes, new byte[] { (byte)0xFF, (byte)0xFE }, 2) == 0)
            {
                searchEncoding = "UTF-16LE";
                skipBOM = 2;
            }
            else
            {
                searchEncoding = "UTF-16BE";
            }
        }
        else if ("UTF-32".equals(encoding))
        {
            if (indexOf(bytes, new byte[] { (byte)0x00, (byte)0x00, (byte)0xFE, (byte)0xFF }, 4) == 0)
            {
                searchEncoding = "UTF-32BE";
                skipBOM = 4;
            }
            else if (indexOf(bytes, new byte[] { (byte)0xFF, (byte)0xFE, (byte)0x00, (byte)0x00 }, 4) == 0)
            {
                searchEncoding = "UTF-32LE";
                skipBOM = 4;
            }
            else
            {
                searchEncoding = "UTF-32BE";
            }
        }

        byte[] startBytes = (searchEncoding != null &&  searchEncoding.length() != 0)
                          ? Character.toString('<').getBytes(searchEncoding)
                          : Character.toString('<').getBytes();
        byte[] endBytes = (searchEncoding != null && searchEncoding.length() != 0)
                        ? Character.toString('>').getBytes(searchEncoding)
                        : Character.toString('>').getBytes();
        
        int startPos = indexOf(bytes, startBytes);
        // A '<' found right after the byte order mark counts as position 0, so the mark is not cut
        // off. For example, UTF-16 bytes FE FF 00 3C give startPos 2, which equals skipBOM and
        // becomes 0.
        if (startPos != -1 && skipBOM == startPos)
            startPos = 0;
        int endPos = lastIndexOf(bytes, endBytes);

        // The array is copied only when there is something to cut. It is returned unchanged when
        // neither marker is found, or when it already starts at 0 and ends exactly on the last
        // '>'.
        if (startPos < endPos && !(startPos == -1 && endPos == -1) && !(startPos == 0 && endPos == bytes.length - endBytes.length)) // trim is needed
        {
            // Leading bytes were cut while a mark is present, so the mark is copied in front of
            // the kept bytes. For example, FE FF 00 20 00 3C ... keeps FE FF followed by the bytes
            // from index 4.
            boolean bomTransfer = (startPos > 0 && skipBOM > 0);
            int from = (startPos == -1) ? 0 : startPos;
            // With no '>' the data is kept to the end. Otherwise the end includes every byte of
            // the encoded '>', which is 2 bytes in UTF-16.
            int to = (endPos == -1) ? bytes.length : endPos + endBytes.length;
            byte[] newArray = new byte[to - from + (bomTransfer ? skipBOM : 0)];
            if (bomTransfer)
            {
                System.arraycopy(bytes, 0, newArray, 0, skipBOM);
                System.arraycopy(bytes, startPos, newArray, skipBOM, to - from);
            }
            else
            {
                System.arraycopy(bytes, from, newArray, 0, to - from);
            }
            return newArray;
        }
        else
        {
            return bytes;
        }
    }

    public void reset()
    {
        // Structured errors are cleared here, and the superclass clears its own state.
        xmlErrors = new ArrayList<XMLError>();
        super.reset();
    }

    public EntityResolver getResolver()
    {
        return resolver;
    }

    public void setResolver(EntityResolver resolver)
    {
        this.resolver = resolver;
    }

    public Collection<XMLError> getXmlErrors()
    {
        return xmlErrors;
    }

    public String getTransformerImplCassName()
    {
        return transformerImplCassName;
    }

    public void setTransformerImplCassName(String transformerImplCassName)
    {
        this.transformerImplCassName = transformerImplCassName;
    }

    private static Map<String, Object> xercesGrammarPool = new ConcurrentSkipListMap<String, Object>();

    /**
     * One grammar pool is shared by every parser with the same schema location definitions and
     * resolver home folder. The char 1 separates the two parts, and a null part appears as "null"
     * in the key. The pool class is loaded by name. If that fails, the error is logged and null is
     * returned without being cached, so the next call tries again.
     */
    protected Object getSchemaCache()
    {
        String key = this.schemaLocationDefinitions + (char)1 + (resolver != null ? resolver.getHomeFolder() : null);
        Object ret = null;
        if ((ret = xercesGrammarPool.get(key)) == null)
        {
            try
            {
                Class<?> poolClass = Class.forName("org.apache.xerces.util.XMLGrammarPoolImpl");
                ret = poolClass.newInstance();
                xercesGrammarPool.put(key, ret);
            }
            catch (Exception ex)
            {
                XMLLogger.error("", ex);
            }
        }

        return ret;
    }
}
