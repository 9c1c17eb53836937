/*
 * Tests that annotated XBlock subclasses bind XML and write it back. The test reads XML into a
 * parsed tree, sets it as the block's source, and calls parseFields to fill each field from the
 * element path or attribute named in its annotation. The fields include text, numbers, booleans,
 * dates, arrays and lists, nested blocks and arrays of blocks. buildContent and toString then
 * write the tree back. Further tests cover split, which cuts an oversized block into numbered
 * parts, and the ObjectUtilities, ZippedObject and PairSerializable helpers across deep copy and
 * Java serialization.
 */
package com.ixlevik.xml.xparse;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ixlevik.xml.ParserXML;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;

/**
 * Binding XML to annotated XBlock classes and back, splitting, and the object helpers.
 */
public class XBlockTest {

	/**
	 * A nested block read from its own Customer element with one field from the Nm child; Order
	 * holds one as a single field.
	 */
	@AnnXBlock(root = {"Customer"})
	public static class Customer extends XBlock {
		private static final long serialVersionUID = 1L;
		@AnnXField(path = {"Nm"})
		public String name;
	}

	/**
	 * Order holds these in a splittable array, so split spreads them over several parts.
	 */
	@AnnXBlock(root = {"Line"})
	public static class Line extends XBlock {
		private static final long serialVersionUID = 1L;
		@AnnXField(path = {"Sku"})
		public String sku;
		@AnnXField(path = {"Qty"})
		public Integer qty;
	}

	/**
	 * Covers every field kind the tests check: text, an attribute of the same element, Long,
	 * Boolean, Date, an array and a list under wrapper elements, a nested block and a splittable
	 * block array.
	 */
	@AnnXBlock(root = {"Order"})
	public static class Order extends XBlock {
		private static final long serialVersionUID = 1L;
		// The split fills this with each part's number, counting from 1; the fixture has no Part
		// element, so parsing leaves it null.
		@AnnXField(path = {"Part"}, counter = true)
		public Integer part;
		// The split test expects this true on every part but the last and false on the last.
		@AnnXField(path = {"More"}, counterIndicators = {false, true})
		public Boolean more;
		@AnnXField(path = {"Id"})
		public String id;
		// Same path as id, but attr makes it read the scheme attribute instead of the text, so
		// both fields write back into one Id element.
		@AnnXField(path = {"Id"}, attr = "scheme")
		public String scheme;
		// Long, because the fixture's 9000000000 is above Integer.MAX_VALUE, 2147483647.
		@AnnXField(path = {"Ref"})
		public Long ref;
		@AnnXField(path = {"Urgent"})
		public Boolean urgent;
		@AnnXField(path = {"Due"})
		public Date due;
		// Tags is the wrapper; each Tag child becomes one entry, in document order.
		@AnnXField(path = {"Tags", "Tag"})
		public String[] tags;
		@AnnXField(path = {"Notes", "Note"})
		public List<String> notes;
		@AnnXField(path = {"Customer"})
		public Customer customer;
		@AnnXField(path = {"Lines", "Line"}, splittable = true)
		public Line[] lines;
	}

	/**
	 * Wraps a single order in a splittable array, so the test can split an outer block whose only
	 * child is itself over the limit.
	 */
	@AnnXBlock(root = {"Batch"})
	public static class Batch extends XBlock {
		private static final long serialVersionUID = 1L;
		@AnnXField(path = {"Orders", "Order"}, splittable = true)
		public Order[] orders;
	}

	@AnnXBlock(root = {"Memo"})
	public static class Memo extends XBlock {
		private static final long serialVersionUID = 1L;
		// The element type is a wildcard; the test checks that strings in such a list still write
		// as Note elements.
		@AnnXField(path = {"Notes", "Note"})
		public List<?> notes;
	}

	/**
	 * Four lines give split something to cut; the other elements exercise each field kind once.
	 */
	private static final String ORDER = "<Order><Id scheme=\"INT\">O-1</Id><Ref>9000000000</Ref><Urgent>true</Urgent>"
			+ "<Due>2026-12-31</Due><Tags><Tag>a</Tag><Tag>b</Tag></Tags><Notes><Note>n1</Note><Note>n2</Note></Notes>"
			+ "<Customer><Nm>Ada</Nm></Customer><Lines>"
			+ "<Line><Sku>S1</Sku><Qty>1</Qty></Line><Line><Sku>S2</Sku><Qty>2</Qty></Line>"
			+ "<Line><Sku>S3</Sku><Qty>3</Qty></Line><Line><Sku>S4</Sku><Qty>4</Qty></Line></Lines></Order>";

	private static Order parse(String xml) {
		Order order = new Order();
		// The tree must be set as source before parseFields, which reads the fields from it.
		order.setXmlSource(ParserXML.parseXml(xml, false));
		order.parseFields();
		return order;
	}

