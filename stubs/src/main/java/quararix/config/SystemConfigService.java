package quararix.config;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the host BI server's system configuration service, which the library reaches only
 * by name (VirtualDatabaseUtil). It keeps each setting's value and long value in memory; a key
 * never set reads as null.
 */
public class SystemConfigService {

	private static final SystemConfigService INSTANCE = new SystemConfigService();

	private final Map<String, String> values = new ConcurrentHashMap<String, String>();
	private final Map<String, String> longValues = new ConcurrentHashMap<String, String>();

	public static SystemConfigService getInstance() {
		return INSTANCE;
	}

	public String getValue(String key) {
		return values.get(key);
	}

	public String getLongValue(String key) {
		return longValues.get(key);
	}

	/**
	 * Sets both parts of a setting; a null part is cleared.
	 */
	public void updateSystemConfig(String key, String value, String longValue) {
		put(values, key, value);
		put(longValues, key, longValue);
	}

	private static void put(Map<String, String> map, String key, String value) {
		if (value == null)
			map.remove(key);
		else
			map.put(key, value);
	}
}
