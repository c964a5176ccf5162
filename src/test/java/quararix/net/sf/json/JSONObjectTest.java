/*
 * Exercises the JSON object and array classes: lenient parsing printed back as strict text,
 * conversion between beans, maps, lists and arrays, the put, accumulate, remove and opt accessors,
 * escaping of HTML-sensitive characters, and the JSONException thrown for malformed input. Each
 * test builds its own objects and asserts on them alone.
 */
package quararix.net.sf.json;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class JSONObjectTest {

	/**
	 * Getters and setters let fromObject read these three properties and toBean write them back.
	 */
	public static class Bean {
		private String name;
		private int size;
		private List<String> tags;
		public String getName() { return name; }
		public void setName(String name) { this.name = name; }
		public int getSize() { return size; }
		public void setSize(int size) { this.size = size; }
		public List<String> getTags() { return tags; }
		public void setTags(List<String> tags) { this.tags = tags; }
	}

	@Test
	public void lenientTextParsesAndPrintsStrict() {
		// Unquoted and single-quoted keys and the trailing comma are accepted; b still has two
		// entries, and toString prints double-quoted keys without the comma.
		JSONObject o = JSONObject.fromString("{a:1,'b':[1,2,]}");
		assertEquals(2, o.getJSONArray("b").getInt(1));
		assertEquals("{\"a\":1,\"b\":[1,2]}", o.toString());
	}

	@Test
	public void beanAndMapRoundTrip() {
		Bean bean = new Bean();
		bean.setName("x");
		bean.setSize(3);
		bean.setTags(Arrays.asList("p", "q"));
		JSONObject o = JSONObject.fromObject(bean);
		assertEquals("x", o.getString("name"));
		assertEquals("q", o.getJSONArray("tags").getString(1));
		Bean back = (Bean) JSONObject.toBean(o, Bean.class);
		assertEquals(3, back.getSize());
		assertEquals(Arrays.asList("p", "q"), back.getTags());

		// Insertion order is kept; the String array and the nested bean become an array and an
		// object.
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		map.put("name", "m");
		map.put("size", 5);
		map.put("tags", new String[] { "t" });
		map.put("sub", bean);
		JSONObject m = JSONObject.fromObject(map);
		assertEquals("x", m.getJSONObject("sub").getString("name"));
		// sub matches no Bean property and the conversion still succeeds; the one-element tags
		// array becomes a one-element list.
		back = (Bean) JSONObject.toBean(m, Bean.class);
		assertEquals("m", back.getName());
		assertEquals(5, back.getSize());
		assertEquals(Arrays.asList("t"), back.getTags());
	}

	@Test
	public void putAccumulateRemoveAndOpt() {
		JSONObject o = new JSONObject();
		o.put("s", "v").put("n", 7).put("d", 1.5).put("b", true);
		// Repeated accumulate on one key gathers the values into an array in call order.
		o.accumulate("acc", 1).accumulate("acc", 2).accumulate("acc", 3);
		assertEquals("[1,2,3]", o.getJSONArray("acc").toString());
		assertEquals("v", o.remove("s"));
		assertFalse(o.has("s"));
		// A null value removes the key instead of storing null.
		o.put("n", (Object) null);
		assertFalse(o.has("n"));
		assertEquals(1.5, o.optDouble("d"), 0);
		assertTrue(o.optBoolean("b"));
		assertEquals(9, o.optInt("missing", 9));
		assertEquals("dflt", o.optString("missing", "dflt"));
		// opt methods give null or the given default when the key is absent or holds another type;
		// getString throws instead.
		assertNull(o.optJSONObject("d"));
		assertNull(o.opt("missing"));
		try {
			o.getString("missing");
			fail();
		} catch (JSONException e) {
			// not found
		}
	}

	@Test
	public void arraysFromListAndArray() {
		JSONArray a = JSONArray.fromObject(Arrays.asList("a", 2, true));
		assertEquals("[\"a\",2,true]", a.toString());
		assertEquals(Arrays.asList("a", 2, true), JSONArray.toList(a));
		// The int array is boxed, so both toArray forms give Integer 4 and 5.
		JSONArray b = JSONArray.fromObject(new int[] { 4, 5 });
		assertArrayEquals(new Integer[] { 4, 5 }, (Object[]) JSONArray.toArray(b, Integer.class));
		assertArrayEquals(new Object[] { 4, 5 }, b.toArray());
	}

	@Test
	public void htmlCharactersAreEscaped() {
		// The characters < and & become Unicode escapes while > stays literal; parsing the text
		// restores the original string.
		JSONObject o = new JSONObject().put("h", "<b>&");
		assertEquals("{\"h\":\"\\u003Cb>\\u0026\"}", o.toString());
		assertEquals("<b>&", JSONObject.fromString(o.toString()).getString("h"));
	}

	@Test
	public void malformedTextThrowsJSONException() {
		// JSONObject.fromString rejects truncated object text and array text, and
		// JSONArray.fromString rejects object text.
		for (String bad : new String[] { "{a:", "[1]" }) {
			try {
				JSONObject.fromString(bad);
				fail(bad);
			} catch (JSONException e) {
				// expected
			}
		}
		try {
			JSONArray.fromString("{}");
			fail();
		} catch (JSONException e) {
			// expected
		}
	}
}
