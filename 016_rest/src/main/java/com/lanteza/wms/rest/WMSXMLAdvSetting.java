/*
 * Declares a runtime field annotation that ties a field to a named advanced setting within a
 * section.
 */
package com.lanteza.wms.rest;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * An advanced setting of a configuration (see ConfigBaseAdv): the section and name it is listed under and its default value.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface WMSXMLAdvSetting
{
	String sectionName() default "";

	String name() default "";

	// whether one of the default values below applies, by the type of the field
	boolean hasDefault() default false;

	int defaultInt() default 0;

	long defaultLong() default 0;

	boolean defaultBoolean() default false;

	/**
	 * Used for String fields, as defaultInt, defaultLong and defaultBoolean serve int, long and
	 * boolean ones.
	 */
	String defaultString() default "";

	// documented settings are listed even when the XML file lacks them
	boolean documented() default true;

	boolean hidden() default false;
}
