/*
 * Reads a JSON object into a JSONObject by building an ObjectNode with the inherited
 * QuararixStdDeserializer helpers and converting it with fromObjectNode.
 */
package quararix.json;

import java.io.IOException;

import quararix.net.sf.json.JSONObject;
import quararix.util.JSONUtil;

import smartbixlibs.com.fasterxml.jackson.core.JsonParser;
import smartbixlibs.com.fasterxml.jackson.core.JsonProcessingException;
import smartbixlibs.com.fasterxml.jackson.core.JsonToken;
import smartbixlibs.com.fasterxml.jackson.databind.DeserializationContext;
import smartbixlibs.com.fasterxml.jackson.databind.node.ObjectNode;

public class JSONObjectDeserializer extends QuararixStdDeserializer<JSONObject>
{
	protected JSONObjectDeserializer()
	{
		super((Class) null);
	}

	public JSONObject deserialize(JsonParser p, DeserializationContext ctxt) throws IOException, JsonProcessingException
	{
		// Three starting points are accepted: an object start, a field name when the parser is
		// already inside the object, and END_OBJECT, which yields an empty object. Anything else
		// goes to unexpected-token handling.
		if (p.isExpectedStartObjectToken())
		{
			return JSONObject.fromObjectNode(deserializeObject(p, ctxt, ctxt.getNodeFactory()));
		}
		if (p.hasToken(JsonToken.FIELD_NAME))
		{
			return JSONObject.fromObjectNode(deserializeObjectAtName(p, ctxt, ctxt.getNodeFactory()));
		}
		if (p.hasToken(JsonToken.END_OBJECT))
		{
			return JSONObject.fromObjectNode(ctxt.getNodeFactory().objectNode());
		}
		return (JSONObject) ctxt.handleUnexpectedToken(JSONObject.class, p);
	}

	@Override
	public JSONObject deserialize(JsonParser p, DeserializationContext ctxt, JSONObject object) throws IOException
	{
		// Unlike the plain form, a bare END_OBJECT is not accepted here; the existing object is
		// turned into a node so the input can be applied to it.
		if (p.isExpectedStartObjectToken() || p.hasToken(JsonToken.FIELD_NAME))
		{
			return JSONObject.fromObjectNode((ObjectNode) updateObject(p, ctxt, (ObjectNode) JSONUtil.objectToJsonNode(object)));
		}
		return JSONObject.fromObjectNode((ObjectNode) ctxt.handleUnexpectedToken(ObjectNode.class, p));
	}

	public boolean isCachable()
	{
		return true;
	}
}
