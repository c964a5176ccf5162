package quararix.net.sf.json;

import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import quararix.QuararixException;
import quararix.json.JSONObjectDeserializer;
import quararix.json.JSONObjectSerializer;
import quararix.json.QuararixObjectMapper;
import quararix.util.CommonErrorCode;
import quararix.util.JSONUtil;
import quararix.util.StringUtil;

import smartbixlibs.com.fasterxml.jackson.core.JsonProcessingException;
import smartbixlibs.com.fasterxml.jackson.databind.JsonNode;
import smartbixlibs.com.fasterxml.jackson.databind.ObjectMapper;
import smartbixlibs.com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import smartbixlibs.com.fasterxml.jackson.databind.annotation.JsonSerialize;
import smartbixlibs.com.fasterxml.jackson.databind.node.ObjectNode;
import smartbixlibs.com.fasterxml.jackson.databind.node.TextNode;

/**
 * Wraps a Jackson ObjectNode. The nullObject flag marks a JSON null as distinct from an empty
 * object. Most accessors throw "null object" on such an instance, while toString prints it as
 * null.
 */
@SuppressWarnings({"deprecation", "unchecked", "rawtypes"})
@JsonSerialize(using = JSONObjectSerializer.class)
@JsonDeserialize(using = JSONObjectDeserializer.class)
public class JSONObject implements IJSONObject {
	// One shared mapper creates every node and does every serialization, so all instances share
	// its configuration.
	private static ObjectMapper mapper = QuararixObjectMapper.getInstance();
	
	/**
	 * Converts a compatible object (JavaBean, Map, JSON string) to a JSONObject.
	 */
	public static JSONObject fromBean(Object bean) {
		return fromObject(bean);
	}
	
	public static StringBuilder fromBeanToString(Object bean, StringBuilder buff){
		// A null bean appends the null text. Otherwise the shared mapper serializes the bean, and
		// a serialization failure is wrapped in JSONException.
		if (bean == null || JSONUtil.isNull(bean))
			return buff.append(JSONUtil.nullNodeToString());
		try{
			String value = mapper.writeValueAsString(bean);
	        buff.append(value);
			return buff;
		}catch(JsonProcessingException e){
			throw new JSONException(e);
		}
	}
	
	public static JSONObject fromMap(Map map) {
		return new JSONObject(map);
	}
	
	public static JSONObject fromObject(Object object) {
		// null object
		if (object == null || JSONUtil.isNull(object)) return new JSONObject(true);
		
		// <br> 自定义的json对象
		if (object instanceof JSONObject) return new JSONObject((JSONObject)object);
		
		if (object instanceof Map) {
			return fromMap((Map)object);
		}else if (JSONUtil.isNumber(object) || JSONUtil.isBoolean(object) || object instanceof Character || object.getClass() == Character.TYPE){
			return new JSONObject();
		}else if (JSONUtil.isArray(object)) {
			throw new JSONException("'bean' is an array. Use JSONArray instead");
		}

		if(object instanceof String){
			// A String is parsed first. If it does not parse to a JSON object, the exception below
			// is thrown. For example, "[1]" and "3" both fail.
			object = JSONUtil.stringToObject((String)object);
		}
		JsonNode node = JSONUtil.objectToJsonNode(object);
		
		if(node != null && node.isObject()) return new JSONObject((ObjectNode)node);
		
		throw new JSONException("The object is not a legal object type or corresponding string.");
	}
	
	public static JSONObject fromString(String string) {
		// The text "null" in any letter case gives a null marker. For example, "NULL" counts.
		if (string == null || "null".compareToIgnoreCase(string) == 0) return new JSONObject(true);
		return fromObject(string);
	}
	
	public static JSONObject fromObjectNode(ObjectNode node) {
		return new JSONObject(node);
	}
	
	public static Object toBean(JSONObject jsonObject, Class beanClass) {
		return toBean(jsonObject, beanClass, null);
	}
	
