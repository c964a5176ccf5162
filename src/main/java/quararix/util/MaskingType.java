/*
 * Maps each masking rule name to the fully qualified name of its implementation class. A static
 * name-to-class-name registry starts with the four constants and can be extended at run time
 * through addMaskingType.
 */
package quararix.util;

import java.util.HashMap;
import java.util.Map;

public enum MaskingType {
    MASK("quararix.freequery.client.maskingrule.MaskImpl"),
    PRESERVING("quararix.freequery.client.maskingrule.PreservingImpl"),
    CHARREPLACE("quararix.freequery.client.maskingrule.CharReplaceImpl"),
    REGEXREPLACE("quararix.freequery.client.maskingrule.RegexReplaceImpl"),
    ;

    private String alias;

    private MaskingType(String alias) {
        this.alias = alias;
    }

    public String getAlias() {
        return this.alias;
    }

    /**
     * Keyed by the constant's name(), such as "MASK", so getAlias(String) looks up by that name
     * and returns null for an unknown key. Entries added later share this map, and a repeated name
     * replaces the earlier class name.
     */
    private static final Map<String, String> MAP = new HashMap<String, String>();

    static {
        MAP.put(MASK.name(), MASK.getAlias());
        MAP.put(PRESERVING.name(), PRESERVING.getAlias());
        MAP.put(CHARREPLACE.name(), CHARREPLACE.getAlias());
        MAP.put(REGEXREPLACE.name(), REGEXREPLACE.getAlias());

    }

    public static String getAlias(String key){
        return MAP.get(key);
    }

    public static Map<String, String> getAll(){
        return MAP;
    }

    public static void addMaskingType(String name, String alias){
        MAP.put(name, alias);
    }

    @Override
    public String toString() {
        // Returns a localized label looked up by the constant's name, not the name itself.
        return StringUtil.getLanguageValue(name());
    }
}
