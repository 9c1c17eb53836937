/*
 * Checks where ResourceUtils looks for configuration files. With the root property cleared,
 * System.properties comes from the class path. With the property set to a folder, the folder's
 * copy wins for both the stream and the URI lookup, and an unknown name gives null. The test
 * writes its file under target and leaves the JVM-wide property set afterwards.
 */
package com.ixlevik.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

import org.junit.Test;

public class ResourceUtilsTest {

	/**
	 * Reads the file through the stream lookup, so the result shows which copy was found.
	 */
	private static String title() throws Exception {
		Properties props = new Properties();
		try (InputStream in = ResourceUtils.getFromConfigPathAsStream("System.properties")) {
			props.load(in);
		}
		return props.getProperty("system.title");
	}

	@Test
	public void configFolderWinsOverClassPath() throws Exception {
		Path dir = Paths.get("target", "resource-utils-test");
		Files.createDirectories(dir);
		Files.write(dir.resolve("System.properties"), "system.title=From folder".getBytes(StandardCharsets.UTF_8));

		System.clearProperty(ResourceUtils.RESOURCE_DIR_ROOT_PROPERTY);
		// The expected title is that of the class-path copy, so this assertion depends on the test
		// resources holding this value.
		assertEquals("ixlevik PE client", title());
		assertTrue(ResourceUtils.getFromConfigPath("System.properties").toString().endsWith("classes/System.properties"));

		System.setProperty(ResourceUtils.RESOURCE_DIR_ROOT_PROPERTY, dir.toString());
		assertEquals("From folder", title());
		assertEquals(dir.resolve("System.properties").toUri(), ResourceUtils.getFromConfigPath("System.properties"));

		// Checked while the folder property is still set, so the folder is consulted and lacks the
		// file.
		assertNull(ResourceUtils.getFromConfigPathAsStream("missing.properties"));
		assertNull(ResourceUtils.getFromConfigPath("missing.properties"));
	}
}
