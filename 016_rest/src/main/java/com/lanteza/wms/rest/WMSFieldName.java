/*
 * Declares a runtime-retained field annotation with one required element, so reflection can read
 * the name while the server runs.
 */
package com.lanteza.wms.rest;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The name under which a configuration field is listed as missing when its property is not in the XML file.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface WMSFieldName
{
	String name();
}
