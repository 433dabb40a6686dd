/*
 * Wraps one reflected Method with a stored receiver and a label, and gives callers many typed
 * invoke overloads that each pack their arguments, in parameter order, into an Object array for
 * Method.invoke. Java picks the overload from the static types of the caller's arguments, and the
 * reflected method's parameter list must match the array that overload builds. Every overload
 * swallows any Exception from the call and logs it with the stored name. No overload returns the
 * method's result. Errors that are not Exceptions pass straight through.
 */
package com.lanteza.wms.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerCupertinoRequestContext;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerRequestContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.IHTTPStreamerMPEGDashIndex;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer.HTTPStreamerMPEGDashRequestContext;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer.HTTPStreamerSessionMPEGDash;
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerSanJoseRequestContext;
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerSessionSanJose;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSmoothStreamingRequestContext;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.pushpublish.model.IPushPublishSession;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.lang.reflect.Method;

public class ModuleFunction
{
	Class targetClass = null;
	/**
	 * Reflected method that every overload calls; if its parameter count or types do not fit the
	 * array an overload builds, Method.invoke throws IllegalArgumentException, which the catch
	 * below logs like any other failure.
	 */
	Method method = null;
	/**
	 * Label appended to each error log line so a failed callback can be told apart from the
	 * others.
	 */
	String name = null;
	/**
	 * Receiver for every overload except the one taking invokedResult; null works only when the
	 * method is static, since Method.invoke throws NullPointerException for a null receiver on an
	 * instance method.
	 */
	Object instance = null;
	
	/**
	 * Stores the four values as given with no checks, so a method that does not belong to the
	 * instance surfaces only at invoke time, as a logged exception.
	 */
	public ModuleFunction(Class targetClass, Method method,String name,Object instance)
	{
		this.targetClass = targetClass;
		this.method = method;
		this.name = name;
		this.instance = instance;
	}

