/*
 * Tests the QuararixObjectMapper from getInstance. A module registered on it adds its serializers,
 * and JSONFields still limits output to the listed properties. A bean with JSONObject, JSONArray,
 * Date and interface-typed properties is written out and read back, and the interface property
 * comes back as an object that implements Named. The last test checks that this object gives
 * primitive defaults for absent values and that two such objects read from the same text are not
 * equal to each other.
 */
package quararix.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

import smartbixlibs.com.fasterxml.jackson.databind.module.SimpleModule;
import smartbixlibs.com.fasterxml.jackson.databind.ser.std.ToStringSerializer;

import quararix.net.sf.json.JSONArray;
import quararix.net.sf.json.JSONObject;
import quararix.util.DateUtil;
import quararix.util.JSONFields;

public class QuararixObjectMapperTest {

	/**
	 * Only a is listed, so the value of getB must not appear in the output.
	 */
	@JSONFields(fields = { "a" })
	public static class Picked {
		public int getA() { return 1; }
		public int getB() { return 2; }
	}

	/**
	 * Has no implementation in the code, so reading JSON into it requires the mapper to build one.
	 */
	public interface Named {
		String getName();
		boolean isOpen();
		int getCount();
	}

	public static class Holder {
		private Named named;
		private JSONObject obj;
		private JSONArray arr;
		private Date when;
		public Named getNamed() { return named; }
		public void setNamed(Named named) { this.named = named; }
		public JSONObject getObj() { return obj; }
		public void setObj(JSONObject obj) { this.obj = obj; }
		public JSONArray getArr() { return arr; }
		public void setArr(JSONArray arr) { this.arr = arr; }
		public Date getWhen() { return when; }
		public void setWhen(Date when) { this.when = when; }
	}

	/**
	 * Its output comes only from toString, so "5 EUR" in quotes shows that the module's
	 * ToStringSerializer was used.
	 */
	public static class Money {
		@Override
		public String toString() { return "5 EUR"; }
	}

	private final QuararixObjectMapper mapper = QuararixObjectMapper.getInstance();

	@Test
	public void moduleSerializersJoinTheSharedMapper() throws Exception {
		mapper.registerModule(new SimpleModule().addSerializer(Money.class, ToStringSerializer.instance));
		assertEquals("\"5 EUR\"", mapper.writeValueAsString(new Money()));
		// Registering the module must not drop the JSONFields handling on the same mapper.
		assertEquals("{\"a\":1}", mapper.writeValueAsString(new Picked()));
	}

	@Test
	public void jsonFieldsKeepsOnlyListedProperties() throws Exception {
		assertEquals("{\"a\":1}", mapper.writeValueAsString(new Picked()));
	}

	@Test
	public void beanWithInterfaceJsonAndDatePropertiesRoundTrips() throws Exception {
		// The mapper must write the Date in the same text form that DateUtil parses, as the next
		// assertion checks.
		Date when = DateUtil.parse("2021-03-04 13:05:06");
		Holder h = new Holder();
		// Lenient input with unquoted keys and single quotes, which the mapper writes out as
		// standard JSON.
		h.setObj(JSONObject.fromString("{x:{y:[1,'two']}}"));
		h.setArr(JSONArray.fromString("[{z:1},[2]]"));
		h.setWhen(when);
		String text = mapper.writeValueAsString(h);
		assertTrue(text, text.contains("\"when\":\"2021-03-04 13:05:06\""));
		assertTrue(text, text.contains("\"obj\":{\"x\":{\"y\":[1,\"two\"]}}"));

		// Drops the closing brace and appends a named object that includes an extra property Named
		// lacks; reading must skip it rather than fail.
		String withNamed = text.substring(0, text.length() - 1)
				+ ",\"named\":{\"name\":\"n\",\"open\":true,\"count\":3,\"extra\":{\"deep\":[{}]}}}";
		Holder back = mapper.readValue(withNamed, Holder.class);
		assertEquals(h.getObj().toString(), back.getObj().toString());
		assertEquals(h.getArr().toString(), back.getArr().toString());
		assertEquals(when, back.getWhen());
		assertEquals("n", back.getNamed().getName());
		assertTrue(back.getNamed().isOpen());
		assertEquals(3, back.getNamed().getCount());
		// An explicit null gives a null property, not an empty implementation.
		assertNull(mapper.readValue("{\"named\":null}", Holder.class).getNamed());
	}

	@Test
	public void interfaceProxyGivesPrimitiveDefaultsAndWorksInASet() throws Exception {
		Named named = mapper.readValue("{\"named\":{\"name\":\"n\"}}", Holder.class).getNamed();
		Named other = mapper.readValue("{\"named\":{\"name\":\"n\"}}", Holder.class).getNamed();
		// count and open are absent from the JSON, so the getters return the primitive defaults 0
		// and false.
		assertEquals(0, named.getCount());
		assertFalse(named.isOpen());
		Set<Named> set = new HashSet<Named>();
		// Both adds succeed although the two objects hold the same data, so hashCode and equals
		// work on them without treating them as equal.
		assertTrue(set.add(named) && set.add(other) && set.contains(named));
		assertTrue(named.equals(named));
		assertFalse(named.equals(other));
	}
}
