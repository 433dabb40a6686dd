/*
 * A single check that LicenseCounter can consult, given the counter, the holder and a byte array
 * key.
 */
package com.lanteza.wms.client;

/**
 * Decides whether a LicenseCounter may accept a new licensed use.
 */
public interface ILicenseValidator
{
	public boolean validateLicense(LicenseCounter counter, LicenseHolder holder, byte[] key);
}
