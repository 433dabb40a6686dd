/*
 * Callbacks for LicenseCounter events. Each receives the counter, the LicenseHolder, a Date and a
 * long stamp; rejects add an int reason, and disconnects say whether the use was accepted.
 */
package com.lanteza.wms.client;

import java.util.Date;

/**
 * Listener for the accepts, rejects and disconnects a LicenseCounter counts.
 */
public interface ILicenseNotify
{
	public void onAcceptLicense(LicenseCounter counter, LicenseHolder holder, Date time, long stamp);

	public void onRejectLicense(LicenseCounter counter, LicenseHolder holder, int reason, Date time, long stamp);

	public void onDisconnect(LicenseCounter counter, LicenseHolder holder, boolean wasAccepted, Date time, long stamp);
}
