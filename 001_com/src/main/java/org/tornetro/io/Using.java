package org.tornetro.io;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a constructor that the IO system may use to rebuild a bean, naming in order the
 * properties whose stored values are passed as its arguments.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.CONSTRUCTOR)
public @interface Using {
	/**
	 * @return names of the properties passed as the constructor arguments, in order
	 */
	String[] value();
}
