/*
 * Declares two void methods, toJSONObject and fromJSONObject, each receiving a JSONObject.
 */
package quararix.redis;

import quararix.net.sf.json.JSONObject;

public interface IJSONSerialize {
	public void toJSONObject(JSONObject obj);
	
	public void fromJSONObject(JSONObject obj);
}