	public static Object toBean(JSONObject jsonObject, Class beanClass, Type genericType) {
		// A null-marker or null input gives null. When genericType is absent it falls back to
		// beanClass, then to Object.
		if (JSONUtil.isNull(jsonObject)) return null;
		
		if (genericType == null){
			if(beanClass == null)
				genericType = Object.class;
			else
				genericType = beanClass;
		}
		return JSONUtil.jsonNodeToObject(jsonObject.getProperties(), genericType);
	}
	

	// When true, properties is always an empty node, because every constructor that sets the flag
	// creates a fresh one.
	private boolean nullObject = false;
	
	/**
	 * 保存JSONObject的值
	 */
	private ObjectNode properties;

	public ObjectNode getProperties() {
		return properties;
	}

	public JSONObject() {
		this.properties = mapper.createObjectNode();
	}

	/**
	 * Constructs an empty instance that is a null object if isNull is true.
	 */
	public JSONObject(boolean isNull) {
		this();
		this.nullObject = isNull;
	}
	
	/**
	 * Constructs a new instance holding a deep copy of the source's members.
	 */
	public JSONObject(JSONObject source) {
		// Only the members are deep-copied, not the null marker, so copying a null-marker instance
		// gives an empty, non-null object. Later edits to either object never reach the other.
		this(source == null ? null : source.getProperties()
				.deepCopy());
	}
	
	/**
	 * Constructs a new instance containing those members of the source with
	 * the specified names.
	 */
	public JSONObject(JSONObject source, String[] names) {
		this();
		if (source == null || names == null)
			throw new JSONException("parameter is null.");
		for (int i = 0; i < names.length; i++) {
			// optNode yields null for a missing name, and putOpt skips null values, so missing
			// names are left out. A null-marker source throws "null object".
			putOpt(names[i], source.optNode(names[i]));
		}
	}
	
	public JSONObject(Map map) {
		this();
		if (map == null) {
			nullObject = true;
			return;
		}
		
		Iterator entries = map.entrySet().iterator();
		while (entries.hasNext()) {
			Map.Entry entry = (Map.Entry) entries.next();
			Object keyObject = entry.getKey();
			String key = null;
			// A null key is never accepted: put rejects it with "null key." whatever the value is.
			if(null == keyObject)
				key = null;
			else if(keyObject instanceof String)
				key = (String) keyObject;
			else if(keyObject instanceof Number)
				key = keyObject.toString();
			else
				key = JSONObject.fromBean(keyObject).toString();
			Object value = entry.getValue();
			if (JSONUtil.isArray(value)) {
				put(key, JSONArray.fromObject(value));
			} else if(value instanceof JSONArray) {
				put(key, value);
			}else if(JSONUtil.isString(value)) {
				put(key, value);
			}else if(JSONUtil.isNumber(value) || JSONUtil.isBoolean(value)){
				put(key, value);
			}else if(null != value && value.getClass().isEnum()){
				//非空时判断是否为枚举类型
				put(key,((Enum)value).name());
			}else {
				put(key, JSONObject.fromObject(value));
			}
		}
	}
	
	/**
	 * Construct a JSONObject from a subset of another object converted to a
	 * JSONObject. An array of strings is used to identify the keys that should
	 * be copied. Missing keys are ignored.
	 * 
	 * @param object
	 *            An object convertible to a JSONObject.
	 * @param names
	 *            An array of strings.
	 * @exception JSONException
	 *                If a parameter is null.
	 */
	public JSONObject(Object object, String[] names) {
		// The object is converted first, so anything fromObject rejects fails here before any
		// names are read.
		this(JSONObject.fromObject(object), names);
	}	
	
	public JSONObject(String string) {
		// This goes through the copy constructor, so the parsed result is deep-copied. The string
		// "null" therefore gives an empty, non-null object.
		this(fromString(string));
	}
	
	public JSONObject(ObjectNode node) {
		if (node == null || node.isNull()) {
			this.properties = mapper.createObjectNode();
			nullObject = true;
		}else {
			// The node is kept by reference, not copied, so changes made through this object and
			// through the caller's node affect each other. The same holds for fromObjectNode and
			// getProperties.
			this.properties = node;
		}
	}

