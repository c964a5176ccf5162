/*
 * Writes a JSONObject by converting it to a Jackson JsonNode and writing that node, so the output
 * follows the node's content rather than the class's bean properties.
 */
package quararix.json;

import java.io.IOException;

import quararix.net.sf.json.JSONObject;
import quararix.util.JSONUtil;

import smartbixlibs.com.fasterxml.jackson.core.JsonGenerator;
import smartbixlibs.com.fasterxml.jackson.databind.JsonNode;
import smartbixlibs.com.fasterxml.jackson.databind.SerializerProvider;
import smartbixlibs.com.fasterxml.jackson.databind.ser.std.StdSerializer;

public class JSONObjectSerializer extends StdSerializer<JSONObject> {

	protected JSONObjectSerializer() {
		super((Class) null);
	}

	public void serialize(JSONObject value, JsonGenerator gen, SerializerProvider provider) throws IOException {
		JsonNode node = JSONUtil.objectToJsonNode(value);
		gen.writeObject(node);
	}
}
