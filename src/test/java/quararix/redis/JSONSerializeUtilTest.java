/*
 * Round-trips classes marked JSONSerializeObject through JSONSerializeUtil, which writes their
 * JSONSerializeField fields into a JSONObject and reads them back. The tests cover renamed keys,
 * nested objects, lists and maps of objects, concrete collection types, null elements and map
 * values, missing keys, and the IJSONSerialize hooks through which a class writes and reads keys
 * of its own.
 */
package quararix.redis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import quararix.net.sf.json.JSONObject;

public class JSONSerializeUtilTest {

	@JSONSerializeObject
	public static class Item {
		@JSONSerializeField
		private String code;
		/**
		 * Written under qty instead of the field name, which is the key the main check reads.
		 */
		@JSONSerializeField(name = "qty")
		private int count;
		public Item() {
		}
		Item(String code, int count) {
			this.code = code;
			this.count = count;
		}
	}

	@JSONSerializeObject
	public static class Order implements IJSONSerialize {
		@JSONSerializeField
		private String id;
		@JSONSerializeField
		private List<Item> items;
		@JSONSerializeField
		private Map<String, Item> byCode;
		@JSONSerializeField
		private Item main;
		@JSONSerializeField
		private Long total;
		@JSONSerializeField
		private float rate;
		@JSONSerializeField
		private String note;
		/**
		 * Not annotated; filled only by the fromJSONObject hook, from the key that the
		 * toJSONObject hook wrote.
		 */
		private transient String hooked;

		public void toJSONObject(JSONObject obj) {
			obj.put("hook", "out:" + id);
		}

		public void fromJSONObject(JSONObject obj) {
			hooked = obj.getString("hook");
		}
	}

	@JSONSerializeObject
	public static class Bag {
		@JSONSerializeField
		private int size;
		@JSONSerializeField
		private ArrayList<Item> list;
		@JSONSerializeField
		private HashMap<String, String> map;
		@JSONSerializeField
		private String last;
	}

	@Test
	public void concreteCollectionsAndNullMapValuesRoundTrip() {
		Bag b = new Bag();
		b.size = 1;
		b.list = new ArrayList<Item>(Arrays.asList(new Item("a", 1)));
		b.map = new HashMap<String, String>();
		// The null value is dropped on writing, so getString on map yields the text of an object
		// holding only j.
		b.map.put("k", null);
		b.map.put("j", "v");
		b.last = "z";
		JSONObject json = JSONSerializeUtil.toJSONObject(b);
		assertEquals("{\"j\":\"v\"}", json.getString("map"));
		assertEquals("z", json.getString("last"));

		// A null target makes fromJSONObject create the Bag, filling the declared ArrayList and
		// HashMap fields.
		Bag back = (Bag) JSONSerializeUtil.fromJSONObject(json, null, Bag.class);
		assertEquals("a", back.list.get(0).code);
		assertEquals("v", back.map.get("j"));
		assertEquals("z", back.last);
	}

	@Test
	public void missingPrimitiveKeyGivesZeroAndReadingGoesOn() {
		Bag target = new Bag();
		target.size = 5;
		// Fields are read into the given target: the absent size key sets 0 rather than keeping 5,
		// and last is still read.
		Bag back = (Bag) JSONSerializeUtil.fromJSONObject(JSONObject.fromString("{last:'z'}"), target, Bag.class);
		assertEquals(0, back.size);
		assertEquals("z", back.last);
	}

	@Test
	public void annotatedObjectWithNestedListRoundTrips() {
		Order o = new Order();
		o.id = "o1";
		// The null element is left out on writing, so items has two entries and b sits at index 1
		// after reading.
		o.items = Arrays.asList(new Item("a", 1), null, new Item("b", 2));
		o.byCode = new HashMap<String, Item>();
		o.byCode.put("a", o.items.get(0));
		o.main = o.items.get(2);
		o.total = 5L;
		o.rate = 1.5f;
		JSONObject json = JSONSerializeUtil.toJSONObject(o);
		assertEquals(2, json.getJSONArray("items").length());
		assertEquals(2, json.getJSONObject("main").getInt("qty"));
		assertEquals("out:o1", json.getString("hook"));

		// Reading reparsed text checks that the written JSON survives printing; note was never set
		// and stays null.
		Order back = (Order) JSONSerializeUtil.fromJSONObject(JSONObject.fromString(json.toString()), null, Order.class);
		assertEquals("o1", back.id);
		assertEquals(2, back.items.size());
		assertEquals("b", back.items.get(1).code);
		assertEquals(2, back.items.get(1).count);
		assertEquals(1, back.byCode.get("a").count);
		assertEquals("b", back.main.code);
		assertEquals(Long.valueOf(5), back.total);
		assertEquals(1.5f, back.rate, 0f);
		assertNull(back.note);
		assertEquals("out:o1", back.hooked);
	}
}
