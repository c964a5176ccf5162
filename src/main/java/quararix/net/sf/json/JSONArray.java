package quararix.net.sf.json;

import java.io.Writer;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;

import quararix.QuararixException;
import quararix.json.JSONArrayDeserializer;
import quararix.json.JSONArraySerializer;
import quararix.json.QuararixObjectMapper;
import quararix.util.CommonErrorCode;
import quararix.util.JSONUtil;

import smartbixlibs.com.fasterxml.jackson.core.JsonProcessingException;
import smartbixlibs.com.fasterxml.jackson.databind.JsonNode;
import smartbixlibs.com.fasterxml.jackson.databind.ObjectMapper;
import smartbixlibs.com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import smartbixlibs.com.fasterxml.jackson.databind.annotation.JsonSerialize;
import smartbixlibs.com.fasterxml.jackson.databind.node.ArrayNode;
import smartbixlibs.com.fasterxml.jackson.databind.node.ObjectNode;

@JsonSerialize(using=JSONArraySerializer.class)
@JsonDeserialize(using=JSONArrayDeserializer.class)
public class JSONArray implements IJSONArray
{
	/**
	 * One mapper shared by every instance; it creates the empty nodes and does all serialization
	 * below.
	 */
	private static ObjectMapper mapper = QuararixObjectMapper.getInstance();
	
	/**
	 * Construct a JSONArray from an array
	 */
	public static JSONArray fromArray(Object[] array) {
		return new JSONArray(Arrays.asList(array));
	}

	/**
	 * Construct a JSONArray from a Collection.
	 */
	public static JSONArray fromCollection(Collection collection) {
		return new JSONArray(collection);
	}

	/**
	 * Construct a JSONArray from a Collection, a JSONArray, a JSON text or an array.
	 * @throws JSONException If the object type is not supported.
	 */
	public static JSONArray fromObject(Object object) {
		// Checked in this order: Collection, JSONArray, JSON text, then Java arrays; null matches
		// none and reaches the final throw with "null" in the message.
		if (object instanceof java.util.Collection) {
			return fromCollection((java.util.Collection)object);
		}

		if (object instanceof JSONArray) {	
			// The result shares the node of the argument, so changes through either are seen by
			// both.
			return new JSONArray((JSONArray)object);
		}

		if (object instanceof String) {
			return fromString((String)object);
		}
		
		// object arrays and primitive arrays
		if (object != null && object.getClass().isArray()) {
			Class type = object.getClass().getComponentType();
			if (!type.isPrimitive()) {
				return fromArray((Object[])object);
			} else if (type == boolean.class) {
				return new JSONArray((boolean[])object);
			} else if (type == byte.class) {
				return new JSONArray((byte[])object);
			} else if (type == short.class) {
				return new JSONArray((short[])object);
			} else if (type == int.class) {
				return new JSONArray((int[])object);
			} else if (type == long.class) {
				return new JSONArray((long[])object);
			} else if (type == float.class) {
				return new JSONArray((float[])object);
			} else if (type == double.class) {
				return new JSONArray((double[])object);
			} else if (type == char.class) {
				return new JSONArray((char[])object);
			} else {
				throw new JSONException("Unsupported Object type: " + 
					(object == null ? null : object.getClass().toString()));
			}
		}
		
		throw new JSONException("Unsupported Object type: " + 
			(object == null ? null : object.getClass().toString()));
	}
	
	/**
	 * Convert an object to a JSON text and append it to the buffer.
	 * @throws JSONException If the object type is not supported.
	 */
	public static StringBuilder fromObjectToString(Object object, StringBuilder buff) {
		JSONArray arr = JSONArray.fromObject(object);
		return buff.append(arr.toString());
	}	

	/**
	 * Construct a JSONArray from a JSON text.
	 * @throws JSONException If the text is not a JSON array.
	 */
	public static JSONArray fromString(String string) {
		return new JSONArray(string);
	}
	
	/**
	 * Construct a JSONArray that wraps a Jackson ArrayNode.
	 * 
	 * @param node the node to wrap.
	 */
	public static JSONArray fromArrayNode(ArrayNode node) {
		return new JSONArray(node);
	}
	
	/**
	 * Convert a JSONArray to a Java Array
	 */
	public static Object toArray(JSONArray jsonArray) {
		return toArray(jsonArray, null);
	}

