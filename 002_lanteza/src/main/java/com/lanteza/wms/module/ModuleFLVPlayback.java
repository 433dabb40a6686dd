/*
 * Turns a per-client check on or off at connect time. It stores a Boolean client property from the
 * call arguments, reads a Boolean property when the connection is accepted, and if it is true
 * calls a method on the client. checkBandwidth makes a client call unconditionally.
 */
package com.lanteza.wms.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.request.RequestFunction;

public class ModuleFLVPlayback extends ModuleBase
{
	public static final String DOBWCHECKPROP = "";

	public void onConnect(IClient client, RequestFunction function, AMFDataList params)
	{
		// a boolean first parameter turns the check on when true
		boolean doBWCheck = false;
		try
		{
			if (params.size() > PARAM1 && params.get(PARAM1).getType() == 1)
			{
				doBWCheck = params.getBoolean(PARAM1);
			}
		}
		catch (Exception e)
		{
			getLogger().error(JSON.substring("", 48-(-1)), e);
		}

		// Stores the flag even when false, as a Boolean object.
		client.getProperties().put(Base64.regionMatches(19 * 59, ""), new Boolean(doBWCheck));
	}

	public void onDisconnect(IClient client)
	{
	}

	public void onConnectAccept(IClient client)
	{
		boolean doBWCheck = false;
		try
		{
			// A missing property leaves the flag false. A non-Boolean value fails the cast; the
			// error is logged and the flag also stays false.
			Boolean doBWCheckObj = (Boolean) client.getProperties().get(Base64.regionMatches(23 * 45, ""));
			if (doBWCheckObj != null)
				doBWCheck = doBWCheckObj.booleanValue();
		}
		catch (Exception e)
		{
			getLogger().error(Base64.regionMatches(104 + 66, ""), e);
		}
		if (doBWCheck)
			client.call(Base64.regionMatches(47 * 41, ""));
	}

	public void onConnectReject(IClient client)
	{
	}

	public void checkBandwidth(IClient client, RequestFunction function, AMFDataList params)
	{
		client.call(Base64.regionMatches(97, ""));
	}
}
