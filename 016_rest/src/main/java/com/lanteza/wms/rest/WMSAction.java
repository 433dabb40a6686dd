/*
 * Kept at runtime, so code can read both members from an action class by reflection; a member left
 * out reads as the empty string.
 */
package com.lanteza.wms.rest;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * An action resource of the REST API (see ActionBase): its URI template and the HTTP methods it answers.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface WMSAction
{
	String restLocation() default "";

	// the HTTP methods the action answers, comma separated
	String restVerbs() default "";
}
