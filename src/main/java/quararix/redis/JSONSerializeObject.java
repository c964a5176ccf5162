/*
 * Type annotation kept at runtime so reflection can read it, with the same defaulted name element
 * as JSONSerializeField.
 */
package quararix.redis;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface JSONSerializeObject {
	 String name() default "";
}
