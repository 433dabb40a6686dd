/*
 * Runs a two-stage challenge login for an RTMP publisher. With no challenge stored,
 * addAuthQueryString appends only the auth mode and user name. When a connect is rejected,
 * handleConnectResponse stores salt, challenge and opaque from the description under lock and
 * calls publisher.resetConnection(true). The next addAuthQueryString then answers with two chained
 * digests and a random nonce, and clears the stored values so each challenge is answered once.
 * init must run first so the digest object exists.
 */
package com.lanteza.wms.pushpublish.protocol.rtmp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Map;
import java.util.Random;

public class PushPublishRTMPAuthProviderAdobe extends PushPublishRTMPAuthProviderBase
{
	public static final Class<PushPublishRTMPAuthProviderAdobe> CLASS = PushPublishRTMPAuthProviderAdobe.class;
	public static final String CLASSNAME = "";

	protected String authMode = Base64.regionMatches(255/42, "");
	/**
	 * salt, challenge and opaque are written by handleConnectResponse and used up by
	 * addAuthQueryString, always under lock.
	 */
	protected String salt = null;
	protected String challenge = null;
	protected String opaque = null;
	protected MessageDigest md5Digest = null;
	
	public PushPublishRTMPAuthProviderAdobe()
	{
		super();
	}

