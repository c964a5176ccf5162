/*
 * Accumulates a configuration object from JSON-like text fragments: each fragment is minified with
 * JSMin, cut down to its outermost braces, parsed and merged over what is already held, with
 * arrays under "actions" ordered and combined by ActionComparator. getConfig emits the result as a
 * JavaScript statement assigning it to Configuration, and format renders any JSON value as
 * tab-indented text.
 */
package quararix.loader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Comparator;
import java.util.Iterator;

import org.apache.log4j.Logger;
import org.inconspicuous.jsmin.JSMin;

import quararix.QuararixException;
import quararix.net.sf.json.JSONArray;
import quararix.net.sf.json.JSONObject;
import quararix.util.CommonErrorCode;

public class ConfigurationBuilder {

	/**
	 * Replaced, not updated, on each merge, since mergeObject returns a new object.
	 */
	private JSONObject config = new JSONObject();
	private JSONMergeTool mergeTool = new JSONMergeTool();
	
	public static final String EOL = "\r\n";
	
	public ConfigurationBuilder() {
		// Only arrays directly under an "actions" key use this comparator; other arrays are
		// concatenated.
		mergeTool.registerComparator("actions", new ActionComparator());
	}
	
	public void addSubConfig(String sub) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// JSMin strips comments and surplus whitespace before parsing; any failure is rethrown as
		// a QuararixException.
		try {
			(new JSMin(new ByteArrayInputStream(sub.getBytes()), baos)).jsmin();
		} catch (Exception e) {
			throw new QuararixException(CommonErrorCode.UNKOWN_ERROR, e);
		}
		sub = baos.toString();
		// Keeps from the first '{' to the last '}', dropping surrounding text such as a variable
		// assignment; text with no braces makes substring throw.
		sub = sub.substring(sub.indexOf('{'), sub.lastIndexOf('}') + 1);
		addSubConfigIntern(JSONObject.fromObject(sub));
	}
	
	public void addSubConfigIntern(JSONObject sub) {
		// The new fragment is the "from" side, so its plain values win: config {a:1} merged with
		// sub {a:2} gives {a:2}.
		config = mergeTool.mergeObject(sub, config);
	}
	
	public String getConfig() {
		String Configuration = "var Configuration = " + config.toString() + ";";
		StringBuffer sb = new StringBuffer();
		format(config, sb, 0);
		return Configuration; 
	}
	
	/**
	 * Returns 0 when the ids match (merge), -1 when the new action's before names the existing one
	 * (insert ahead), 1 when the existing one's before names the new one (insert after), and 2
	 * otherwise (keep scanning). An action without id gets its className as id, written into the
	 * object itself.
	 */
	static class ActionComparator implements Comparator {
		public int compare(Object o1, Object o2) {
			JSONObject fromObject = (JSONObject)o1;
			if (!fromObject.has("id"))
			{
				String className = fromObject.getString("className");
				fromObject.accumulate("id", className);
			}
			JSONObject toObject = (JSONObject)o2;
			if (!toObject.has("id"))
			{
				String className = toObject.getString("className");
				toObject.accumulate("id", className);
			}
			if (toObject.getString("id").equals(fromObject.getString("id")))
				return 0;
			else if (fromObject.has("before") && toObject.getString("id").equals(fromObject.getString("before")))
				return -1;
			else if (toObject.has("before") && fromObject.getString("id").equals(toObject.getString("before")))
				return 1;
			else
				return 2;
		}
	}
	
	/**
	 * Each level indents one more tab and lines end with CRLF: {"a":[1]} at depth 0 becomes {,
	 * then tab "a": [, then two tabs 1, then tab ], then }. Strings are quoted with their content
	 * as is.
	 */
	public static void format(Object object, StringBuffer sb, int depth) {
		String indent = "";
		for (int i = 0; i < depth; i++) {
			indent += "\t";
		}
		if (object instanceof JSONObject) {
			JSONObject jsonObject = (JSONObject)object;
			if (jsonObject.isNullObject()) {
				sb.append("null");
			} else {
				sb.append("{" + EOL);
				Iterator<String> iter = jsonObject.keys();
				while (iter.hasNext()) {
					String key = iter.next();
					sb.append(indent + "\t\"" + key + "\": ");
					format(jsonObject.get(key), sb, depth + 1);
					if (iter.hasNext()) {
						sb.append(",");
					}
					sb.append(EOL);
				}
				sb.append(indent + "}");
			}
		} else if (object instanceof JSONArray) {
			JSONArray jsonArray = (JSONArray)object;
			sb.append("[" + EOL);
			for (int i = 0; i < jsonArray.length(); i ++) {
				Object item = jsonArray.get(i);
				sb.append(indent + "\t");
				format(item, sb, depth + 1);
				if (i != jsonArray.length() - 1) {
					sb.append(",");
				}
				sb.append(EOL);
			}
			sb.append(indent + "]");
		} else if (object instanceof String) {
			sb.append("\"" + object + "\"");
		} else {
			sb.append(object);
		}
	}
	
	public void doPatch(String patch) {
		String keyPatches = "patches";
		patch = patch.substring(patch.indexOf('{'), patch.lastIndexOf('}') + 1);
		JSONObject patchObject = JSONObject.fromObject(patch);
		JSONArray patches = null;
		if (patchObject.has(keyPatches)) {
		}
		// The whole patch object, including any "patches" entry, is merged into the config like a
		// normal fragment.
		addSubConfigIntern(patchObject);
		if (patches != null) {
			doPatchIntern(patches);
		}
	}
	
	private void doPatchIntern(JSONArray patches) {
		Logger.getLogger(this.getClass()).debug("do patch ..");
	}
}
