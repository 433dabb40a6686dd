/*
 * Checked exception that carries only a message. Server.start lets the one thrown by loadLicense
 * propagate to its caller.
 */
package com.lanteza.wms.server;

/**
 * Thrown where a feature is used that the server licence does not cover.
 */
public class LicensingException extends Exception
{
	private static final long serialVersionUID = 1L;

	public LicensingException(String message)
	{
		super(message);
	}
}
