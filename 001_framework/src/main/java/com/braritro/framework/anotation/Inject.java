/*
 * Runtime field annotation that tells the server interceptor which JNDI name to fill a bean field
 * from.
 */
package com.braritro.framework.anotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a bean field that BrariTroServerInterceptor fills: a home, a bean created from its home,
 * or a DataSource. The value is the JNDI name; empty means it is derived from the field's type.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Inject
{
	/**
	 * InterceptorsTest uses both forms: explicit names for the data source and the entity home,
	 * the default for the logger home and the logger bean.
	 */
	String value() default "";
}
