/*
 * Sets up a Jackson ObjectMapper that reads lenient JSON (comments, unquoted field names,
 * single-quoted strings, trailing commas, raw control characters), ignores unknown properties,
 * writes empty beans as {} and dates as text in the local date-time format, and escapes '<' and
 * '&' on output. The constructor swaps in QuararixBeanSerializerFactory before registering
 * QuararixJacksonModule, and getInstance hands out one lazily built shared mapper. getJavaType
 * reads Jackson's private deserializer cache by reflection to find the type a given deserializer
 * is cached under.
 */
package quararix.json;

import java.lang.reflect.Field;
import java.util.concurrent.ConcurrentHashMap;

import quararix.util.DateUtil;

import smartbixlibs.com.fasterxml.jackson.core.JsonParser;
import smartbixlibs.com.fasterxml.jackson.core.SerializableString;
import smartbixlibs.com.fasterxml.jackson.core.io.CharacterEscapes;
import smartbixlibs.com.fasterxml.jackson.core.json.JsonReadFeature;
import smartbixlibs.com.fasterxml.jackson.databind.DeserializationContext;
import smartbixlibs.com.fasterxml.jackson.databind.DeserializationFeature;
import smartbixlibs.com.fasterxml.jackson.databind.JavaType;
import smartbixlibs.com.fasterxml.jackson.databind.JsonDeserializer;
import smartbixlibs.com.fasterxml.jackson.databind.ObjectMapper;
import smartbixlibs.com.fasterxml.jackson.databind.SerializationFeature;
import smartbixlibs.com.fasterxml.jackson.databind.deser.DeserializerCache;
import smartbixlibs.com.fasterxml.jackson.databind.ser.BasicSerializerFactory;
import smartbixlibs.com.fasterxml.jackson.databind.util.LRUMap;

/**
 * Json与对象转换用的ObjectMapper
 */
public class QuararixObjectMapper extends ObjectMapper {
	
	/**
	 * Shared mapper, built on the first getInstance call; the public constructor still allows
	 * separate instances.
	 */
	private static QuararixObjectMapper instance;
	
	/**
	 * Synchronized so concurrent first calls cannot each see null and build their own mapper.
	 */
	public static synchronized QuararixObjectMapper getInstance(){
		if (instance == null)
			instance = new QuararixObjectMapper();
		return instance;
	}
	
    public QuararixObjectMapper() {
		super();
		
		// 允许解析注释
		this.configure(JsonParser.Feature.ALLOW_COMMENTS, true);
		// 允许JSON字符中有不带引号的字段名；
		this.configure(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES, true);
		// 允许JSON字符中有单引号定义的字符串，否则只能是双引号
		this.configure(JsonParser.Feature.ALLOW_SINGLE_QUOTES, true);
		// 允许数组和对象末尾有多余的逗号；
		this.configure(JsonReadFeature.ALLOW_TRAILING_COMMA.mappedFeature(), true);
		// 允许JSON字符中有未转义的控制字符，比如换行符
		this.configure(JsonReadFeature.ALLOW_UNESCAPED_CONTROL_CHARS.mappedFeature(), true);
		
		// 如果空JavaBean没有任何field，不会产生异常，用{}代替
		this.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
		// 当json转成JavaBean时，如果遇到未知的field，不会产生异常，这个field将会被忽略
		this.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		// 日期不序列化成时间戳格式；
		this.configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, false);
		// 使用本地日期时间格式；
		this.setDateFormat(DateUtil.DATE_TIME_FORMAT_LOCAL.get());
		
		// 使用Smartbi自己的Bean序列化工厂
		BasicSerializerFactory sf = (BasicSerializerFactory)this.getSerializerFactory();
		// The replacement factory is built from the current factory's config, so settings already
		// held there carry over.
		this.setSerializerFactory(new QuararixBeanSerializerFactory(sf.getFactoryConfig()));
		
		// Registered after the factory swap, so serializers the module adds land on the Quararix
		// factory.
		this.registerModule(new QuararixJacksonModule(this));
		
		// only escape html charactor when writing json
		this.getFactory().setCharacterEscapes(new CharacterEscapes(){
			 // Escape table indexed by ASCII code, filled once when this anonymous class is
			 // instantiated.
			 private final int[] asciiEscapes;
			 {
				 int[] esc = CharacterEscapes.standardAsciiEscapesForJSON();
				 // and force escaping of a few others:
				 esc['<'] = CharacterEscapes.ESCAPE_STANDARD;
				 esc['&'] = CharacterEscapes.ESCAPE_STANDARD;
				 asciiEscapes = esc;
			}

			@Override
			public SerializableString getEscapeSequence(int ch) {
				// No entry in the table is ESCAPE_CUSTOM, so no custom sequence is needed.
				return null;
			}

			@Override
			public int[] getEscapeCodesForAscii() {
				return asciiEscapes;
			}
		});
	}
    
    /**
     * 获取JsonDeserializer在反序列化缓存中对应的JavaType，后者可以表示列表之类的类型；
     * 这里借助反射读取DeserializerCache内部的缓存，找出缓存值为指定JsonDeserializer的JavaType；
     * 找不到时返回null。
     */
    public JavaType getJavaType(JsonDeserializer<Object> deser)
			throws Exception {
		DeserializationContext context = getDeserializationContext();
		Field cacheField = DeserializationContext.class
				.getDeclaredField("_cache");
		cacheField.setAccessible(true);
		// Each reflective step reads a private field by name; if the Jackson build lacks it,
		// getDeclaredField throws NoSuchFieldException to the caller.
		DeserializerCache cache = (DeserializerCache) cacheField.get(context);

		Field cachesField = DeserializerCache.class
				.getDeclaredField("_cachedDeserializers");
		cachesField.setAccessible(true);
		LRUMap<JavaType, JsonDeserializer<Object>> caches = (LRUMap<JavaType, JsonDeserializer<Object>>) cachesField
				.get(cache);

		Field mapField = LRUMap.class.getDeclaredField("_map");
		mapField.setAccessible(true);
		ConcurrentHashMap<JavaType, JsonDeserializer<Object>> map = (ConcurrentHashMap<JavaType, JsonDeserializer<Object>>) mapField
				.get(caches);

		// Matches by identity, not equals; if the deserializer is cached under several types, the
		// first met in the map's iteration order wins, and one not cached gives null.
		for (JavaType javaType : map.keySet()) {
			if (map.get(javaType) == deser)
				return javaType;
		}
		return null;
	}
}
