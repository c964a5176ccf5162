/*
 * Converts objects to and from the project's JSONObject and JSONArray by reflection. For classes
 * annotated JSONSerializeObject, it walks every declared field of the class and its superclasses
 * and handles only fields annotated JSONSerializeField, keyed by the annotation's name or by the
 * field name when that is empty. toJSONObject and toJSONArray call each other for nested
 * collections, maps and objects, and fromJSONObject and fromJSONArray do the same in reverse,
 * using the field's generic type to pick element classes. Classes without the annotation go
 * through JSONObject.fromBean and toBean. An object that implements IJSONSerialize has its hook
 * called after the fields are handled.
 */
package quararix.redis;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.beanutils.ConvertUtils;
import org.apache.log4j.Logger;

import quararix.QuararixException;
import quararix.net.sf.json.JSONArray;
import quararix.net.sf.json.JSONObject;
import quararix.util.CommonErrorCode;
import quararix.util.JSONUtil;
import quararix.util.StringUtil;

/**
 * 
 * JSON对象的转换
 * 
 */
public final class JSONSerializeUtil {
    /**
     * 日志对象
     */
    private static final Logger LOG = Logger.getLogger(JSONSerializeUtil.class);

    /**
     * Only static methods are offered, so no instance is ever created.
     */
    private JSONSerializeUtil() {

    }

    /**
     * JSON序列化对象转化成Json对象
     * 
     * @param obj 待序列化的对象
     * @return 转换后的JSON对象
     */
    public static JSONObject toJSONObject(Object obj) {
        // Only annotated classes get field-by-field handling; any other object is handed whole to
        // fromBean.
        if (obj.getClass().isAnnotationPresent(JSONSerializeObject.class)) {
            JSONObject json = new JSONObject();
            // The key holds Class.toString(), for example "class quararix.Foo"; fromJSONObject
            // takes the class as a parameter and does not read this key.
            json.put("className", obj.getClass().toString());
            try {
                List<Field> fieldList = new ArrayList<Field>();
                Class tempClass = obj.getClass();
                // The walk goes up to and including Object, so annotated fields inherited from
                // superclasses are written as well, with the subclass's own fields first.
                while (tempClass != null) {
                    fieldList.addAll(Arrays.asList(tempClass.getDeclaredFields()));
                    tempClass = tempClass.getSuperclass();
                }
                for (Field f : fieldList) {
                    if (f.isAnnotationPresent(JSONSerializeField.class)) {
                        JSONSerializeField fieldInfo = f.getAnnotation(JSONSerializeField.class);
                        String name = fieldInfo.name();
                        if (StringUtil.isNullOrEmpty(name)) {
                            name = f.getName();
                        }
                        // This lets private fields be read by reflection.
                        f.setAccessible(true);
                        Class fieldClass = f.getType();
                        Object fieldObject = f.get(obj);
                        // A null field gets no key at all, so the JSON holds only the fields that
                        // had values.
                        if (fieldObject == null) {
                            // 空列不写入
                        } else if (fieldObject instanceof JSONObject || fieldObject instanceof JSONArray) {
                            json.put(name, fieldObject);
                        } else if (fieldObject instanceof List || fieldObject instanceof Set) {
                            JSONArray array = toJSONArray(fieldObject);
                            json.put(name, array);
                        } else if (fieldObject instanceof Map) {
                            // Each entry is converted by the runtime type of its value, so a map
                            // can mix plain values, collections and nested objects.
                            JSONObject subObject = new JSONObject();
                            Map map = (Map) fieldObject;
                            for (Object key : map.keySet()) {
                                Object value = map.get(key);
                                // Map keys are written with toString(). The value is converted by
                                // its runtime type; a null value leaves the key out.
                                if (value == null || JSONUtil.isBasicType(value.getClass())) {
                                    subObject.put(key.toString(), value);
                                } else if (value instanceof List || value instanceof Set || value instanceof JSONArray) {
                                    subObject.put(key.toString(), toJSONArray(value));
                                } else {
                                    subObject.put(key.toString(), toJSONObject(value));
                                }
                            }
                            json.put(name, subObject);
                        } else if (fieldClass.isAnnotationPresent(JSONSerializeObject.class)) {
                            json.put(name, toJSONObject(fieldObject));
                        } else if (JSONUtil.isBasicType(fieldClass)) {
                            json.put(name, fieldObject);
                        } else {
                            // Any other object type is left to the library's bean conversion.
                            JSONObject subObject = JSONObject.fromBean(fieldObject);
                            json.put(name, subObject);
                        }
                    }
                }
            } catch (Exception e) {
                // Any reflection failure is logged and rethrown wrapped in QuararixException, so
                // the caller never gets a half-built JSON.
                LOG.error("readFromRedis error", e);
                throw new QuararixException(CommonErrorCode.UNKOWN_ERROR, e);
            }
            // The hook runs after all fields are written, so it can add keys or overwrite the ones
            // set above.
            if (obj instanceof IJSONSerialize) {
                ((IJSONSerialize) obj).toJSONObject(json);
            }

            return json;
        } else {
            return JSONObject.fromBean(obj);
        }
    }

