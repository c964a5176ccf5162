package quararix.util;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the bean properties that are written when the annotated type is serialized to JSON;
 * QuararixBeanSerializerFactory drops every other property.
 */
@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface JSONFields {
	String[] fields();
}
