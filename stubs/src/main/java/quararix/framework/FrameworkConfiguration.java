package quararix.framework;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the host BI server's framework settings, which the library reaches only by name
 * (ConnectionPool reads the repository pool's settings from it). Settings are kept in memory; a
 * key never set reads as null.
 */
public class FrameworkConfiguration {

	private static final FrameworkConfiguration INSTANCE = new FrameworkConfiguration();

	private final Map<String, String> configs = new ConcurrentHashMap<String, String>();

	public static FrameworkConfiguration getInstance() {
		return INSTANCE;
	}

	public String getConfig(String key) {
		return configs.get(key);
	}

	/** What the host's settings file gives; a null value clears the key. */
	public void setConfig(String key, String value) {
		if (value == null)
			configs.remove(key);
		else
			configs.put(key, value);
	}
}