	/**
	 * Accumulate values under a key. It is similar to the put method except
	 * that if there is already an object stored under the key then a JSONArray
	 * is stored under the key to hold all of the accumulated values. If there
	 * is already a JSONArray, then the new value is appended to it. In
	 * contrast, the put method replaces the previous value.
	 * 
	 * If only one value is accumulated that is not a JSONArray, then the result
	 * will be the same as using put. But if multiple values are accumulated,
	 * then the result will be like append.
	 * 
	 * @param key
	 *            A key string.
	 * @param value
	 *            An object to be accumulated under the key.
	 * @return this.
	 * @throws JSONException
	 *             If the value is an invalid number or if the key is null.
	 */
	public JSONObject accumulate(String key, Object value) {

		// This explicit check gives a clearer message than the "null object" error that opt would
		// raise.
		if (isNullObject()) throw new JSONException("Can't accumulate on null object");

		JSONUtil.testValidity(value);
		Object current = opt(key);
		if (current == null) {
			put(key, value);
		} else if (current instanceof JSONArray) {
			((JSONArray) current).put(value);
		} else {
			// A second value turns a single stored value into a two-element array. Storing 1 and
			// then accumulating 2 gives [1,2].
			put(key, new JSONArray().put(current).put(value));
		}
		return this;
	}

	/**
	 * Append values to the array under a key. If the key does not exist in the
	 * JSONObject, then the key is put in the JSONObject with its value being a
	 * JSONArray containing the value parameter. If the key was already
	 * associated with a JSONArray, then the value parameter is appended to it.
	 * 
	 * @param key
	 *            A key string.
	 * @param value
	 *            An object to be accumulated under the key.
	 * @return this.
	 * @throws JSONException
	 *             If the key is null or if the current value associated with
	 *             the key is not a JSONArray.
	 */
	public JSONObject append(String key, Object value) {

		if (isNullObject()) throw new JSONException("Can't append on null object");

		JSONUtil.testValidity(value);
		Object current = opt(key);
		if (current == null) {
			put(key, new JSONArray().put(value));
		} else if (current instanceof JSONArray) {
			((JSONArray) current).put(value);
		} else {
			// append never wraps an existing non-array value; it rejects it.
			throw new JSONException("JSONObject[" + key
					+ "] is not a JSONArray.");
		}
		return this;
	}
	
	/**
	 * Get the value object associated with a key.
	 * 
	 * @param key
	 *            A key string.
	 * @return The object associated with the key.
	 * @throws JSONException
	 *             if the key is not found.
	 */
	public Object get(String key) {
		JsonNode node = getNode(key);
		return JSONUtil.getNodeValue(node);
	}
	
	/**
	 * Get the boolean value associated with a key.
	 * 
	 * @param key
	 *            A key string.
	 * @return The truth.
	 * @throws JSONException
	 *             if the key is not found.
	 */
	public boolean getBoolean(String key) {
		JsonNode node = getNode(key);
		if(null != node){
			return node.asBoolean();
		}
		throw new JSONException("JSONObject[" + StringUtil.quote(key, new StringBuilder()).toString()
				+ "] is not a Boolean.");
	}

	/**
	 * Get the double value associated with a key.
	 * 
	 * @param key
	 *            A key string.
	 * @return The numeric value.
	 * @throws JSONException
	 *             if the key is not found.
	 */
	public double getDouble(String key) {
		JsonNode node = getNode(key);
		if(null != node){
			return node.asDouble();
		}
		throw new JSONException("JSONObject[" + StringUtil.quote(key, new StringBuilder()).toString()
				+ "] is not a number.");
	}

