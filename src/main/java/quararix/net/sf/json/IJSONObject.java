/*
 * Declares the contract for a JSON object keyed by String name: presence and size checks, typed
 * get and opt readers, put overloads per value kind, removal and output to a String, a Writer or a
 * StringBuilder. It mirrors IJSONArray with names in place of indexes, and its readers and writers
 * return the concrete JSONObject and JSONArray classes.
 */
package quararix.net.sf.json;

import java.io.Writer;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

public interface IJSONObject {


	// -----------------------------------------------------------------------
	// utility methods
	// -----------------------------------------------------------------------

	public abstract boolean isNullObject();

	public abstract boolean isEmpty();

	/**
	 * The Iterator is raw, so callers must cast each key they take from it.
	 */
	public abstract Iterator keys();

	public abstract int length();

	// -----------------------------------------------------------------------
	// get methods
	// -----------------------------------------------------------------------

	public abstract JSONArray names();

	public abstract Object get(String name);

	public abstract String getString(String name);

	public abstract int getInt(String name);

	public abstract long getLong(String name);

	public abstract boolean getBoolean(String name);

	public abstract double getDouble(String name);

	public abstract JSONObject getJSONObject(String name);

	public abstract JSONArray getJSONArray(String name);

	public abstract boolean has(String name);

	// -----------------------------------------------------------------------
	// opt methods
	// -----------------------------------------------------------------------

	public abstract Object opt(String name);

	/**
	 * The scalar and String opt readers pair a name-only form with one taking defaultValue;
	 * optJSONArray and optJSONObject take just the name.
	 */
	public abstract int optInt(String name);

	public abstract int optInt(String name, int defaultValue);

	public abstract boolean optBoolean(String name);

	public abstract boolean optBoolean(String name, boolean defaultValue);

	public abstract long optLong(String name);

	public abstract long optLong(String name, long defaultValue);

	public abstract double optDouble(String name);

	public abstract double optDouble(String name, double defaultValue);

	public abstract String optString(String name);

	public abstract String optString(String name, String defaultValue);

	public abstract JSONArray optJSONArray(String name);

	public abstract JSONObject optJSONObject(String name);

	// -----------------------------------------------------------------------
	// write methods
	// -----------------------------------------------------------------------

	public abstract JSONObject put(String name, Object value);

	public abstract JSONObject put(String name, Collection<Object> value);

	public abstract JSONObject put(String name, boolean value);

	public abstract JSONObject put(String name, double value);

	public abstract JSONObject put(String name, long value);

	public abstract JSONObject put(String name, int value);

	public abstract JSONObject put(String name, Map<Object, Object> value);

	/**
	 * accumulate, append and putOpt share put's parameters and, like every put, return a
	 * JSONObject, while remove below returns Object instead.
	 */
	public abstract JSONObject accumulate(String name, Object value);

	public abstract JSONObject append(String name, Object value);

	public abstract JSONObject putOpt(String name, Object value);

	// -----------------------------------------------------------------------
	// remove methods
	// -----------------------------------------------------------------------

	public abstract Object remove(String name);

	// -----------------------------------------------------------------------
	// utility methods
	// -----------------------------------------------------------------------

	public abstract String toString();

	public abstract Writer write(Writer writer);

	public abstract StringBuilder toStringBuilder(StringBuilder sb);

	public abstract JSONArray toJSONArray(JSONArray names);

}
