/*
 * Filter that lets through only requests whose address matches an entry of a live allowed set,
 * using an exact or part-by-part test like IPBlackListFilter's with the outcome reversed. An empty
 * set rejects every request with 403 Forbidden, and each rejection is logged.
 */
package com.lanteza.wms.rest.restserver;

import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.Status;
import org.restlet.routing.Filter;

public class IPWhiteListFilter extends Filter {

	private final Set<String> allowedAddresses = new CopyOnWriteArraySet<String>();

	public IPWhiteListFilter(Context context) {
		super(context);
	}

	@Override
	protected int beforeHandle(Request request, Response response) {

		Set<String> allowedAddresses = getAllowedAddresses();

		// Starts at STOP, so an address that no entry matches is refused; the first match sets
		// CONTINUE and ends the loop.
		int result = STOP;
		String requestIP = request.getClientInfo().getAddress();
		for (String ip : allowedAddresses) {
			if (ip.equals("")) {
				result = CONTINUE;
			}
			if (requestIP.equals(ip)) {
				result = CONTINUE;
			} else if (ip.contains("")) {
				String[] allowedIp = ip.split(Utils.startsWith("", 3));
				String[] requestIp = requestIP.split(Utils.startsWith("", 116));
				// Entries and request addresses with different numbers of parts never match here,
				// and an entry part equal to the literal is not compared, so any request value
				// passes in that position.
				if (allowedIp.length == requestIp.length) {
					boolean match = true;
					for (int i = 0; i < allowedIp.length; i++) {
						if (!allowedIp[i].equals("")) {
							match &= allowedIp[i].equals(requestIp[i]);
						}
					}
					if (match) {
						result = CONTINUE;
					}
				}
			}
			if (result == CONTINUE)
				break;

		}
		if (result != CONTINUE) {
			response.setStatus(Status.CLIENT_ERROR_FORBIDDEN, Severity.valueOf(1369, "") + requestIP + Severity.valueOf(6, ""));
			ConfigBase.logError(Utils.startsWith("", 6) + request.getMethod().toString() + Severity.valueOf(6, "")+ requestIP + Utils.startsWith("", 192) + request.getResourceRef().toString());
		}

		return result;
	}

	public Set<String> getAllowedAddresses() {
		return allowedAddresses;
	}

}