	/**
	 * Get the int value associated with a key.
	 * 
	 * @param key
	 *            A key string.
	 * @return The integer value.
	 * @throws JSONException
	 *             if the key is not found.
	 */
	public int getInt(String key) {
		JsonNode node = getNode(key);
		if(null != node){
			// Jackson's asInt does not throw on a type mismatch. Non-numeric text gives 0, "12"
			// gives 12, 3.9 gives 3, and a JSON null gives 0. Only a missing key or null key
			// raises an exception here.
			return node.asInt();
		}
		throw new JSONException("JSONObject[" + StringUtil.quote(key, new StringBuilder()).toString()
				+ "] is not a number.");
	}
	
	/**
	 * Get the JSONArray value associated with a key.
	 * 
	 * @param key
	 *            A key string.
	 * @return A JSONArray which is the value.
	 * @throws JSONException
	 *             if the key is not found or if the value is not a JSONArray.
	 */
	public JSONArray getJSONArray(String key) {
		verifyIsNull();
		Object o = get(key);
		if (o instanceof JSONArray) {
			return (JSONArray) o;
		}

		throw new JSONException("JSONObject[" + StringUtil.quote(key, new StringBuilder()).toString()
				+ "] is not a JSONArray.");
	}	
	
	/**
	 * Get the JSONObject value associated with a key.
	 * 
	 * @param key
	 *            A key string.
	 * @return A JSONObject which is the value.
	 * @throws JSONException
	 *             if the key is not found or if the value is not a JSONObject.
	 */
	public JSONObject getJSONObject(String key) {
		verifyIsNull();
		Object object = get(key);
		// A null value gives a null-marker JSONObject rather than null, unlike optJSONObject,
		// which returns null for anything that is not a JSONObject.
		if(null == object) return new JSONObject(true);
		if (object instanceof JSONObject) {
			return (JSONObject) object;
		}
		// Any other value goes through fromObject. A number or boolean becomes an empty object,
		// and an array throws.
		return JSONObject.fromObject(object);
	}
	
	/**
	 * Get the long value associated with a key.
	 * 
	 * @param key
	 *            A key string.
	 * @return The long value.
	 * @throws JSONException
	 *             if the key is not found.
	 */
	public long getLong(String key) {
		JsonNode node = getNode(key);
		if(null != node){
			return node.asLong();
		}
		throw new JSONException("JSONObject[" + StringUtil.quote(key, new StringBuilder()).toString()
				+ "] is not a number.");
	}
	
	/**
	 * Get the string associated with a key.
	 * 
	 * @param key
	 *            A key string.
	 * @return A string which is the value.
	 * @throws JSONException
	 *             if the key is not found.
	 */
	public String getString(String key) {
		JsonNode node = getNode(key);
		return JSONUtil.getNodeStringValue(node);
	}

	/**
	 * Determine if the JSONObject contains a specific key.
	 * 
	 * @param key
	 *            A key string.
	 * @return true if the key exists in the JSONObject.
	 */
	public boolean has(String key) {
		verifyIsNull();
		return this.properties.has(key);
	}

	/**
	 * Determine if the JSONObject is empty.
	 * 
	 * @return true if the JSONObject is empty, otherwise false.
	 */
	public boolean isEmpty() {
		// This does not check the null marker. A null-marker instance always holds an empty node,
		// so it reports true instead of throwing.
		return this.properties.isEmpty();
	}
	
	public boolean isNullObject() {
		return nullObject;
	}

	/**
	 * Get an enumeration of the keys of the JSONObject.
	 * 
	 * @return An iterator of the keys.
	 */
	public Iterator keys() {
		verifyIsNull();
		return this.properties.fieldNames();
	}

	
	/**
	 * Get the number of keys stored in the JSONObject.
	 * 
	 * @return The number of keys in the JSONObject.
	 */
	public int length() {
		verifyIsNull();
		return this.properties.size();
	}
	
	/**
	 * Produce a JSONArray containing the names of the elements of this
	 * JSONObject.
	 * 
	 */
	public JSONArray names() {
		verifyIsNull();

		JSONArray array = new JSONArray();
		Iterator keys = this.keys();
		while (keys.hasNext()) {
			array.put(keys.next());
		}
		// Returns null, not an empty array, when there are no keys.
		return array.length() == 0 ? null : array;
	}
		
