/*
 * A bean serializer factory that, for a class annotated with JSONFields, writes only the
 * properties named in that annotation. It works through removeOverlappingTypeIds, filtering the
 * property list that the inherited step returns.
 */
package quararix.json;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import quararix.util.JSONFields;

import smartbixlibs.com.fasterxml.jackson.databind.BeanDescription;
import smartbixlibs.com.fasterxml.jackson.databind.SerializerProvider;
import smartbixlibs.com.fasterxml.jackson.databind.cfg.SerializerFactoryConfig;
import smartbixlibs.com.fasterxml.jackson.databind.ser.BeanPropertyWriter;
import smartbixlibs.com.fasterxml.jackson.databind.ser.BeanSerializerBuilder;
import smartbixlibs.com.fasterxml.jackson.databind.ser.BeanSerializerFactory;
import smartbixlibs.com.fasterxml.jackson.databind.ser.SerializerFactory;

public class QuararixBeanSerializerFactory extends BeanSerializerFactory {
	protected QuararixBeanSerializerFactory(SerializerFactoryConfig config) {
		super(config);
	}

	/**
	 * Jackson builds a new factory for each added serializer or modifier (a module's, say); it
	 * must stay of this class so that the filtering below is kept.
	 */
	@Override
	public SerializerFactory withConfig(SerializerFactoryConfig config) {
		return _factoryConfig == config ? this : new QuararixBeanSerializerFactory(config);
	}

	@Override
	protected List<BeanPropertyWriter> removeOverlappingTypeIds(SerializerProvider prov, BeanDescription beanDesc, BeanSerializerBuilder builder, List<BeanPropertyWriter> props) {
		// Names are compared with each writer's serialized name, so a renamed property must be
		// listed under its JSON name. Example: fields {"id","name"} on a bean with id, name and
		// size writes only id and name; an empty list writes no properties; a class without the
		// annotation, read from the bean class itself, keeps every property.
		List<BeanPropertyWriter> result = super.removeOverlappingTypeIds(prov, beanDesc, builder, props);
		Set<String> names = null;
		JSONFields fields = beanDesc.getBeanClass().getAnnotation(JSONFields.class);
		if (fields != null) {
			names = new HashSet<String>(Arrays.asList(fields.fields()));
			Iterator<BeanPropertyWriter> it = result.iterator();
			while (it.hasNext()) {
				if (!names.contains(it.next().getName()))
					it.remove();
			}
		}
		return result;
	}
}