	/**
	 * Convert a JSONArray to a Java Array and transform elements into the passed 
	 * in class. 
	 */
	public static Object toArray(JSONArray jsonArray, Class objectClass) {
		if (jsonArray == null) {
			throw new JSONException("jsonArray is null");
		}	
		
		// The zero-length array only supplies the runtime target type, e.g. objectClass String
		// gives String[].class; with no class Object[] is used.
		Object result = Array.newInstance( objectClass == null ? Object.class : objectClass, 0 );
		
		// An empty JSONArray returns the typed empty array without calling the converter.
		if (jsonArray.length() == 0) {
			return result;	
		}
		
		return JSONUtil.jsonNodeToObject(jsonArray.getElements(), result.getClass());				
	}

	/**
	 * Convert a JSONArray to a List.
	 */
	public static List toList(JSONArray jsonArray) {
		return toList(jsonArray, null);
	}
	
	/**
	 * Convert a JSONArray to a List and transform elements into the 
	 * passed in class.
	 */
	public static List toList(JSONArray jsonArray, Class objectClass) {
		if (jsonArray == null) {
			throw new JSONException("jsonArray is null");
		}	
		
		Object array = toArray(jsonArray, objectClass);
		List result = new ArrayList();
		// Reflective access works for primitive result arrays as well; each int of an int[] is
		// boxed to Integer here.
		int len = Array.getLength(array);
		for(int i = 0; i < len; i++) {
			result.add(Array.get(array, i));
		}			
		return result;
	}

	/**
	 * This node may be shared with other JSONArray instances or with the node passed in, so
	 * mutations here are visible to them.
	 */
	private ArrayNode elements;

	public ArrayNode getElements()
	{
		return elements;
	}

	/**
	 * Construct an empty JSONArray.
	 */
	public JSONArray()
	{
		this.elements = mapper.createArrayNode();
	}
	
	/**
	 * Constructs a JSONArray from an array
	 */
	public JSONArray(boolean[] array) {
		// A null array gives an empty JSONArray, because the Collection constructor returns early
		// on null.
		this( array == null ? null : Arrays.asList(ArrayUtils.toObject(array)));
	}

	/**
	 * Constructs a JSONArray from an array
	 */
	public JSONArray(byte[] array) {
		this( array == null ? null : Arrays.asList(ArrayUtils.toObject(array)));
	}
	
	/**
	 * Constructs a JSONArray from an array
	 */
	public JSONArray(char[] array) {
		this( array == null ? null : Arrays.asList(JSONUtil.toObject(array)));
	}
	
	/**
	 * Construct a JSONArray from a Collection.
	 */
	public JSONArray(Collection collection) {
		this();
		if (collection == null) {
			return;
		}
		// Each element is converted on its own and appended in iteration order.
		for( Iterator it = collection.iterator(); it.hasNext(); ){
			Object obj = it.next();
			JsonNode node = JSONUtil.objectToJsonNode(obj);
			elements.add(node);
		}
	}
	
	/**
	 * Constructs a JSONArray from an array
	 */
	public JSONArray(double[] array) {
		this( array == null ? null : Arrays.asList(ArrayUtils.toObject(array)));
	}

	/**
	 * Constructs a JSONArray from an array
	 */
	public JSONArray(float[] array) {
		this( array == null ? null : Arrays.asList(ArrayUtils.toObject(array)));
	}

	/**
	 * Constructs a JSONArray from an array
	 */
	public JSONArray(int[] array) {
		this( array == null ? null : Arrays.asList(ArrayUtils.toObject(array)));
	}

	/**
	 * Construct a JSONArray sharing the elements of another JSONArray.
	 */
	public JSONArray(JSONArray jsonArray)
	{
		this();
		if (jsonArray == null) {
			return;
		}
		// Replaces the fresh node from this(), so no copy is made and both instances share one
		// node; a null argument leaves an empty array.
		this.elements = jsonArray.getElements();
	}
	
	/**
	 * Constructs a JSONArray from an array
	 */
	public JSONArray(long[] array) {
		this( array == null ? null : Arrays.asList(ArrayUtils.toObject(array)));
	}

	/**
	 * Constructs a JSONArray from an array
	 */
	public JSONArray(Object[] array) {
		this( array == null ? null : Arrays.asList(array));
	}

	/**
	 * Constructs a JSONArray from an array
	 */
	public JSONArray(short[] array) {
		this( array == null ? null : Arrays.asList(ArrayUtils.toObject(array)));
	}
	