	/**
	 * Get an optional value associated with a key.
	 * 
	 * @param key
	 *            A key string.
	 * @return An object which is the value, or null if there is no value.
	 */
	public Object opt(String key) {
		JsonNode node = optNode(key);
		return JSONUtil.getNodeValue(node);
	}
	
	/**
	 * Get an optional boolean associated with a key. It returns false if there
	 * is no such key, or if the value is not Boolean.TRUE or the String "true".
	 * 
	 * @param key
	 *            A key string.
	 * @return The truth.
	 */
	public boolean optBoolean(String key) {
		return optBoolean(key, false);
	}

	/**
	 * Get an optional boolean associated with a key. It returns the
	 * defaultValue if there is no such key.
	 * 
	 * @param key
	 *            A key string.
	 * @param defaultValue
	 *            The default.
	 * @return The truth.
	 */
	public boolean optBoolean(String key, boolean defaultValue) {
		// The null-object check sits outside the try, so a null-marker instance throws instead of
		// quietly returning the default.
		verifyIsNull();
		try {
			return getBoolean(key);
		} catch (Exception e) {
			return defaultValue;
		}
	}

	/**
	 * Get an optional double associated with a key, or NaN if there is no such
	 * key. If the value is a string, an attempt will be made to evaluate it as
	 * a number.
	 * 
	 * @param key
	 *            A string which is the key.
	 * @return An object which is the value.
	 */
	public double optDouble(String key) {
		return optDouble(key, Double.NaN);
	}

	/**
	 * Get an optional double associated with a key, or the defaultValue if
	 * there is no such key. If the value is a string, an attempt will be made
	 * to evaluate it as a number.
	 * 
	 * @param key
	 *            A key string.
	 * @param defaultValue
	 *            The default.
	 * @return An object which is the value.
	 */
	public double optDouble(String key, double defaultValue) {
		verifyIsNull();
		try {
			return getDouble(key);
		} catch (Exception e) {
			return defaultValue;
		}
	}

	/**
	 * Get an optional int value associated with a key, or zero if there is no
	 * such key or if the value is not a number. If the value is a string, an
	 * attempt will be made to evaluate it as a number.
	 * 
	 * @param key
	 *            A key string.
	 * @return An object which is the value.
	 */
	public int optInt(String key) {
		return optInt(key, 0);
	}

	/**
	 * Get an optional int value associated with a key, or the default if there
	 * is no such key. If the value is a string, an attempt will be made to
	 * evaluate it as a number.
	 * 
	 * @param key
	 *            A key string.
	 * @param defaultValue
	 *            The default.
	 * @return An object which is the value.
	 */
	public int optInt(String key, int defaultValue) {
		verifyIsNull();
		try {
			// Because getInt only fails on a missing or null key, a present but non-numeric value
			// returns 0, not defaultValue. The same applies to the other opt number and boolean
			// methods.
			return getInt(key);
		} catch (Exception e) {
			return defaultValue;
		}
	}
	
	/**
	 * Get an optional JSONArray associated with a key. It returns null if there
	 * is no such key, or if its value is not a JSONArray.
	 * 
	 * @param key
	 *            A key string.
	 * @return A JSONArray which is the value.
	 */
	public JSONArray optJSONArray(String key) {
		verifyIsNull();
		Object o = opt(key);
		return o instanceof JSONArray ? (JSONArray) o : null;
	}	
	
	/**
	 * Get an optional JSONObject associated with a key. It returns null if
	 * there is no such key, or if its value is not a JSONObject.
	 * 
	 * @param key
	 *            A key string.
	 * @return A JSONObject which is the value.
	 */
	public JSONObject optJSONObject(String key) {
		verifyIsNull();
		Object object = opt(key);
		return object instanceof JSONObject ? (JSONObject) object : null;
	}

