/*
 * A constraint annotation placed on types and kept at runtime. Its three members are the ones bean
 * validation requires of every constraint. The message is empty because ConfigBaseValidator
 * suppresses the default violation and the configuration reports its own.
 */
package com.lanteza.wms.rest;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * Bean validation constraint of the configuration classes: ConfigBase.callValidation validates an
 * object, and ConfigBaseValidator hands the check to the object's own isValid, which reports each
 * invalid field.
 */
@Documented
@Constraint(validatedBy = ConfigBaseValidator.class)
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ConfigBaseValid
{
	String message() default "";

	/**
	 * Validation groups; an empty array means the default group.
	 */
	Class<?>[] groups() default {};

	Class<? extends Payload>[] payload() default {};
}