	/**
	 * Construct a JSONArray from a JSON text.
	 *
	 * @param string JSON text.
	 *
	 * @throws JSONException If the text is not a JSON array.
	 */
	public JSONArray(String string)
	{
		this();
		// A null string or any JSON text that is not an array, such as "{}", throws.
		JsonNode node = string == null ? null : JSONUtil.stringToObject(string);
		if (node == null || !node.isArray()) {
			throw new JSONException("Unsupported JSON text: " + string);
		} else {
			// attach incoming node to object
			this.elements.addAll((ArrayNode)node);
		}
	}
	
	/**
	 * Construct a JSONArray from a Jackson ArrayNode.
	 *
	 * @param node the node to wrap.
	 */
	public JSONArray(ArrayNode node)
	{
		this();
		if (node == null) {
			return;
		}
		// Wraps the given node without copying; a null node leaves an empty array.
		this.elements = node;
	}

	/**
	 * Get the object value associated with an index.
	 * @param index The index must be between 0 and length() - 1.
	 * @return An object value.
	 * @throws JSONException If there is no value for the index.
	 */
	@Override
	public Object get(int index)
	{
		JsonNode node = getNode(index);
		return JSONUtil.getNodeValue(node);		
	}

	/**
	 * Get the boolean value associated with an index.
	 * The string values "true" and "false" are converted to boolean.
	 *
	 * @param index The index must be between 0 and length() - 1.
	 * @return The truth.
	 * @throws JSONException If there is no value for the index.
	 */
	@Override
	public boolean getBoolean(int index)
	{
		// The value is coerced by Jackson's asBoolean, so text "true" gives true and a value that
		// cannot be converted gives false rather than an exception.
		JsonNode o = getNode(index);
		if( o != null )
			return o.asBoolean();
		throw new JSONException("JSONArray[" + index + "] is not a Boolean.");
	}

	/**
	 * Get the double value associated with an index.
	 *
	 * @param index The index must be between 0 and length() - 1.
	 * @return The value.
	 * @throws JSONException If there is no value for the index.
	 */
	@Override
	public double getDouble(int index)
	{
		JsonNode o = getNode(index);
		if( o != null )
			return o.asDouble();
		throw new JSONException("JSONArray[" + index + "] is not a number.");
	}

	/**
	 * Get the int value associated with an index.
	 *
	 * @param index The index must be between 0 and length() - 1.
	 * @return The value.
	 * @throws JSONException If there is no value for the index.
	 */
	@Override
	public int getInt(int index)
	{
		// Coerced by asInt: a double 3.9 gives 3, and text that is not a number gives 0 rather
		// than an exception.
		JsonNode o = getNode(index);
		if( o != null )
			return o.asInt();
		throw new JSONException("JSONArray[" + index + "] is not a number.");
	}

	/**
	 * Get the JSONArray associated with an index.
	 * @param index The index must be between 0 and length() - 1.
	 * @return A JSONArray value.
	 * @throws JSONException If there is no value for the index. or if the
	 * value is not a JSONArray
	 */
	@Override
	public JSONArray getJSONArray(int index)
	{
		JsonNode o = getNode(index);
		if( o == null ) {
			return null;
		}
		if( o.isArray() )
			return fromArrayNode((ArrayNode)o);
		throw new JSONException("JSONArray[" + index + "] is not a JSONArray.");
	}

	/**
	 * Get the JSONObject associated with an index.
	 * @param index subscript
	 * @return A JSONObject value.
	 * @throws JSONException If there is no value for the index or if the
	 * value is not a JSONObject
	 */
	@Override
	public JSONObject getJSONObject(int index)
	{
		JsonNode o = getNode(index);
		if( o == null ) {
			return null;
		}

		if( o.isObject() )
			return JSONObject.fromObjectNode((ObjectNode)o);

		throw new JSONException("JSONArray[" + index + "] is not a JSONObject.");
	}

	/**
	 * Get the long value associated with an index.
	 *
	 * @param index The index must be between 0 and length() - 1.
	 * @return The value.
	 * @throws JSONException If there is no value for the index.
	 */
	@Override
	public long getLong(int index)
	{
		JsonNode o = getNode(index);
		if(o != null)
			return o.asLong();
		throw new JSONException("JSONArray[" + index + "] is not a number.");
	}

