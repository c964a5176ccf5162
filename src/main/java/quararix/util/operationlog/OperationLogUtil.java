/*
 * Builds operation log detail JSON with the fixed keys id, name, alias, type and path, writing
 * "--" for null or empty values. It also merges two detail JSON strings.
 */
package quararix.util.operationlog;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import quararix.net.sf.json.JSONObject;
import quararix.util.StringUtil;

public final class OperationLogUtil {
    private static final String DEFAULT_ATTRIBUTE_VALUE = "--";
    private static final List<String> DEFAULT_ATTRIBUTES = Arrays.asList("id", "name", "alias", "type", "path");

    private OperationLogUtil() {}

    public static String createOperationLogDetail(String id, String name, String alias, String type, String path) {
        return createOperationLogDetailJSON(id, name, alias, type, path).toString();
    }

    public static JSONObject createOperationLogDetailJSON(String id, String name, String alias, String type, String path) {
        return createOperationLogDetailJSONInner(id, name, alias, type, path);
    }

    /**
     * Keys from extraDetail overwrite the same keys in detail. If either string fails to parse,
     * the result is the two raw strings joined by a newline.
     */
    public static String mergeOperationLogDetail(String detail, String extraDetail) {
        try {
            JSONObject detailJSON = JSONObject.fromString(detail);
            JSONObject extraDetailJSON = JSONObject.fromString(extraDetail);
            Iterator iterator = extraDetailJSON.keys();

            while (iterator.hasNext()) {
                String key = (String) iterator.next();

                detailJSON.put(key, extraDetailJSON.get(key));
            }

            return detailJSON.toString();
        } catch (Exception e) {
            return detail + "\n" + extraDetail;
        }
    }

    /**
     * Values are matched to DEFAULT_ATTRIBUTES by position, so they must come in that order.
     * Example: ("1", null, "", "t", "/a") gives id "1", name "--", alias "--", type "t", path
     * "/a".
     */
    private static JSONObject createOperationLogDetailJSONInner(String... values) {
        JSONObject detail = new JSONObject();
        int size = DEFAULT_ATTRIBUTES.size();

        for (int i = 0; i < size; i++) {
            detail.put(DEFAULT_ATTRIBUTES.get(i), getAttributeValue(values[i]));
        }

        return detail;
    }

    private static String getAttributeValue(String value) {
        if (StringUtil.isNullOrEmpty(value)) {
            return DEFAULT_ATTRIBUTE_VALUE;
        }

        return value;
    }
}
