/*
 * Stand-in for the host BI server's session key generator (quararix.freequery.util.SessionUUIDGenerator),
 * which cannot be had.
 */
package quararix.freequery.util;

import java.util.Hashtable;

/**
 * Stand-in for the host BI server's generator of short keys, which the library reaches only by
 * name. It keeps the key cache (key text to number) that VirtualDatabaseUtil writes into a
 * recording and puts back on replay.
 */
public class SessionUUIDGenerator {

	private static Hashtable<String, Integer> keyCache = new Hashtable<String, Integer>();

	public static Hashtable<String, Integer> getKeyCache() {
		return keyCache;
	}

	public static void setKeyCache(Hashtable<String, Integer> cache) {
		keyCache = cache;
	}
}
