/*
 * Tests ConfigurationBuilder, which takes "var Configuration = {...};" fragments that contain
 * comments and merges them into one configuration text. In the merge, later scalars replace
 * earlier ones and nested objects merge key by key. Arrays are appended. Actions are matched by
 * id, a later match updates the earlier entry, and the order follows the before references.
 */
package quararix.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import quararix.net.sf.json.JSONArray;
import quararix.net.sf.json.JSONObject;

public class ConfigurationBuilderTest {

	/**
	 * Joins the id of each action with spaces, in array order.
	 */
	private static String ids(JSONArray actions) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < actions.length(); i++) {
			sb.append(actions.getJSONObject(i).getString("id")).append(' ');
		}
		return sb.toString().trim();
	}

	@Test
	public void fragmentsMergeIntoOneConfiguration() {
		ConfigurationBuilder builder = new ConfigurationBuilder();
		// Holds line comments, block comments and an unquoted key layout, none of which may break
		// the merged result.
		builder.addSubConfig("// first {module}\nvar Configuration = {\n"
				+ "  title: 'one', /* kept below */ size: 1,\n"
				+ "  ui: {color: 'red', font: {name: 'a'}},\n"
				+ "  list: [1],\n"
				+ "  actions: [{id: 'open', label: 'Open', before: 'late'}, {className: 'Close'}]\n};");
		// This fragment lacks the var keyword, yet the merged text must still start with it.
		builder.addSubConfig("/* second module */ Configuration = {\n"
				+ "  size: 2, // later wins\n"
				+ "  ui: {font: {size: 9}},\n"
				+ "  list: [2, 3],\n"
				+ "  actions: [{id: 'open', label: 'Open file'}, {id: 'save', before: 'Close'}, {id: 'first', before: 'open'}, {id: 'late'}]\n};");
		String text = builder.getConfig();
		assertTrue(text, text.startsWith("var Configuration = {") && text.endsWith("};"));
		// Keeps the text from the first brace up to, but not including, the final semicolon, which
		// leaves a parsable object.
		JSONObject config = JSONObject.fromString(text.substring(text.indexOf('{'), text.length() - 1));
		assertEquals("one", config.getString("title"));
		assertEquals(2, config.getInt("size"));
		assertEquals("{\"color\":\"red\",\"font\":{\"name\":\"a\",\"size\":9}}", config.getString("ui"));
		assertEquals("[1,2,3]", config.getString("list"));
		JSONArray actions = config.getJSONArray("actions");
		// Close has only a className yet is listed by id. first sits before open, open before
		// late, and save before Close, as their before values ask.
		assertEquals("first open late save Close", ids(actions));
		// open takes its label from the second fragment but keeps its position.
		assertEquals("Open file", actions.getJSONObject(1).getString("label"));
	}

	@Test
	public void twoArgumentMergeAppendsArrays() {
		// The second argument's elements come first, followed by the first argument's.
		assertEquals("[1,2,3]", new JSONMergeTool().merge(JSONArray.fromString("[3]"), JSONArray.fromString("[1,2]")).toString());
	}
}
