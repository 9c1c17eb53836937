/*
 * Creates engine connections by reflection, using a class name fixed once at class load: the
 * system property peConnectionClassName if set, otherwise ApacheHttpConnection. The short
 * overloads take the service URL and DNS map from ClientConfig and pass them to the four-argument
 * form. That form requires the chosen class to have a public constructor taking (String, Map,
 * String, String), and turns every failure into a RuntimeException.
 */
package com.ixlevik.pe.client;

import com.ixlevik.pe.client.ahc.ApacheHttpConnection;

import java.lang.reflect.Constructor;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ConnectionFactory {
	private static Log logger = LogFactory.getLog (ConnectionFactory.class);
	
	protected static String connectionClassName = 
			ApacheHttpConnection.class.getName();
	
	static {
		if (null != System.getProperty("peConnectionClassName")) {
			connectionClassName = System.getProperty("peConnectionClassName");
			logger.info("Using hub connection class " + connectionClassName);
		} else {
			logger.info("Using default hub connection class " + connectionClassName);
		}
	}

	/**
	 * The SSL key alias is the lower-cased channel name, so "CHAN" uses alias "chan"; a null
	 * channel fails here with a NullPointerException.
	 */
	public static EngineConnection getEngineConnection (String channelName) {
		return getEngineConnection (
				ClientConfig.BASE_URL, ClientConfig.MY_DNS, channelName, channelName.toLowerCase());
	}

	public static EngineConnection getEngineConnection (String channelName, String sslKeyAlias) {
		return getEngineConnection (
				ClientConfig.BASE_URL, ClientConfig.MY_DNS, channelName, sslKeyAlias);
	}
	
	
	public static EngineConnection getEngineConnection (
			String url, Map<String, List<String>> myDns, String channelName, String sslKeyAlias) {
		try {
			@SuppressWarnings("unchecked")
			Class<EngineConnection> connectionClass = 
				(Class<EngineConnection>) Class.forName(connectionClassName);
			// Generic types are erased, so the lookup matches the raw Map parameter.
			Constructor<EngineConnection> cstr = connectionClass.getConstructor(
					String.class, Map.class, String.class, String.class);
			return cstr.newInstance (url, myDns, channelName, sslKeyAlias);
		} catch (Exception e) {
			// Covers a missing class, a missing constructor and exceptions thrown inside the
			// constructor alike.
			throw new RuntimeException ("Failed instantiating engine connection class "
					+ connectionClassName, e);
		} 
	}
}