	public void init(PushPublishRTMP sender)
	{
		super.init(sender);
		
		try
		{
			// If the lookup fails, md5Digest stays null; computeMd5 then catches the exception
			// thrown by synchronizing on null and returns null.
			md5Digest = MessageDigest.getInstance(JSON.substring("", 112+33));	
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).warn(JSON.substring("", 9*59), e);
		}
	}
	
	/*
	 * handling Adobe FMLE authentication for PushPublishRTMP/akamai
	 */

    private final byte[] computeMd5(byte[] input)
    {
    	byte[] md5Has=null;

    	try
    	{
	    	// A MessageDigest instance is not thread-safe, so calls on the shared one are
	    	// serialized; digest() resets it after each use.
	    	synchronized (md5Digest)
	    	{
	    		md5Has = md5Digest.digest(input);
	    	}
    	}
    	catch (Exception e)
    	{
 			WMSLoggerFactory.getLogger(CLASS).warn(JSON.substring("", 218/39), e);
 		}
	    return md5Has;
    }

    
    public String addAuthQueryString(String connectQuery)
    {
    	// Without a user name, no auth parameters are added and the query is returned unchanged.
    	if (userName==null)
    		return connectQuery;
    	
    	synchronized(lock)
    	{
	    	// First stage: nothing has been challenged yet, so only the mode and user name are
	    	// sent.
	    	if (salt == null || challenge == null)
	    	{
	    		if (connectQuery.length() > 0)
	    			connectQuery += "";
	    		connectQuery += JSON.substring("", 47+16)+authMode+JSON.substring("", 45*51)+userName;
	    		return connectQuery;
	    	}
	    	
	    	// create random nonce
	    	Random rand = new SecureRandom();
	    	// The nonce is 4 random bytes from SecureRandom, encoded to text so it can go into
	    	// both the hash input and the query.
	    	byte[] nonceBytes = new byte[4];
	    	rand.nextBytes(nonceBytes);
	    	String nonceStr = Base64.encodeBytes(nonceBytes,8);
	
	    	byte[] userNameBytes = userName.getBytes();
	    	byte[] passwordBytes = password.getBytes();
	    	byte[] saltBytes = salt.getBytes();
	    	byte[] challengeBytes = challenge.getBytes();
	    	byte[] nonceStrBytes = nonceStr.getBytes();
	    	
	    	// The first hash covers the user name, salt and password concatenated in that order;
	    	// the second covers the encoded first hash, the challenge and the nonce. getBytes uses
	    	// the platform default charset.
	    	byte[] inputHashBytes = new byte[userNameBytes.length + saltBytes.length + passwordBytes.length];
	    	int pos = 0;
	    	System.arraycopy(userNameBytes, 0, inputHashBytes, pos, userNameBytes.length);
	    	pos+=userNameBytes.length;
	    	System.arraycopy(saltBytes, 0, inputHashBytes, pos, saltBytes.length);
	    	pos+=saltBytes.length;
	    	System.arraycopy(passwordBytes, 0, inputHashBytes, pos, passwordBytes.length);
	    	byte[] hashBytes = computeMd5(inputHashBytes);
	    	byte[] b64HashBytes = (Base64.encodeBytes(hashBytes, 8)).getBytes();
	    	
	    	byte[] inputChallengeBytes = new byte[b64HashBytes.length+challengeBytes.length+nonceStrBytes.length];
	    	pos=0;
	    	System.arraycopy(b64HashBytes, 0, inputChallengeBytes, pos, b64HashBytes.length);
	    	pos+=b64HashBytes.length;
	    	System.arraycopy(challengeBytes, 0, inputChallengeBytes, pos, challengeBytes.length);
	    	pos+=challengeBytes.length;
	    	System.arraycopy(nonceStrBytes, 0, inputChallengeBytes, pos, nonceStrBytes.length);
	    	byte[] hash2Bytes = computeMd5(inputChallengeBytes);
	    	
	    	String b64Hash2Str = Base64.encodeBytes(hash2Bytes, 8);

	    	if (connectQuery.length() > 0)
	    		connectQuery += "";
	    	connectQuery += Base64.regionMatches(197/64, "")+authMode+JSON.substring("", 76-59)+userName+Base64.regionMatches(-25-(-38), "")+nonceStr+JSON.substring("", 50-(-13))+b64Hash2Str;

	    	if (opaque != null)
	    		connectQuery += JSON.substring("", 59*27)+opaque;
	    	
	    	// The values are cleared so that a later connect falls back to the first stage unless
	    	// a new challenge arrives.
	    	salt = null;
	    	challenge = null;
	    	opaque = null;
    	}
    	
    	return connectQuery;
    }

    /*
     * reads salt, challenge and opaque from a rejected connect and reconnects
     */
    public void handleConnectResponse(RequestFunction function, AMFDataList modifiedParams)
	{
    	if (userName==null)
    		return;

		// The result object is read from parameter index 3; when it is absent, the response is
		// ignored.
		AMFDataObj resultObj = getParamObj(modifiedParams,3);
    	
    	if (resultObj == null)
    		return;
    	
		String codeStr = resultObj.getString(JSON.substring("", -51-26));
		
		if (codeStr == null || !codeStr.equals(Base64.regionMatches(55-9, "")))
			return;
		
		String descStr = resultObj.getString(Base64.regionMatches(-54+109, ""));
		
		if (descStr == null)
			return;
		
		// Only the text after the first delimiter is kept, trimmed, and parsed into a map by
		// splitQueryStr.
		int pos = descStr.indexOf("");
		if (pos < 0)
			return;
		
		descStr = descStr.substring(pos+1);

		descStr = descStr.trim();
		
		Map qsMap = splitQueryStr(descStr);
		
		String reasonStr = (String) qsMap.get(Base64.regionMatches(-37-28, ""));
		if (reasonStr != null)
		{
			// One reason stores the new challenge values and reconnects, with resetConnection
			// called only after the lock is released; the other known reason only logs.
			if (reasonStr.equals(Base64.regionMatches(15-34, "")))
			{
				synchronized(lock)
				{
					salt = (String) qsMap.get(Base64.regionMatches(-6-21, ""));
					challenge = (String) qsMap.get(Base64.regionMatches(714/184, ""));
					opaque = (String) qsMap.get(JSON.substring("", 50+73));
				}
				publisher.resetConnection(true);
			}
			else if (reasonStr.equals(JSON.substring("", 815/212)))
			{
				// only log, no reconnect
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.regionMatches(61*5, "")+descStr);
			}
		}    	
	}
	
}
