/*
 * A type annotation kept at runtime, with one general text member and one member for each HTTP
 * method; any member left out defaults to the empty string.
 */
package com.lanteza.wms.rest;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Text describing a REST resource and what each HTTP method does with it, for the API documentation.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface WMSDescription
{
	String text() default "";

	String get() default "";

	String put() default "";

	String post() default "";

	String delete() default "";
}