	/**
	 * Get the string associated with an index.
	 * @param index The index must be between 0 and length() - 1.
	 * @return A string value.
	 * @throws JSONException If there is no value for the index.
	 */
	@Override
	public String getString(int index)
	{
		JsonNode o = getNode(index);
		return JSONUtil.getNodeStringValue(o);
	}

	/**
	 * @return true if the array has no elements.
	 */
	@Override
	public boolean isEmpty()
	{
		return elements.isEmpty();
	}

	/**
	 * Iterate over the element values; removal goes to the underlying node.
	 */
	@Override
	public Iterator iterator()
	{
		// Each node is converted to a value only when next() is called; remove() deletes from the
		// shared node.
		return new Iterator() {
			Iterator<JsonNode> it = JSONArray.this.elements.iterator();

			@Override
			public boolean hasNext() {
				return it.hasNext();
			}

			@Override
			public Object next() {
				JsonNode node = it.next();
				return JSONUtil.getNodeValue(node);
			}

			@Override
			public void remove() {
				it.remove();
			}
		};
	}

	/**
	 * Make a string from the contents of this JSONArray. The
	 * <code>separator</code> string is inserted between each element.
	 * Warning: This method assumes that the data structure is acyclical.
	 * @param separator A string that will be inserted between the elements.
	 * @return a string.
	 * @throws JSONException If an element cannot be serialized.
	 */
	@Override
	public String join(String separator)
	{
		StringBuilder sb = joinStringBuilder( separator, new StringBuilder() );
		return sb.toString();
	}

    @Override
	public StringBuilder joinStringBuilder(String separator, StringBuilder sb) {
		// Appends into the caller's builder. Each element is written as JSON text, so strings keep
		// their quotes: ["a",1] with separator "|" gives "a"|1.
		for( int i = 0, len = length(); i < len; i += 1 ) {
			if( i > 0 ) {
				sb.append(separator);
			}
			try {
				String value = mapper.writeValueAsString( getNode(i) );
				sb.append(value);
			} catch (JsonProcessingException e) {
				throw new JSONException(e);
			}
		}
		return sb;
	}

	/**
	 * Get the number of elements in the JSONArray, included nulls.
	 *
	 * @return The length (or size).
	 */
    @Override
	public int length() {
		// JSON nulls, including padding added by put and insert, count toward the length.
		return this.elements.size();
	}

	/**
	 * Get the optional object value associated with an index.
	 * @param index The index must be between 0 and length() - 1.
	 * @return An object value, or null if there is no
	 *  object at that index.
	 */
    @Override
	public Object opt(int index) {
		JsonNode node = optNode(index);
		return JSONUtil.getNodeValue(node);
	}

	/**
	 * Get the optional boolean value associated with an index.
	 * It returns false if there is no value at that index.
	 *
	 * @param index The index must be between 0 and length() - 1.
	 * @return The truth.
	 */
    @Override
	public boolean optBoolean(int index) {
		return optBoolean(index, false);
	}

	/**
	 * Get the optional boolean value associated with an index.
	 * It returns the defaultValue if there is no value at that index.
	 *
	 * @param index The index must be between 0 and length() - 1.
	 * @param defaultValue A boolean default.
	 * @return The truth.
	 */
    @Override
	public boolean optBoolean(int index, boolean defaultValue) {
		// optNode returns null only when the index is out of range, which is the only case that
		// yields defaultValue; a JSON null element present in the array is passed to asBoolean
		// instead.
		JsonNode node = optNode(index);
		return node == null ? defaultValue : node.asBoolean();
	}

	/**
	 * Get the optional double value associated with an index.
	 * NaN is returned if there is no value for the index.
	 *
	 * @param index The index must be between 0 and length() - 1.
	 * @return The value.
	 */
    @Override
	public double optDouble(int index) {
		return optDouble(index, Double.NaN);
	}

	/**
	 * Get the optional double value associated with an index.
	 * The defaultValue is returned if there is no value for the index.
	 *
	 * @param index subscript
	 * @param defaultValue The default value.
	 * @return The value.
	 */
    @Override
	public double optDouble(int index, double defaultValue) {
		JsonNode node = optNode(index);
		// Only an out-of-range index yields defaultValue; a JSON null element goes through
		// asDouble.
		return node == null ? defaultValue : node.asDouble();
	}

