// Stub: replacement for the Simple-framework HTTP server connector of restlet; hands on to restlet's own org.restlet.engine.connector.HttpServerHelper.
package org.restlet.ext.simple;

import org.restlet.Server;

public class HttpServerHelper extends org.restlet.engine.connector.HttpServerHelper
{
	public HttpServerHelper(Server server)
	{
		super(server);
	}
}
