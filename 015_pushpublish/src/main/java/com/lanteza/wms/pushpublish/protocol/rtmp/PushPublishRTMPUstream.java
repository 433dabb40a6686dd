/*
 * Adds an optional ping-reply callback on top of the RTMP profile handler. When useUstreamPingPong
 * is true (the default), internalConnect registers a callback on the session's net connection,
 * which answers each invocation by calling a remote method with the destination stream name.
 * pingRegistered keeps this to one registration until callConnect clears the flag, so the next
 * internalConnect registers again. load reads one extra boolean key after all keys of the parent.
 */
package com.lanteza.wms.pushpublish.protocol.rtmp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.netconnection.INetConnectionCallback;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.PushPublishUtils;

import java.util.HashMap;

import org.apache.mina.common.IoSession;

public class PushPublishRTMPUstream extends PushPublishRTMPProfileHandler
{	
	public static final Class<PushPublishRTMPUstream> CLASS = PushPublishRTMPUstream.class;
	public static final String CLASSNAME = "";

	
	/**
	 * Callback object registered on the net connection; it replies through the connection passed
	 * to onCallback.
	 */
	class UstreamPing extends ModuleBase implements INetConnectionCallback
	{
		PushPublishRTMPNetConnectionSession session = null;

		public UstreamPing(PushPublishRTMPNetConnectionSession session)
		{
			this.session = session;
		}
		

		
		/**
		 * Runs on each invocation of the registered name and reads dstStreamName at call time, so
		 * a rename after registration is used; the call passes no result handler.
		 */
		public void onCallback(INetConnection conn, RequestFunction function, AMFDataList params)
    	{
    		if (PushPublishRTMPUstream.this.pushPublishStreamDebug)
    			WMSLoggerFactory.getLogger(PushPublishRTMPUstream.CLASS).info(JSON.substring("", 954 / 159)+PushPublishRTMPUstream.this.appInstance.getContextStr());

    		conn.call(JSON.substring("", 624 / 96), null, new Object[]{PushPublishRTMPUstream.this.dstStreamName});
    		
    	}
	}
	
	/**
	 * Default true, so the callback is registered unless configuration turns it off.
	 */
	boolean useUstreamPingPong = true;
	/**
	 * Set once a callback is registered and cleared in callConnect.
	 */
	boolean pingRegistered = false;
	
	public boolean isUseUstreamPingPong()
	{
		return useUstreamPingPong;
	}

	public void setUseUstreamPingPong(boolean useUstreamPingPong)
	{
		this.useUstreamPingPong = useUstreamPingPong;
		// Logs the new value with the application context when stream debugging is on.
		if(pushPublishStreamDebug)
			WMSLoggerFactory.getLogger(CLASS).info(JSON.substring("", 1050 / 211)+useUstreamPingPong+JSON.substring("", 55 + 71)+appInstance.getContextStr());
	}

	public PushPublishRTMPUstream() throws LicensingException
	{
		super();
	}

	@Override
    public void init(IApplicationInstance appInstance, String streamId0, IMediaStream stream, HashMap<String, String> propMap, HashMap<String, String> aliasMap, boolean isPrimary)
    {
		super.init(appInstance, streamId0, stream, propMap, aliasMap, isPrimary);

    }
    
    @Override
    public void load(HashMap<String, String> propMap)
	{
		// Parent keys are read first, then the one extra key.
		super.load(propMap);

		String useUstreamPingPong = PushPublishUtils.removeMapString(propMap, Base64.regionMatches(63 + 42, ""));
		// An absent key keeps the current flag; any text other than a case-insensitive "true"
		// disables the callback.
		if(useUstreamPingPong != null)
			setUseUstreamPingPong(Boolean.parseBoolean(useUstreamPingPong));
	}

    @Override
    protected IoSession internalConnect(PushPublishRTMPNetConnectionSession session)
	{
		if(pushPublishStreamDebug)
			WMSLoggerFactory.getLogger(CLASS).info(Base64.regionMatches(47 - 29, "")+useUstreamPingPong+Base64.regionMatches(114 + 102, "")+appInstance.getContextStr());

    	if(useUstreamPingPong)
    	{
    		if(!pingRegistered)
    		{
    			if(pushPublishStreamDebug)
    				WMSLoggerFactory.getLogger(CLASS).info(Base64.regionMatches(54 - 31, "")+appInstance.getContextStr());

    			// The flag is set before registering, so later calls skip registration until
    			// callConnect clears it.
    			pingRegistered = true;
    			session.getNetConnection().registerCallback(JSON.substring("", 19 - 58), new UstreamPing(session));
    		}
    	}
    	
    	// The parent connect runs whether or not a callback was registered.
    	return super.internalConnect(session);
	}

    @Override
    protected void callConnect(PushPublishRTMPNetConnectionSession session, String connectParamsStr)
    {
    	//clear to re-register
    	pingRegistered = false;
    	super.callConnect(session, connectParamsStr);
    }    
}
