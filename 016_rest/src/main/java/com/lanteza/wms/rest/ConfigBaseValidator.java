/*
 * Turns the ConfigBaseValid constraint into a call to the configuration object's own isValid and
 * returns that result as the constraint's outcome.
 */
package com.lanteza.wms.rest;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

/**
 * Validator of the ConfigBaseValid constraint: the configuration object checks its fields itself
 * and adds a violation for each field that fails, so the constraint's own violation is not added.
 */
public class ConfigBaseValidator implements ConstraintValidator<ConfigBaseValid, ConfigBase>
{
	@Override
	public void initialize(ConfigBaseValid constraintAnnotation)
	{
		// the constraint has no parameters to read
	}

	@Override
	public boolean isValid(ConfigBase config, ConstraintValidatorContext context)
	{
		// A null object counts as valid, following bean validation convention; a null check would
		// be a separate constraint.
		if (config == null)
			return true;

		// Must run before config.isValid, so that only the field violations it adds are reported
		// and no class-level violation with an empty message is.
		context.disableDefaultConstraintViolation();
		return config.isValid(context);
	}
}