    /**
     * 把List、Set、数组、JSONArray等转换成JSONArray
     * 
     * @param fieldObject 待转换的对象
     * @return 转换后的JSONArray，不是可转换的类型时返回null
     */
    public static JSONArray toJSONArray(Object fieldObject) {
        // Null elements are skipped, so a list of a, null and b becomes an array of two entries
        // and later indexes shift down.
        if (fieldObject instanceof List || fieldObject instanceof Set) {
            JSONArray array = new JSONArray();
            Collection list = (Collection) fieldObject;
            for (Object o : list) {
                if (o == null) {
                    // 空对象不写入
                } else if (JSONUtil.isBasicType(o.getClass())) {
                    array.put(o);
                } else if (o instanceof List || o instanceof Set || o instanceof JSONArray || o.getClass().isArray()) {
                    array.put(toJSONArray(o));
                } else {
                    array.put(toJSONObject(o));
                }
            }
            return array;
        } else if (fieldObject.getClass().isArray() || fieldObject instanceof JSONArray) {
            JSONArray array = new JSONArray();
            JSONArray oldArray = null;
            if (fieldObject instanceof JSONArray) {
                oldArray = (JSONArray) fieldObject;
            } else {
                oldArray = JSONArray.fromArray((Object[]) fieldObject);
            }
            for (int i = 0; i < oldArray.length(); i++) {
                Object o = oldArray.get(i);
                if (JSONUtil.isBasicType(o.getClass())) {
                    array.put(o);
                } else if (o instanceof List || o instanceof Set || o instanceof JSONArray || o.getClass().isArray()) {
                    array.put(toJSONArray(o));
                } else {
                    array.put(toJSONObject(o));
                }
            }
            return array;

        } else {
            // Any other type yields null rather than an exception.
            return null;
        }
    }

