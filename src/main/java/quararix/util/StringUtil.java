package quararix.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringEscapeUtils;

/**
 * 字符串处理的通用方法，以及多语言资源（quararix/language*.properties）的读取
 */
public final class StringUtil {
    private StringUtil() {
    }

    /**
     * Base name of the language bundle: quararix/language.properties holds the default (Chinese)
     * texts, quararix/language_en.properties the English ones.
     */
    private static final String LANGUAGE_BUNDLE = "quararix.language";

    /**
     * A language placeholder in text, e.g. "${Testpassed}".
     */
    private static final Pattern P_LANGUAGE_KEY = Pattern.compile("\\$\\{(\\w+)\\}");

    private static final Pattern P_TAG = Pattern.compile(
            "<(/?)([A-Za-z][A-Za-z0-9:_.-]*)((?:\\s+[^\\s=/>\"']+(?:\\s*=\\s*(?:\"[^\"]*\"|'[^']*'|[^\\s>\"']+))?)*)\\s*(/?)>");

    private static final Pattern P_ATTR = Pattern.compile(
            "([^\\s=/>\"']+)(?:\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>\"']+)))?");

    private static final Pattern P_XML_NAME = Pattern.compile("[A-Za-z_:][A-Za-z0-9_:.-]*");

    private static final Set<String> VOID_TAGS = new HashSet<String>();
    static {
        String[] tags = { "area", "base", "br", "col", "embed", "hr", "img", "input", "link", "meta", "param",
                "source", "track", "wbr" };
        for (String tag : tags)
            VOID_TAGS.add(tag);
    }

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /**
     * Set by GbkJsp when it caches its output. While false the bundle is read again on each
     * lookup, so edited texts show without a restart.
     */
    private static volatile boolean cacheLanguageBundle = false;

    /**
     * No fallback to the JVM's default locale: a locale without its own file gets the default file.
     */
    private static final ResourceBundle.Control LANGUAGE_CONTROL = new ResourceBundle.Control() {
        @Override
        public List<String> getFormats(String baseName) {
            return ResourceBundle.Control.FORMAT_PROPERTIES;
        }

        @Override
        public Locale getFallbackLocale(String baseName, Locale locale) {
            return null;
        }

        @Override
        public long getTimeToLive(String baseName, Locale locale) {
            return cacheLanguageBundle ? TTL_NO_EXPIRATION_CONTROL : TTL_DONT_CACHE;
        }
    };

    public static boolean isNullOrEmpty(String str) {
        return str == null || str.length() == 0;
    }

    public static boolean isNotNullAndEmpty(String str) {
        return !isNullOrEmpty(str);
    }

    /**
     * Null-safe: two nulls are equal.
     */
    public static boolean equals(String str1, String str2) {
        return str1 == null ? str2 == null : str1.equals(str2);
    }

    /**
     * Null-safe: null sorts before any string.
     */
    public static int compareTo(String str1, String str2) {
        if (str1 == null)
            return str2 == null ? 0 : -1;
        if (str2 == null)
            return 1;
        return str1.compareTo(str2);
    }

    public static String nullToEmpty(String str) {
        return str == null ? "" : str;
    }

    public static boolean isInArray(String str, String[] array) {
        if (array == null)
            return false;
        for (String item : array) {
            if (equals(str, item))
                return true;
        }
        return false;
    }

    /**
     * Replaces every occurrence of the literal text from by to.
     */
    public static String replace(String str, String from, String to) {
        if (isNullOrEmpty(str) || isNullOrEmpty(from))
            return str;
        return str.replace(from, to == null ? "" : to);
    }

    /**
     * Splits at the literal separator. Null or empty text gives an empty array.
     */
    public static String[] split(String str, String separator) {
        if (isNullOrEmpty(str))
            return new String[0];
        List<String> list = new ArrayList<String>();
        int start = 0;
        int index;
        while ((index = str.indexOf(separator, start)) >= 0) {
            list.add(str.substring(start, index));
            start = index + separator.length();
        }
        list.add(str.substring(start));
        return list.toArray(new String[list.size()]);
    }

