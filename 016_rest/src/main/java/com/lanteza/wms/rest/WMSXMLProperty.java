/*
 * Declares a runtime field annotation; root and name have no defaults, so every use must state
 * where its Property lives and what it is called.
 */
package com.lanteza.wms.rest;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A configuration field stored as a Property (name, value, type) under root in the XML file.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface WMSXMLProperty
{
	// the element holding the Properties list
	String root();

	String name();

	// the value the property has when it is missing; a property set to it is removed
	String defaultValue() default "";
}
