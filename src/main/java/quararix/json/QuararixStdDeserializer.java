package quararix.json;

import java.io.IOException;

import quararix.net.sf.json.JSONArray;
import quararix.net.sf.json.JSONObject;
import quararix.util.JSONUtil;

import smartbixlibs.com.fasterxml.jackson.core.JsonParser;
import smartbixlibs.com.fasterxml.jackson.core.JsonToken;
import smartbixlibs.com.fasterxml.jackson.databind.DeserializationContext;
import smartbixlibs.com.fasterxml.jackson.databind.DeserializationFeature;
import smartbixlibs.com.fasterxml.jackson.databind.JsonNode;
import smartbixlibs.com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import smartbixlibs.com.fasterxml.jackson.databind.node.ArrayNode;
import smartbixlibs.com.fasterxml.jackson.databind.node.JsonNodeFactory;
import smartbixlibs.com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * Base of the JSONObject and JSONArray deserializers: reads the parser's tokens into Jackson
 * ObjectNode and ArrayNode trees, which the wrappers then hold.
 * <p>
 * The reading is lenient: a repeated name keeps its last value, an embedded JSONObject, JSONArray
 * or node is taken as the node it is, and any other embedded value becomes a POJO node.
 */
public abstract class QuararixStdDeserializer<T> extends StdDeserializer<T> {
	private static final long serialVersionUID = 1L;

	protected QuararixStdDeserializer(Class<?> vc) {
		super(vc);
	}

	/**
	 * Reads an object whose START_OBJECT is the current token. The parser is left on its
	 * END_OBJECT.
	 */
	protected final ObjectNode deserializeObject(JsonParser p, DeserializationContext ctxt, JsonNodeFactory nodeFactory)
			throws IOException {
		ObjectNode node = nodeFactory.objectNode();
		readFields(p, ctxt, nodeFactory, node, p.nextToken());
		return node;
	}

	/**
	 * Reads the rest of an object when the parser is already inside it, on a FIELD_NAME.
	 */
	protected final ObjectNode deserializeObjectAtName(JsonParser p, DeserializationContext ctxt, JsonNodeFactory nodeFactory)
			throws IOException {
		ObjectNode node = nodeFactory.objectNode();
		readFields(p, ctxt, nodeFactory, node, p.currentToken());
		return node;
	}

	/**
	 * Reads an array whose START_ARRAY is the current token. The parser is left on its END_ARRAY.
	 */
	protected final ArrayNode deserializeArray(JsonParser p, DeserializationContext ctxt, JsonNodeFactory nodeFactory)
			throws IOException {
		ArrayNode node = nodeFactory.arrayNode();
		readElements(p, ctxt, nodeFactory, node);
		return node;
	}

	/**
	 * Merges an object (current token START_OBJECT or FIELD_NAME) into the given node in place: a
	 * member that is an object in both is merged deeply, a member that is an array in both gets
	 * the incoming elements appended, and any other member is replaced.
	 * 
	 * @return the given node
	 */
	protected final JsonNode updateObject(JsonParser p, DeserializationContext ctxt, ObjectNode node) throws IOException {
		JsonNodeFactory nodeFactory = ctxt.getNodeFactory();
		JsonToken t = p.currentToken();
		if (t == JsonToken.START_OBJECT) {
			t = p.nextToken();
		}
		for (; t == JsonToken.FIELD_NAME; t = p.nextToken()) {
			String name = p.getCurrentName();
			JsonToken valueToken = p.nextToken();
			JsonNode old = node.get(name);
			if (old instanceof ObjectNode && valueToken == JsonToken.START_OBJECT) {
				updateObject(p, ctxt, (ObjectNode) old);
			} else if (old instanceof ArrayNode && valueToken == JsonToken.START_ARRAY) {
				updateArray(p, ctxt, (ArrayNode) old);
			} else {
				node.set(name, readValue(p, ctxt, nodeFactory));
			}
		}
		return node;
	}

	/**
	 * Appends the elements of an array (current token START_ARRAY) to the given node.
	 * 
	 * @return the given node
	 */
	protected final JsonNode updateArray(JsonParser p, DeserializationContext ctxt, ArrayNode node) throws IOException {
		readElements(p, ctxt, ctxt.getNodeFactory(), node);
		return node;
	}

