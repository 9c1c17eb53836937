package com.ixlevik.pe.client;

import com.ixlevik.core.ResourceUtils;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A configuration class that is loaded once for the entire application. The
 * configuration file is loaded from the location specified by the system
 * property <b>rtpClientConfig</b>, or from client-config.properties if the
 * property is not set. If the file cannot be read all fields keep their built
 * in default values.
 */
public class ClientConfig {

	private static Log logger = LogFactory.getLog (ClientConfig.class); 

	/**
	 * A 3-tuple version string. Always populated even if a config file is not
	 * used.
	 */
	public static final String VERSION = "0.9.0";

	// File locations & names
	/**
	 * The name of the property file from where configuration data is loaded, always
	 * relative to the config folder of the client applications. Property keys
	 * matching the names of the public static non-final fields of this class are
	 * parsed into those fields according to their declared type (String, int,
	 * long, boolean).
	 */
	public static final String CLIENT_CONFIG_DEFAULT_FILENAME = "client-config.properties";
	
	// Config file properties

	/**
	 * <b>SERVICE</b> URL of the PE service w/o the trailing slash.
	 */
	public static String BASE_URL = "http://localhost:8080/pe";

	/**
	 * The URL of the admin service
	 */
	public static String ADMIN_URL = BASE_URL + "/Admin";
	
	/**
	 * <B>SERVICE</B> my dns. Comma separated lists loaded from keys starting with
	 * MY_DNS, keyed by the remainder of the key name.
	 */
	public static Map <String, List <String>> MY_DNS = new TreeMap <String, List <String>> ();
	
	/**
	 * <b>SYSTEM</b> The http connection timeout in seconds
	 */
	public static int HTTP_CONNECTION_TIMEOUT = 2;

	/**
	 * <b>SYSTEM</b> The http connection request timeout in seconds
	 */
	public static int HTTP_REQUEST_TIMEOUT = 30;

	/**
	 * <b>SYSTEM</b> The http connection timeout for sending payment in seconds
	 */
	public static int HTTP_SEND_PAYMENT_TIMEOUT = 25;

	/**
	 * <b>SYSTEM</b> The http connection for receiving message timeout in seconds
	 */
	public static int HTTP_RECEIVE_MESSAGE_TIMEOUT = 15;
	
	/**
	 * <b>SYSTEM</b> The http connection for fail fast message timeout in seconds
	 */
	public static int HTTP_MESSAGE_FAIL_FAST_TIMEOUT = 2;
	/**
	 * <b>SYSTEM</b> The number of retries allowed for communicating with the RTP hub.
	 */
	public static int RETRY_COUNT = 5;

	/**
	 * <b>SYSTEM</b> The number of milliseconds to wait before retrying the next communication with the RTP hub.
	 */
	public static int RETRY_DELAY = 1000;

	/**
	 * <B>SYSTEM</B> Whether to sign the outgoing communications or not
	 */
	public static boolean SIGN_OUTGOING = false;
	
	/**
	 * <B>SYSTEM</B> The RTP clearing member id
	 */
	public static String RTP_CLR_MMB_ID = "XA0001";

	public static final String MY_DNS_KEY = "MY_DNS";

	// End of config file properties

	// Load config file
	static {
		// Runs once, on first use of the class. It must stay below the field declarations. Static
		// initializers run in text order, so the defaults are assigned first and the file then
		// overwrites them. If this block came earlier, MY_DNS would be replaced by a fresh empty
		// map after loading.
		loadConfig();
	}

