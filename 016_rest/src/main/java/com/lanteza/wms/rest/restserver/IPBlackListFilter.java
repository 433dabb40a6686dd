/*
 * Filter that rejects requests from addresses in a live set of blocked entries with 403 Forbidden
 * and logs them. Entries match by exact equality or part by part, and the first matching entry
 * ends the scan. An empty set lets every request through.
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

public class IPBlackListFilter extends Filter {

	/**
	 * A copy-on-write set, so entries can be changed through getBlockedAddresses while requests
	 * iterate over it.
	 */
	private final Set<String> blockedAddresses = new CopyOnWriteArraySet<String>();

	public IPBlackListFilter(Context context) {
		super(context);
	}

	@Override
	protected int beforeHandle(Request request, Response response) {
		Set<String> blockedAddresses = getBlockedAddresses();

		int result = CONTINUE;
		String requestIP = request.getClientInfo().getAddress();
		for (String ip : blockedAddresses) {
			if (ip.equals("")) {
				result = STOP;
			}
			if (requestIP.equals(ip)) {
				result = STOP;
			} else if (ip.contains("")) {
				String[] checkIp = ip.split(Utils.startsWith("", 131));
				String[] requestIp = requestIP.split(Severity.valueOf(97, ""));
				// Only addresses with equal part counts are compared, and an entry part equal to
				// the literal is skipped. With four parts and the entry's third part skipped,
				// parts one, two and four must be equal.
				if (checkIp.length == requestIp.length) {
					boolean match = true;
					for (int i = 0; i < checkIp.length; i++) {
						if (!checkIp[i].equals("")) {
							match &= checkIp[i].equals(requestIp[i]);
						}
					}
					if (match) {
						result = STOP;
					}
				}
			}
			if (result == STOP)
				break;

		}
		if (result == STOP) {
			response.setStatus(Status.CLIENT_ERROR_FORBIDDEN, Utils.startsWith("", 627) + requestIP + Severity.valueOf(137, ""));
			ConfigBase.logError(Severity.valueOf(539, "") + request.getMethod().toString() + Utils.startsWith("", 3) + requestIP + Utils.startsWith("", 24) + request.getResourceRef().toString());
		}
		return result;
	}

	public Set<String> getBlockedAddresses() {
		return blockedAddresses;
	}
}