    /**
     * JSONObject转化成序列化JSON序列化对象
     * 
     * @param jsonObject 待转化的JSONObject
     * @return 序列化对象
     */
    public static Object fromJSONObject(JSONObject jsonObject, Object targetObject, Class targetClass) {
        Object rtn = null;
        // For a class without the annotation, targetObject is ignored and a new bean is built from
        // the JSON.
        if (targetClass.isAnnotationPresent(JSONSerializeObject.class)) {
            try {
                // When targetObject is given it is filled in place and returned; otherwise the
                // class needs a no-argument constructor.
                rtn = targetObject == null ? targetClass.newInstance() : targetObject;
                List<Field> fieldList = new ArrayList<Field>();
                Class tempClass = targetClass;
                while (tempClass != null) {
                    fieldList.addAll(Arrays.asList(tempClass.getDeclaredFields()));
                    tempClass = tempClass.getSuperclass();
                }
                for (Field f : fieldList) {
                    if (f.isAnnotationPresent(JSONSerializeField.class)) {
                        JSONSerializeField fieldInfo = f.getAnnotation(JSONSerializeField.class);
                        String name = fieldInfo.name();
                        if (StringUtil.isNullOrEmpty(name)) {
                            name = f.getName();
                        }
                        f.setAccessible(true);

                        Class fieldClass = f.getType();
                        // The current field value is read so that existing collections and nested
                        // objects can be reused below.
                        Object fieldObject = f.get(rtn);
                        Object jsonFieldValue = jsonObject.opt(name);
                        // A key missing from the JSON sets the field to null (a primitive field to
                        // 0 or false), even when targetObject held a value. toJSONObject leaves null
                        // fields out, so null round-trips as null.
                        if (jsonFieldValue == null) {
                            f.set(rtn, fieldClass.isPrimitive() ? ConvertUtils.convert((Object) null, fieldClass) : null);
                        } else if (jsonFieldValue instanceof JSONArray && fieldClass.isAssignableFrom(ArrayList.class)) {
                            List list = null;
                            if (fieldObject == null) {
                                list = new ArrayList();
                            } else {
                                // An existing list is not cleared, so JSON elements are appended:
                                // a target list holding 1 and 2 read against the array [3] ends up
                                // with 1, 2 and 3.
                                list = (List) fieldObject;
                            }
                            // The generic type is passed so that List<Foo> turns each JSONObject
                            // element into a Foo.
                            fromJSONArray((JSONArray) jsonFieldValue, list, f.getGenericType());
                            f.set(rtn, list);
                        } else if (jsonFieldValue instanceof JSONArray && fieldClass.isAssignableFrom(HashSet.class)) {
                            Set set = null;
                            if (fieldObject == null) {
                                set = new HashSet();
                            } else {
                                set = (Set) fieldObject;
                            }
                            fromJSONArray((JSONArray) jsonFieldValue, set, f.getGenericType());
                            f.set(rtn, set);
                        } else if (jsonFieldValue instanceof JSONObject && fieldClass.isAssignableFrom(HashMap.class)) {
                            Map map = null;
                            if (fieldObject == null) {
                                map = new HashMap();
                            } else {
                                map = (Map) fieldObject;
                            }
                            // The value type is type argument 1. For Map<String, List<Foo>>,
                            // vclass becomes Foo and subvClass becomes List; for a raw Map, both
                            // stay null and values are copied unconverted.
                            Type genericType = f.getGenericType();
                            Class vclass = null;
                            Class subvClass = null;
                            if (genericType instanceof ParameterizedType) {
                                ParameterizedType pType = (ParameterizedType) genericType;
                                Type subType = pType.getActualTypeArguments()[1];
                                if (subType instanceof ParameterizedType) {
                                    vclass = (Class) ((ParameterizedType) subType).getActualTypeArguments()[0];
                                    subvClass = (Class) ((ParameterizedType) subType).getRawType();
                                } else {
                                    vclass = (Class) subType;
                                }
                            }
                            JSONObject jsonFieldObject = (JSONObject) jsonFieldValue;
                            for (Iterator it = jsonFieldObject.keys(); it.hasNext();) {
                                // Keys are stored as the JSON key objects, without converting them
                                // to the map's declared key type.
                                Object keyObject = it.next();
                                Object valueObject = jsonFieldObject.get(keyObject.toString());
                                if (subvClass == null) {
                                    if (vclass == null || JSONUtil.isBasicType(vclass)) {
                                        map.put(keyObject, valueObject);
                                    } else {
                                        // When the value type is a bean, only JSONObject values
                                        // are converted; other values are dropped, as is a null
                                        // result.
                                        if (valueObject instanceof JSONObject) {
                                            Object subObject = fromJSONObject((JSONObject) valueObject, null, vclass);
                                            if (subObject != null) {
                                                map.put(keyObject, subObject);
                                            }
                                        } else {
                                            // 值是简单类型或者取出来是空的就不处理了
                                        }
                                    }
                                } else if (subvClass.isAssignableFrom(ArrayList.class)) {
                                    // The value is cast to JSONArray, and each element is
                                    // converted to vclass through fromJSONArray.
                                    List subList = new ArrayList();
                                    fromJSONArray((JSONArray) valueObject, subList, vclass);
                                    map.put(keyObject, subList);
                                } else {
                                    // 这里暂时不支持
                                }
                            }
                            f.set(rtn, map);
                        } else if (jsonFieldValue instanceof JSONObject && fieldClass.isAnnotationPresent(JSONSerializeObject.class)) {
                            // The current nested object is passed as the target, so it is updated
                            // in place rather than replaced when present.
                            f.set(rtn, fromJSONObject((JSONObject) jsonFieldValue, fieldObject, fieldClass));
                        } else if (fieldClass == String.class) {
                            // Any JSON value is stored as its text, so the number 5 becomes "5".
                            f.set(rtn, jsonFieldValue.toString());
                        } else if (JSONUtil.isBasicType(fieldClass)) {
                            // The JSON number may be of another type than the field (5 reads
                            // back as Integer for a Long field), so it is converted.
                            f.set(rtn, ConvertUtils.convert(jsonFieldValue, fieldClass));
                        } else if (fieldClass == JSONObject.class) {
                            // A field declared as JSONObject keeps the raw value without
                            // conversion.
                            f.set(rtn, jsonFieldValue);
                        } else if (jsonFieldValue instanceof JSONObject) {
                            // A nested object of a class without the annotation is built by the
                            // library from the JSON.
                            Object subObject = JSONObject.toBean((JSONObject) jsonFieldValue, fieldClass);
                            f.set(rtn, subObject);
                        } else {
                            // Any remaining value is set as is; if its type doesn't fit the field,
                            // the resulting exception is handled by the catch below.
                            f.set(rtn, jsonFieldValue);
                        }
                    }
                }

            } catch (Exception e) {
                // Unlike toJSONObject, an error is only logged here. Fields set before the failure
                // keep their values, and the partly filled object is still passed to the hook and
                // returned.
                LOG.error("readFromRedis error", e);
                e.printStackTrace();
            }
            // The hook runs after the fields are set, so it sees the filled object and can read
            // extra keys from the same JSON.
            if (rtn instanceof IJSONSerialize) {
                ((IJSONSerialize) rtn).fromJSONObject(jsonObject);
            }
        } else {
            rtn = JSONObject.toBean(jsonObject, targetClass);
        }
        return rtn;
    }

    /**
     * 把JSONArray转换成对象List或Set等
     * 
     * @param array 源JSONArray
     * @param list 目标列表
     * @param genericType 列表的泛型类型或列表对象的class
     */
    public static void fromJSONArray(JSONArray array, Collection list, Type genericType) {
        Class oclass = null;
        if (genericType instanceof ParameterizedType) {
            ParameterizedType pType = (ParameterizedType) genericType;
            oclass = (Class) pType.getActualTypeArguments()[0];
        } else {
            oclass = (Class) genericType;
        }
        for (int i = 0; i < array.length(); i++) {
            Object o = array.get(i);
            // Elements are added as read, with no conversion to the element class, when that class
            // is unknown or basic.
            if (oclass == null || JSONUtil.isBasicType(oclass)) {
                list.add(o);
            } else {
                // For a bean element class, only JSONObject elements become objects; other
                // elements, and null results, are skipped, so the collection can end up shorter
                // than the array.
                if (o instanceof JSONObject) {
                    Object subObject = fromJSONObject((JSONObject) o, null, oclass);
                    if (subObject != null) {
                        list.add(subObject);
                    }
                } else {
                    // 值是简单类型或者取出来是空就不处理了
                }

            }
        }
    }
}