	private void readFields(JsonParser p, DeserializationContext ctxt, JsonNodeFactory nodeFactory, ObjectNode node, JsonToken t)
			throws IOException {
		for (; t == JsonToken.FIELD_NAME; t = p.nextToken()) {
			String name = p.getCurrentName();
			p.nextToken();
			// a repeated name keeps the last value
			node.set(name, readValue(p, ctxt, nodeFactory));
		}
	}

	private void readElements(JsonParser p, DeserializationContext ctxt, JsonNodeFactory nodeFactory, ArrayNode node)
			throws IOException {
		JsonToken t;
		while ((t = p.nextToken()) != JsonToken.END_ARRAY && t != null) {
			node.add(readValue(p, ctxt, nodeFactory));
		}
	}

	/**
	 * Reads the value that starts at the current token.
	 */
	private JsonNode readValue(JsonParser p, DeserializationContext ctxt, JsonNodeFactory nodeFactory) throws IOException {
		JsonToken t = p.currentToken();
		if (t == null) {
			return (JsonNode) ctxt.handleUnexpectedToken(JsonNode.class, p);
		}
		switch (t) {
		case START_OBJECT:
			return deserializeObject(p, ctxt, nodeFactory);
		case FIELD_NAME:
			return deserializeObjectAtName(p, ctxt, nodeFactory);
		case START_ARRAY:
			return deserializeArray(p, ctxt, nodeFactory);
		case VALUE_STRING:
			return nodeFactory.textNode(p.getText());
		case VALUE_NUMBER_INT:
			return readInt(p, ctxt, nodeFactory);
		case VALUE_NUMBER_FLOAT:
			return readFloat(p, ctxt, nodeFactory);
		case VALUE_TRUE:
			return nodeFactory.booleanNode(true);
		case VALUE_FALSE:
			return nodeFactory.booleanNode(false);
		case VALUE_NULL:
			return nodeFactory.nullNode();
		case VALUE_EMBEDDED_OBJECT:
			return readEmbedded(p, nodeFactory);
		default:
			return (JsonNode) ctxt.handleUnexpectedToken(JsonNode.class, p);
		}
	}

	private JsonNode readInt(JsonParser p, DeserializationContext ctxt, JsonNodeFactory nodeFactory) throws IOException {
		JsonParser.NumberType type = p.getNumberType();
		if (type == JsonParser.NumberType.BIG_INTEGER || ctxt.isEnabled(DeserializationFeature.USE_BIG_INTEGER_FOR_INTS)) {
			return nodeFactory.numberNode(p.getBigIntegerValue());
		}
		if (type == JsonParser.NumberType.INT && !ctxt.isEnabled(DeserializationFeature.USE_LONG_FOR_INTS)) {
			return nodeFactory.numberNode(p.getIntValue());
		}
		return nodeFactory.numberNode(p.getLongValue());
	}

	private JsonNode readFloat(JsonParser p, DeserializationContext ctxt, JsonNodeFactory nodeFactory) throws IOException {
		JsonParser.NumberType type = p.getNumberType();
		if (type == JsonParser.NumberType.BIG_DECIMAL) {
			return nodeFactory.numberNode(p.getDecimalValue());
		}
		if (ctxt.isEnabled(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS) && !p.isNaN()) {
			return nodeFactory.numberNode(p.getDecimalValue());
		}
		if (type == JsonParser.NumberType.FLOAT) {
			return nodeFactory.numberNode(p.getFloatValue());
		}
		return nodeFactory.numberNode(p.getDoubleValue());
	}

	private JsonNode readEmbedded(JsonParser p, JsonNodeFactory nodeFactory) throws IOException {
		Object value = p.getEmbeddedObject();
		if (value == null) {
			return nodeFactory.nullNode();
		}
		if (value instanceof JsonNode || value instanceof JSONObject || value instanceof JSONArray) {
			return JSONUtil.objectToJsonNode(value);
		}
		if (value instanceof byte[]) {
			return nodeFactory.binaryNode((byte[]) value);
		}
		return nodeFactory.pojoNode(value);
	}
}
