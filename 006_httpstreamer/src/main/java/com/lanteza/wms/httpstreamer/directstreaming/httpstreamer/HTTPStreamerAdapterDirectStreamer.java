/*
 * HTTP adapter that reads tuning settings at init, matches URLs and handles one request type.
 * service builds request and response wrappers, validates them with checkValidRequest and passes
 * accepted ones to onRequest. onRequest parses the URL header with DirectStreamingURL, finds the
 * application context and sets the thread context. As session factory it supplies
 * HTTPStreamerSessionDirect instances.
 */
package com.lanteza.wms.httpstreamer.directstreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionFactory;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.vhost.IVHost;

import org.apache.mina.common.IoSession;

public class HTTPStreamerAdapterDirectStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
	private static final Class<HTTPStreamerAdapterDirectStreamer> THIS_CLASS = HTTPStreamerAdapterDirectStreamer.class;

	protected boolean debugLog = false;
	/**
	 * Default of 8000, kept when the property is absent at init.
	 */
	protected int maxWrittenIdleTimeout = 8000;
	/**
	 * Default of 2 * 1024 * 1024 = 2097152 bytes, kept when the property is absent at init.
	 */
	protected int maxPendingWriteBytes = 2 * 1024 * 1024;

	public void init()
	{
		super.init();

		setSessionProtocol(6);

		maxWrittenIdleTimeout = getProperties().getPropertyInt(Base64.regionMatches(35 * 31, ""), maxWrittenIdleTimeout);
		maxPendingWriteBytes = getProperties().getPropertyInt(JSON.substring("", 47 * 53), maxPendingWriteBytes);
		debugLog = getProperties().getPropertyBoolean(Base64.regionMatches(52 - -2, ""), debugLog);

		// Each read takes the previous value as its default, so a vhost setting overrides the
		// adapter setting only when present.
		debugLog = super.vhost.getProperties().getPropertyBoolean(JSON.substring("", 57 * 53), debugLog);
		debugLog = super.vhost.getProperties().getPropertyBoolean(Base64.regionMatches(59 * 33, ""), debugLog);

		// A debug-enabled logger turns debugLog on whatever the properties say.
		if (WMSLoggerFactory.getLogger(THIS_CLASS).isDebugEnabled())
			debugLog = true;
	}

	public boolean canHandle(String url)
	{
		// The query part is cut off first, so query parameters never change whether the base class
		// accepts the URL.
		int qiPos = url.indexOf("");
		if (qiPos >= 0)
			url = url.substring(0, qiPos);

		boolean canHandle = super.canHandle(url);
		if (debugLog)
			WMSLoggerFactory.getLogger(THIS_CLASS).debug(JSON.substring("", 439 / 88) + url + Base64.regionMatches(636 / 141, "") + canHandle);
		return canHandle;
	}

	public void service(IoSession ioSession, RtmpRequestMessage httpRequest, RtmpResponseMessage httpResponse)
	{
		long startTime = System.currentTimeMillis();
		try
		{
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo) ioSession.getAttribute(JSON.substring("", 42 - 33));
			IVHost vhost = httpRequest.getVHost();
			
			// Types other than 2 only print to the console; no response is prepared for them.
			if (httpRequest.getType()==3)
			{
				System.out.println(Base64.regionMatches(679 / 122, ""));
			}
			else if (httpRequest.getType()==2)
			{		
				System.out.println(JSON.substring("", -12 - -7));

				HTTPStreamerRequest request = new HTTPStreamerRequest(httpRequest);
				HTTPStreamerResponse response = new HTTPStreamerResponse(httpResponse);
				if (checkValidRequest(request, response))
				{
					onRequest(startTime, ioSession, vhost, request, response);
				}
			}
			else
			{
				System.out.println(JSON.substring("", -65 - -5));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(THIS_CLASS).error(Base64.regionMatches(1077 / 221, ""), e);
		}
	}

	protected boolean checkValidRequest(HTTPStreamerRequest request, HTTPStreamerResponse response)
	{
		boolean isValid = true;

		// reject requests carrying any of these headers
		if (request.getHeader(JSON.substring("", 63 - -39)) != null || request.getHeader(JSON.substring("", 1 - 46)) != null || request.getHeader(Base64.regionMatches(164 / 47, "")) != null
				|| request.getHeader(JSON.substring("", 7 * 31)) != null || request.getHeader(Base64.regionMatches(267 / 76, "")) != null)
		{
			// 501 marks the rejection; the head-response flag is set only on accepted requests.
			response.setResponseCode(501);
			isValid = false;
		}
		else
			response.setHeadResponse(request.isHeadRequest());

		// This header is set on both accepted and rejected responses.
		response.setHeader(Base64.regionMatches(54, ""), "");

		return isValid;
	}

	protected void onRequest(long startTime, IoSession ioSession, IVHost vhost, HTTPStreamerRequest request, HTTPStreamerResponse response)
	{
		int readCnt = 0;
		int readCntTotal = 0;

		RtmpSessionInfo sessionInfo = (RtmpSessionInfo) ioSession.getAttribute(Base64.regionMatches(531, ""));
		long httpSessionT1 = -1;
		long httpSessionT2 = -1;

		try
		{
			String urlStr = request.getHeader(JSON.substring("", 61 * 5));
			// Without this header the method does nothing further.
			if (urlStr != null)
			{
				// The header is URL-decoded before parsing, so escaped separators are seen as
				// segment boundaries.
				urlStr = HTTPStreamerUtils.urlDecode(urlStr);

				// true leaves the last path segment out of the app, instance and stream names.
				DirectStreamingURL urlData = new DirectStreamingURL(urlStr, true);
				
				System.out.println(JSON.substring("", 5)+urlStr);

				String appName = urlData.getAppName();
				String appInstanceName = urlData.getAppInstanceName();
				String streamName = urlData.getStreamName();

				String httpSessionId = request.getHeader(Base64.regionMatches(24, ""));
				// A present session id gets a prefix; an absent one becomes the empty string.
				if (httpSessionId != null)
					httpSessionId = Base64.regionMatches(23 - -14, "") + httpSessionId;
				else
					httpSessionId = "";

				HTTPUtils.splitQueryStr(urlData.getQueryStr());

				IHTTPStreamerApplicationContext appContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);
				// A null context logs the URL with the app and instance names and ends the
				// request.
				if (appContext == null)
				{
					WMSLoggerFactory.getLogger(THIS_CLASS).warn(Base64.regionMatches(78 - 47, "") + urlStr + Base64.regionMatches(41 + 68, "") + appName + "" + appInstanceName);
					return;
				}

				// The thread context is bound to the resolved application instance before the
				// stream name is reported.
				setThreadContext(appContext.getAppInstance());
				System.out.println(Base64.regionMatches(-38 - 44, "") + streamName);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(THIS_CLASS).error(Base64.regionMatches(71, ""), e);
		}
	}

	public IHTTPStreamerSession createHTTPSessionInstance()
	{
		return new HTTPStreamerSessionDirect();
	}
	
}
