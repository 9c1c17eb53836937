package com.ixlevik.xml;

/**
 * This class can be used to configure the parsers to further customize the parsing operation.
 * The default configurator instance can be obtained via getDefaultConfigurator method and the values
 * can be changed for the default values. 
 */
public class ParserConfigurator {

	private boolean useSchemaValidation = true;
	private boolean createRepository = true;
	private String xmlNamespace = "";
	private String xmlSchemaInstanceNamespacePrefix = "xsi";
	/**
	 * This is the standard namespace URI for XML Schema instance attributes, bound to the prefix
	 * above.
	 */
	private String xmlSchemaInstanceNamespace = "http://www.w3.org/2001/XMLSchema-instance";
	private String schemaBasePath ="";
	/**
	 * One shared instance per class loader; every caller of getDefaultConfigurator receives this
	 * same object.
	 */
	private static ParserConfigurator defaultConfigurator = new ParserConfigurator();
	/**
	 * Default values for each is the parser
	 *  useSchemaValidation = true;
	 *	createRepository = true;
	 *	xmlNamespace = "";
	 *	xmlSchemaInstanceNamespacePrefix = "xsi";
	 *	xmlSchemaInstanceNamespace = "http://www.w3.org/2001/XMLSchema-instance";
	 *	schemaBasePath ="";
	 */
	public ParserConfigurator(){ }

	/**
	 * Returns an instance of the default configurator that can be modified suitably.
	 * @return the default instance of the configurator with initialized default values
	 */
	public static ParserConfigurator getDefaultConfigurator(){
		// The result is the shared object, not a copy, so a setter called on it changes the
		// settings for every caller; for settings local to one parser, construct a new
		// ParserConfigurator, which starts from the same defaults.
		return ParserConfigurator.defaultConfigurator;
	}
	
	/**
	 * @return the useSchemaValidation
	 */
	public boolean isUseSchemaValidation() {
		return useSchemaValidation;
	}

	/**
	 * @param useSchemaValidation the useSchemaValidation to set
	 */
	public void setUseSchemaValidation(boolean useSchemaValidation) {
		this.useSchemaValidation = useSchemaValidation;
	}

	/**
	 * @return the createRepository
	 */
	public boolean isCreateRepository() {
		return createRepository;
	}

	/**
	 * @param createRepository the createRepository to set
	 */
	public void setCreateRepository(boolean createRepository) {
		this.createRepository = createRepository;
	}

	/**
	 * @return the xmlNamespace
	 */
	public String getXmlNamespace() {
		return xmlNamespace;
	}

	/**
	 * @param xmlNamespace the xmlNamespace to set
	 */
	public void setXmlNamespace(String xmlNamespace) {
		// Setters store the value as given; null is not rejected here.
		this.xmlNamespace = xmlNamespace;
	}

	/**
	 * @return the xmlSchemaInstanceNamespacePrefix
	 */
	public String getXmlSchemaInstanceNamespacePrefix() {
		return xmlSchemaInstanceNamespacePrefix;
	}


	/**
	 * @param xmlSchemaInstanceNamespacePrefix the xmlSchemaInstanceNamespacePrefix to set
	 */
	public void setXmlSchemaInstanceNamespacePrefix(
			String xmlSchemaInstanceNamespacePrefix) {
		this.xmlSchemaInstanceNamespacePrefix = xmlSchemaInstanceNamespacePrefix;
	}


	/**
	 * @return the xmlSchemaInstanceNamespace
	 */
	public String getXmlSchemaInstanceNamespace() {
		return xmlSchemaInstanceNamespace;
	}

	/**
	 * @param xmlSchemaInstanceNamespace the xmlSchemaInstanceNamespace to set
	 */
	public void setXmlSchemaInstanceNamespace(String xmlSchemaInstanceNamespace) {
		this.xmlSchemaInstanceNamespace = xmlSchemaInstanceNamespace;
	}

	/**
	 * @return the schemaBasePath
	 */
	public String getSchemaBasePath() {
		return schemaBasePath;
	}

	/**
	 * @param schemaBasePath the schemaBasePath to set
	 */
	public void setSchemaBasePath(String schemaBasePath) {
		this.schemaBasePath = schemaBasePath;
	}
}