	/**
	 * Get the optional int value associated with an index.
	 * Zero is returned if there is no value for the index,
	 * or if the value is not a number and cannot be converted to a number.
	 *
	 * @param index The index must be between 0 and length() - 1.
	 * @return The value.
	 */
    @Override
	public int optInt(int index) {
		return optInt(index, 0);
	}

	/**
	 * Get the optional int value associated with an index.
	 * The defaultValue is returned if there is no value for the index.
	 * @param index The index must be between 0 and length() - 1.
	 * @param defaultValue The default value.
	 * @return The value.
	 */
    @Override
	public int optInt(int index, int defaultValue) {
		JsonNode node = optNode(index);
		// Only an out-of-range index yields defaultValue; a JSON null element goes through asInt.
		return node == null ? defaultValue : node.asInt();
	}

	/**
	 * Get the optional JSONArray associated with an index.
	 * @param index subscript
	 * @return A JSONArray value, or null if the index has no value,
	 * or if the value is not a JSONArray.
	 */
    @Override
	public JSONArray optJSONArray(int index)
	{
		JsonNode node = optNode(index);
		return node != null && node.isArray() ? fromArrayNode((ArrayNode)node) : null;
	}

	/**
	 * Get the optional JSONObject associated with an index.
	 * Null is returned if the index has no value, or if the value is not
	 * a JSONObject.
	 *
	 * @param index The index must be between 0 and length() - 1.
	 * @return A JSONObject value.
	 */
    @Override
	public JSONObject optJSONObject(int index)
	{
		JsonNode node = optNode(index);
		return node != null && node.isObject() ?
			JSONObject.fromObjectNode((ObjectNode)node) : null;
	}

	/**
	 * Get the optional long value associated with an index.
	 * Zero is returned if there is no value for the index,
	 * or if the value is not a number and cannot be converted to a number.
	 *
	 * @param index The index must be between 0 and length() - 1.
	 * @return The value.
	 */
    @Override
	public long optLong(int index) {
		return optLong(index, 0);
	}

	/**
	 * Get the optional long value associated with an index.
	 * The defaultValue is returned if there is no value for the index.
	 *
	 * @param index The index must be between 0 and length() - 1.
	 * @param defaultValue The default value.
	 * @return The value.
	 */
    @Override
	public long optLong(int index, long defaultValue)
	{
		JsonNode node = optNode(index);
		// Only an out-of-range index yields defaultValue; a JSON null element goes through asLong.
		return node == null ? defaultValue : node.asLong();
	}

	/**
	 * Get the optional string value associated with an index. It returns an
	 * empty string if there is no value at that index. If the value
	 * is not a string and is not null, then it is coverted to a string.
	 *
	 * @param index The index must be between 0 and length() - 1.
	 * @return A String value.
	 */
    @Override
	public String optString(int index) {
		return optString(index, "");
	}

	/**
	 * Get the optional string associated with an index.
	 * The defaultValue is returned if there is no value or the value is null.
	 *
	 * @param index The index must be between 0 and length() - 1.
	 * @param defaultValue The default value.
	 * @return A String value.
	 */
    @Override
	public String optString(int index, String defaultValue)
	{
		JsonNode o = optNode(index);
		// Unlike the numeric and boolean opt methods, a JSON null element also yields defaultValue
		// here.
		if( o == null || o.isNull() ) {
			return defaultValue;
		}
		return JSONUtil.getNodeStringValue(o);
	}

	/**
	 * Append a boolean value. This increases the array's length by one.
	 *
	 * @param value A boolean value.
	 * @return this.
	 */
    @Override
	public JSONArray put(boolean value) {
		// Boxing is required so that the call resolves to put(int, Object) and not to an overload
		// taking a primitive.
		put(length(), value ? Boolean.TRUE : Boolean.FALSE);
		return this;
	}

	/**
	 * Put a value in the JSONArray, where the value will be a JSONArray
	 * which is produced from a Collection.
	 * @param value A Collection value.
	 * @return this.
	 */
    @Override
	public JSONArray put(Collection value) {
		put(length(), fromCollection(value));
		return this;
	}

	/**
	 * Append an double value. This increases the array's length by one.
	 *
	 * @param value A double value.
	 * @throws JSONException if the value is not finite.
	 * @return this.
	 */
    @Override
	public JSONArray put(double value) {
		put(length(), new Double(value));
		return this;
	}

	/**
	 * Append an int value. This increases the array's length by one.
	 *
	 * @param value An int value.
	 * @return this.
	 */
    @Override
	public JSONArray put(int value) {
		put(length(), new Integer(value));
		return this;
	}

