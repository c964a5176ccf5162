/*
 * Maps column type names to an enum whose constants each carry an SQL type string, and classifies
 * types as numeric or date/time. String input goes through parseValueType and then to the
 * enum-based checks, so a name that matches no constant counts as neither kind.
 */
package quararix.util;

/**
 * 数据类型
 * 
 */
public enum ValueType {

    /** 整数类型 */
    INTEGER,
    /** 浮点类型 */
    DOUBLE,
    /** 长整类型 */
    LONG,
    /** 字符串类型，对应的SQL类型为VARCHAR */
    STRING("VARCHAR"),
    /** 日期类型 */
    DATE,
    /** 时间类型 */
    TIME,
    /** 日期和时间类型 */
    DATETIME,
    /** ascii数据类型 */
    ASCII,
    /** 二进制数据类型 */
    BINARY,
    /** 集合类型 */
    SET,
    /** 未转换的数据类型 */
    UNKNOWN,
    /** 数组类型 */
    ARRAY,
    BIGINT,
    BIGDECIMAL,
    BOOLEAN,
    TIMESTAMP,
    UNKNOW;
    
    /**
     * SQL type name returned by getSQLType. It equals the constant's name except for STRING, which
     * holds "VARCHAR", and UNKNOW, which holds "UNKNOWN".
     */
    private final String type;
    
    /**
     * Used by every constant declared without an argument, so their SQL type is their own name.
     */
    private ValueType() {
        if (this.name().equals("UNKNOW")) {
            this.type = "UNKNOWN";
        } else {
            this.type = this.name();
        }
    }
    
    private ValueType(String type) {
        if (type.equals("UNKNOW")) {
            this.type = "UNKNOWN";
        } else {
            this.type = type;
        }
    }
    
    public String getSQLType() {
        return type;
    }
    
    /**
     * 根据元数据数据类型字符串，返回valueType。
     * @param type 数据类型字符串
     * @param defaultValue 解析失败返回的类型
     * @return
     */
    public static ValueType parseValueType(String type, ValueType defaultValue){
        ValueType valueType;
        try {
            // valueOf matches exact, case-sensitive constant names only. Both a non-matching name
            // and a null name throw and fall through to defaultValue. For example, "VARCHAR" or
            // "integer" give defaultValue, while "INTEGER" gives INTEGER.
            valueType = ValueType.valueOf(type);
        } catch (Exception e) {
            // type解析出错，设为defaultValue
            valueType = defaultValue;
        }
        return valueType;
    }
    
    /**
     * 判断数据类型是否为数字类型。
     * 注：解析失败时类型为null，任何无效的类型被定为非数字类型
     * @param valueType 数据类型
     * @return
     */
    public static boolean isNumberType(String valueType){
        // A null default makes any unparsable name reach the enum check as null, which yields
        // false.
        return isNumberType(parseValueType(valueType, null));
    }
    
    /**
     * 判断数据类型是否为数字类型。
     * 注：不是Integer，Long，Double，BigDecimal，BigInt类型的，返回false.
     * @param valueType:数据类型
     * @return 若为Integer，Long，Double，BigDecimal，BigInt类型，则返回true，否则返回false.
     */
    public static boolean isNumberType(ValueType valueType){
        return valueType!=null && (ValueType.INTEGER==valueType || ValueType.LONG==valueType || ValueType.DOUBLE==valueType || ValueType.BIGDECIMAL==valueType || ValueType.BIGINT==valueType);
    }
    
    /**
     * 判断数据类型是否为日期类型。
     * 注：解析失败时类型为null，任何无效的类型被定为非日期类型
     * @param valueType 数据类型
     * @return
     */
    public static boolean isDateOrTimeType(String valueType){
        // Unparsable names become null here, so they are never treated as date or time types.
        return isDateOrTimeType(parseValueType(valueType, null));
    }
    
    /**
     * 判断数据类型是否为日期类型。
     * 注：根据数据类型进行判断是否为Date，不是年月日（包括时分秒）、时间类型，返回false.
     * @param valueType:数据类型
     * @return 若为日期类型，则返回true，否则返回false.
     */
    public static boolean isDateOrTimeType(ValueType valueType){
        return valueType!=null && (ValueType.DATE==valueType || ValueType.TIME==valueType || ValueType.DATETIME==valueType || ValueType.TIMESTAMP==valueType);
    }
    
}
