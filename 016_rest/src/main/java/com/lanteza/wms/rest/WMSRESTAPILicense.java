/*
 * Maps the server's licence state to a Restlet status with one static method.
 */
package com.lanteza.wms.rest;

import com.lanteza.wms.stream.MediaStreamBase;

import org.restlet.Request;
import org.restlet.data.Status;

/**
 * The licence check of the REST API (APIAuthorizationFilter): a request is let through only when
 * the server holds a licence, that is when the code that loads the server's licence key has put
 * the key's data into MediaStreamBase.sinfo. No key ships with the server and none is made here,
 * so without one every request is refused.
 */
public class WMSRESTAPILicense
{
	public static Status checkRESTAPIHeader(Request request)
	{
		// An empty sinfo means no licence key was loaded, so the caller gets 403 Forbidden.
		if (MediaStreamBase.sinfo.isEmpty())
			return Status.CLIENT_ERROR_FORBIDDEN;

		return Status.SUCCESS_OK;
	}
}
