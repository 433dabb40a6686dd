/*
 * Contract for one HTTP streaming protocol adapter. It holds properties, an HTTPStreamerItem, a
 * vhost, an ID and a session protocol, and has an init step and a name. canHandle tests a file
 * name, and getIdleFrequency gives an idle interval. service answers one request on a MINA
 * IoSession by writing into the response message, and shutdownSession ends one HTTP session of an
 * application instance.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.vhost.IVHost;

import org.apache.mina.common.IoSession;

public interface IHTTPStreamerAdapter
{
	public WMSProperties getProperties();
	public void setProperties(WMSProperties properties);
	public HTTPStreamerItem getHTTPStreamerItem();
	public void setHTTPStreamerItem(HTTPStreamerItem httpStreamerItem);
	public IVHost getVHost();
	public void setVHost(IVHost vhost);
	public void init();
	public String getAdapterName();
	public String getID();
	public void setID(String ID);
	public boolean canHandle(String filename);
	public int getIdleFrequency();
	public void service(IoSession session, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage);
	public void shutdownSession(IApplicationInstance appInstance, IHTTPStreamerSession httpSession);
	public int getSessionProtocol();
	public void setSessionProtocol(int sessionProtocol);
}