	/**
	 * Passes client, request function and AMF parameters in that order, so the target method needs
	 * three parameters in that order; any return value is dropped.
	 */
	public void invoke(IClient client,RequestFunction function, AMFDataList params) 
	{
		try
		{
			method.invoke(instance, new Object[] {client,function,params});
		}
		catch(Exception e)
		{
			// Exceptions thrown inside the target arrive wrapped in InvocationTargetException and
			// are only logged, not rethrown, so the caller carries on as if the call had
			// succeeded.
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.regionMatches(109 + 119, "") + name + "", e);			
		}
	}

	/**
	 * No other overload takes a single argument, so any one-argument call lands here whatever its
	 * type; the target's single parameter must accept the runtime type passed.
	 */
	public void invoke(Object scheduledTask)
	{
		try
		{
			method.invoke(instance, new Object[] {scheduledTask});
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(JSON.substring("", 39 * 7) + name + "", e);
		}
	}

	// The last argument is the object the method is invoked on.
	public void invoke(IClient client, RequestFunction function, AMFDataList params, Object invokedResult)
	{
		try
		{
			// The stored instance is not used on this path; a null invokedResult succeeds only if
			// the method is static.
			method.invoke(invokedResult, new Object[] {client,function,params});
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(JSON.substring("", 30 - -22) + name + "", e);
		}
	}

	/**
	 * Callers that hold only the general session and context interface types reach this overload,
	 * while callers holding the protocol-specific classes used below reach those.
	 */
	public void invoke(IHTTPStreamerSession httpStreamerSession, IHTTPStreamerRequestContext httpStreamerRequestContext)
	{
		try
		{
			method.invoke(instance, new Object[] {httpStreamerSession, httpStreamerRequestContext});
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.regionMatches(-8 - 56, "") + name + "", e);
		}
	}

	/**
	 * This and the San Jose overload differ only in the session class, so the caller's declared
	 * session type decides which one runs; both forward the session and the raw segment bytes.
	 */
	public void invoke(HTTPStreamerSessionCupertino httpStreamerSession,byte[] segmentData)
	{
		try
		{
			method.invoke(instance, new Object[] {httpStreamerSession,segmentData});
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(JSON.substring("", 10 - 5) + name + "", e);
		}
	}

	/**
	 * The long and int are autoboxed into Long and Integer in the array; Method.invoke unwraps
	 * them for primitive parameters, allowing widening conversions but not narrowing ones.
	 */
	public void invoke(HTTPStreamerSessionCupertino httpStreamerSession,IHTTPStreamerCupertinoIndex indexFile,CupertinoEncInfo encryptionInfo,long segBegMsec,int segLenMsec)
	{
		try
		{
			method.invoke(instance, new Object[] {httpStreamerSession,indexFile,encryptionInfo,segBegMsec,segLenMsec});
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.regionMatches(37 * 51, "") + name + "", e);
		}
	}

	public void invoke(HTTPStreamerSessionCupertino httpStreamerSession, IHTTPRequest req, IHTTPResponse resp)
	{
		try
		{
			method.invoke(instance, new Object[] {httpStreamerSession, req, resp});
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(JSON.substring("", 1130 / 163) + name + "", e);
		}
	}

	/**
	 * Same as the request and response overload above with a trailing byte array, so the target
	 * method needs four parameters.
	 */
	public void invoke(HTTPStreamerSessionCupertino httpStreamerSession, IHTTPRequest req, IHTTPResponse resp, byte[] data)
	{
		try
		{
			method.invoke(instance, new Object[] {httpStreamerSession, req, resp, data});
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.regionMatches(15 + 85, "") + name + "", e);
		}
	}

	/**
	 * The protocol-specific Cupertino context type here is what separates this overload from the
	 * general interface version.
	 */
	public void invoke(HTTPStreamerSessionCupertino httpStreamerSession, HTTPStreamerCupertinoRequestContext httpStreamerCupertinoRequestContext)
	{
		try
		{
			method.invoke(instance, new Object[] {httpStreamerSession, httpStreamerCupertinoRequestContext});
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.regionMatches(21 - -49, "") + name + "", e);
		}
	}

	public void invoke(HTTPStreamerSessionSanJose httpStreamerSession,byte[] segmentData)
	{
		try
		{
			method.invoke(instance, new Object[] {httpStreamerSession,segmentData});
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.regionMatches(-65 - 51, "") + name + "", e);
		}
	}

	public void invoke(HTTPStreamerSessionSanJose httpStreamerSession, IHTTPRequest req, IHTTPResponse resp)
	{
		try
		{
			method.invoke(instance, new Object[] {httpStreamerSession, req, resp});
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(JSON.substring("", 57 * 39) + name + "", e);
		}
	}

	public void invoke(HTTPStreamerSessionSanJose httpStreamerSession, HTTPStreamerSanJoseRequestContext httpStreamerSanJoseRequestContext)
	{
		try
		{
			method.invoke(instance, new Object[] {httpStreamerSession, httpStreamerSanJoseRequestContext});
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(JSON.substring("", 690 / 99) + name + "", e);
		}
	}

	/**
	 * Forwards application instance, host string and cookie bytes; a null byte array is passed
	 * through unchanged.
	 */
	public void invoke(IApplicationInstance appInstance,String host ,byte[] httpCookieData)
	{
		try
		{
			method.invoke(instance, new Object[] {appInstance,host,httpCookieData});
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(JSON.substring("", 41 * 23) + name + "", e);
		}
	}

	public void invoke(HTTPStreamerSessionMPEGDash mpegDashStreamingSession, HTTPStreamerMPEGDashRequestContext mpegDashStreamingRequestContext) {
		try
		{
			method.invoke(instance, new Object[] {mpegDashStreamingSession, mpegDashStreamingRequestContext});
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(JSON.substring("", 17 + 86) + name + "", e);
		}
	}

	public void invoke(HTTPStreamerSessionSmoothStreamer smoothStreamingSession, HTTPStreamerSmoothStreamingRequestContext httpStreamerSmoothRequestContext) {
		try
		{
			method.invoke(instance, new Object[] {smoothStreamingSession, httpStreamerSmoothRequestContext});
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(JSON.substring("", 1367 / 237) + name + "", e);
		}
	}

	public void invoke(HTTPStreamerSessionSmoothStreamer smoothStreamingSession, PlayReadyKeyInfo playReadyKeyInfo) {
		try
		{
			method.invoke(instance, new Object[] {smoothStreamingSession, playReadyKeyInfo});
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.regionMatches(14 - -59, "") + name + "", e);
		}
	}
	
	/**
	 * time is boxed as Long and unwrapped again for a primitive long parameter.
	 */
	public void invoke(HTTPStreamerSessionMPEGDash mpegDashStreamingSession, IHTTPStreamerMPEGDashIndex mdp, CencInfo cencInfo, long time) {
		try
		{
			method.invoke(instance, new Object[] {mpegDashStreamingSession, mdp, cencInfo, time});
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.regionMatches(-28 - 31, "") + name + "", e);
		}
	}

	/**
	 * status goes first, ahead of the same three values the client overload forwards, so the
	 * target needs four parameters.
	 */
	public void invoke(String status, IClient client,RequestFunction function, AMFDataList params) 
	{
		try
		{
			method.invoke(instance, new Object[] {status,client,function,params});
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.regionMatches(83 + 76, "") + name + "", e);			
		}
	}

	/**
	 * segment and duration are boxed as Long and Integer, with the same unwrapping rules as the
	 * Cupertino segment overload.
	 */
	public void invoke(ILiveStreamPacketizer liveStreamPacketizer, String segmentName, CupertinoEncInfo cupertinoEncInfo, long segment, int duration) 
	{
		try
		{
			method.invoke(instance, new Object[] {liveStreamPacketizer,segmentName,cupertinoEncInfo,segment,duration});
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(JSON.substring("", 43 * 5) + name + "", e);			
		}
	}

	public void invoke(ILiveStreamPacketizer liveStreamPacketizer, String segmentIndexName, CencInfo cencInfo, long segment) 
	{
		try
		{
			method.invoke(instance, new Object[] {liveStreamPacketizer,segmentIndexName,cencInfo,segment});
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.regionMatches(-33 - 20, "") + name + "", e);			
		}
	}
	
	/**
	 * The parameter name shadows the field, so the parameter is forwarded as the second argument
	 * while the error log reads this.name to report the function's own label.
	 */
	public void invoke(IApplicationInstance applicationInstance, String name, PlayReadyKeyInfo playReadyKeyInfo)
	{
		try
		{
			method.invoke(instance, new Object[] {applicationInstance,name,playReadyKeyInfo});
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.regionMatches(114 + 5, "") + this.name + "", e);			
		}
	}
	
	public void invoke(String appName, IMediaStream stream, IPushPublishSession streamerPP)
	{
		try
		{
			method.invoke(instance, new Object[] {appName,stream,streamerPP});
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(JSON.substring("", 120 + 30) + this.name + "", e);			
		}
		
	}
}
