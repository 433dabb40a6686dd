// Stub: replacement for the Simple-framework HTTPS server connector of restlet; hands on to restlet's own org.restlet.engine.connector.HttpsServerHelper.
package org.restlet.ext.simple;

import org.restlet.Server;

public class HttpsServerHelper extends org.restlet.engine.connector.HttpsServerHelper
{
	public HttpsServerHelper(Server server)
	{
		super(server);
	}
}
