/*
 * Tests XClassGenerator, which writes Java source for XBlock classes from a schema in the test
 * resources folder into an output folder. The first test compiles the generated file with the
 * system Java compiler and loads it in a child class loader. It then parses and writes a sample
 * through reflection. The second test checks the types the generator emits for one schema, and
 * that two further schema names add no file.
 */
package com.ixlevik.xml.xparse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixlevik.xml.ParserXML;

import java.io.File;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

import org.junit.Test;

public class XClassGeneratorTest {

	@Test
	public void generatedClassesCompileAndParse() throws Exception {
		// A fixed folder, reused between runs; mkdirs does nothing when it already exists.
		File out = new File("target/generated-xblocks");
		out.mkdirs();
		new XClassGenerator("src/test/resources/xmltest", out.getPath(), "payment.xsd").generate();
		File source = new File(out, "PaymentDocument.java");
		String code = new String(Files.readAllBytes(source.toPath()), StandardCharsets.UTF_8);
		assertTrue(code, code.contains("public static class PartyType extends XBlock"));

		JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
		// run returns 0 on success; target/classes is added so the generated code finds XBlock and
		// its annotations.
		assertEquals(0, javac.run(null, null, null, "-d", out.getPath(), "-cp", System.getProperty("java.class.path")
				+ File.pathSeparator + "target/classes", source.getPath()));

		// The parent is the test's loader, so the loaded class extends the same XBlock the cast
		// uses.
		try (URLClassLoader loader = new URLClassLoader(new URL[] {out.toURI().toURL()}, getClass().getClassLoader())) {
			// The $ names Payment as a class nested in PaymentDocument.
			Class<?> paymentClass = loader.loadClass("gsrs.schema.participantReconciliation.impl.PaymentDocument$Payment");
			XBlock payment = (XBlock) paymentClass.getDeclaredConstructor().newInstance();
			payment.setXmlSource(ParserXML.parseXml("<Payment xmlns=\"urn:test\"><Id>P1</Id><Amt>10.50</Amt>"
					+ "<Dbtr><Nm>Ada</Nm></Dbtr><Level>12.50</Level><Readings>37</Readings></Payment>", false));
			payment.parseFields();
			assertEquals("P1", paymentClass.getField("id").get(payment));
			// amt stays a String, while level and readings come out as BigDecimal and BigInteger.
			assertEquals("10.50", paymentClass.getField("amt").get(payment));
			XBlock debtor = (XBlock) paymentClass.getField("dbtr").get(payment);
			assertEquals("Ada", debtor.getClass().getField("nm").get(debtor));
			// BigDecimal.equals also compares scale, so the two decimal places must survive
			// parsing.
			assertEquals(new BigDecimal("12.50"), paymentClass.getField("level").get(payment));
			assertEquals(BigInteger.valueOf(37), paymentClass.getField("readings").get(payment));
			String written = payment.toString();
			assertTrue(written, written.contains("<Level>12.50</Level>") && written.contains("<Readings>37</Readings>"));
		}
	}

	@Test
	public void followsPrefixedReferencesAndSkipsFilesWithoutElements() throws Exception {
		// A fresh folder, so the final count sees only this test's output.
		File out = Files.createTempDirectory(Paths.get("target"), "generated-xblocks-").toFile();
		new XClassGenerator("src/test/resources/xmltest", out.getPath(), "order.xsd").generate();
		String code = new String(Files.readAllBytes(new File(out, "OrderDocument.java").toPath()), StandardCharsets.UTF_8);
		assertTrue(code, code.contains("public static class PartyType extends XBlock"));
		assertTrue(code, code.contains("public PartyType buyer;"));
		assertTrue(code, code.contains("public java.math.BigDecimal code;"));

		new XClassGenerator("src/test/resources/xmltest", out.getPath(), "missing.xsd").generate();
		new XClassGenerator("src/test/resources/xmltest", out.getPath(), "common.xsd").generate();
		// Only OrderDocument.java is there: neither missing.xsd nor common.xsd added a file, and
		// neither call threw.
		assertEquals(1, out.list().length);
	}
}
