/*
 * Declares the contract for an indexed JSON array: typed get and opt readers by position, put
 * overloads that either append or take an index, removal, and output to a String, a Writer or a
 * caller's StringBuilder. Typed readers and writers return the concrete JSONObject and JSONArray
 * classes rather than these interfaces.
 */
package quararix.net.sf.json;

import java.io.Writer;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

public interface IJSONArray {

	public abstract boolean isEmpty();
	
	public abstract Iterator<Object> iterator();

	public abstract int length();

	public abstract String getString(int i);

	public abstract String join(String string);
	
	/**
	 * Takes the caller's StringBuilder along with the separator and returns a StringBuilder,
	 * whereas join returns a String.
	 */
	public abstract StringBuilder joinStringBuilder(String separator, StringBuilder sb);

	public abstract JSONObject getJSONObject(int i);

	public abstract JSONArray getJSONArray(int i);

	public abstract int getInt(int i);

	public abstract long getLong(int i);

	public abstract boolean getBoolean(int i);

	public abstract double getDouble(int i);

	public abstract Object get(int i);

	// -----------------------------------------------------------------------
	// opt methods
	// -----------------------------------------------------------------------

	public abstract Object opt(int i);

	/**
	 * The int, boolean, long, double and String readers come in pairs, the second taking a
	 * fallback named defalt; opt, optJSONArray and optJSONObject take only the index.
	 */
	public abstract int optInt(int i);

	public abstract int optInt(int i, int defalt);

	public abstract boolean optBoolean(int i);

	public abstract boolean optBoolean(int i, boolean defalt);

	public abstract long optLong(int i);

	public abstract long optLong(int i, long defalt);

	public abstract double optDouble(int i);

	public abstract double optDouble(int i, double defalt);

	public abstract String optString(int i);

	public abstract String optString(int i, String defalt);

	public abstract JSONArray optJSONArray(int i);

	public abstract JSONObject optJSONObject(int i);

	// -----------------------------------------------------------------------
	// write methods
	// -----------------------------------------------------------------------

	public abstract JSONArray put(Object value);

	/**
	 * Every write method returns a JSONArray, and each value kind (Object, Collection, boolean,
	 * double, long, int, Map) has both a form without an index and a form with one.
	 */
	public abstract JSONArray put(Collection<Object> value);

	public abstract JSONArray put(int index, Object value);

	public abstract JSONArray put(int index, Collection<Object> value);

	public abstract JSONArray put(boolean value);

	public abstract JSONArray put(int index, boolean value);

	public abstract JSONArray put(double value);

	public abstract JSONArray put(int index, double value);

	public abstract JSONArray put(long value);

	public abstract JSONArray put(int index, long value);

	/**
	 * Overload choice rests on the argument count: put(5) selects put(int) and passes 5 as the
	 * value, while put(5, 7) selects this method with index 5 and value 7.
	 */
	public abstract JSONArray put(int index, int value);

	public abstract JSONArray put(int value);

	/**
	 * insert takes the same parameters as put(int, Object) but under its own name.
	 */
	public abstract JSONArray insert(int index, Object value);

	public abstract JSONArray put(Map<Object, Object> json);

	public abstract JSONArray put(int index, Map<Object, Object> json);

	// -----------------------------------------------------------------------
	// remove methods
	// -----------------------------------------------------------------------

	public abstract JSONArray remove(int i);

	public abstract JSONArray clear();

	// -----------------------------------------------------------------------
	// utility methods
	// -----------------------------------------------------------------------

	public abstract String toString();

	public abstract Writer write(Writer writer);

	public abstract StringBuilder toStringBuilder(StringBuilder sb);

	public abstract Object[] toArray();

	public abstract JSONObject toJSONObject(JSONArray array);

}
