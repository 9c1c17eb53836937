package com.ixlevik.xml;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.w3c.dom.bootstrap.DOMImplementationRegistry;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSInput;
import org.w3c.dom.ls.LSResourceResolver;

/**
 * The document Resource Resolver.
 */
public class ResourceResolver extends EntityResolver implements LSResourceResolver {
	private static final long serialVersionUID = 7363137306700526162L;

	/**
	 * Static cache shared by every resolver, keyed by home folder plus file name. Entries are
	 * never removed, so a schema is read once per process.
	 */
	static Map<String, String> schemas = new ConcurrentHashMap<> ((Map<String, String>) new Hashtable<String, String>()); 

	private DOMImplementationLS domImplementationLS;

	/**
	 * Constructor
	 * 
	 * Schema files are looked up as class path resources below the given home folder.
	 * 
	 * @param fileName
	 * @throws ClassNotFoundException
	 * @throws IllegalAccessException
	 * @throws InstantiationException
	 */
	public ResourceResolver(String fileName) throws ClassNotFoundException, IllegalAccessException, InstantiationException {
		super(fileName);
		// Sets a JVM-wide system property, which affects every later DOMImplementationRegistry
		// lookup in the process.
		System.setProperty(DOMImplementationRegistry.PROPERTY, "org.apache.xerces.dom.DOMImplementationSourceImpl");
		DOMImplementationRegistry registry = DOMImplementationRegistry.newInstance();
		domImplementationLS = (DOMImplementationLS) registry.getDOMImplementation("LS");
	}
	
	/**
	 * Decodes with the platform default charset and returns the whole resource as one string, or
	 * null when it cannot be read.
	 */
	private String getStringFromStream (InputStream is){
		char[] buffer = new char[65536];
		StringBuilder out = new StringBuilder();
		try (Reader in = new InputStreamReader(is)) {
	    int read = 0;
	    do {
	      read = in.read(buffer, 0, buffer.length);
	      if (read>0) {
	        out.append(buffer, 0, read);
	      }
	    } while (read>=0);
		} catch (IOException ioe) {
			XMLLogger.error("Could not read the schema file.", ioe);
			// Null is not cached, so a later resolve reads the resource again.
			return null;
		}
		return out.toString();
	}

	@Override
	public LSInput resolveResource(String type, String namespaceURI, String publicId, String systemId, String baseURI) {
	  
		LSInput lsInput = domImplementationLS.createLSInput();
		
		// With no system id there is nothing to look up, so an empty input is returned.
		if (systemId == null) {
		  return lsInput;
		}
		
		// Only the last name segment of systemId is used; "schemas/common/a.xsd" resolves to home
		// folder + "a.xsd". Schemas with the same file name in different folders therefore share
		// one cache entry.
		String path=getHomeFolder() + (new File(systemId)).getName();
		String schema = null;
		if (schemas.containsKey(path)) {
			schema = schemas.get(path); 
		}
		else {
			InputStream is = Thread.currentThread().getContextClassLoader().getResourceAsStream(path);
			if (is != null) {
			  schema = getStringFromStream(is);
			  // Two threads missing at once may each load the resource; the last put wins, with
			  // the same content.
			  if (schema != null) schemas.put(path, schema);
			}
		}
		// Re-encoded with the default charset. When the resource is missing, the input carries
		// only the system id and no stream.
		if (schema != null) lsInput.setByteStream(new ByteArrayInputStream(schema.getBytes()));
		lsInput.setSystemId(systemId);
		return lsInput;
	}

}