	/**
	 * Put or replace a boolean value in the JSONArray. If the index is greater
	 * than the length of the JSONArray, then null elements will be added as
	 * necessary to pad it out.
	 * @param index The subscript.
	 * @param value A boolean value.
	 * @return this.
	 * @throws JSONException If the index is negative.
	 */
    @Override
	public JSONArray put(int index, boolean value) {
		// Passing the boxed Boolean selects put(int, Object); passing the primitive would call
		// this method again.
		put(index, value ? Boolean.TRUE : Boolean.FALSE);
		return this;
	}

	/**
	 * Put a value in the JSONArray, where the value will be a JSONArray
	 * which is produced from a Collection.
	 * @param index The subscript.
	 * @param value A Collection value.
	 * @return this.
	 * @throws JSONException If the index is negative or if the value is
	 * not finite.
	 */
    @Override
	public JSONArray put(int index, Collection value) {
		put(index, new JSONArray(value));
		return this;
	}

	/**
	 * Put or replace a double value. If the index is greater than the length of
	 * the JSONArray, then null elements will be added as necessary to pad
	 * it out.
	 * @param index The subscript.
	 * @param value A double value.
	 * @return this.
	 * @throws JSONException If the index is negative or if the value is
	 * not finite.
	 */
    @Override
	public JSONArray put(int index, double value) {
		// The boxed Double selects put(int, Object) instead of calling this method again.
		put(index, new Double(value));
		return this;
	}

	/**
	 * Put or replace an int value. If the index is greater than the length of
	 * the JSONArray, then null elements will be added as necessary to pad
	 * it out.
	 * @param index The subscript.
	 * @param value An int value.
	 * @return this.
	 * @throws JSONException If the index is negative.
	 */
    @Override
	public JSONArray put(int index, int value) {
		// The boxed Integer selects put(int, Object) instead of calling this method again.
		put(index, new Integer(value));
		return this;
	}

	/**
	 * Put or replace a long value. If the index is greater than the length of
	 * the JSONArray, then null elements will be added as necessary to pad
	 * it out.
	 * @param index The subscript.
	 * @param value A long value.
	 * @return this.
	 * @throws JSONException If the index is negative.
	 */
    @Override
	public JSONArray put(int index, long value) {
		// The boxed Long selects put(int, Object) instead of calling this method again.
		put(index, new Long(value));
		return this;
	}

	/**
	 * Put a value in the JSONArray, where the value will be a JSONObject
	 * which is produced from a Map.
	 * @param index The subscript.
	 * @param value The Map value.
	 * @return this.
	 * @throws JSONException If the index is negative or if the value is
	 * not finite.
	 */
    @Override
	public JSONArray put(int index, Map value) {
		put(index, new JSONObject(value));
		return this;
	}

	/**
	 * Put or replace an object value in the JSONArray. If the index is greater
	 * than the length of the JSONArray, then null elements will be added as
	 * necessary to pad it out.
	 * @param index The subscript.
	 * @param value The value to put into the array.
	 * @return this.
	 * @throws JSONException If the index is negative or if the value is
	 * not finite.
	 */
    @Override
	public JSONArray put(int index, Object value) {
		JSONUtil.testValidity(value);
		if (index < 0) {
			throw new JSONException("JSONArray[" + index + "] not found.");
		}
		// An index inside the array replaces an element; any other index pads with nulls and then
		// appends. For example, with length 2, put(4, x) adds two nulls and then appends x, which
		// gives length 5.
		if (index < length()) {	
			JsonNode node = JSONUtil.objectToJsonNode(value);
			this.elements.set(index, node);	
		} else {
			while (index != length()) {
				this.elements.addNull(); // pad with nulls up to the index
			}
			// After padding, index equals length(); put(Object) adds a placeholder there and calls
			// back into the replace branch, so the recursion ends.
			put(value);
		}
		return this;
	}

	/**
	 * Insert a value before the given index. If the index is not less than
	 * the length, null elements are added as needed and the value is appended.
	 * @throws JSONException If the index is negative or if the value is
	 * not finite.
	 */
	@Override
	public JSONArray insert(int index, Object value) {
		JSONUtil.testValidity(value);
		if (index < 0) {
			throw new JSONException("JSONArray[" + index + "] not found.");
		}
		if (index < length()) {
			JsonNode node = JSONUtil.objectToJsonNode(value);
			// Later elements shift one place right; an index at or beyond the length pads and
			// appends as put does.
			this.elements.insert(index, node);
		} else {
			while (index != length()) {
				this.elements.addNull(); // pad with nulls up to the index
			}
			put(value);
		}
		return this;
	}

