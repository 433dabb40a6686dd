package com.lanteza.wms.rest.restserver;

import com.lanteza.util.StringUtils;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

import java.util.Arrays;
import java.util.HashSet;

import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.Header;
import org.restlet.data.Method;
import org.restlet.data.Status;
import org.restlet.routing.Filter;
import org.restlet.util.Series;

public class APICORSHeaders extends Filter {

	private static final Method[] METHODS = { Method.OPTIONS, Method.GET, Method.PUT, Method.POST, Method.DELETE };

	private static final String METHOD_LIST = Method.OPTIONS.toString() + "" + Method.GET.toString() + "" + Method.PUT.toString() + "" + Method.POST.toString() + "" + Method.DELETE.toString();

	public APICORSHeaders(Context context) {
		super(context);
	}

	@Override
	protected int beforeHandle(Request request, Response response) {

		int result = CONTINUE;

		// restlet 2.5 keeps the request headers on the message, no longer in a request attribute
		Series<Header> headers = request.getHeaders();

		String requestOrigin = headers.getFirstValue(Severity.valueOf(156, ""));

		if (!StringUtils.isEmpty(requestOrigin)) {
			// restlet 2.5 refuses the standard access control headers in the header series: the
			// allowed origin and methods go through the response's properties
			response.setAccessControlAllowOrigin(requestOrigin);
			APIAuthorizationFilter.getMessageHeaders(response).add(Utils.startsWith("", 1925), "");
			response.setAccessControlAllowMethods(new HashSet<Method>(Arrays.asList(METHODS)));

			if (Method.OPTIONS.equals(request.getMethod())) {
				response.setStatus(Status.SUCCESS_NO_CONTENT);
				result = STOP;
			}
		}
		return result;
	}
}
