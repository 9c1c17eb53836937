/*
 * Validates an XML string in two stages: first against a schema, then through an XSLT stylesheet
 * whose output may report application errors. Every problem is collected as an XMLError in one
 * list held by the instance. The instance is its own SAX error handler, so parser warnings, errors
 * and fatal errors all go into that list, and a non-empty list after the schema stage skips the
 * transform stage. Compiled stylesheets are Transformers kept in a static pool map shared by all
 * instances, and this class is the factory those pools call back into through create(). Entity
 * resolvers are cached statically per home folder and swapped into the instance before validation.
 */
package com.ixlevik.xml;

import com.ixlevik.core.pool.ObjectFactory;
import com.ixlevik.core.pool.ObjectPool;
import com.ixlevik.core.pool.ObjectPoolMap;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.xerces.parsers.DOMParser;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.SAXParseException;

public class ValidatorXML implements ErrorHandler, ObjectFactory<Transformer, TransformerConfigurationException> {
    private String xsdErrorCode = "XML_ERROR_CODE";
    /**
     * Every call on this instance uses this list and each validate method clears it first, so the
     * collection a call returns is the same object and is emptied by the next call.
     */
    private Collection<XMLError> errors = new ArrayList<XMLError>();
    /**
     * Pooled transformers are shared by all instances and keyed by the resolver's home folder and
     * the stylesheet name; the instance passed to getPool supplies create().
     */
    private static ObjectPoolMap<Transformer, String, TransformerConfigurationException> transformers = new ObjectPoolMap<>();
    /**
     * Cache of ResourceResolvers keyed by home folder and shared across instances; on a miss a new
     * ResourceResolver is built for the folder and stored.
     */
    static Map<String, ResourceResolver> resourceResolvers = new ConcurrentSkipListMap<>();
    /**
     * Created lazily by validateWithDOM and reused, with its features, on every later call of that
     * method.
     */
    DOMParser myDOMParser = null;
    private EntityResolver resolver = null;
    private String schemaLocationDefinitions = null;
    private boolean validateXsd = true;
    private boolean validateXslt = true;

    /**
     * Runs schema validation unless validateXsd is off and returns at once if that produced any
     * entry. Otherwise it runs the stylesheet stage when validateXslt is on. The XML string is
     * read afresh for each stage.
     */
    public Collection<XMLError> validate(final String xmlMessage, String xslFileName)
            throws IOException {
        errors.clear();
        ParserXML parser = new ParserXML();
        // The configured resolver is replaced by the cached ResourceResolver for the same home
        // folder, so schema resolution and the transformer pool key both use it. Any failure here
        // becomes a single error named after the exception class and ends validation.
        if (getResolver() != null) {
            try {
                String path = getResolver().getHomeFolder();
                ResourceResolver resourceResolver = resourceResolvers.get(path);
                if (resourceResolver == null) {
                    resourceResolver = new ResourceResolver(path);
                    resourceResolvers.put(path, resourceResolver);
                }
                setResolver(resourceResolver);
            } catch (Exception e) {
                addError(e);
                return errors;
            }
        }
        if (validateXsd) {
            // This object is passed as the error handler, so schema problems land in errors
            // instead of being thrown.
            parser.validateWithSchema(new StringReader(xmlMessage), null,
                    getResolver(), this);
            if (!errors.isEmpty()) {
                return errors;
            }
        }
        if (validateXslt) {
            return validateTransform(xslFileName,
                    new StreamSource(new StringReader(xmlMessage)));
        }
        return errors;

    }

