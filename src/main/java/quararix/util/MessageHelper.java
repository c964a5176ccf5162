/*
 * Looks up localized message strings from a resource bundle named after a given enum class, and
 * caches one helper per class name. The locale comes from a per-thread value set through
 * setCurrentLocale, and falls back to the configured locale when the current thread has none. The
 * bundle is resolved again on every getMessage call, so a locale change applies at once.
 */
package quararix.util;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public final class MessageHelper {

    private static final Logger LOG = Logger.getLogger(MessageHelper.class);

    /**
     * 获取MessageHelper实例
     */
    public static synchronized MessageHelper getInstance(Class<? extends Enum<?>> clz) {
        // The method is synchronized because helperMap is a plain HashMap shared by all callers.
        // The first call for a class creates the helper, and later calls get that same instance.
        String name = clz.getName();
        MessageHelper helper = helperMap.get(name);
        if (helper == null) {
            helper = new MessageHelper(clz);
            helperMap.put(name, helper);
        }
        return helper;
    }

    private static Map<String, MessageHelper> helperMap = new HashMap<String, MessageHelper>();

    /**
     * Set only through setCurrentLocale; while it is unset on a thread, the configured locale is
     * used instead.
     */
    private static java.lang.ThreadLocal<java.util.Locale> currentLocale = new java.lang.ThreadLocal<java.util.Locale>();

    private Class<? extends Enum<?>> clz = null;

    private java.util.ResourceBundle getMessages() {

        java.util.Locale locale = currentLocale.get();
        if (null == locale)
            locale = quararix.CommonConfiguration.getInstance().getLocale();// 使用配置指定的语言
        // The bundle base name is the enum's class name, loaded with that class's loader, so the
        // property files must sit beside the enum in its package. ResourceBundle.getString throws
        // MissingResourceException for an absent key.
        return java.util.ResourceBundle.getBundle(clz.getName(), locale, clz.getClassLoader());
    }

    private MessageHelper(Class<? extends Enum<?>> clz) {
        this.clz = clz;
    }

    public String getMessage(String name) {
        return getMessages().getString(name);
    }

    /**
     * 设置当前语言
     */
    public static void setCurrentLocale(java.util.Locale locale) {
        currentLocale.set(locale);
    }

    /**
     * 获取当前语言
     */
    public static java.util.Locale getCurrentLocale() {
        java.util.Locale locale = currentLocale.get();
        if (null == locale)
            locale = quararix.CommonConfiguration.getInstance().getLocale();// 使用配置指定的语言
        return locale;
    }

    /**
     * 获取配置中的语言
     */
    public static java.util.Locale getConfigCunrrentLocale() {
        return quararix.CommonConfiguration.getInstance().getLocale();
    }

}
