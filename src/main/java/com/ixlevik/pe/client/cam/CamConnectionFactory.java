/*
 * Creates CamConnection objects by reflection from a class name fixed once, when the class loads:
 * ApacheHttpCamConnection unless the system property proxyConnectionClassName names another class.
 * The shorter overloads fill in ClientConfig.BASE_URL and ClientConfig.MY_DNS. The chosen class
 * needs a public (String, Map, String, String) constructor.
 */
package com.ixlevik.pe.client.cam;

import com.ixlevik.pe.client.ClientConfig;
import com.ixlevik.pe.client.ConnectionFactory;

import java.lang.reflect.Constructor;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CamConnectionFactory {

	/**
	 * Logs under ConnectionFactory's category, not this class's.
	 */
	private static Log logger = LogFactory.getLog(ConnectionFactory.class);
	protected static String connectionClassName;
	
	static {
		connectionClassName = ApacheHttpCamConnection.class.getName();
		if (System.getProperty("proxyConnectionClassName") != null) {
			connectionClassName = System
					.getProperty("proxyConnectionClassName");
			logger.info("Using proxy connection class " + connectionClassName);
		}
		else
			logger.info("Using default proxy connection class " + connectionClassName);
	}

	public static CamConnection getCamConnection(String channelName){
		
		// The SSL key alias defaults to the channel name in lower case, e.g. channel ABC uses
		// alias abc.
		return getCamConnection(ClientConfig.BASE_URL, ClientConfig.MY_DNS, channelName, channelName.toLowerCase());
	}
	
	public static CamConnection getCamConnection(String channelName, String sslKeyAlias){
		
		return getCamConnection(ClientConfig.BASE_URL, ClientConfig.MY_DNS, channelName, sslKeyAlias);
	}
	
	public static CamConnection getCamConnection(String url, Map<String, List<String>> myDns, String channelName, String sslKeyAlias){
		
		try {
			Class connectionClass = Class.forName(connectionClassName);
			Constructor cstr = connectionClass.getConstructor(String.class,
					Map.class, String.class, String.class);
			
			// Any failure, including an InitializationException thrown by the constructor and
			// wrapped by reflection, becomes a RuntimeException naming the class.
			return (CamConnection) cstr.newInstance(url, myDns, channelName, sslKeyAlias);
		} catch (Exception e) {

			throw new RuntimeException("Failed instantiating engine connection class "
							+ connectionClassName, e);
		}
	}

}
