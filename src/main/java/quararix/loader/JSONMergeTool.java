/*
 * Deep-merges two JSON values, the "from" value taking precedence over the "to" value: objects
 * combine key by key, arrays element by element under a comparator, and any other value is
 * replaced. A comparator registered for a key applies to the array held directly under that key;
 * the default one never matches, so such arrays are concatenated.
 */
package quararix.loader;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import quararix.net.sf.json.JSONArray;
import quararix.net.sf.json.JSONObject;

public class JSONMergeTool {

	public Object merge(Object fromObject, Object toObject) {
		// The kind is taken from toObject; a fromObject of another kind makes the cast throw
		// ClassCastException.
		if (toObject instanceof JSONObject)
			return mergeObject((JSONObject)fromObject, (JSONObject)toObject);
		else if (toObject instanceof JSONArray)
			return mergeArray((JSONArray)fromObject, (JSONArray)toObject, defaultComparator);
		else
			return mergePrimitive(fromObject, toObject);
	}
	
	public Object merge(Object fromObject, Object toObject, Comparator comparator) {
		if (toObject instanceof JSONObject)
			return mergeObject((JSONObject)fromObject, (JSONObject)toObject);
		else if (toObject instanceof JSONArray)
			return mergeArray((JSONArray)fromObject, (JSONArray)toObject, comparator);
		else
			return mergePrimitive(fromObject, toObject);
	}
	
	/**
	 * Builds a new object: keys of toObject first, then keys of fromObject, merged recursively
	 * where both exist. A merged key is removed before being added back, so accumulate stores one
	 * value instead of adding to the old one, and that key moves to the end of the order.
	 */
	public JSONObject mergeObject(JSONObject fromObject, JSONObject toObject) {
		JSONObject result = new JSONObject();
		
		// copy all items from to
		{
			Iterator iter = toObject.keys();
			while (iter.hasNext()) {
				String toKey = (String)iter.next();
				Object toValue = toObject.get(toKey);
				result.accumulate(toKey, toValue);
			}
		}
		
		// merge from to result
		{
			Iterator iter = fromObject.keys();
			while (iter.hasNext()) {
				String fromKey = (String)iter.next();
				Object fromValue = fromObject.get(fromKey);
				Object mergedValue = fromValue;
				if (result.has(fromKey))
				{
					Object toValue = result.get(fromKey);
					mergedValue = merge(fromValue, toValue, getComparator(fromKey));
					result.remove(fromKey);
				}
				result.accumulate(fromKey, mergedValue);
			}
		}
		
		return result;
	}
	
	public JSONArray mergeArray(JSONArray fromArray, JSONArray toArray) {
		return mergeArray(fromArray, toArray, defaultComparator);
	}
	
	/**
	 * Comparator codes: -1 inserts the from element before the compared one, 0 merges them in
	 * place, 1 inserts it after, any other value moves on; earlier from elements already placed
	 * are compared too. E.g. to [A], from [B with before A] under ActionComparator gives -1 at
	 * index 0, so [B, A].
	 */
	public JSONArray mergeArray(JSONArray fromArray, JSONArray toArray, Comparator comparator) {
		JSONArray result = new JSONArray();
		for (int j = 0; j < toArray.length(); j++)
			result.put(toArray.get(j));
		
		for (int i = 0; i < fromArray.length(); i++) {
			Object fromValue = fromArray.get(i);
			Object mergedValue = fromValue;
			int j = 0;
			while (j < result.length()) {
				Object toValue = result.get(j);
				int order = comparator.compare(mergedValue, toValue);
				if (-2 < order && order < 0) {
					result.insert(j, mergedValue);
					break;
				} else if (0 == order) {
					// Matched elements merge without this comparator; keys of nested objects still
					// pick up registered comparators through mergeObject.
					result.put(j, merge(mergedValue, toValue));
					break;
				} else if (0 < order && order < 2){
					result.insert(j + 1, mergedValue);
					break;
				}
				j++;
			}
			// no matching element: append at the end
			if (!(j < result.length()))
				result.put(mergedValue);
		}
		return result;
	}
	
	public Object mergePrimitive(Object fromPrimitive, Object toPrimitive) {
		return fromPrimitive;
	}
	
	/**
	 * A later registration for the same key replaces the earlier one.
	 */
	public void registerComparator(String key, Comparator comparator) {
		comparatorMap.put(key, comparator);
	}
	
	private Comparator getComparator(String key) {
		if (comparatorMap.keySet().contains(key))
			return (Comparator)comparatorMap.get(key);
		else 
			return defaultComparator;
	}
	
	private Comparator defaultComparator = new Comparator() {
		public int compare(Object fromValue, Object toValue) {
			// Never 0 or ±1, so mergeArray appends every from element after the to elements.
			return 2;
		}
	};
	private Map comparatorMap = new HashMap();
}