	/**
	 * Get an optional long value associated with a key, or zero if there is no
	 * such key or if the value is not a number. If the value is a string, an
	 * attempt will be made to evaluate it as a number.
	 * 
	 * @param key
	 *            A key string.
	 * @return An object which is the value.
	 */
	public long optLong(String key) {
		return optLong(key, 0);
	}
	
	/**
	 * Get an optional long value associated with a key, or the default if there
	 * is no such key. If the value is a string, an attempt will be made to
	 * evaluate it as a number.
	 * 
	 * @param key
	 *            A key string.
	 * @param defaultValue
	 *            The default.
	 * @return An object which is the value.
	 */
	public long optLong(String key, long defaultValue) {
		verifyIsNull();
		try {
			return getLong(key);
		} catch (Exception e) {
			return defaultValue;
		}
	}
	
	/**
	 * Get an optional string associated with a key. It returns an empty string
	 * if there is no such key. If the value is not a string and is not null,
	 * then it is converted to a string.
	 * 
	 * @param key
	 *            A key string.
	 * @return A string which is the value.
	 */
	public String optString(String key) {
		return optString(key, "");
	}

	/**
	 * Get an optional string associated with a key. It returns the defaultValue
	 * if there is no such key.
	 * 
	 * @param key
	 *            A key string.
	 * @param defaultValue
	 *            The default.
	 * @return A string which is the value.
	 */
	public String optString(String key, String defaultValue) {
		JsonNode node = optNode(key);
		// A missing key or a JSON null both yield defaultValue. Any other node is returned in
		// string form.
		return node == null || node.isNull() ? defaultValue : JSONUtil.getNodeStringValue(node);
	}

	/**
	 * Put a key/boolean pair in the JSONObject.
	 * 
	 * @param key
	 *            A key string.
	 * @param value
	 *            A boolean which is the value.
	 * @return this.
	 */
	public JSONObject put(String key, boolean value) {
		put(key, value ? Boolean.TRUE : Boolean.FALSE);
		return this;
	}
	
	/**
	 * Put a key/value pair in the JSONObject, where the value will be a
	 * JSONArray which is produced from a Collection.
	 * 
	 * @param key
	 *            A key string.
	 * @param value
	 *            A Collection value.
	 * @return this.
	 */
	public JSONObject put(String key, Collection value) {
		put(key, new JSONArray(value));
		return this;
	}

	
	/**
	 * Put a key/double pair in the JSONObject.
	 * 
	 * @param key
	 *            A key string.
	 * @param value
	 *            A double which is the value.
	 * @return this.
	 */
	public JSONObject put(String key, double value) {
		put(key, new Double(value));
		return this;
	}
	
	public JSONObject put(String key, int value) {
		put(key, new Integer(value));
		return this;
	}

	/**
	 * Put a key/long pair in the JSONObject.
	 * 
	 * @param key
	 *            A key string.
	 * @param value
	 *            A long which is the value.
	 * @return this.
	 */
	public JSONObject put(String key, long value) {
		put(key, new Long(value));
		return this;
	}
	
	/**
	 * Put a key/value pair in the JSONObject, where the value will be a
	 * JSONObject which is produced from a Map.
	 * 
	 * @param key
	 *            A key string.
	 * @param value
	 *            A Map value.
	 * @return this.
	 */
	public JSONObject put(String key, Map value) {
		// A null Map gives a null-marker JSONObject, which is a non-null value, so the key is set
		// rather than removed.
		put(key, new JSONObject(value));
		return this;
	}
	
	/**
	 * Put a key/value pair in the JSONObject. If the value is null, then the
	 * key will be removed from the JSONObject if it is present.
	 * 
	 * @param key
	 *            A key string.
	 * @param value
	 *            An object which is the value.
	 * @return this.
	 * @throws JSONException
	 *             If the key is null.
	 */
	public JSONObject put(String key, Object value) {
		
		// A String value is wrapped as a Jackson text node before conversion, so it is stored as
		// plain JSON text. This is done before the null-object and null-key checks.
		if (null != value && (value instanceof String)){
			value = new TextNode((String)value);
		}
		
		verifyIsNull();
		if (key == null) {
			throw new JSONException("null key.");
		}
		
		if (value != null) {
			JsonNode node = JSONUtil.objectToJsonNode(value);
			this.properties.set(key, node);
		} else {
			// A null value removes the key rather than storing JSON null.
			this.remove(key);
		}
		return this;
	}
	
