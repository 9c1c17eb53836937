/*
 * Generates Java source from an XML Schema. The first top-level element of a schema opens a file
 * with one public class named after it plus a Document suffix. Each complex type with a name, its
 * own or its element's, becomes a static nested class holding one annotated field per sequence
 * element. The public generate parses the schema, then the private generate, process,
 * generateElement, generateComplexType and generateSimpleType recurse over the tree and write
 * straight to the current Writer. The types map and the depth counter are shared across the whole
 * walk, including included schemas.
 */
package com.ixlevik.xml.xparse;

import com.ixlevik.xml.EntityResolver;
import com.ixlevik.xml.GenericBlock;
import com.ixlevik.xml.GenericItem;
import com.ixlevik.xml.ParserXML;
import com.ixlevik.xml.XMLLogger;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.TreeMap;

import javax.xml.XMLConstants;

public class XClassGenerator {
	public static final String ATTR_XMLNS = "xmlns";
	public static final String ATTR_SCHEMA_LOCATION = "schemaLocation";
	public static final String ATTR_NAME = "name";
	public static final String ATTR_TYPE = "type";
	public static final String ATTR_BASE = "base";
	public static final String ATTR_MAX_OCCURS = "maxOccurs";
	public static final String ATTR_MIN_OCCURS = "minOccurs";
	
	public static final String XSD_INCLUDE = "include";
	public static final String XSD_ELEMENT = "element";
	public static final String XSD_SIMPLE_TYPE = "simpleType";
	public static final String XSD_COMPLEX_TYPE = "complexType";
	public static final String XSD_SEQUENCE = "sequence";
	public static final String XSD_RESTRICTION = "restriction";
	
	private String schemaFileName;
	private String inputFilePath;
	private String outputFilePath;
	private String xBlockBaseClass = "XBlock";
	/**
	 * Every Writer opened by newFile is kept here so that the public generate can close them all
	 * when the walk ends, even if it fails.
	 */
	private ArrayList<Writer> allFiles = new ArrayList<Writer>();
	/**
	 * Nesting level of the generated code, raised by one around each nested class body and each
	 * field, so getIndent gives that many tabs.
	 */
	private int depth = 0;
	
	public XClassGenerator(String inputFilePath, 
			String outputFilePath, String schemaFileName) {
		this.inputFilePath = inputFilePath;
		this.outputFilePath = outputFilePath;
		this.schemaFileName = schemaFileName;
	}

	/**
	 * Maps schema type names, such as "xs:string" or a simpleType's name, to the Java type written
	 * for fields; a type is found only if it was registered before the element using it is
	 * reached.
	 */
	private TreeMap<String, String> types = new TreeMap<String, String>();
	
	private boolean isEqual(String xs, String xsdValue, String itemName) {
		return (xs + ":" + xsdValue).equals(itemName);
	}

	/**
	 * Reads inputFilePath + "/" + fileName without schema validation and returns the parsed root;
	 * for a missing or unparsable file it logs and returns null, which the private generate treats
	 * as nothing to do.
	 */
	private GenericBlock getRoot(String fileName) {
		FileReader fr = null;
		try {
			fr = new FileReader(inputFilePath + "/" + fileName);
		} catch (FileNotFoundException fnfe) {
			XMLLogger.error("File not found. " + fnfe.getMessage(), fnfe);
			return null;
		}
		
		ParserXML parser = new ParserXML();
		parser.setResolver(new EntityResolver("./test/xparse/files/"));
		parser.setUseSchemaValidation(false);
		
		if (!parser.parse(fr)) {
			XMLLogger.info("Could not parse XML file.");
			try {
				fr.close();
			} catch (IOException ioe) {
				XMLLogger.debug("Failed to close file reader", ioe);
                }
			return null;
		}
		
		try {
			fr.close();
		} catch (IOException ioe) {
			throw new RuntimeException(ioe);
		}
		
		return parser.getRootBlock();
	}

	/**
	 * Opens outputFilePath/<fileName>.java, replacing any existing file, and records the Writer in
	 * allFiles; callers write to it but leave closing to the public generate.
	 */
	private Writer newFile(String fileName) throws IOException {
		String fName = outputFilePath
					+ "/"
					+ fileName 
					+ ".java";
		File file = new File(fName);
		Writer output = new BufferedWriter(new FileWriter(file));
		XMLLogger.info("New Class: " + fName);
		allFiles.add(output);
		return output;
	}

	protected String getIndent() {
		StringBuilder indent = new StringBuilder();
		for (int i = 0; i < depth; i++) {
			indent.append("\t");
		}
		return indent.toString();
	}
	
	protected void updateTypes(String key, String value) {
		types.put(key, value);
	}

	/**
	 * Closing in finally flushes the files written so far even when a RuntimeException from a
	 * write stops the walk.
	 */
	public void generate() {
		GenericBlock root = getRoot(schemaFileName);
		
		try {
			generate(root, null);
		} finally {
			for (Writer writer : allFiles) {
				try {
					writer.close();
				} catch (IOException ioe) {
			                XMLLogger.debug("Failed to close writer", ioe);
				}
			}
		}
	}
	
