/*
 * Maps the system ID of a SAX entity, or the href of an XSLT URI lookup, to a class path resource
 * found through the thread's context class loader. Both lookups keep only the last file-name part
 * of the reference and prefix it with the home folder. They fail differently: the SAX side throws
 * an IOException with no message, and the transform side throws a TransformerException naming the
 * path.
 */
package com.ixlevik.xml;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.net.URL;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamSource;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * EntityResolver - resolves entities and URIs to class path resources under the home folder.
 */
public class EntityResolver implements org.xml.sax.EntityResolver, URIResolver, Serializable {
    private static final long serialVersionUID = -7242643147753870742L;

    private String homeFolder;

    public EntityResolver(String path) {
        homeFolder = path;
    }

    @Override
    public InputSource resolveEntity(String publicId, String systemId)
        throws SAXException, IOException {
        // No separator is added, so the home folder must end with a slash: with home "schemas/"
        // and system ID "dir/sub/b.xsd", File.getName gives "b.xsd" and the lookup is
        // "schemas/b.xsd".
        String path = homeFolder + new File(systemId).getName();
        URL url = Thread.currentThread().getContextClassLoader().getResource(path);
        if (url == null) {
            throw new IOException();
        }
        return new InputSource(url.toString());
    }

    @Override
    public Source resolve(String href, String base) throws TransformerException {
        String path = homeFolder + new File(href).getName();
        URL url = Thread.currentThread().getContextClassLoader().getResource(path);
        if (url == null) {
            throw new TransformerException("File " + path + " could not be found!");
        }
        return new StreamSource(url.toString());
    }

    public String getHomeFolder() {
        return homeFolder;
    }
}