	/**
	 * Put a key/value pair in the JSONObject, but only if the key and the value
	 * are both non-null.
	 * 
	 * @param key
	 *            A key string.
	 * @param value
	 *            An object which is the value.
	 * @return this.
	 */
	public JSONObject putOpt(String key, Object value) {
		verifyIsNull();
		// Unlike put, a null value leaves any existing entry untouched instead of removing it.
		if (key != null && value != null) {
			this.put(key, value);
		}
		return this;
	}

	/**
	 * Remove a name and its value, if present.
	 * 
	 * @param key
	 *            The name to be removed.
	 * @return The value that was associated with the name, or null if there was
	 *         no value.
	 */
	public Object remove(String key) {
		verifyIsNull();
		if (key == null) {
			throw new JSONException("null key.");
		}
		// ObjectNode.remove returns null for an absent key, so the previous value, or null, is
		// returned after conversion.
		return JSONUtil.getNodeValue(this.properties.remove(key));
	}
	
	/**
	 * Produce a JSONArray containing the values of the members of this
	 * JSONObject.
	 * 
	 * @param names
	 *            A JSONArray containing a list of key strings. This determines
	 *            the sequence of the values in the result.
	 * @return A JSONArray of values, or null if names is null or empty.
	 */
	public JSONArray toJSONArray(JSONArray names) {
		verifyIsNull();
		if (names == null || names.length() == 0) {
			return null;
		}
		JSONArray array = new JSONArray();
		for (int i = 0; i < names.length(); i++) {
			array.put(this.optNode(names.getString(i)));
		}
		return array;
	}
	
	/**
	 * Make an JSON external form string of this JSONObject. For compactness, no
	 * unnecessary whitespace is added.
	 */
	public String toString() {
		// A null-marker instance prints as JSON null instead of {}.
		if (isNullObject()) return JSONUtil.nullNodeToString();
		try {
			return mapper.writeValueAsString(this.properties);
		} catch (JsonProcessingException e) {
			throw new QuararixException(CommonErrorCode.UNKOWN_ERROR, e);
		}
	}

	public StringBuilder toStringBuilder(StringBuilder sb) {
		return sb.append(this.toString());
	}
	
	/**
	 * Write the contents of the JSONObject as JSON text to a writer. For
	 * compactness, no whitespace is added.
	 * 
	 * @param writer
	 *            The target writer.
	 * @return The writer.
	 * @throws JSONException
	 *             If writing fails.
	 */
	public Writer write(Writer writer) {
		try {
			// The whole text is built in memory before anything is written.
			writer.write(this.toString());
			return writer;
		} catch (IOException e) {
			throw new JSONException(e);
		}
	}
	
	/**
	 * Get the properties value associated with a key.
	 * 
	 * @param key
	 *            A key string.
	 * @return The object associated with the key.
	 * @throws JSONException
	 *             If there is no such key.
	 */
	private JsonNode getNode(String key) {
		verifyIsNull();
		if (key == null) {
			throw new JSONException("key is null.");
		}
		// has() is true for a key whose value is JSON null, so such keys pass this check and the
		// null node is returned.
		if (!this.properties.has(key)) {
			throw new JSONException("JSONObject[" + StringUtil.quote(key, new StringBuilder()).toString()
					+ "] not found.");
		}
		return optNode(key);
	}
	
	private JsonNode optNode(String key) {
		verifyIsNull();
		return null == key ? null : this.properties.get(key);
	}
	
	// Every accessor that must not run on a null-marker instance calls this first.
	private void verifyIsNull() {
		if (isNullObject()) {
			throw new JSONException("null object");
		}
	}

}
