/*
 * Restlet filter that admits a request only when WMSRESTAPILicense.checkRESTAPIHeader answers with
 * Status.SUCCESS_OK. Any other status stops the chain, is set on the response, and is logged with
 * the request method and resource. It also hands out a message's header series, which
 * APICORSHeaders uses to add a response header.
 */
package com.lanteza.wms.rest.restserver;

import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSRESTAPILicense;

import org.restlet.Context;
import org.restlet.Message;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.Status;
import org.restlet.data.Header;
import org.restlet.routing.Filter;
import org.restlet.util.Series;

public class APIAuthorizationFilter extends Filter {

	public static final String HEADERS_KEY = "";

	public APIAuthorizationFilter(Context context) {
		super(context);
	}

	@Override
	protected int beforeHandle(Request request, Response response) {

		// CONTINUE is the default, so the next Restlet runs unless the check fails.
		int result = CONTINUE;
		Status status;
		status = WMSRESTAPILicense.checkRESTAPIHeader(request);

		if (status != Status.SUCCESS_OK) {
			result = STOP;
			response.setStatus(status, Utils.startsWith("", 26));
			ConfigBase.logError(Severity.valueOf(-13, "") + request.getMethod().toString() + Severity.valueOf(110, "") + request.getResourceRef().toString());
		}

		return result;
	}

	// restlet 2.5 sends the message's own header series; a headers attribute is no longer read
	public static Series<Header> getMessageHeaders(final Message message) {
		return message.getHeaders();
	}
}
