package com.ixlevik.core;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Utility class for managing access to resources from the classpath.
 *
 */
public class ResourceUtils {
	/**
	 * Property for defining the location of a directory that could also be
	 * searched for resources.
	 */
	public static final String RESOURCE_DIR_ROOT_PROPERTY = "com.ixlevik.config.dir";
	/**
	 * Logger instance.
	 */
	protected static final Log log = LogFactory.getLog(ResourceUtils.class);

	/**
	 * Static helpers only; not meant to be instantiated.
	 */
	private ResourceUtils() {

	}

	/**
	 * Resolve and get current class loader.
	 *
	 * @return
	 */
	public static ClassLoader getCurrentClassLoader() {
		ClassLoader result = null;
		// This appears to be the closest way to resolve the CL
		// In Java EE access is managed through a Thread setting
		result = Thread.currentThread().getContextClassLoader();
		return result;
	}

	/**
	 * Takes advantage of the classloader to get an InputStream for the specified
	 * resource.
	 *
	 * @param name
	 * @return
	 */
	public static InputStream getResourceAsStream(String name) {
		return getCurrentClassLoader().getResourceAsStream(name);
	}

	/**
	 * Takes advantage of the classloader to get an URL for the specified
	 * resource.
	 *
	 * @param name
	 * @return
	 */
	public static URL getResource(String name) {
		return getCurrentClassLoader().getResource(name);
	}

	/**
	 * Opens the file at the given file system path.
	 *
	 * @param filePath
	 * @return The stream or null if the file could not be found.
	 */
	public static InputStream getAbsolutePathAsStream(String filePath) {
		InputStream is = null;
		try {
			is = new FileInputStream(filePath);
		} catch (FileNotFoundException e) {
			// A missing file is logged at debug level and returned as null, not thrown.
			log.debug("Cannot find file " + filePath, e);
		}
		return is;
	}

	/**
	 * Tries to resolve and open the provided resource path against different
	 * locations, in order:
	 *
	 * <br>
	 * 1. Checks if this could be provided as direct path to deploy configuration
	 * folder.
	 * <br>
	 * 2. Checks against all classpath roots, from the root.
	 * <br>
	 *
	 * @param filePath
	 * @return The stream or null if the resource could not be found.
	 */
	public static InputStream getFromConfigPathAsStream(String filePath) {
		InputStream is = null;
		// The directory named by this property is tried first, so a file there overrides a
		// classpath resource with the same relative path.
		String configuredPath = System.getProperty(RESOURCE_DIR_ROOT_PROPERTY);
		if (configuredPath != null) {
			File f = new File(configuredPath, filePath);
			try {
				is = new FileInputStream(f);
			} catch (FileNotFoundException e) {
				log.debug("Cannot find file " + filePath, e);
			}
			if (is != null) {
				if (log.isInfoEnabled()) {
					log.info("Using resource " + filePath + " from config path " + configuredPath);
				}
			} else {
				if (log.isInfoEnabled()) {
					log.info("Resource " + filePath + " not available on config path " + configuredPath
							+ ". Defaulting to deploy.");
				}
			}
		} else {
			if (log.isInfoEnabled()) {
				log.info("System property for config directory not specified: " + RESOURCE_DIR_ROOT_PROPERTY);
			}
		}
		// Also reached when the property is unset or the file is absent from that directory.
		if (is == null) {
			is = getResourceAsStream(filePath);
		}
		return is;
	}

	/**
	 * Tries to resolve and return the provided resource path against different
	 * locations, in order:
	 *
	 * <br>
	 * 1. Checks if this could be provided as direct path to deploy configuration
	 * folder.
	 * <br>
	 * 2. Checks against all classpath roots, from the root.
	 * <br>
	 *
	 * @param filePath
	 * @return The URI instance or null if none could be created from the provided
	 *         string.
	 * @throws URISyntaxException
	 */
	public static URI getFromConfigPath(String filePath) throws URISyntaxException {
		String configuredPath = System.getProperty(RESOURCE_DIR_ROOT_PROPERTY);
		if (configuredPath != null) {
			File f = new File(configuredPath, filePath);
			// Only existence is checked, not readability, so an existing but unreadable file is
			// still returned here.
			if (f.exists()) {
				if (log.isInfoEnabled()) {
					log.info("Using resource " + filePath + " from  config path " + configuredPath);
				}
				return f.toURI();
			} else {
				if (log.isInfoEnabled()) {
					log.info("Resource " + filePath + " not available on config path " + configuredPath
							+ ". Defaulting to deploy.");
				}
			}
		}
		URL url = getResource(filePath);
		if (url != null) {
			// Resource URLs may hold raw spaces, for example in an install path, and the URI
			// constructor rejects them. Only spaces are escaped; other illegal characters still
			// raise URISyntaxException.
			return new URI(url.toString().replace(" ", "%20"));
		} else {
			return null;
		}
	}

	/**
	 * Loads a class from a classpath point of view.
	 *
	 * @param className
	 * @return
	 * @throws ClassNotFoundException
	 */
	public static Class<?> getClass(String className) throws ClassNotFoundException {
		// Runs static initializers and resolves through the thread context loader, not this
		// class's own loader.
		return Class.forName(className, true, getCurrentClassLoader());
	}

	public static byte[] toByteArray(InputStream input) throws IOException {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n = 0;
		// Reads to end of stream and buffers everything in memory; the caller still owns and must
		// close input.
		while (-1 != (n = input.read(buffer))) {
			output.write(buffer, 0, n);
		}
		return output.toByteArray();
	}

	public static byte[] toByteArray(URI uri) throws IOException {
		// The stream opened here is closed by try-with-resources even if reading fails.
		try (InputStream input = uri.toURL().openStream()) {
			return toByteArray(input);
		}
	}

}
