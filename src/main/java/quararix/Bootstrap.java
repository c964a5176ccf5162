package quararix;

import quararix.util.StringUtil;
import quararix.virtual.database.VirtualDatabaseUtil;

/**
 * System settings for the web pages, read by name from the host's system configuration
 * (VirtualDatabaseUtil reaches its SystemConfigService). The login colours fall back to built-in
 * ones while no colour is configured, or the setting is "DEFAULT".
 */
public final class Bootstrap {
	private static final String DEFAULT_LOGIN_BG_COLOR = "#1e2231";
	private static final String DEFAULT_LOGIN_BUTTON_COLOR = "#1e95c1";
	private static final String DEFAULT_LOGIN_BOX_COLOR = "#ffffff";

	private Bootstrap() {
	}

	/**
	 * @param isValue true for the setting's short value, false for its long value (long texts
	 *            such as the custom CSS code)
	 * @return the setting, null when it is not set
	 */
	public static String getSysConfigByKey(boolean isValue, String key) throws Exception {
		Object value = isValue ? VirtualDatabaseUtil.getSystemConfigValue(key)
				: VirtualDatabaseUtil.getSystemConfigLongValue(key);
		return (String) value;
	}

	/**
	 * Background colour of the login page, "#RRGGBB".
	 */
	public static String getLoginBgColor() throws Exception {
		return getLoginColor("Login_Background_Color", DEFAULT_LOGIN_BG_COLOR);
	}

	/**
	 * Colour of the login button, "#RRGGBB".
	 */
	public static String getLoginButtonColor() throws Exception {
		return getLoginColor("Login_Button_Color", DEFAULT_LOGIN_BUTTON_COLOR);
	}

	/**
	 * Colour of the login box with the given alpha appended as two hex digits, e.g. "25" gives
	 * "#ffffff25".
	 */
	public static String getLoginBoxColor(String alpha) throws Exception {
		return getLoginColor("Login_Box_Color", DEFAULT_LOGIN_BOX_COLOR) + alpha;
	}

	private static String getLoginColor(String key, String defaultColor) throws Exception {
		String value = getSysConfigByKey(true, key);
		if (StringUtil.isNullOrEmpty(value) || "DEFAULT".equals(value))
			return defaultColor;
		return value;
	}
}
