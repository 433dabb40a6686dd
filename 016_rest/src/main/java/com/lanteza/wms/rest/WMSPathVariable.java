/*
 * Declares a runtime field annotation that SwaggerSpecificationRestlet reads by reflection to
 * describe a URI template variable as a path parameter.
 */
package com.lanteza.wms.rest;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A field whose value comes from a variable of the resource's URI template, for the API documentation.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface WMSPathVariable
{
	// the name of the variable in the URI template; empty for the field name
	String name() default "";

	/**
	 * Copied into the parameter's description only when it is non-empty.
	 */
	String description() default "";

	// the values the variable may take, comma separated
	String values() default "";
}
