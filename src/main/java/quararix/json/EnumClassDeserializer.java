/*
 * Reads a JSON value by passing its text to the target class's static valueOf(String), found by
 * reflection; the target type comes from QuararixObjectMapper on first use and is kept in the
 * instance.
 */
package quararix.json;

import java.lang.reflect.Method;

import org.apache.log4j.Logger;

import smartbixlibs.com.fasterxml.jackson.core.JsonParser;
import smartbixlibs.com.fasterxml.jackson.databind.DeserializationContext;
import smartbixlibs.com.fasterxml.jackson.databind.JavaType;
import smartbixlibs.com.fasterxml.jackson.databind.deser.std.StdDeserializer;

public class EnumClassDeserializer extends StdDeserializer<Object> {
	private JavaType javaType;

	protected EnumClassDeserializer() {
		super((Class) null);
	}

	/**
	 * With no known type the result is null; if valueOf is missing or throws, as an enum does for
	 * an unknown constant name, the error is logged and null is returned.
	 */
	public Object deserialize(JsonParser p, DeserializationContext ctxt) {
		Object enumValue = null;
		try {
			JavaType valueType = this.getJavaType();
			Class<?> valueClass = valueType == null ? null : valueType.getRawClass();
			if (valueClass != null) {
				Method m;
				m = valueClass.getMethod("valueOf", String.class);
				enumValue = m.invoke(null, p.getValueAsString());
			}
		}
		catch (Exception e) {
			Logger.getLogger(EnumClassDeserializer.class).error(e.getMessage(), e);
		}
		return enumValue;
	}

	public boolean isCachable() {
		return true;
	}

	/**
	 * A null answer is not kept, so the lookup repeats on the next call.
	 */
	private JavaType getJavaType() throws Exception {
		if (this.javaType == null) {
			this.javaType = QuararixObjectMapper.getInstance().getJavaType(this);
		}
		return this.javaType;
	}
}