	/**
	 * Append an long value. This increases the array's length by one.
	 *
	 * @param value A long value.
	 * @return this.
	 */
    @Override
	public JSONArray put(long value) {
		put(length(), new Long(value));
		return this;
	}

	/**
	 * Append a JSONObject which is produced from a Map.
	 * @param value A Map value.
	 * @return this.
	 */
    @Override
	public JSONArray put(Map value)
	{
		put(length(), new JSONObject(value));
		return this;
	}

	/**
	 * Append an object value. This increases the array's length by one.
	 * @param value An object value.
	 * @return this.
	 */
	@Override
	public JSONArray put(Object value) {
		int index = length();
		// The placeholder makes index less than length(), so put(int, Object) replaces it rather
		// than padding again.
		this.elements.addNull();
		put(index, value);
		return this;
	}

	/**
	 * Remove an index and close the hole.
	 * @param index The index of the element to be removed.
	 * @return this.
	 * @throws JSONException If the index is negative.
	 */
	@Override
	public JSONArray remove(int index)	{
		if (index < 0) {
			throw new JSONException("JSONArray[" + index + "] not found.");
		}
		// A negative index is rejected above; an index at or past the length leaves the array
		// unchanged.
		this.elements.remove(index);
		return this;
	}

	/**
	 * Remove all elements from array
	 * @return this
	 */
	@Override
	public JSONArray clear() {
		this.elements.removeAll();

		return this;
	}

	/**
	 * produce a java object array from this
	 * @return an array of generic java objects
	 */
	@Override
	public Object[] toArray() {
		return (Object[])JSONUtil.jsonNodeToObject(elements, new Object[0].getClass());
	}

	/**
	 * Make a JSONObject from a JSONArray of names and this JSONArray of values.
	 * @param names A JSONArray containing the names of the elements to be
	 * included.
	 * @return A JSONObject, or null if either array is null or empty.
	 */
	@Override
	public JSONObject toJSONObject(JSONArray names) {
		if (names == null || names.length() == 0 || length() == 0) {
			return null;
		} else {
			JSONObject jo = new JSONObject();
			// Names drive the loop: values beyond names.length() are ignored, and a name without a
			// value gets the null returned by optNode. For example, names ["a","b"] with values
			// [1] put "b" with null.
			for (int i = 0; i < names.length(); i += 1) {
				jo.put(names.getString(i), optNode(i));
			}
			return jo;
		}
	}

	/**
	 * Make a JSON text of this JSONArray. For compactness, no
	 * unnecessary whitespace is added.
	 * <p>
	 * Warning: This method assumes that the data structure is acyclical.
	 *
	 * @return a printable, displayable, transmittable
	 *  representation of the array.
	 * @throws QuararixException If the array cannot be serialized.
	 */
	@Override
	public String toString() {
		String result = null;
		try {
			result = mapper.writeValueAsString( elements );
		} catch (JsonProcessingException e) {
			// Serialization failures are wrapped in QuararixException here, whereas join reports
			// them as JSONException.
			throw new QuararixException(CommonErrorCode.UNKOWN_ERROR, e);
		}
		return result;
	}

	@Override
	public StringBuilder toStringBuilder(StringBuilder buff) {
		try {
			buff.append('[');
			// On any failure JSONException is thrown, and buff may already hold "[" and some elements.
			return joinStringBuilder( ",", buff ).append(']');
		} catch (Exception e) {
			throw new JSONException(e);
		}
	}

	@Override
	public Writer write(Writer writer) {
		try {
			mapper.writeValue( writer, this.elements );
		} catch (Exception e) {
			throw new JSONException(e);
		}
		return writer;
	}

	private JsonNode getNode(int index)
	{
		// Turns an out-of-range index into JSONException; optNode would return null instead.
		if (index < 0 || index >= length())
			throw new JSONException("JSONArray[" + index + "] not found.");
		return optNode(index);
	}

	private JsonNode optNode(int index)
	{
		// Jackson's ArrayNode.get returns null for an index outside 0..size()-1 instead of
		// throwing.
		return this.elements.get(index);
	}
}
