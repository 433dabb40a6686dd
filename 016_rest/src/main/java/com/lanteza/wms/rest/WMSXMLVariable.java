/*
 * Declares a runtime field annotation whose xpath may contain key placeholders such as
 * {vhostName}, as VHostsConfig.VHostInVHosts shows.
 */
package com.lanteza.wms.rest;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A configuration field stored in the XML file at an XPath.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface WMSXMLVariable
{
	String xpath();

	// whether the advanced setting of the field can be removed
	boolean canRemove() default false;
}
