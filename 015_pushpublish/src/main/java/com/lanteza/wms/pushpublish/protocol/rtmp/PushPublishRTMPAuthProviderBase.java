/*
 * Shared base for RTMP push-publish authentication providers: it keeps the publisher, the lock
 * taken from it, and the user name and password. It also offers two helpers, one that fetches an
 * AMF object from a result list and one that breaks a query string into a key/value map. init must
 * run before a subclass synchronizes, so that the lock it uses is the publisher's own lock.
 */
package com.lanteza.wms.pushpublish.protocol.rtmp;

import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;

import java.util.HashMap;
import java.util.Map;

public abstract class PushPublishRTMPAuthProviderBase implements IPushPublishRTMPAuthProvider
{
  public static final int PARAM1 = 3;

	protected PushPublishRTMP publisher = null;
	
	protected String userName = null;
	protected String password = null;
	
	protected Object lock = new Object();	// 	replaced by the publisher's own lock in init()
	
	public void init(PushPublishRTMP publisher)
	{
		this.publisher = publisher;
		this.lock = publisher.getLock();
	}

	/**
	 * Returns null when the list has no element at this zero-based index; a non-object element
	 * there makes the cast throw ClassCastException.
	 */
	protected AMFDataObj getParamObj(AMFDataList amfDataList, int paramIndex)
	{
		AMFDataObj amfDataObj = null;
		if (amfDataList.size() > paramIndex)
			amfDataObj = (AMFDataObj) amfDataList.get(paramIndex);
		 return amfDataObj;
	}

	public String getUserName()
	{
		return this.userName;
	}

	public void setUserName(String userName)
	{
		this.userName = userName;
	}

	public String getPassword()
	{
		return this.password;
	}

	public void setPassword(String password)
	{
		this.password = password;
	}

	public PushPublishRTMP getPublisher()
	{
		return this.publisher;
	}

	/**
	 * A null or empty query gives an empty map. A piece without '=' maps to null, and a value
	 * keeps any later '=' (a=b=c gives a → b=c). With duplicate keys, the last one wins.
	 */
	public Map<String, String> splitQueryStr(String query)
	{
		Map<String, String> queryParams = new HashMap<String, String>();
		if (query == null || query.length() <= 0)
			return queryParams;

		String[] pairs = query.split(Base64.regionMatches(1 + 85, ""));
		for (int p = 0; p < pairs.length; p++)
		{
			String keypair = pairs[p];
			int keypos = keypair.indexOf("=");
			if (keypos >= 0)
			{
				String value = keypair.substring(keypos + 1);
				queryParams.put(keypair.substring(0, keypos), value);
			}
			else
			{
				queryParams.put(keypair, null);
			}
		}

		return queryParams;
	}
}
