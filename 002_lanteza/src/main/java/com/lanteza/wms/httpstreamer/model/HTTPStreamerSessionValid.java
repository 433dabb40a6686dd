/*
 * Two flags a session check reports: whether the session is active and whether it is validated.
 */
package com.lanteza.wms.httpstreamer.model;

public class HTTPStreamerSessionValid
{
	public boolean isActive = false;
	public boolean isValidated = false;
}