    /**
     * Runs the same two stages as validate, but with a reused Xerces DOMParser, and feeds the
     * parsed DOM tree rather than the text to the stylesheet. The validateXsd and validateXslt
     * flags are not consulted here.
     */
    public Collection<XMLError> validateWithDOM(final String xmlMessage, String xslFileName)
            throws IOException {

        errors.clear();

        if (myDOMParser == null) {
            myDOMParser = new DOMParser();
        }
        // Features are set again on every call. DOCTYPE declarations are rejected and external
        // DTDs and entities are not loaded, while namespace-aware schema validation with full
        // checking is switched on.
        try {
            // Set parser features
            myDOMParser.setFeature("http://xml.org/sax/features/namespaces",
                    true);
            myDOMParser
                    .setFeature(
                            "http://apache.org/xml/features/disallow-doctype-decl",
                            true);
            myDOMParser
                    .setFeature(
                            "http://apache.org/xml/features/nonvalidating/load-external-dtd",
                            false);
            myDOMParser.setFeature(
                    "http://xml.org/sax/features/external-general-entities",
                    false);
            myDOMParser
                    .setFeature(
                            "http://xml.org/sax/features/external-parameter-entities",
                            false);

            myDOMParser
                    .setFeature("http://xml.org/sax/features/validation", true);
            myDOMParser.setFeature(
                    "http://apache.org/xml/features/validation/schema", true);
            myDOMParser
                    .setFeature(
                            "http://apache.org/xml/features/validation/schema-full-checking",
                            true);

            // The Xerces external-schemaLocation property takes space-separated pairs of namespace
            // and schema location.
            if (schemaLocationDefinitions != null
                    && schemaLocationDefinitions.length() > 0) {
                myDOMParser
                        .setProperty(
                                "http://apache.org/xml/properties/schema/external-schemaLocation",
                                schemaLocationDefinitions);
            }
        } catch (SAXNotRecognizedException snre) {
            // A feature or property the parser does not recognise or support becomes an error
            // named after the exception class.
            addError(snre);
            return errors;
        } catch (SAXNotSupportedException snse) {
            addError(snse);
            return errors;
        }

        myDOMParser.setErrorHandler(this);

        if (resolver != null) {
            myDOMParser.setEntityResolver(resolver);
        }

        // A SAXException is only logged; the outcome depends on what the error handler collected
        // during the parse.
        try {
            myDOMParser.parse(new InputSource(
                    new StringReader(xmlMessage)));
        } catch (SAXException ex) {
            XMLLogger.warn("Error in parsing", ex);
        }

        if (!errors.isEmpty()) {
            return errors;
        }

        // Reached only when the parse reported nothing to the handler.
        return validateTransform(xslFileName, new DOMSource(
                myDOMParser.getDocument()));
    }

    /**
     * Returns the current errors unchanged when no stylesheet name is given. The pool key joins
     * the resolver's home folder and the name, so one stylesheet under two folders gets two pools,
     * while create() receives only the bare name.
     */
    private Collection<XMLError> validateTransform(String xslFileName, Source src) {
        if ((xslFileName == null) || (xslFileName.length() == 0)) {
            return errors;
        }
        Transformer transformer;
        ObjectPool<Transformer, TransformerConfigurationException> pool = transformers.getPool(
                resolver == null ? xslFileName : resolver.getHomeFolder() + xslFileName, this);
        try {
            transformer = pool.getObject(new Object[]{xslFileName});
        } catch (TransformerConfigurationException tce) {
            addError(tce);
            return errors;
        }
        StringWriter sw = new StringWriter();
        try {
            transformer.transform(src, new StreamResult(sw));
        } catch (TransformerException te) {
            addError(te);
            return errors;
        } finally {
            // Released in finally so the Transformer goes back to the pool whether or not the
            // transform threw.
            pool.releaseObject(transformer);
        }
        String result = sw.getBuffer().toString();
        // Output containing an error element is parsed without schema validation, and each item
        // under its root becomes an error. For example, an item with field="amount", code="E7" and
        // value "missing" gives XMLError("E7", "Field: amount - Error: missing"). If that output
        // cannot be parsed, the parser's own errors are added instead.
        if ((result != null) && (result.indexOf("<error code=") != -1)) {
            // a program error is specified
            ParserXML parser = new ParserXML();
            parser.setUseSchemaValidation(false);
            if (parser.parse(result)) {
                for (GenericItem item : parser.getRootBlock()) {
                    String field = item.getAttribute("field");
                    String code = item.getAttribute("code");
                    addError(code, new StringBuilder("Field: ").append(field)
                            .append(" - Error: ").append(item.getValue())
                            .toString());
                }
            } else {
                errors.addAll(parser.getXmlErrors());
            }
        }
        return errors;
    }