	private void generate(GenericBlock root, Writer output) {
		// getRoot has already logged why the file gave no tree.
		if (root == null) {
			return;
		}
		// namespace prefix taken from an "xmlns:<prefix>" attribute
		String xs = "";
		// The prefix is the part after "xmlns:" of the declaration bound to the XML Schema
		// namespace, e.g. "xmlns:xs" gives "xs". A bare "xmlns" is skipped.
		for (GenericItem attr : root.getAllAttributes()) {
			if (attr.getName().startsWith(ATTR_XMLNS) && attr.getName().length() > ATTR_XMLNS.length()
					&& XMLConstants.W3C_XML_SCHEMA_NS_URI.equals(attr.getValue())) {
				xs = attr.getName().substring(ATTR_XMLNS.length() + 1);
			}
		}
		
		// These mappings use the detected prefix, so type="xs:decimal" with prefix "xs" resolves
		// to java.math.BigDecimal; each included schema adds them again under its own prefix.
		updateTypes(xs + ":string", "String");
		updateTypes(xs + ":date", "java.util.Date");
		updateTypes(xs + ":decimal", "java.math.BigDecimal");
		updateTypes(xs + ":integer", "java.math.BigInteger");
		
		// A missing element shows up as an error item, not null; the caller's Writer is then used,
		// so an included schema that holds only types writes into its parent's class.
		GenericItem rootElement = root.findFirstItem(
				xs + ":" + XSD_ELEMENT);
		Writer writer = output;
		boolean isRootElement = false;
		
		if (!rootElement.isError()) {
			isRootElement = true;
			String rootElementName = rootElement.getAttribute(ATTR_NAME);
			String className = ObjectUtilities.toJavaIdentifier(rootElementName, true) + "Document";

			try {
				writer = newFile(className);
				writer.write("package gsrs.schema.participantReconciliation.impl;\n\n");
				writer.write("import com.ixlevik.xml.xparse.*;\n\n");
				writer.write("public class " + className + " {\n\n");
			} catch (IOException ioe) {
				throw new RuntimeException(ioe);
			}
		}
		// Reached when this schema has no top-level element and was not included from one that
		// has, so there is no class to write into.
		if (writer == null) {
			XMLLogger.error("No top-level element in " + schemaFileName + " to hold its types.", null);
			return;
		}
		
		// Children are handled in document order, so a simpleType declared after an element that
		// uses it is not yet in types when that element is written.
		for (GenericItem item : root.getItems()) {
			process(item, xs, writer);
		}

		try {
			if (isRootElement && writer != null) {
				writer.write("}\n");
			}
		} catch (IOException ioe) {
			throw new RuntimeException(ioe);
		}
	}
	
	/**
	 * Writes one annotated field for an element. The field's type comes from a nested complexType,
	 * which is written first as a nested class named after the element, or else from a nested
	 * simpleType, or else from the type attribute looked up in types.
	 */
	private void generateElement(GenericItem element, String xs, Writer output) {
		String name = ObjectUtilities.toJavaIdentifier(element.getAttribute(ATTR_NAME), false);
		XMLLogger.info(name);
		String type = null;
		
		GenericItem ct = element.findFirstItem(
				xs + ":" + XSD_COMPLEX_TYPE);
		GenericItem st = element.findFirstItem(
				xs + ":" + XSD_SIMPLE_TYPE);

		if (!ct.isError()) {
			type = generateComplexType(ct, xs, name, output);
		} else if (!st.isError()) {
			type = generateSimpleType(st, xs, output);
		} else {
			String typeAttr = element.getAttribute(ATTR_TYPE);
			type = types.get(typeAttr);
			if (type == null) {
				// A type of this schema may be referenced with the target prefix, as in
				// tns:PartyType; it is known by its local name and its class is capitalized.
				String localType = typeAttr.substring(typeAttr.indexOf(':') + 1);
				type = types.containsKey(localType) ? types.get(localType) : ObjectUtilities.toJavaIdentifier(localType, true);
			}
		}

		String nameAttr = element.getAttribute(ATTR_NAME);
		String maxOccurs = element.getAttribute(ATTR_MAX_OCCURS);
		boolean isArray = false;
		
		// Any maxOccurs other than "1" makes an array, e.g. "5" or "unbounded" gives Type[];
		// without the attribute the field holds a single value.
		if (maxOccurs != null) {
			isArray = "unbounded".compareToIgnoreCase(maxOccurs) == 0
				|| !"1".equals(maxOccurs);
		}

		// The field sits one level deeper than the class that holds it, and depth is restored
		// afterwards so later siblings line up.
		depth++;
		try {
			output.write(getIndent() + "@AnnXField(path={\"" + nameAttr + "\"})\n");
			output.write(getIndent() + "public " + type 
					+ (isArray ? "[]" : "") + " " 
					+ ObjectUtilities.toJavaVariable(name) +";\n\n");
		} catch (IOException ioe) {
			throw new RuntimeException(ioe);
		}
		depth--;
	}
	
