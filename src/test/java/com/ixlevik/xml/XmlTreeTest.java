/*
 * Builds GenericBlock trees from DOC and checks that they survive writing and re-parsing through
 * ParserXML.toString, ToXmlFastVisitor, ToXmlStreamVisitor and buildXML. HTML built from SAX
 * events and by the two HTML visitors must agree. Trees are searched by name, path and visitor,
 * and edited by path and position. Parser reads bracketed INI sections into the same tree type.
 * Each test gets a fresh tree from tree(), because editing changes it.
 */
package com.ixlevik.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * Writing, rendering, searching and editing GenericBlock trees, and the INI-style Parser.
 */
public class XmlTreeTest {
	/**
	 * Adds a prefixed element with its own namespace declaration, and text holding an escaped
	 * less-than sign and quotes.
	 */
	private static final String DOC = "<Doc id=\"7\"><Hdr><Id>A&amp;1</Id><Empty/></Hdr>"
			+ "<p:Note xmlns:p=\"urn:p\" lang=\"en\">x &lt; \"y\"</p:Note><Amt ccy=\"USD\">10.5</Amt><Amt ccy=\"EUR\">3</Amt></Doc>";

	private static GenericBlock tree() {
		return ParserXML.parseXml(DOC, false);
	}

	/**
	 * Gives name=value for each item, in the order given.
	 */
	private static List<String> values(Iterable<? extends GenericItem> items) {
		List<String> result = new ArrayList<>();
		for (GenericItem item : items) {
			result.add(item.getName() + "=" + item.getValue());
		}
		return result;
	}

	@Test
	public void rendersEscapedIndentedHtml() {
		ToHtmlXmlBuilder builder = new ToHtmlXmlBuilder(-1);
		ParserXmlSax sax = new ParserXmlSax();
		sax.setUseSchemaValidation(false);
		// The builder receives the SAX events directly, with no tree in between.
		assertTrue(sax.parse(DOC, builder));
		String html = builder.getContent();
		assertTrue(html.startsWith("<div class=\"xmlverb-default\">&lt;<span class=\"xmlverb-element-name\">Doc</span>"));
		// Indentation is four &nbsp; per level: Id at depth 2 gets eight, Hdr at depth 1 gets
		// four.
		assertTrue(html.contains("<br />&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&lt;<span class=\"xmlverb-element-name\">Id</span>&gt;"));
		// The ampersand decoded from &amp; gets a text span of its own.
		assertTrue(html.contains("<span class=\"xmlverb-text\">&amp;</span>"));
		assertTrue(html.contains("&lt;<span class=\"xmlverb-element-nsprefix\">p</span>:<span class=\"xmlverb-element-name\">Note</span>"));
		assertTrue(html.contains("<span class=\"xmlverb-ns-name\">xmlns:p</span>=\"<span class=\"xmlverb-ns-uri\">urn:p</span>\""));
		assertTrue(html.endsWith("&lt;/<span class=\"xmlverb-element-name\">Doc</span>&gt;</div>"));

		ToHtmlFastVisitor fast = new ToHtmlFastVisitor();
		tree().accept(fast);
		String out = tree().accept(new ToHtmlOutVisitor());
		// ToHtmlOutVisitor returns the fast visitor's HTML inside the default div.
		assertEquals("<div class=\"xmlverb-default\">" + fast.getHTML() + "</div>", out);
		assertTrue(out.contains("<span class=\"xmlverb-text\">x &lt; \"y\"</span>"));
		assertTrue(out.contains("<br />&nbsp;&nbsp;&nbsp;&nbsp;&lt;<span class=\"xmlverb-element-name\">Hdr</span>&gt;"));

		fast = new ToHtmlFastVisitor();
		ParserXML.parseXml(ParserXMLTest.DOC, false).accept(fast);
		// CDATA is written escaped, on its own line at depth 2.
		assertTrue(fast.getHTML(), fast.getHTML().contains("<br />" + "&nbsp;".repeat(8) + "&lt;![CDATA[x&lt;y]]&gt;<br />"));
	}

	@Test
	public void writtenXmlParsesBackToTheSameTree() throws Exception {
		String xml = ParserXML.toString(tree());
		// Writing and re-parsing must give the same text again, so the writer's form is stable.
		assertEquals(xml, ParserXML.toString(ParserXML.parseXml(xml, false)));

		ToXmlFastVisitor fast = new ToXmlFastVisitor();
		tree().accept(fast);
		assertEquals(xml, fast.getXML());

		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		tree().accept(new ToXmlStreamVisitor(stream));
		assertEquals(xml, ParserXML.toString(ParserXML.parseXml(stream.toString("UTF-8"), false)));
		ByteArrayOutputStream noDeclaration = new ByteArrayOutputStream();
		// Null version and encoding, newline and tab indent; the result must still parse back to
		// the same tree.
		tree().accept(new ToXmlStreamVisitor(noDeclaration, "\n", null, null, "\t"));
		assertEquals(xml, ParserXML.toString(ParserXML.parseXml(noDeclaration.toString("UTF-8"), false)));
		ByteArrayOutputStream utf16 = new ByteArrayOutputStream();
		tree().accept(new ToXmlStreamVisitor(utf16, "\n", "1.0", "UTF-16", "\t"));
		// Output asked for in UTF-16 is decoded as UTF-16.
		assertEquals(xml, ParserXML.toString(ParserXML.parseXml(utf16.toString("UTF-16"), false)));

		ParserXML.setXmlNs("urn:t");
		ParserXML.setSchemaBasePath("xsd");
		// Namespace, base path and file name combine to give xmlns urn:t and schemaLocation "urn:t
		// xsd/doc.xsd".
		String built = ParserXML.buildXML(tree(), "doc.xsd");
		GenericBlock rebuilt = ParserXML.parseXml(built, false);
		assertEquals("urn:t", rebuilt.getAttribute("xmlns"));
		assertEquals("urn:t xsd/doc.xsd", rebuilt.getAttribute("xsi:schemaLocation"));
		assertEquals("3", rebuilt.getItemAt(3).getValue());

		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		GenericBlock lower = ParserXML.parseXml("<doc><hdr><id>1</id></hdr><amt>3</amt></doc>", false);
		// The print visitor writes text that Parser reads back as a tree.
		lower.accept(new GenericPrintVisitor(new PrintStream(printed, true, "UTF-8")));
		Parser ini = new Parser();
		assertTrue(ini.parse(printed.toString("UTF-8")));
		// the same tree one level deeper, under the parser's root
		assertEquals(ParserXML.toString(lower).replace("\t", ""),
				ParserXML.toString((GenericBlock) ini.getRootBlock().getItemAt(0)).replace("\t", ""));
	}

