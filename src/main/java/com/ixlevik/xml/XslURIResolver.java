/*
 * Resolves stylesheet includes and imports that live inside a jar, opening each through a jar URL
 * built from a base folder and the requested href; other locations are left to the processor's
 * default resolution.
 */
package com.ixlevik.xml;

import java.io.IOException;
import java.net.JarURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamSource;

public class XslURIResolver implements URIResolver {
    String absolutePath = "";

    public XslURIResolver(String absolutePath) {
        this.absolutePath = absolutePath;
    }

    public String getAbsolutePath() {
        return absolutePath;
    }

    public void setAbsolutePath(String absolutePath) {
        this.absolutePath = absolutePath;
    }

    @Override
    public Source resolve(String href, String base) throws TransformerException {
        try {
            // An empty base folder is filled once from the calling stylesheet's base, up to its
            // last slash, and kept for later calls. For base jar:file:/app.jar!/xsl/main.xsl and
            // href common.xsl, the URL opened is jar:file:/app.jar!/xsl/common.xsl.
            if (absolutePath.length() == 0) {
                absolutePath = base.substring(0, base.lastIndexOf('/') + 1);
            }
            // Returning null lets the processor resolve non-jar locations itself; URL and I/O
            // failures are logged and also return null.
            if (absolutePath.indexOf("jar:") != 0) {
                return null;
            }

            String includedFile = absolutePath + href;

            URL url = new URL(includedFile);
            JarURLConnection jarConn = (JarURLConnection) url.openConnection();

            return new StreamSource(jarConn.getInputStream());

        } catch (MalformedURLException me) {
            XMLLogger.error(new StringBuilder("Incorrect URL format used: ").append(me.getMessage()).toString(), me);
            return null;
        } catch (IOException ie) {
            XMLLogger.error(new StringBuilder("I/O Problem: ").append(ie.getMessage()).toString(), ie);
            return null;
        }
    }
}
