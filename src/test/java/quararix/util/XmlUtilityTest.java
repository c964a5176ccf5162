/*
 * Tests the XML helpers: parsing from a string and from a byte stream, finding the first child
 * element by tag, reading text, serializing with save, and writing through a SAX
 * TransformerHandler. loadObject fills a Bean by matching each child element's tag to a setter and
 * converting its text, and ElementUtil reads trimmed values and sets an element's text.
 */
package quararix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.xml.transform.sax.TransformerHandler;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.helpers.AttributesImpl;

public class XmlUtilityTest {

	@Test
	public void parseSaveAndWriteThroughSax() throws Exception {
		// The spaces before the XML declaration are part of the input, and parse is expected to
		// accept them.
		Document doc = XmlUtility.parse("  <?xml version=\"1.0\"?><a><b>x<c/></b><b>y</b></a>");
		// Two b elements match this tag; the assertion on "x" shows that the first one in document
		// order is returned.
		Element b = XmlUtility.getChildElementByTagName(doc.getDocumentElement(), "b");
		assertEquals("x", XmlUtility.getTextContent(b));
		// Only the tail is checked, so whatever save writes before the root element is not pinned
		// down.
		assertTrue(XmlUtility.save(doc).endsWith("<a><b>x<c/></b><b>y</b></a>"));
		Document fromStream = XmlUtility.parse(new ByteArrayInputStream("<r k=\"v\"/>".getBytes("UTF-8")));
		assertEquals("v", fromStream.getDocumentElement().getAttribute("k"));

		Document fresh = XmlUtility.newDocument();
		fresh.appendChild(fresh.createElement("n"));
		assertTrue(XmlUtility.save(fresh).endsWith("<n/>"));

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		TransformerHandler handler = XmlUtility.newTransformerHandler(out);
		AttributesImpl attrs = new AttributesImpl();
		XmlUtility.addAttribute(attrs, "version", "1.0");
		// The second value for "version" replaces the first: the expected output has a single
		// version attribute, 2.0.
		XmlUtility.addAttribute(attrs, "version", "2.0");
		// An enum value is written by its constant name.
		XmlUtility.addAttribute(attrs, "type", CatalogElementType.DATA_SET);
		handler.startDocument();
		handler.startElement("", "", "root", attrs);
		handler.endElement("", "", "root");
		handler.endDocument();
		assertTrue(out.toString("UTF-8").endsWith("<root version=\"2.0\" type=\"DATA_SET\"/>"));
	}

	@Test
	public void loadObjectBindsChildElementsToSetters() {
		// count holds "no", which is not a number, and the last assertion expects count to stay 0.
		// show-limit reaches setShowLimit, TRUE and data_set are read regardless of case, and
		// child is filled as a nested Bean.
		Document doc = XmlUtility.parse("<bean><count>no</count><show-limit>7</show-limit><name>n1</name><visible>TRUE</visible>"
				+ "<type>data_set</type><kind>k1</kind><items><i>a</i><i>b</i></items>"
				+ "<props><e key=\"x\" value=\"1\"/></props><child><name>c</name></child></bean>");
		Bean bean = (Bean) XmlUtility.loadObject(doc.getDocumentElement(), new Bean());
		assertEquals(7, bean.showLimit);
		assertEquals("n1", bean.name);
		assertTrue(bean.visible);
		assertEquals(CatalogElementType.DATA_SET, bean.type);
		assertEquals("k1", bean.kind.text);
		assertEquals(Arrays.asList("a", "b"), bean.items);
		assertEquals(Collections.singletonMap("x", "1"), bean.props);
		assertEquals("c", bean.child.name);
		assertEquals(0, bean.count);
	}

	@Test
	public void elementUtilReadsAndUpdatesFirstChild() {
		Document doc = XmlUtility.parse("<a><b> v </b><c/></a>");
		Element b = ElementUtil.getChildElementByTagName(doc.getDocumentElement(), "b");
		assertEquals("v", ElementUtil.getElementValue(b));
		ElementUtil.updateElementValue(doc, b, "w");
		Element c = ElementUtil.getChildElementByTagName(doc.getDocumentElement(), "c");
		ElementUtil.updateElementValue(doc, c, "z");
		assertTrue(XmlUtility.save(doc).endsWith("<a><b>w</b><c>z</c></a>"));
	}

	/**
	 * Kind is a plain class, not an enum; the test expects loadObject to build it from the element
	 * text through its static valueOf.
	 */
	@EnumClass
	public static class Kind {
		final String text;

		Kind(String text) {
			this.text = text;
		}

		public static Kind valueOf(String text) {
			return new Kind(text);
		}
	}

	public static class Bean {
		int showLimit, count;
		String name;
		boolean visible;
		CatalogElementType type;
		Kind kind;
		List<String> items;
		Map<String, String> props;
		Bean child;

		public void setShowLimit(int v) { showLimit = v; }
		public void setCount(int v) { count = v; }
		public void setName(String v) { name = v; }
		public void setVisible(boolean v) { visible = v; }
		public void setType(CatalogElementType v) { type = v; }
		public void setKind(Kind v) { kind = v; }
		public void setItems(List<String> v) { items = v; }
		public void setProps(Map<String, String> v) { props = v; }
		public void setChild(Bean v) { child = v; }
	}
}
