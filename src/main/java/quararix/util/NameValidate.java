/*
 * Checks names for characters from a fixed forbidden set and rewrites them as full-width Unicode
 * look-alikes, so a name stays readable without the reserved characters. The second pattern and
 * the methods ending in 2 add the comma to that set. replaceSpecialChar2 runs the base replacement
 * first and then handles only the comma.
 */
package quararix.util;

import java.util.regex.Pattern;

/**
 * 名称校验
 *
 */
public final class NameValidate {

    /**
     * Any one of these characters, or &lt;, &gt; or &quot (matched without a trailing semicolon),
     * makes a name invalid.
     */
    public static final Pattern P_INVALID_NAME = Pattern.compile("[\\\\/'|\"*?%.><=:;()\\[\\]]|(&lt;)|(&gt;)|(&quot)");
    /**
     * Same set as P_INVALID_NAME, plus the comma.
     */
    public static final Pattern P_INVALID_NAME2 = Pattern.compile("[\\\\/'\\|\"\\*\\?%\\.,><=:;\\(\\)\\[\\]]|(&lt;)|(&gt;)|(&quot)");

    private NameValidate() {}

    @Deprecated
    public static String replaceSpecialChar(String name, DBType type) {
        // Null or empty names come back unchanged. For any type other than HANA the name is also
        // returned as is, and for HANA the forbidden characters are deleted rather than replaced.
        if (StringUtil.isNullOrEmpty(name))
            return name;

        if (type != DBType.HANA) {
            return name;
        }
        name = name.replaceAll("[\\\\/'|\"*?%.><=:;()\\[\\]]", "");
        return name;
    }

    public static boolean hasSpecialChar(String name) {
        // A null or empty name never counts as invalid; find() reports a match anywhere in the
        // string.
        if (!StringUtil.isNullOrEmpty(name) && P_INVALID_NAME.matcher(name).find()) {
            return true;
        }
        return false;
    }

    public static boolean hasSpecialChar2(String name) {
        return !StringUtil.isNullOrEmpty(name) && P_INVALID_NAME2.matcher(name).find();
    }

    public static String replaceSpecialChar(String name) {

        // A name with no forbidden character is returned untouched, and this also covers null and
        // empty input.
        if (!hasSpecialChar(name)) {
            return name;
        }

        // The entities are converted before the single characters because they contain ';'. For
        // example "a&lt;b" becomes "a＜b", but if ';' were replaced first it would become "a&lt；b"
        // and this step would no longer match.
        name = name.replaceAll("&lt;", "＜");
        name = name.replaceAll("&gt;", "＞");
        name = name.replaceAll("&quot;", "＂");

        name = name.replaceAll("\\\\", "＼");
        name = name.replaceAll("/", "／");
        name = name.replaceAll("'", "＇");
        name = name.replaceAll("\\|", "｜");
        name = name.replaceAll("\"", "＂");
        name = name.replaceAll("\\*", "＊");
        name = name.replaceAll("\\?", "？");
        name = name.replaceAll("%", "％");
        // For example "v1.2" becomes "v1。2".
        name = name.replaceAll("\\.", "。");
        name = name.replaceAll(">", "＞");
        name = name.replaceAll("<", "＜");
        name = name.replaceAll("=", "＝");
        name = name.replaceAll(":", "：");
        name = name.replaceAll(";", "；");
        name = name.replaceAll("\\(", "（");
        name = name.replaceAll("\\)", "）");
        name = name.replaceAll("\\[", "［");
        name = name.replaceAll("\\]", "］");

        return name;
    }

    public static String replaceSpecialChar2(String name) {
        name = replaceSpecialChar(name);
        if (!hasSpecialChar2(name)) {
            return name;
        }
        // The comma is the only character the base step leaves, so it is the one extra replacement
        // here; for example "a,b.c" becomes "a，b。c".
        name = name.replaceAll(",", "，");
        return name;
    }
}
