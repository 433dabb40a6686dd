/*
 * Kept at runtime, so ConfigBase and the REST applications can read these members from a
 * configuration class by reflection; each member left out defaults to the empty string.
 */
package com.lanteza.wms.rest;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A configuration resource of the REST API: its URI template, the HTTP methods it answers and its XML file. Read by ConfigBase and the REST applications, which route restLocation to the class.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface WMSConfig
{
	String restLocation() default "";

	// the HTTP methods the resource answers, comma separated
	String restVerbs() default "";

	// the configuration file the object is read from and saved to
	String xmlFilename() default "";
}
