package quararix.util;

import java.lang.reflect.Type;
import java.util.Collection;

import org.apache.commons.lang.ArrayUtils;

import quararix.json.QuararixObjectMapper;
import quararix.net.sf.json.JSONArray;
import quararix.net.sf.json.JSONException;
import quararix.net.sf.json.JSONObject;

import smartbixlibs.com.fasterxml.jackson.core.JsonProcessingException;
import smartbixlibs.com.fasterxml.jackson.databind.JsonNode;
import smartbixlibs.com.fasterxml.jackson.databind.ObjectMapper;
import smartbixlibs.com.fasterxml.jackson.databind.node.ArrayNode;
import smartbixlibs.com.fasterxml.jackson.databind.node.NullNode;
import smartbixlibs.com.fasterxml.jackson.databind.node.ObjectNode;
import smartbixlibs.com.fasterxml.jackson.databind.node.POJONode;

/**
 * Conversions between Java objects, Jackson nodes and the JSONObject/JSONArray wrappers.
 */
public final class JSONUtil {
	/**
	 * The shared mapper; its parser accepts comments, unquoted names, single quotes and trailing
	 * commas.
	 */
	private static ObjectMapper mapper = QuararixObjectMapper.getInstance();

	private JSONUtil() {
	}

	/**
	 * Converts a value to a node. A JSONObject or JSONArray gives the node it holds, not a copy
	 * (a null-marker JSONObject gives JSON null); a node is returned as it is; null gives JSON
	 * null; anything else is converted by the mapper.
	 * 
	 * @throws JSONException if the mapper cannot convert the value
	 */
	public static JsonNode objectToJsonNode(Object object) {
		if (isNull(object)) {
			return NullNode.getInstance();
		}
		if (object instanceof JsonNode) {
			return (JsonNode) object;
		}
		if (object instanceof JSONObject) {
			return ((JSONObject) object).getProperties();
		}
		if (object instanceof JSONArray) {
			return ((JSONArray) object).getElements();
		}
		try {
			return mapper.valueToTree(object);
		} catch (IllegalArgumentException e) {
			throw new JSONException(e);
		}
	}

	/**
	 * Converts a node to the value the wrappers hand out: JSONObject or JSONArray sharing the
	 * node, String, Number or Boolean. A missing node and JSON null give null.
	 */
	public static Object getNodeValue(JsonNode node) {
		if (node == null || node.isNull() || node.isMissingNode()) {
			return null;
		}
		if (node.isObject()) {
			return JSONObject.fromObjectNode((ObjectNode) node);
		}
		if (node.isArray()) {
			return JSONArray.fromArrayNode((ArrayNode) node);
		}
		if (node.isTextual()) {
			return node.textValue();
		}
		if (node.isNumber()) {
			return node.numberValue();
		}
		if (node.isBoolean()) {
			return node.booleanValue();
		}
		if (node.isPojo()) {
			return ((POJONode) node).getPojo();
		}
		return node.asText();
	}

	/**
	 * The string form of a node: the text of a value node ("null" for JSON null), the JSON text
	 * of an object or array.
	 */
	public static String getNodeStringValue(JsonNode node) {
		if (node == null) {
			return null;
		}
		if (node.isContainerNode()) {
			try {
				return mapper.writeValueAsString(node);
			} catch (JsonProcessingException e) {
				throw new JSONException(e);
			}
		}
		return node.asText();
	}

	/**
	 * Parses JSON text leniently, e.g. {a:1,'b':[1,2,]}.
	 * 
	 * @throws JSONException if the text is not JSON
	 */
	public static JsonNode stringToObject(String text) {
		try {
			return mapper.readTree(text);
		} catch (JsonProcessingException e) {
			throw new JSONException(e);
		}
	}

	/**
	 * Converts a node to an instance of the given type, e.g. a bean, a Map or a typed array.
	 * 
	 * @throws JSONException if the node does not fit the type
	 */
	public static Object jsonNodeToObject(JsonNode node, Type type) {
		try {
			return mapper.convertValue(node, mapper.getTypeFactory().constructType(type));
		} catch (IllegalArgumentException e) {
			throw new JSONException(e);
		}
	}

	/**
	 * JSON has no NaN or infinite numbers.
	 * 
	 * @throws JSONException if the value is a non-finite Double or Float
	 */
	public static void testValidity(Object value) {
		if (value instanceof Double && (((Double) value).isNaN() || ((Double) value).isInfinite())
				|| value instanceof Float && (((Float) value).isNaN() || ((Float) value).isInfinite())) {
			throw new JSONException("JSON does not allow non-finite numbers.");
		}
	}

	/**
	 * True for null, a JSON null node and a null-marker JSONObject.
	 */
	public static boolean isNull(Object object) {
		return object == null || object instanceof JsonNode && ((JsonNode) object).isNull()
				|| object instanceof JSONObject && ((JSONObject) object).isNullObject();
	}

	public static String nullNodeToString() {
		return NullNode.getInstance().toString();
	}

	public static boolean isNumber(Object object) {
		return object instanceof Number;
	}

	public static boolean isBoolean(Object object) {
		return object instanceof Boolean;
	}

	/**
	 * True for a String or a Character.
	 */
	public static boolean isString(Object object) {
		return object instanceof String || object instanceof Character;
	}

	/**
	 * True for a Java array, a Collection or a JSONArray.
	 */
	public static boolean isArray(Object object) {
		return object != null && object.getClass().isArray() || object instanceof Collection || object instanceof JSONArray;
	}

	/**
	 * Types whose values are stored in JSON as they are: primitives, String, Character, Boolean
	 * and numbers (Number itself included).
	 */
	public static boolean isBasicType(Class<?> cls) {
		return cls != null && (cls.isPrimitive() || cls == String.class || cls == Character.class || cls == Boolean.class
				|| Number.class.isAssignableFrom(cls));
	}

	public static Character[] toObject(char[] array) {
		return ArrayUtils.toObject(array);
	}
}