	@Test
	public void findsItemsInDocumentOrder() {
		GenericBlock root = tree();
		// Both name searches return the two direct Amt children in document order;
		// findAllItemsByName also reaches Id inside Hdr.
		assertEquals("[Amt=10.5, Amt=3]", values(root.findItemsByName("Amt")).toString());
		assertEquals("[Amt=10.5, Amt=3]", values(root.findAllItemsByName("Amt")).toString());
		assertEquals("[Id=A&1]", values(root.findAllItemsByName("Id")).toString());
		// A bare name matches the prefixed p:Note, and the item keeps its full name.
		assertEquals("p:Note", root.findFirstItem("Note").getName());
		// findFirstItem does not descend into Hdr, and a miss gives an error item, not null.
		assertTrue(root.findFirstItem("Id").isError());
		assertEquals("A&1", root.findFirstItemInDepth("Id").getValue());
		assertTrue(root.findFirstItemInDepth("Nothing").isError());
		assertEquals("Hdr", root.findFirstBlock("Hdr").getName());
		assertTrue(root.findFirstBlock("Amt").isError());
		assertEquals(1, root.findAllBlocks("Hdr").size());
		assertEquals("A&1", root.getItemByPath("Hdr/Id").getValue());
		assertTrue(root.getItemByPath("Nope/Id").isError());

		assertSame(root.findFirstBlock("Hdr"), root.accept(new FindBlockVisitor("Hdr")));
		// FindBlockVisitor returns null on a miss, and a leaf like Id is not a block.
		assertNull(root.accept(new FindBlockVisitor("Id")));
		assertEquals("Empty=", values(List.of(root.accept(new FindItemVisitor("Empty")))).get(0));
		assertEquals(2, root.accept(new FindItemsVisitor("Amt")).size());
		// FindBlocksVisitor counts the root itself.
		assertEquals(1, root.accept(new FindBlocksVisitor("Doc")).size());
	}

	@Test
	public void editsTreeByPathAndPosition() {
		GenericBlock root = tree();
		// With true, an existing Hdr/Id gets the new value; with false, a new Hdr holding Id C3 is
		// appended at the end.
		root.addPath("Hdr/Id", "B2", true);
		assertEquals("B2", root.getItemByPath("Hdr/Id").getValue());
		assertEquals(1, root.findBlocks("Hdr").size());

		root.addPath("Hdr/Id", "C3", false);
		assertEquals(2, root.findBlocks("Hdr").size());
		assertEquals("C3", ((GenericBlock) root.getItemAt(root.getItemCount() - 1)).getItemAt(0).getValue());

		// Varargs form: value, flag, then path; Trl is created as needed and Sum reports depth 2.
		root.addPath("New", true, "Trl", "Sum");
		assertEquals("New", root.getItemByPath("Trl", "Sum").getValue());
		assertEquals(2, root.getItemByPath("Trl", "Sum").getDepth());

		GenericItem first = root.getItemAt(0);
		GenericItem before = new GenericItem("Before", "b");
		GenericItem after = new GenericItem("After", "a");
		// Both inserts position relative to the first child and set the parent.
		root.insertItemBefore(before, first);
		root.insertItemAfter(after, first);
		assertEquals("[Before=b, Hdr=, After=a]", values(root.getItems().subList(0, 3)).toString());
		assertSame(root, after.getParent());

		// removeItem returns true once and false for an item that is already gone; removeItems
		// drops every Amt.
		assertTrue(root.removeItem(before));
		root.removeItems("Amt");
		assertTrue(root.findFirstItem("Amt").isError());
		assertFalse(root.removeItem(before));
	}

	@Test
	public void parsesIniText() {
		Parser parser = new Parser();
		// Sections open with [Name] and close with [/Name] and can nest; lower-case names in the
		// lookups find Host, Pool and Max as written.
		assertTrue(parser.parse("# settings\nname = demo\n[Server]\nHost = localhost\n  [Pool]\n  Max=5\n  [/Pool]\n[/Server]\n"));
		GenericBlock root = parser.getRootBlock();
		assertEquals("demo", root.findFirstItem("name").getValue());
		assertEquals("localhost", root.getItemByPath("Server/host").getValue());
		assertEquals("5", root.getItemByPath("Server/pool/max").getValue());

		Parser unclosed = new Parser();
		// A section left open makes parse return false; plain pairs need no section.
		assertFalse(unclosed.parse("[Server]\nHost=localhost\n"));
		Parser pairs = new Parser();
		assertTrue(pairs.parse("name=demo\nmode=fast\n"));
		assertEquals("fast", pairs.getRootBlock().findFirstItem("mode").getValue());
	}
}
