package quararix.util;

import java.util.UUID;

/**
 * 生成唯一标识
 */
public final class UUIDGenerator {

	private UUIDGenerator() {
	}

	/**
	 * Returns a new random UUID in its standard 36-character text form.
	 */
	public static String generate() {
		return UUID.randomUUID().toString();
	}
}
