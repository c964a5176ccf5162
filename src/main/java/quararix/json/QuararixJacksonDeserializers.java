/*
 * Sends interface types, and abstract classes that JSONUtil does not count as basic types, to a
 * new QuararixJacksonInterfaceDeserializer; every other type goes to the inherited lookup.
 */
package quararix.json;

import java.lang.reflect.Modifier;

import quararix.util.JSONUtil;

import smartbixlibs.com.fasterxml.jackson.databind.BeanDescription;
import smartbixlibs.com.fasterxml.jackson.databind.DeserializationConfig;
import smartbixlibs.com.fasterxml.jackson.databind.JavaType;
import smartbixlibs.com.fasterxml.jackson.databind.JsonDeserializer;
import smartbixlibs.com.fasterxml.jackson.databind.JsonMappingException;
import smartbixlibs.com.fasterxml.jackson.databind.ObjectMapper;
import smartbixlibs.com.fasterxml.jackson.databind.module.SimpleDeserializers;

public class QuararixJacksonDeserializers extends SimpleDeserializers {
	/**
	 * Handed to each created deserializer for type construction and introspection.
	 */
	private ObjectMapper mapper;

	public QuararixJacksonDeserializers(ObjectMapper mapper) {
		this.mapper = mapper;
	}

	@Override
	public JsonDeserializer<?> findBeanDeserializer(JavaType type, DeserializationConfig config, BeanDescription beanDesc) throws JsonMappingException {
		Class<?> beanClass = beanDesc.getBeanClass();
		// && binds tighter than ||, so an interface always takes the proxy route, while an
		// abstract class does only when isBasicType rejects it.
		if (beanClass.isInterface() || !JSONUtil.isBasicType(beanClass) && Modifier.isAbstract(beanClass.getModifiers())) {
			@SuppressWarnings({ "rawtypes", "unchecked" })
			JsonDeserializer<?> deser = new QuararixJacksonInterfaceDeserializer(mapper, beanClass);
			return deser;
		}
		return super.findBeanDeserializer(type, config, beanDesc);
	}
}
