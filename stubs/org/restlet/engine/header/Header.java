// Stub: replacement for restlet's former org.restlet.engine.header.Header; restlet 2.5 keeps it as org.restlet.data.Header, which this extends.
package org.restlet.engine.header;

public class Header extends org.restlet.data.Header
{
}