	@SuppressWarnings ("unchecked")
	private static void loadConfig() {
		
		// Load config file into property table
		
		try {
			logger.info("RTP clientLib Version: " + VERSION);
			String configFileProperty = System.getProperty("rtpClientConfig");
			if (configFileProperty == null || configFileProperty.trim().equals("")) {
				configFileProperty = CLIENT_CONFIG_DEFAULT_FILENAME;
			}
			logger.info("Using RTP client configuration file: " + configFileProperty);
			Properties props = new Properties();
			try (InputStream in = ResourceUtils.getFromConfigPathAsStream(configFileProperty)) {
				props.load(in);
			}
			
			
			// prepare maps first
			
			for (Map.Entry <Object, Object> ent : props.entrySet()) {
				String key = (String) ent.getKey();
				// Any key starting with MY_DNS becomes a map entry named by the rest of the key.
				// For example, "MY_DNS_A" gives the name "_A", and the bare key "MY_DNS" gives "".
				if (key.startsWith(MY_DNS_KEY)) {
					String name = key.substring(MY_DNS_KEY.length());
					List <String> values = new ArrayList <String> ();
					// Values are not trimmed, and String.split drops trailing empty entries. For
					// example, "a, b," gives ["a", " b"]. A duplicate name replaces the earlier
					// list.
					for (String val : ((String) ent.getValue()).split(Pattern.quote(","))) {
						values.add(val);
					}
					MY_DNS.put(name, values);
				}				
			}	
			
			// parse the properties into the matching class fields by reflection
			
			Field[] flds = ClientConfig.class.getDeclaredFields();
			
			if (flds != null) {
				for (Field fld : flds) {
					// Only public static non-final fields are loaded. Final constants and the
					// private logger are skipped, and MY_DNS (a Map) falls through to the
					// unsupported-type branch.
					if (!Modifier.isPublic(fld.getModifiers()) || !Modifier.isStatic(fld.getModifiers()) ||
							Modifier.isFinal(fld.getModifiers()))
						continue;
					String value = props.getProperty(fld.getName());
					Class<?> fieldType = fld.getType();
					boolean warn = false;
					if (fieldType.equals(String .class)) {
						if (value != null) fld.set(null, value);	
					} else if (fieldType.equals(Integer.TYPE) || fieldType.equals(Integer.class)) {
						if (value != null) {
							try {
								// On a bad number the field keeps its current value and a warning
								// is logged below.
								fld.set(null, Integer.parseInt(value));
							} catch (NumberFormatException e) {
								warn = true;
							}
						}
					} else if (fieldType.equals(Long.TYPE) || fieldType.equals(Long.class)) {
						if (value != null) {
							try {
								fld.set(null, Long.parseLong(value));
							} catch (NumberFormatException e) {
								warn = true;
							}
						}
					} else if (fieldType.equals(Boolean.TYPE) || fieldType.equals(Boolean.class)) {
						if (value != null) {
							// Only "true" or "false" are accepted, ignoring case. Anything else,
							// such as "yes" or "1", leaves the default.
							if (Boolean.TRUE.toString().equalsIgnoreCase(value)) {
								fld.set(null, true);
							} else if (Boolean.FALSE.toString().equalsIgnoreCase(value)) {
								fld.set(null, false);
							} else {
								warn = true;
							}
						}
					} else {
						// unsupported type.
						continue;
					}
					
					// Log conf load result
					
					if (value == null) {
						// ADMIN_URL is left out here because it is recomputed from BASE_URL after
						// this loop.
						if (!"ADMIN_URL".equals(fld.getName())) { // the admin-url field gets default 'dynamically'
							logger.debug("ClientConfig." + fld.getName() + " will default to " +
									getFieldValueAsString(fld));
						}
					} else {
						if (warn) {
							logger.warn("Value " + value + " Could not be parsed. " +
									"ClientConfig." + fld.getName() + " will default to " 
									+ getFieldValueAsString(fld));
						} else {
							logger.info("ClientConfig." + fld.getName() + " is " + value);
						}
					}
				}
			}
			
			// additional defaults
			
			if (props.getProperty("ADMIN_URL") == null) {
				// The field initializer built ADMIN_URL from the built-in BASE_URL. It is rebuilt
				// here so that a BASE_URL from the file carries through, as that value plus
				// "/Admin".
				ADMIN_URL = BASE_URL + "/Admin";
				logger.info("ClientConfig.ADMIN_URL will default to " + ADMIN_URL);
			}
			
			logger.info("Client config loaded");
			
		} catch (Exception ex) {
			// A failure partway through leaves any fields already set from the file in place. The
			// rest keep their defaults.
			logger.warn("No config file loaded. Using defaults. " + "Exception: " + ex.getMessage());
		} 
	}
	
	/**
	 * Reads the field's current value for logging. Maps are printed as [key=value] pairs.
	 */
	private static String getFieldValueAsString (Field fld) throws IllegalAccessException {
		
		Class <?> fieldType = fld.getType();
		Object defaultValue = fld.get(null);
		String logValue = null;
		if (fieldType.isArray()) {
			logValue = Arrays.toString((Object[]) defaultValue);
		} else if (Map.class.isAssignableFrom(fieldType) && (defaultValue != null)) {
			StringBuilder sb = new StringBuilder();
			for (Map.Entry <?, ?> ent : ((Map <?, ?>) defaultValue).entrySet()) {
				sb.append("[").append(ent.getKey()).append("=").append(ent.getValue()).append("]");
			}
			logValue = sb.toString();
		} else {
			logValue = String.valueOf(defaultValue);
		}		
		return logValue;
	}

}
