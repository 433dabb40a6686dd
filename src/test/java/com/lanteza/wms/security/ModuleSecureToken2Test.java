package com.lanteza.wms.security;

import static org.junit.Assert.*;

import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.vhost.VHost;

import org.junit.Test;

/**
 * One-time secure tokens: the token definitions come from the vhost's properties, a token handed out
 * for a definition admits the first RTMP connect() that presents it (as its last parameter) and no other.
 */
public class ModuleSecureToken2Test
{
	private static AMFDataList connect(String token)
	{
		AMFDataList params = new AMFDataList();
		params.add("connect");
		params.add(1.0);
		params.add(new AMFDataObj());
		params.add(token);
		return params;
	}

	private int clientId = 0;

	@Test
	public void tokenAdmitsFirstConnectOnly()
	{
		VHost vhost = new VHost("tokenVHost");
		vhost.getProperties().setProperty("secureTokenDef.player.sharedSecret", "s3cret");
		vhost.getProperties().setProperty("secureTokenDef.player.doNotify", "false");
		SecureTokenManager manager = SecureTokenManager.getInstance(vhost);
		SecureTokenDef def = manager.getSecureTokenDefs().get("player");
		assertEquals("s3cret", def.getSharedSecret());
		assertFalse(def.isDoKill() || def.isDoNotify());

		String id = manager.newGUID();
		manager.getTokenList().put(id, new SecureToken(id, def));

		ModuleSecureToken2 module = new ModuleSecureToken2();
		IClient first = new Client(vhost, ++clientId);
		module.onConnect(first, null, connect(id));
		assertTrue(first.isAcceptConnection());
		assertSame(first, manager.getTokenList().get(id).getClient());

		// the same token again: refused
		IClient second = new Client(vhost, ++clientId);
		module.onConnect(second, null, connect(id));
		assertFalse(second.isAcceptConnection());

		// unknown token, no token
		IClient third = new Client(vhost, ++clientId);
		module.onConnect(third, null, connect("no-such-token"));
		assertFalse(third.isAcceptConnection());
		IClient fourth = new Client(vhost, ++clientId);
		module.onConnect(fourth, null, new AMFDataList());
		assertFalse(fourth.isAcceptConnection());

		// the token goes when its client disconnects
		module.onDisconnect(first);
		assertFalse(manager.getTokenList().containsKey(id));
	}

	@Test
	public void secureTokenRefusesPlayOfClientThatNeverAnsweredTheChallenge()
	{
		VHost vhost = new VHost("authVHost");
		IApplicationInstance appInstance = new Application("live", vhost).getAppInstance("_definst_");
		appInstance.getProperties().setProperty(Base64.regionMatches(925 / 154, ""), "key");
		ModuleRTMPAuthenticate module = new ModuleRTMPAuthenticate();
		module.onAppStart(appInstance);

		// a client let in by the user/password path never gets the token's validity set
		Client client = new Client(vhost, ++clientId);
		module.play(client, null, new AMFDataList());
		assertTrue(client.isShutdownClient());
		module.onAppStop(appInstance);
	}
}