	@Test
	public void fieldsFillFromXmlAndWriteBack() throws Exception {
		Order order = parse(ORDER);
		assertEquals("O-1", order.id);
		assertEquals("INT", order.scheme);
		assertEquals(Long.valueOf(9000000000L), order.ref);
		assertTrue(order.urgent);
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").parse("2026-12-31"), order.due);
		assertArrayEquals(new String[] {"a", "b"}, order.tags);
		assertEquals(Arrays.asList("n1", "n2"), order.notes);
		assertEquals("Ada", order.customer.name);
		assertEquals(4, order.lines.length);
		assertEquals(Integer.valueOf(3), order.lines[2].qty);
		assertNull(order.part);

		// The expected text is ParserXML's own round trip of the fixture, so the check ignores
		// source formatting and compares trees.
		String xml = ParserXML.toString(ParserXML.parseXml(ORDER, false));
		assertEquals(xml, ParserXML.toString(order.buildContent()));
		assertEquals(xml, order.toString());
		Order rebuilt = new Order();
		rebuilt.id = "O-1";
		rebuilt.scheme = "INT";
		// A block filled only by assignment also writes; split on newlines, its third line must be
		// the Id element with attribute and text together.
		assertEquals("<Id scheme=\"INT\">O-1</Id>", rebuilt.toString().split("\n")[2].trim());
		assertTrue(order.toDebugString().contains("id = O-1\n"));
		// Nested lines' fields appear in the debug text too.
		assertTrue(order.toDebugString().contains("sku = S4\n"));

		Memo memo = new Memo();
		memo.notes = Arrays.asList("n1");
		assertTrue(memo.toString(), memo.toString().contains("<Note>n1</Note>"));
	}

	@Test
	public void splitKeepsEachPartUnderTheSize() {
		Order order = parse(ORDER);
		// 80 under the full size forces at least one cut.
		int max = order.size() - 80;
		XBlock[] parts = order.split(max);
		assertTrue(parts.length > 1);
		List<String> skus = new ArrayList<>();
		for (int i = 0; i < parts.length; i++) {
			Order part = (Order) parts[i];
			assertTrue(part.size() <= max);
			assertEquals("O-1", part.id);
			assertEquals(Integer.valueOf(i + 1), part.part);
			assertEquals(i < parts.length - 1, part.more);
			// Gathering the skus from all parts checks that each line lands in exactly one part
			// and in order.
			for (Line line : part.lines) {
				skus.add(line.sku);
			}
			assertTrue(part.toString().contains("<Part>" + (i + 1) + "</Part>"));
		}
		assertEquals(Arrays.asList("S1", "S2", "S3", "S4"), skus);

		// At the full size a single part comes back, and it is a new object, not the order itself.
		XBlock[] whole = order.split(order.size());
		assertEquals(1, whole.length);
		assertNotSame(order, whole[0]);

		// an order too large to fit alone is split further, and the batch keeps it
		Batch batch = new Batch();
		batch.setXmlSource(ParserXML.parseXml("<Batch><Orders>" + ORDER + "</Orders></Batch>", false));
		batch.parseFields();
		Order first = batch.orders[0];
		// Splitting must leave the parsed batch alone: the same first Order, with all four lines.
		assertTrue(batch.split(batch.size() - 80).length > 1);
		assertSame(first, batch.orders[0]);
		assertEquals(4, first.lines.length);
	}

	@Test
	public void objectHelpersCopyDeeplyAndSurviveSerialization() throws Exception {
		Order order = parse(ORDER);
		// The copy is deep: the nested customer is a separate object, so renaming it leaves the
		// original unchanged.
		Order copy = (Order) ObjectUtilities.deepCopy(order);
		assertNotSame(order.customer, copy.customer);
		assertEquals("Ada", copy.customer.name);
		copy.customer.name = "Bob";
		assertEquals("Ada", order.customer.name);

		ZippedObject<ArrayList<String>> zipped = new ZippedObject<>(new ArrayList<>(Arrays.asList("x", "y")));
		ZippedObject<ArrayList<String>> read = roundTrip(zipped);
		assertEquals(Arrays.asList("x", "y"), read.getManagedObject());

		PairSerializable<String, Integer> pair = roundTrip(new PairSerializable<>("one", 1));
		assertEquals("one", pair.getFirst());
		assertEquals(Integer.valueOf(1), pair.getSecond());
		assertFalse(ObjectUtilities.isNotEmpty(new String[0]));
	}

	@SuppressWarnings("unchecked")
	private static <T extends Serializable> T roundTrip(T object) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(object);
		}
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
			return (T) in.readObject();
		}
	}
}
