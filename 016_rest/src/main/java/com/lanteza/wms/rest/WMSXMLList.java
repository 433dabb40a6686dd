package com.lanteza.wms.rest;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A list of configuration objects stored in the XML file: one entry per key found under xpath + keyxpath.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface WMSXMLList
{
	// the element holding the list
	String xpath() default "";

	// the path, below xpath, of the key of each entry
	String keyxpath() default "";

	// the variable the key of each entry is stored under
	String keyName() default "";
}
