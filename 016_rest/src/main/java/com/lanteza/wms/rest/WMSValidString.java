/*
 * Declares a runtime field annotation whose elements a validator reads by reflection; every
 * default leaves its check switched off.
 */
package com.lanteza.wms.rest;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Validation of a configuration field holding a string: its length and the pattern it must match.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface WMSValidString
{
	// the minimum and maximum length; -1 for no limit
	int min() default -1;

	/**
	 * Setting only max, as max = 20, caps the length and leaves the minimum open.
	 */
	int max() default -1;

	// a regular expression the value must match; empty for none
	String regexp() default "";
}
