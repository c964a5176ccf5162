/*
 * Reads a JSON array into a JSONArray by building a Jackson ArrayNode with the inherited
 * QuararixStdDeserializer helpers and converting it with fromArrayNode.
 */
package quararix.json;

import java.io.IOException;

import quararix.net.sf.json.JSONArray;
import quararix.util.JSONUtil;

import smartbixlibs.com.fasterxml.jackson.core.JsonParser;
import smartbixlibs.com.fasterxml.jackson.core.JsonProcessingException;
import smartbixlibs.com.fasterxml.jackson.databind.DeserializationContext;
import smartbixlibs.com.fasterxml.jackson.databind.node.ArrayNode;

public class JSONArrayDeserializer extends QuararixStdDeserializer<JSONArray>
{
	protected JSONArrayDeserializer()
	{
		super((Class) null);
	}

	@Override
	public JSONArray deserialize(JsonParser p, DeserializationContext ctxt) throws IOException, JsonProcessingException
	{
		// Any other starting token goes to the context's unexpected-token handling, which normally
		// raises an error; a value it returns instead is cast to ArrayNode.
		if (p.isExpectedStartArrayToken())
		{
			return JSONArray.fromArrayNode(deserializeArray(p, ctxt, ctxt.getNodeFactory()));
		}
		return JSONArray.fromArrayNode((ArrayNode) ctxt.handleUnexpectedToken(ArrayNode.class, p));
	}

	@Override
	public JSONArray deserialize(JsonParser p, DeserializationContext ctxt, JSONArray object) throws IOException
	{
		// The existing array is first turned into a node so the incoming elements can be applied
		// to it before conversion back.
		if (p.isExpectedStartArrayToken())
		{
			return JSONArray.fromArrayNode((ArrayNode) updateArray(p, ctxt, (ArrayNode) JSONUtil.objectToJsonNode(object)));
		}
		return JSONArray.fromArrayNode((ArrayNode) ctxt.handleUnexpectedToken(ArrayNode.class, p));
	}

	public boolean isCachable()
	{
		return true;
	}
}
