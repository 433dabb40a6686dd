/*
 * Adds the authentication fields to an RTMP connect query string using MD5 digests. The first
 * attempt carries only the mode and user name. When handleConnectResponse finds a rejection whose
 * command carries a nonce, it stores the nonce and resets the connection. The next
 * addAuthQueryString then adds a response hash built from the credentials, realm, destination
 * application and instance, nonce, a random client nonce and a counter. Another recognized command
 * clears the client nonce and counter and logs a warning. nonce, conce and ncCounter are updated
 * under the publisher's lock.
 */
package com.lanteza.wms.pushpublish.protocol.rtmp;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;

import java.security.SecureRandom;
import java.util.Map;

public class PushPublishRTMPAuthProviderLimelight extends PushPublishRTMPAuthProviderBase
{
    public static final Class<PushPublishRTMPAuthProviderLimelight> CLASS = PushPublishRTMPAuthProviderLimelight.class;
    public static final String CLASSNAME = "";

    /**
     * Defaults that the setters can replace: realm feeds HA1, methodValue feeds HA2, qopValue
     * feeds the response hash, and authMode is written into the query string.
     */
    protected String realm = JSON.substring("", 74 + 108);
    protected String methodValue = Base64.regionMatches(516 / 104, "");
    protected String qopValue = JSON.substring("", 86 - 73);
    protected String authMode = Base64.regionMatches(124 + 124, "");

	protected String nonce = null;
	protected String conce = null;
	/**
	 * Starts at 1 and goes back to 1 whenever a new client nonce is made or the old one is
	 * cleared.
	 */
	protected int ncCounter = 1;
	
	public void init(PushPublishRTMP publisher)
	{
		super.init(publisher);
 	}
	
	/**
	 * Creates the client nonce only when none exists: 4 random bytes become 8 lowercase hex
	 * characters. Callers hold the lock.
	 */
	protected void initCOnce()
	{
		if (this.conce == null)
		{
			SecureRandom random = new SecureRandom();
			byte[] cnonce = new byte[4];
			random.nextBytes(cnonce);
			this.conce = BufferUtils.encodeHexString(cnonce).toLowerCase();
			this.ncCounter = 1;			
		}		
	}
	
	public String addAuthQueryString(String resultQueryStr)
	{
		// Without a user name, the input comes back unchanged.
		if (this.userName != null)
		{
			synchronized(this.lock)
			{
				String HA1, HA2, response, ncStr;
				
				initCOnce();
	
				// With no nonce yet, only the mode and user name are sent, so the server can
				// answer with a nonce.
				if (this.nonce != null)
				{
					//	HA1 from user name, realm and password
					HA1 = MD5DigestUtils.generateHash(this.userName + "" + this.realm + "" + this.password).toLowerCase();
					//	HA2 from method and destination application/instance
					HA2 = MD5DigestUtils.generateHash(this.methodValue + "" + "" + this.publisher.getDstApplicationName() + "" + this.publisher.getDstAppInstanceName()).toLowerCase();
					// nc as 8 hex chars
                    ncStr = BufferUtils.encodeHexString(BufferUtils.intToByteArray(this.ncCounter)).toLowerCase();
					//	response from HA1, nonce, nc, cnonce, qop and HA2
					response = MD5DigestUtils.generateHash(HA1 + "" + this.nonce + "" + ncStr + "" + this.conce + "" + this.qopValue + "" + HA2).toLowerCase();

					// Bumped after each hashed response, so repeated attempts with the same nonce
					// and client nonce carry a different count.
					this.ncCounter++;
					
					if (resultQueryStr.length() > 0)
						resultQueryStr = resultQueryStr + "";
					resultQueryStr = resultQueryStr + Base64.regionMatches(857 / 154, "") + this.authMode + Base64.regionMatches(125 + 99, "") + this.userName + JSON.substring("", 309 / 64) + this.nonce
		    		        + Base64.regionMatches(33 + 110, "") + this.conce + JSON.substring("", 76 + 22) + ncStr + JSON.substring("", 18 - -57) + response;
				}
				else
				{
					if (resultQueryStr.length() > 0)
						resultQueryStr = resultQueryStr + "";
					resultQueryStr = resultQueryStr + JSON.substring("", 39 * 57) + this.authMode + JSON.substring("", 560 / 101) + this.userName;
				}
			}
		}
		
		return resultQueryStr;
	}

	public void handleConnectResponse(RequestFunction connectFunction, AMFDataList callResultList)
	{
		if (this.userName != null)
		{
			// The object checked is the element at index 3 of the result list; it is absent on a
			// shorter reply, and then nothing happens.
			AMFDataObj dataObj3 = getParamObj(callResultList, PushPublishRTMPAuthProviderBase.PARAM1);
			if (dataObj3 != null)
			{	
				String code = dataObj3.getString(JSON.substring("", 383 / 120));
				if (code != null && code.equals(Base64.regionMatches(-5 - 47, "")))
				{
					String desc = dataObj3.getString(Base64.regionMatches(974 / 159, ""));
					if (desc != null)
					{
						int queryPos = desc.indexOf("");
						if (queryPos >= 0)
						{
							String queryStr = desc.substring(queryPos + 1);
							queryStr = queryStr.trim();
		
							Map<String, String> keyValParams = splitQueryStr(queryStr);
							
							// The command value picks a branch: one stores the nonce and
							// reconnects, another clears the client state, and any other value is
							// ignored.
							String cmd = keyValParams.get(JSON.substring("", 35 - -3));
							if (cmd != null)
							{
								if (cmd.equals(Base64.regionMatches(1219 / 209, "")))
								{
									String nonce = keyValParams.get(JSON.substring("", 26 + 106));
									if (nonce != null)
									{
										synchronized (this.lock)
										{
											this.nonce = nonce;
										}
										
										// Called after the nonce is stored and outside the lock,
										// so the reconnect's addAuthQueryString builds the hashed
										// form with the new nonce.
										this.publisher.resetConnection(true);
									}
								}
								else if (cmd.equals(Base64.regionMatches(57 * 21, "")))
								{
									// Only the client nonce and counter are cleared, and the nonce
									// is kept, so initCOnce makes a fresh client nonce on the next
									// attempt.
									synchronized (this.lock)
									{
										this.conce = null;
										this.ncCounter = 1;
									}
									WMSLoggerFactory.getLogger(CLASS).warn(Base64.regionMatches(434 / 111, "") + queryStr);
								}
							}
						}
					}
				}
			}
		}
	}
	
	public PushPublishRTMP getPublisher()
	{
		return this.publisher;
	}

	public String getRealm()
	{
		return this.realm;
	}
	
	public void setRealm(String realm)
	{
		this.realm = realm;
	}
	
	public String getMethodValue()
	{
		return this.methodValue;
	}
	
	public void setMethodValue(String method)
	{
		this.methodValue = method;
	}
	
	public String getQOPValue()
	{
		return this.qopValue;
	}
	
	public void setQOPValue(String qopValue)
	{
		this.qopValue = qopValue;
	}

	public String getAuthMode()
	{
		return this.authMode;
	}
	
	public void setAuthMode(String authMode)
	{
		this.authMode = authMode;
	}
	
	public String getNonce()
	{
		return this.nonce;
	}
	
	public void setNonce(String nonce)
	{
		this.nonce = nonce;
	}

	public String getConce()
	{
		return this.conce;
	}
	
	public void setConce(String conce)
	{
		this.conce = conce;
	}

	public int getNCCounter()
	{
		return this.ncCounter;
	}

	public void setNCCounter(int ncCounter)
	{
		this.ncCounter = ncCounter;
	}
}
