/*
 * Builds a value for an interface type from a JSON object: the fields are read into a map, and a
 * dynamic proxy answers getter calls from that map. Only fields matching a property found by
 * introspecting the type at construction are kept, each decoded by the deserializer for that
 * property's type. Other fields are skipped, nested objects and arrays included. For an abstract
 * class the fields are still consumed, but null is returned because a proxy can only implement
 * interfaces.
 */
package quararix.json;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import smartbixlibs.com.fasterxml.jackson.core.JsonParser;
import smartbixlibs.com.fasterxml.jackson.core.JsonProcessingException;
import smartbixlibs.com.fasterxml.jackson.core.JsonToken;
import smartbixlibs.com.fasterxml.jackson.databind.DeserializationContext;
import smartbixlibs.com.fasterxml.jackson.databind.JavaType;
import smartbixlibs.com.fasterxml.jackson.databind.JsonDeserializer;
import smartbixlibs.com.fasterxml.jackson.databind.JsonMappingException;
import smartbixlibs.com.fasterxml.jackson.databind.ObjectMapper;
import smartbixlibs.com.fasterxml.jackson.databind.PropertyName;
import smartbixlibs.com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import smartbixlibs.com.fasterxml.jackson.databind.introspect.BasicBeanDescription;
import smartbixlibs.com.fasterxml.jackson.databind.introspect.BeanPropertyDefinition;
import smartbixlibs.com.fasterxml.jackson.databind.util.ClassUtil;

public class QuararixJacksonInterfaceDeserializer<T> extends StdDeserializer<T> {
	/**
	 * Built once per instance from the serialization config; it decides which JSON field names
	 * become map entries.
	 */
	private BasicBeanDescription desc;

	protected QuararixJacksonInterfaceDeserializer(ObjectMapper mapper, Class<T> vc) {
		super(vc);
		JavaType type = mapper.getTypeFactory().constructType(vc);
		this.desc = (BasicBeanDescription) mapper.getSerializationConfig().introspect(type);
	}

	@Override
	public T deserialize(JsonParser p, DeserializationContext ctxt) throws IOException, JsonProcessingException {
		/**
		 * 由于子类对象属性可能多于其实现的接口方法，因此将所有属性全部读取出来
		 */
		final Map<String, Object> values = this.readAllFields(p, ctxt);

		InvocationHandler h = new InvocationHandler() {

			@Override
			public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
				// getX and isX read property x; for example, getName reads "name" and isOpen reads
				// "open". isX applies only with a primitive boolean return. A missing value gives
				// null, or 0 or false for a primitive return. hashCode and equals are those of
				// Object. Any other method returns null.
				String methodName = method.getName();
				if (methodName.startsWith("get")) {
					String prop = Character.toLowerCase(methodName.charAt(3)) + (methodName.length() > 4 ? methodName.substring(4) : "");
					Object value = values.get(prop);
					Class<?> type = method.getReturnType();
					return value == null && type.isPrimitive() && type != void.class ? ClassUtil.defaultValue(type) : value;
				}
				else if (methodName.startsWith("is") && method.getReturnType() == boolean.class) {
					String prop = Character.toLowerCase(methodName.charAt(2)) + (methodName.length() > 3 ? methodName.substring(3) : "");
					// Only a stored Boolean.TRUE counts, so a missing value gives false.
					return Boolean.TRUE.equals(values.get(prop));
				}
				else if (methodName.equals("toString")) {
					// Gives the type's full name, '@', then the map's text, such as {name=box}.
					return _valueClass == null ? null : _valueClass.getName() + "@" + values.toString();
				}
				else if (methodName.equals("hashCode")) {
					return System.identityHashCode(proxy);
				}
				else if (methodName.equals("equals")) {
					return proxy == args[0];
				}
				return null;
			}

		};
		if (_valueClass != null && _valueClass.isInterface()) {
			ClassLoader classLoader = (_valueClass == null ? this.getClass() : _valueClass).getClassLoader();
			return (T) Proxy.newProxyInstance(classLoader, new Class<?>[] { _valueClass }, h);
		}
		return null;
	}

	private Map<String, Object> readAllFields(JsonParser p, DeserializationContext ctxt) throws IOException, JsonMappingException, JsonProcessingException {
		Map<String, Object> values = new HashMap<String, Object>();
		String field;
		// Loops while the next token is a field name and stops on the first other token, normally
		// END_OBJECT, leaving the parser there for the caller.
		while ((field = p.nextFieldName()) != null) {
			JsonToken token = p.nextToken();
			// Null values are skipped, so the map never holds null and a getter treats them like
			// absent fields.
			if (token == JsonToken.VALUE_NULL)
				continue;
			BeanPropertyDefinition def = desc.findProperty(new PropertyName(field));
			if (def == null) {
				// An unknown field's object or array is walked to its end so the loop resumes at
				// the next field, and what it reads is dropped; a scalar needs nothing, as
				// nextToken already consumed it.
				if (token == JsonToken.START_OBJECT) //循环读取子对象属性
				{
					readAllFields(p, ctxt);
				}
				else if (token == JsonToken.START_ARRAY) //循环读取数组属性
				{
					this.readArray(p, ctxt);
				}
				continue;
			}
			JsonDeserializer<Object> des = ctxt.findNonContextualValueDeserializer(def.getPrimaryType());
			values.put(field, des.deserialize(p, ctxt));
		}
		return values;
	}

	private void readArray(JsonParser p, DeserializationContext ctxt) throws IOException {
		JsonToken t;
		// Consumes tokens up to the matching END_ARRAY, handing nested arrays and objects to
		// recursive calls so their inner end tokens do not stop this loop early; for
		// [1,[2],{"a":3}] the inner ] and } are consumed inside the recursion.
		while ((t = p.nextToken()) != JsonToken.END_ARRAY) {
			if (t == JsonToken.START_ARRAY) {
				this.readArray(p, ctxt);
			}
			else if (t == JsonToken.START_OBJECT) {
				this.readAllFields(p, ctxt);
			}
		}
	}

	/**
	 * The instance holds only the type and its description, never per-call data, so Jackson may
	 * reuse it.
	 */
	public boolean isCachable() {
		return true;
	}
}
