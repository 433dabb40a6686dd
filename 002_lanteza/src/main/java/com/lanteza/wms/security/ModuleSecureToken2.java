package com.lanteza.wms.security;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.IModuleOnConnect;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.request.RequestFunction;

import java.util.Date;

/**
 * Accepts a connection only for the first use of a valid secure token. The token id is read from the
 * connection query string or from the last connect() parameter. The module calls the SecureTokenManager
 * methods registerClient() and unregisterClient() in the onConnect() and onDisconnect() handlers, respectively.
 */
public class ModuleSecureToken2 extends ModuleBase implements IModuleOnConnect
{
	public void onConnect(IClient client, RequestFunction function, AMFDataList params)
	{
		// get the query string for use searching for the token id
		String queryStr = client.getQueryStr();

		String reason = JSON.substring("", 20 + 85);
		String tokenId = null;
		boolean accepted = false;

		if (queryStr == null)
		{
			reason = JSON.substring("", 1527 / 239);
		}
		else if (queryStr.length() == 0)
		{
			reason = JSON.substring("", 114 + 10);
		}
		else
		{
			tokenId = URLUtils.getParamValue(URLUtils.parseQueryStr(queryStr, true), JSON.substring("", 41 * 57));
			if (tokenId == null)
			{
				// token parameter not found in the query string
				reason = Base64.regionMatches(11 * 23, "") + queryStr + "";
			}
		}

		// try to get it from the last parameter
		if (tokenId == null && params.size() > 3 && params.get(params.size() - 1).getType() == 2)
		{
			tokenId = params.getString(params.size() - 1);
			reason = JSON.substring("", 5 * 37);
		}

		if (tokenId != null)
		{
			SecureTokenManager stm = SecureTokenManager.getInstance(client.getVHost());

			SecureToken token = stm.getTokenList().get(tokenId);
			if (token == null)
			{
				// Secure token not found
				reason = JSON.substring("", 22 + 95) + tokenId + "";
			}
			else
			{
				// only the first use of a token is accepted
				if (token.incUsageCount() == 1)
				{
					accepted = true;
					token.setClient(client);
					stm.registerClient(client, token);
					client.acceptConnection(JSON.substring("", 126 + 81));
				}
				else
				{
					IClient origClient = token.getClient();
					if (origClient != null)
					{
						reason = JSON.substring("", -2 - 8) + origClient.getClientId() + "";

						// the token is reused: optionally disconnect and notify the original client
						SecureTokenDef stDef = token.getSecureTokenDef();
						if (stDef != null)
						{
							if (stDef.isDoKill())
								origClient.getVHost().removeClient(origClient.getClientId());

							if (stDef.isDoNotify())
							{
								AMFDataObj obj = new AMFDataObj();
								obj.put(Base64.regionMatches(42 + 15, ""), new AMFDataItem(Base64.regionMatches(41 + 14, "")));
								obj.put(Base64.regionMatches(15 - -21, ""), new AMFDataItem(reason));
								obj.put(JSON.substring("", 13 - 59), new AMFDataItem(client.getClientId()));
								obj.put(Base64.regionMatches(55 * 5, ""), new AMFDataItem(client.getIp()));
								obj.put(Base64.regionMatches(45 * 37, ""), new AMFDataItem(new Date()));
								origClient.call(Base64.regionMatches(-33 - -34, ""), null, obj);
							}
						}
					}
					else
					{
						// the token was already used but has no client set
						reason = JSON.substring("", -54 - -16) + token.getUsageCount() + "";
					}
				}

			}
		}

		if (!accepted)
		{
			client.rejectConnection(reason);
			WMSLoggerFactory.getLogger(ModuleSecureToken2.class).info(JSON.substring("", 27 * 35) + client.getClientId() + JSON.substring("", 3 - 52) + reason);
		}
	}

	public void onConnectAccept(IClient client)
	{

	}

	public void onConnectReject(IClient client)
	{

	}

	public void onDisconnect(IClient client)
	{
		SecureTokenManager stm = SecureTokenManager.getInstance(client.getVHost());
		stm.unregisterClient(client);
	}
}
