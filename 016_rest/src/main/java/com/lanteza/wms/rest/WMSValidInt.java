/*
 * Declares a runtime field annotation; the defaults span the whole int range, so a bound left
 * unset limits nothing.
 */
package com.lanteza.wms.rest;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Validation of a configuration field holding an integer: its value must lie between min and max.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface WMSValidInt
{
	int min() default Integer.MIN_VALUE;

	int max() default Integer.MAX_VALUE;
}
