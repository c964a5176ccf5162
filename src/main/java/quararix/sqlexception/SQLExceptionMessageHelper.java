/*
 * Looks up localized message text from resource bundles in this package, where each bundle name is
 * the resource name joined by an underscore to a locale. The locale comes from a per-thread
 * setting and falls back to the configured default. Each loaded bundle is cached under that
 * combined name.
 */
package quararix.sqlexception;

import java.io.IOException;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;

import quararix.CommonConfiguration;

public final class SQLExceptionMessageHelper {

	/**
	 * 当前语言
	 */
	private static ThreadLocal<Locale> currentLocale = new ThreadLocal<Locale>();

	/**
	 * The cache key includes the locale, so each locale of a resource gets its own entry.
	 */
	private static ConcurrentHashMap<String, ResourceBundle> bundleCache = new ConcurrentHashMap<String, ResourceBundle>();

	private SQLExceptionMessageHelper() {
	}

	private static ResourceBundle getMessages(String resource) throws IOException {
		Locale locale = getCurrentLocale();

		// For example, resource MYSQL_SQLEXCEPTION with locale zh_CN gives
		// MYSQL_SQLEXCEPTION_zh_CN, loaded as quararix.sqlexception.MYSQL_SQLEXCEPTION_zh_CN.
		String resName = resource + "_" + locale.toString();
		ResourceBundle bundle = bundleCache.get(resName);
		if (bundle != null)
			return bundle;

		bundle = ResourceBundle.getBundle(SQLExceptionMessageHelper.class.getPackage().getName() + "." + resName);

		bundleCache.put(resName, bundle);
		return bundle;
	}

	/**
	 * 得到消息的内容
	 * @param name 消息名称
	 * @param resource 资源名称
	 * @return 消息的内容
	 * @throws IOException
	 */
	public static String getMessage(String name,String resource) throws IOException {
		// ResourceBundle.getString throws MissingResourceException when the key is absent.
		return getMessages(resource).getString(name);
	}

	/**
	 * 设置当前语言
	 */
	public static void setCurrentLocale(Locale locale) {
		currentLocale.set(locale);
	}

	/**
	 * 获得当前语言
	 */
	public static Locale getCurrentLocale() {
		// The ThreadLocal holds a value only for threads that called setCurrentLocale; every other
		// thread uses the configuration locale.
		Locale locale = currentLocale.get();
		if (locale == null) {
			locale = CommonConfiguration.getInstance().getLocale();
		}
		return locale;
	}

}
