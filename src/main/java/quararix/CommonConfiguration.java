/*
 * Holds process-wide settings (locale, language, Redis URL) in one eagerly created shared
 * instance. getLocale maps the language string to a Locale and otherwise uses the default locale,
 * which is Locale.CHINA while unset.
 */
package quararix;

import java.util.Locale;

public class CommonConfiguration {
	private static CommonConfiguration instance = new CommonConfiguration();
	protected CommonConfiguration() {
	}
	public static CommonConfiguration getInstance() {
		return instance;
	}
	private Locale defaultLocale;
	public Locale getDefaultLocale() {
		if (defaultLocale == null)
			return Locale.CHINA;
		return defaultLocale;
	}
	public void setDefaultLocale(Locale locale) {
		defaultLocale = locale;
	}
	private String language;
	public String getLanguage() {
		return language;
	}
	public void setLanguage(String language) {
		this.language = language;
	}
	/**
	 * Matches are exact and case-sensitive, so "EN", "zh-CN" or a null language all fall through
	 * to getDefaultLocale().
	 */
	public Locale getLocale() {
		if ("en".equals(this.language))
			return Locale.ENGLISH;
		if ("zh_TW".equals(this.language))
			return Locale.TAIWAN;
		if ("zh_CN".equals(this.language))
			return Locale.CHINA;
		return getDefaultLocale();
	}
	private String redisUrl;
	public String getRedisUrl() {
		return redisUrl;
	}
	public void setRedisUrl(String redisUrl) {
		this.redisUrl = redisUrl;
	}
}
