/*
 * Declares a runtime field annotation that reflection reads to map a field to an entry of a JSON
 * file.
 */
package com.lanteza.wms.rest;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A configuration field stored in a JSON file under a name, with an optional default value (a value equal to the default is not saved).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface WMSJSONVariable
{
	// the name in the JSON file; empty for the field name
	String name() default "";

	/**
	 * Marks that the field has a default; the typed element below that matches the field's type
	 * holds it.
	 */
	boolean hasDefault() default false;

	int defaultInt() default 0;

	boolean defaultBoolean() default false;
}