	/**
	 * Writes a static nested class for a complex type and returns its Java name; for a top-level
	 * complexType, name is null and the type's own name attribute is used.
	 */
	private String generateComplexType(GenericItem ct, String xs, String name, Writer output) {
		String tname = name;
		
		if (tname == null) {
			tname = ct.getAttribute(ATTR_NAME);
		}

		String typeName = ObjectUtilities.toJavaIdentifier(tname, true);
		boolean generateClass = false;
		
		// When typeName is null, no class is opened, the sequence's elements are written into the
		// enclosing class, and null is returned as the type.
		if (typeName != null) {
			generateClass = true;
			XMLLogger.info(typeName);
			// For a type nested in an element, the element's name is the block root, e.g. element
			// "order" gives root {"order"}; otherwise the class name is used.
			String rootPath = ct.getParent().getAttribute(ATTR_NAME);
			if (rootPath == null) {
				rootPath = typeName;
			}
			
			depth++;
			try {
				output.write(getIndent() + "@AnnXBlock(root={\"" + rootPath + "\"})\n");
				output.write(getIndent() + "public static class " + typeName + " extends " + xBlockBaseClass + " {\n\n");
			} catch (IOException ioe) {
				throw new RuntimeException(ioe);
			}
		}

		// Only the direct children of the first sequence are processed; process skips any child
		// that is not an include, element or type.
		GenericBlock bct = (GenericBlock) ct;
		GenericItem seq = bct.findFirstItem(
				xs + ":" + XSD_SEQUENCE);

		if (!seq.isError()) {
			for (GenericItem item : ((GenericBlock) seq).getItems()) {
				process(item, xs, output);
			}
		}

		if (generateClass) {
			try {
				output.write(getIndent() + "}\n\n");
			} catch (IOException ioe) {
				throw new RuntimeException(ioe);
			}
			depth--;
		}
		
		return typeName;
	}
	
	/**
	 * Registers the Java type for the restriction base under both the type's name and the base.
	 * Bases other than string, date, decimal, integer and byte add nothing. Returns the name, or
	 * for an anonymous type the Java type of its base, which may be null.
	 */
	private String generateSimpleType(GenericItem st, String xs, Writer output) {
		String name = st.getAttribute(ATTR_NAME);
		GenericItem restriction = st.findFirstItem(
				xs + ":" + XSD_RESTRICTION);
		
		String base = restriction.getAttribute(ATTR_BASE);
		
		if (isEqual(xs, "string", base)) {
			if (name != null) {
				updateTypes(name, "String");
			}
			updateTypes(base, "String");
		} else if (isEqual(xs, "date", base)) {
			if (name != null) {
				updateTypes(name, "java.util.Date");
			}
			updateTypes(base, "java.util.Date");
		} else if (isEqual(xs, "decimal", base)) {
			if (name != null) {
				updateTypes(name, "java.math.BigDecimal");
			}
			updateTypes(base, "java.math.BigDecimal");
		} else if (isEqual(xs, "integer", base)) {
			if (name != null) {
				updateTypes(name, "java.math.BigInteger");
			}
			updateTypes(base, "java.math.BigInteger");
		} else if (isEqual(xs, "byte", base)) {
			if (name != null) {
				updateTypes(name, "Byte");
			}
			updateTypes(base, "Byte");
		}
		
		if (name == null) {
			name = types.get(base);
		}
		XMLLogger.info(name + ":" + (name == null ? null : types.get(name)));
		return name;
	}

	/**
	 * Dispatches a schema child by its prefixed name; an include is parsed from schemaLocation
	 * under inputFilePath and walked into the same output.
	 */
	private void process(GenericItem item, String xs, Writer output) {
		String itemName = item.getName();
		
		if (isEqual(xs, XSD_INCLUDE, itemName)) {
			generate(getRoot(item.getAttribute(ATTR_SCHEMA_LOCATION)), output);
		} else if (isEqual(xs, XSD_ELEMENT, itemName)) {
			generateElement(item, xs, output);
		} else if (isEqual(xs, XSD_COMPLEX_TYPE, itemName)) {
			generateComplexType(item, xs, null, output);
		} else if (isEqual(xs, XSD_SIMPLE_TYPE, itemName)) {
			generateSimpleType(item, xs, output);
		}
	}

	public String getSchemaFileName() {
		return schemaFileName;
	}

	public void setSchemaFileName(String schemaFileName) {
		this.schemaFileName = schemaFileName;
	}

	public String getInputFilePath() {
		return inputFilePath;
	}

	public void setInputFilePath(String inputFilePath) {
		this.inputFilePath = inputFilePath;
	}

	public String getOutputFilePath() {
		return outputFilePath;
	}

	public void setOutputFilePath(String outputFilePath) {
		this.outputFilePath = outputFilePath;
	}

	public String getxBlockBaseClass() {
		return xBlockBaseClass;
	}

	public void setxBlockBaseClass(String xBlockBaseClass) {
		this.xBlockBaseClass = xBlockBaseClass;
	}
}