    @Override
    public void error(SAXParseException exception) {
        addError(exception);
    }

    @Override
    public void fatalError(SAXParseException exception) {
        addError(exception);
    }

    /**
     * Warnings are recorded like errors, so a schema warning alone also ends validation before the
     * transform stage.
     */
    @Override
    public void warning(SAXParseException exception) {
        addError(exception);
    }

    /**
     * Uses the configurable xsdErrorCode as the code and keeps the line and column the parser
     * reported.
     */
    public void addError(SAXParseException exception) {
        XMLError error = new XMLError(xsdErrorCode, exception.getMessage());
        error.setColumnNumber(exception.getColumnNumber());
        error.setLineNumber(exception.getLineNumber());
        errors.add(error);
    }

    /**
     * Uses the exception's class name as the error code.
     */
    public void addError(Exception exception) {
        addError(exception.getClass().getName(), exception.getMessage());
    }

    public void addError(String code, String message) {
        XMLError error = new XMLError(code, message);
        errors.add(error);
    }

    /**
     * A pool calls this when it needs a new Transformer; the first argument is the stylesheet name
     * passed by validateTransform.
     */
    @Override
    public Transformer create(Object... objects)
            throws TransformerConfigurationException {
        return createTransformer((String) objects[0]);
    }

    /**
     * Creates a Saxon factory by class name, turns on secure processing and allows no protocol for
     * external DTD or stylesheet access. It then uses the current resolver both for stylesheet
     * imports and to locate the stylesheet itself; without a resolver, the name is used directly
     * as a system id. A resolution failure is rethrown as a TransformerConfigurationException
     * naming the file.
     */
    protected Transformer createTransformer(String xslFileName) throws TransformerConfigurationException {
        TransformerFactory tFactory = TransformerFactory
                .newInstance("net.sf.saxon.TransformerFactoryImpl", null);

        tFactory.setFeature("http://javax.xml.XMLConstants/feature/secure-processing", true);
        tFactory.setAttribute("http://javax.xml.XMLConstants/property/accessExternalDTD", "");
        tFactory.setAttribute("http://javax.xml.XMLConstants/property/accessExternalStylesheet", "");

        tFactory.setURIResolver(resolver);
        StreamSource source = null;
        if (resolver != null) {
            try {
                source = new StreamSource(resolver.resolveEntity(null, xslFileName).getSystemId());
            } catch (SAXException | IOException e) {
                throw new TransformerConfigurationException(new StringBuilder("File ").append(xslFileName).append(" could not be found!").toString(), e);
            }
        } else {
            source = new StreamSource(xslFileName);
        }
        return tFactory.newTransformer(source);
    }

    public String getSchemaLocationDefinitions() {
        return schemaLocationDefinitions;
    }

    public void setSchemaLocationDefinitions(String schemaLocationDefinitions) {
        this.schemaLocationDefinitions = schemaLocationDefinitions;
    }

    public EntityResolver getResolver() {
        return resolver;
    }

    public void setResolver(EntityResolver resolver) {
        this.resolver = resolver;
    }

    public String getXsdErrorCode() {
        return xsdErrorCode;
    }

    public void setXsdErrorCode(String xsdErrorCode) {
        this.xsdErrorCode = xsdErrorCode;
    }

    public Collection<XMLError> getErrors() {
        return errors;
    }

    public boolean isValidateXsd() {
        return validateXsd;
    }

    public void setValidateXsd(boolean validateXsd) {
        this.validateXsd = validateXsd;
    }

    public boolean isValidateXslt() {
        return validateXslt;
    }

    public void setValidateXslt(boolean validateXslt) {
        this.validateXslt = validateXslt;
    }
}
