/*
 * Writes a value as whatever its public no-argument getName() returns, called by reflection.
 */
package quararix.json;

import java.io.IOException;
import java.lang.reflect.Method;

import org.apache.log4j.Logger;

import smartbixlibs.com.fasterxml.jackson.core.JsonGenerator;
import smartbixlibs.com.fasterxml.jackson.databind.SerializerProvider;
import smartbixlibs.com.fasterxml.jackson.databind.ser.std.StdSerializer;

public class EnumClassSerializer extends StdSerializer<Object> {

	protected EnumClassSerializer() {
		super((Class) null);
	}

	/**
	 * A null value writes null; a missing or failing getName is logged and also writes null.
	 */
	public void serialize(Object value, JsonGenerator gen, SerializerProvider provider) throws IOException {
		Object name = null;
		try {
			if (value != null) {
				Method m = value.getClass().getMethod("getName");
				name = m.invoke(value);
			}
		}
		catch (Exception e) {
			Logger.getLogger(EnumClassSerializer.class).error(e.getMessage(), e);
		}
		gen.writeObject(name);
	}
}
