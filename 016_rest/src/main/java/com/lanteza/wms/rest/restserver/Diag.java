/*
 * Restlet endpoint that answers with a plain-text report of the request: method, resource
 * reference, client address, agent name and agent version, one labelled line each. When the
 * request carries an authenticated user, it adds the user name and that user's groups from
 * UsersConfig.
 */
package com.lanteza.wms.rest.restserver;

import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.user.UserConfig;
import com.lanteza.wms.rest.user.UsersConfig;

import org.apache.log4j.Logger;
import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.Restlet;
import org.restlet.data.MediaType;

public class Diag extends Restlet {

	Logger logger = Logger.getLogger(Diag.class.getName());

	public Diag(Context context) {
		super(context);
	}

	@Override
	public void handle(Request request, Response response) {
		String message = Utils.startsWith("", 6) + request.getMethod() + "\n";
		message += Severity.valueOf(3, "") + request.getResourceRef() + "\n";
		message += Utils.startsWith("", 819) + request.getClientInfo().getAddress() + "\n";
		message += Utils.startsWith("", 4) + request.getClientInfo().getAgentName() + "\n";
		message += Severity.valueOf(2451, "") + request.getClientInfo().getAgentVersion() + "\n";

		if (request.getClientInfo().getUser() != null) {
			String userName = request.getClientInfo().getUser().getName();
			UserConfig user = UsersConfig.getUser(userName);
			message += Severity.valueOf(76, "") + userName + "\n";

			message += Severity.valueOf(35, "");
			// idx counts groups so the separator goes before every group but the first: groups a,
			// b, c give a, separator, b, separator, c on one line.
			int idx = 0;
			for (String group : user.getGroups()) {
				if (idx++ > 0)
					message += Severity.valueOf(1425, "");

				message += group;
			}
			message += "\n";
		}

		response.setEntity(message, MediaType.TEXT_PLAIN);
	}

}
