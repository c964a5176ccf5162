/*
 * Field annotation kept at runtime so reflection can read it, carrying a name element that
 * defaults to the empty string.
 */
package quararix.redis;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
public @interface JSONSerializeField {
	 String name() default "";
}
