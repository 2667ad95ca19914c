/*
 * Field annotation kept at run time so reflection can read it; it names a counter by class and
 * gives the value the counter starts from.
 */
package com.braritro.framework.anotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an Autonumber or AutonumberLong field of a bean. The value is the class whose simple name
 * names the counter.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Autoincrement
{
	Class<?> value();

	/**
	 * Autonumber casts this to int, so only AutonumberLong keeps values beyond the int range.
	 */
	long initialValue() default 1;
}