    /**
     * Appends str as a JSON string with its surrounding quotes. Like the JSON writer
     * (QuararixObjectMapper), HTML characters are escaped too.
     */
    public static StringBuilder quote(String str, StringBuilder sb) {
        sb.append('"');
        if (str != null) {
            for (int i = 0; i < str.length(); i++) {
                char c = str.charAt(i);
                switch (c) {
                case '"':
                    sb.append("\\\"");
                    break;
                case '\\':
                    sb.append("\\\\");
                    break;
                case '\b':
                    sb.append("\\b");
                    break;
                case '\f':
                    sb.append("\\f");
                    break;
                case '\n':
                    sb.append("\\n");
                    break;
                case '\r':
                    sb.append("\\r");
                    break;
                case '\t':
                    sb.append("\\t");
                    break;
                default:
                    if (c < 0x20 || c == '<' || c == '>' || c == '&') {
                        sb.append("\\u00").append(HEX[c >> 4]).append(HEX[c & 0xF]);
                    } else {
                        sb.append(c);
                    }
                }
            }
        }
        sb.append('"');
        return sb;
    }

    /**
     * Escapes &amp; &lt; &gt; " and ' as HTML entities.
     */
    public static String replaceHTML(String str) {
        if (str == null)
            return null;
        StringBuilder sb = new StringBuilder(str.length() + 16);
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            switch (c) {
            case '&':
                sb.append("&amp;");
                break;
            case '<':
                sb.append("&lt;");
                break;
            case '>':
                sb.append("&gt;");
                break;
            case '"':
                sb.append("&quot;");
                break;
            case '\'':
                sb.append("&#39;");
                break;
            default:
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Escapes only &lt; and &gt;, so no tag can be injected while quotes and entities in messages
     * stay readable.
     */
    public static String replaceHTML2(String str) {
        if (str == null)
            return null;
        return str.replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * Reads the whole stream as text. The stream is left open.
     */
    public static String readFromStream(InputStream in, String charset) throws IOException {
        return IOUtils.toString(in, charset);
    }

    /**
     * Reads the whole stream. The stream is left open.
     */
    public static byte[] streamToByteArray(InputStream in) throws IOException {
        return IOUtils.toByteArray(in);
    }

    public static String getStackTraceInfo(Throwable t) {
        if (t == null)
            return null;
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        t.printStackTrace(pw);
        pw.flush();
        return sw.toString();
    }

    public static void setCacheLanguageBundle(boolean cache) {
        cacheLanguageBundle = cache;
    }

    private static ResourceBundle getLanguageBundle(Locale locale) {
        if (locale == null)
            locale = MessageHelper.getCurrentLocale();
        return ResourceBundle.getBundle(LANGUAGE_BUNDLE, locale, StringUtil.class.getClassLoader(), LANGUAGE_CONTROL);
    }

    /**
     * The text for key in the current thread's language (else the configured one).
     * @throws java.util.MissingResourceException when the key is not in the bundle
     */
    public static String getLanguageValue(String key) {
        return getLanguageValue(key, null);
    }

    /**
     * @throws java.util.MissingResourceException when the key is not in the bundle
     */
    public static String getLanguageValue(String key, Locale locale) {
        return getLanguageBundle(locale).getString(key);
    }

    /**
     * Replaces every ${Key} in text with the language text of Key.
     * @throws java.util.MissingResourceException when a key is not in the bundle
     */
    public static String replaceLanguage(String text, Locale locale) {
        if (text == null || text.indexOf("${") < 0)
            return text;
        ResourceBundle bundle = getLanguageBundle(locale);
        Matcher m = P_LANGUAGE_KEY.matcher(text);
        StringBuilder sb = new StringBuilder(text.length());
        int last = 0;
        while (m.find()) {
            sb.append(text, last, m.start()).append(bundle.getString(m.group(1)));
            last = m.end();
        }
        sb.append(text, last, text.length());
        return sb.toString();
    }

    /**
     * The text GbkJsp writes after each file: JS gets a statement end, so concatenated scripts stay
     * apart; other files a line break.
     */
    public static String getEndingFlagByFileName(String fileName) {
        if (fileName != null && fileName.toLowerCase().endsWith(".js"))
            return "\n;\n";
        return "\n";
    }

    /**
     * Decodes a string of hexadecimal byte pairs as UTF-8, e.g. "41e4b8ad" gives "A中". Text that is
     * not such a string is returned unchanged.
     */
    public static String hexStrToStr(String hex) {
        if (hex == null || hex.length() % 2 != 0)
            return hex;
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            int high = Character.digit(hex.charAt(2 * i), 16);
            int low = Character.digit(hex.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0)
                return hex;
            bytes[i] = (byte) ((high << 4) | low);
        }
        try {
            return new String(bytes, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return hex;
        }
    }

    /**
     * Turns HTML into well-formed XML for a SAX parser: tag and attribute names in lower case,
     * attribute values quoted, empty elements such as br closed, unclosed elements closed, stray end
     * tags, comments and declarations dropped, and HTML entities such as &amp;nbsp; written as
     * characters.
     */
    public static String parseHtmlToXml(String html) {
        if (html == null)
            return null;
        StringBuilder sb = new StringBuilder(html.length() + 32);
        LinkedList<String> open = new LinkedList<String>();
        Matcher m = P_TAG.matcher(html);
        int len = html.length();
        int i = 0;
        while (i < len) {
            int lt = html.indexOf('<', i);
            if (lt < 0)
                lt = len;
            if (lt > i) {
                appendXmlText(sb, html.substring(i, lt));
                i = lt;
                continue;
            }
            if (html.startsWith("<!--", i)) {
                int end = html.indexOf("-->", i + 4);
                i = end < 0 ? len : end + 3;
                continue;
            }
            if (i + 1 < len && (html.charAt(i + 1) == '!' || html.charAt(i + 1) == '?')) {
                int end = html.indexOf('>', i);
                i = end < 0 ? len : end + 1;
                continue;
            }
            m.region(i, len);
            if (!m.lookingAt()) {
                sb.append("&lt;");
                i++;
                continue;
            }
            i = m.end();
            String name = m.group(2).toLowerCase();
            if (m.group(1).length() > 0) {
                // End tag: closes the elements opened after it as well.
                if (open.contains(name)) {
                    String top;
                    do {
                        top = open.pop();
                        sb.append("</").append(top).append('>');
                    } while (!top.equals(name));
                }
                continue;
            }
            sb.append('<').append(name);
            Set<String> attrNames = new HashSet<String>();
            Matcher am = P_ATTR.matcher(m.group(3));
            while (am.find()) {
                String attrName = am.group(1).toLowerCase();
                if (!P_XML_NAME.matcher(attrName).matches() || !attrNames.add(attrName))
                    continue;
                String value = am.group(2) != null ? am.group(2)
                        : am.group(3) != null ? am.group(3) : am.group(4) != null ? am.group(4) : attrName;
                sb.append(' ').append(attrName).append("=\"");
                appendXmlText(sb, value);
                sb.append('"');
            }
            if (m.group(4).length() > 0 || VOID_TAGS.contains(name)) {
                sb.append("/>");
            } else {
                sb.append('>');
                open.push(name);
            }
        }
        while (!open.isEmpty())
            sb.append("</").append(open.pop()).append('>');
        return sb.toString();
    }

    private static void appendXmlText(StringBuilder sb, String text) {
        sb.append(replaceHTML(StringEscapeUtils.unescapeHtml(text)));
    }
}
