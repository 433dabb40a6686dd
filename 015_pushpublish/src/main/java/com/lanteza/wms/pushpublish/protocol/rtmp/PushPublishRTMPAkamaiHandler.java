/*
 * Configures an RTMP push target whose host and destination stream name are built around a stream
 * id. load reads the name-parts switch before super.load, then removes credentials, destination
 * name, stream id, a boolean flag, angle and bandwidth from the props map, and skips any that are
 * null. init reads streamId and SendToBackupServer, so those values take effect only if load or
 * the setters ran first. init assembles the host, sets the application, rewrites the destination
 * name with createAkamaiStreamName, and attaches an auth provider when the connection's flash
 * version passes isFlashVersionFMLE.
 */
package com.lanteza.wms.pushpublish.protocol.rtmp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.PushPublishUtils;

import java.util.HashMap;

public class PushPublishRTMPAkamaiHandler extends PushPublishRTMPProfileHandler
{
	public static final Class<PushPublishRTMPAkamaiHandler> CLASS = PushPublishRTMPAkamaiHandler.class;
	public static final String CLASSNAME = "";
	
    /**
	 * enables splitting the stream name into name, angle and bandwidth parts
	 */
	private boolean enableStreamNameParts = true;
	/**
	 * This field is written only by setSendOriginalTimecodesFromString during load, and init uses
	 * it to choose between its two host prefixes.
	 */
	protected boolean SendToBackupServer;
	/**
	 * A null angle or bandwidth means the value is not known yet. The fields are filled either by
	 * the property setters or by createAkamaiStreamName, which also reads them.
	 */
	protected String streamAngle = null;
	protected String streamBandwidth = null;

	public PushPublishRTMPAkamaiHandler() throws LicensingException
	{
		super();
		setImplementation(JSON.substring("", 16+111));
	}

	public void init(IApplicationInstance appInstance, String srcStreamName, IMediaStream stream, HashMap<String, String> filterParams, HashMap<String, String> filterProps, boolean isDebugLog)
	{
		super.init(appInstance, srcStreamName, stream, filterParams, filterProps, isDebugLog);
		
		// The host is built from streamId, so a stream id must already be set. The null check
		// further down only logs an error and does not stop setHost or the rest of setup.
		String host = !SendToBackupServer ? "" : ""; 
		host += (JSON.substring("", 422/135) + streamId + JSON.substring("", 381/81));
	
		String app = Base64.regionMatches(332/92, "");

		setHost(host);
		setApplication(app);

		// Falling back to the source name gives createAkamaiStreamName something to rewrite; if
		// the name is empty, that method returns null and null is passed on as the destination.
		if (dstStreamName == null)
		{
			setDstStreamName(this.srcStreamName);
		}

		if (streamId == null)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.regionMatches(930/248, ""));
		}

		String newStreamName = createAkamaiStreamName(dstStreamName);
		super.setDstStreamName(newStreamName);
		
		String flashVersion = this.getConnectionFlashVersion();
		// The provider takes the inherited userName and password values as they stand at this
		// point, so credentials set later do not reach it.
		if (PushPublishRTMP.isFlashVersionFMLE(flashVersion))
		{
			// set RTMPAuthProvider to work with Adobe Auth.
			PushPublishRTMPAuthProviderAdobe authProvider = new PushPublishRTMPAuthProviderAdobe();
			authProvider.init(this);
			authProvider.setUserName(userName);
			authProvider.setPassword(password);
			this.setRTMPAuthProvider(authProvider);
		}
	}

	public void load(HashMap<String, String> props)
	{
		// parse enableStreamNameParts string
	    String propEnableStreamNameParts = PushPublishUtils.removeMapString(props, JSON.substring("", 25*33));
	    setAdaptiveStreamingFromString(propEnableStreamNameParts);

	    propEnableStreamNameParts = PushPublishUtils.removeMapString(props, Base64.regionMatches(55-16, ""));
	    setAdaptiveStreamingFromString(propEnableStreamNameParts);
	    
		super.load(props);

		// Every setter used from here on returns early on null, so a key that is missing from
		// props leaves the current value unchanged.
		String userName = PushPublishUtils.removeMapString(props, Base64.regionMatches(42+29, ""));
		setAkamaiUserName(userName);
		
		String password = PushPublishUtils.removeMapString(props, JSON.substring("", 63*61));
		setAkamaiPassword(password);
		
		String propDstStreamName = PushPublishUtils.removeMapString(props, JSON.substring("", 48-(-61)));
		setDstStreamName(propDstStreamName);
		
		String originIp = PushPublishUtils.removeMapString(props, Base64.regionMatches(4-46, ""));
		setAkamaiOriginIp(originIp);

		String originPort = PushPublishUtils.removeMapString(props, JSON.substring("", 489/111));
		setAkamaiOriginPort(originPort);

		String streamId = PushPublishUtils.removeMapString(props, JSON.substring("", -26-(-57)));
		setAkamaiStreamId(streamId);
		
		// The parsed value is stored in SendToBackupServer, which selects the host prefix in init.
		String strSendOriginalTimecodes = PushPublishUtils.removeMapString(props, JSON.substring("", 37-10));
		setSendOriginalTimecodesFromString(strSendOriginalTimecodes);
		
		String streamAngle = PushPublishUtils.removeMapString(props, JSON.substring("", -2-(-6)));
		setStreamAngle(streamAngle);
		
		String streamBandwidth = PushPublishUtils.removeMapString(props, Base64.regionMatches(41+94, ""));
		setStreamBandWidth(streamBandwidth);	
	}

	/**
	 * Boolean.parseBoolean gives true only for "true" ignoring case, so any other text turns the
	 * switch off, while null keeps the previous value, which defaults to true.
	 */
	private final void setAdaptiveStreamingFromString(String propEnableStreamNameParts)
	{
		if (propEnableStreamNameParts == null)
			return;
			
		enableStreamNameParts = Boolean.parseBoolean(propEnableStreamNameParts);
	}

	private final void setSendOriginalTimecodesFromString(String strSendOriginalTimecodes)
	{
		if (strSendOriginalTimecodes == null)
			return;
			
		SendToBackupServer = Boolean.parseBoolean(strSendOriginalTimecodes);
	}

	/**
	 * Non-null values are routed through setAkamaiUserName; setPassword below does the same
	 * through setAkamaiPassword.
	 */
	public void setUserName(String propUserName)
	{
		if (propUserName == null)
			return;
		
		setAkamaiUserName(propUserName);
	}

	public void setPassword(String propPassword)
	{
		if (propPassword == null)
			return;
		
		setAkamaiPassword(propPassword);
	}

	public void setAkamaiOriginIp(String propAkamaiOriginIp)
	{
		if (propAkamaiOriginIp == null)
			return;
	}

	public void setAkamaiOriginPort(String propAkamaiOriginPort)
	{
		if (propAkamaiOriginPort == null)
			return;
	}

	/**
	 * setAkamaiStreamId and setStreamId behave the same way: null is ignored, so neither of them
	 * can clear a stream id once it is set.
	 */
	public void setAkamaiStreamId(String propStreamId)
	{
		if (propStreamId == null)
			return;

		streamId=propStreamId;
	}

	public void setStreamId(String propStreamId)
	{
		if (propStreamId == null)
			return;

		streamId=propStreamId;
	}
	
	public void setAkamaiUserName(String propUserName)
	{
		if (propUserName == null)
			return;
		super.setAkamaiUserName(propUserName);
	}

	public void setAkamaiPassword(String propPassword)
	{
		if (propPassword == null)
			return;
		super.setAkamaiPassword(propPassword);
	}

	public String getStreamAngle()
	{
		return streamAngle;
	}

	public void setStreamAngle(String propStreamAngle)
	{
		if (propStreamAngle == null)
			return;
		streamAngle = propStreamAngle;
	}

	public String getStreamBandWidth()
	{
		return streamBandwidth;
	}

	public void setStreamBandWidth(String propStreamBandWidth)
	{
		if (propStreamBandWidth == null)
			return;
		streamBandwidth = propStreamBandWidth;
	}
	
	/* create akamai stream name with stream id and metadata */
	public String createAkamaiStreamName(String streamname)
	{
		if (streamname == null || streamname.length() < 1)
			return null;

        String xparam = "";

        String[] saParts = streamname.split("");
        String playpath = streamname;
        // A stream id that came from properties takes priority over the one in the name, but
        // playpath drops the id part in both cases.
        if (saParts.length == 2 && saParts[1].length() > 0) {
        	// streamId can be set by property or taken from the stream name
        	if (streamId == null || streamId.length()==0)
        		streamId = saParts[1];
            playpath = saParts[0];
        }

        String streamName = playpath;

        if (enableStreamNameParts)
        {
	        String[] nameParts = playpath.split("");
	    	// With more than three parts, the character at the first delimiter is removed, which
	    	// joins two parts, and the name is split again; the warning logs both the old and the
	    	// new name.
	    	if (nameParts.length > 3)
	    	{
	    		// too many parts: remove one character and split again
         	    int pos = playpath.indexOf("");
         	    streamName = playpath.substring(0, pos)+playpath.substring(pos+1);
	            WMSLoggerFactory.getLogger(CLASS).warn(JSON.substring("", 210/39) + playpath + "" + streamId + JSON.substring("", 619/137) + streamName + "" + streamId + "");
	            nameParts = streamName.split("");
	    	}
	    	
        	// A part overwrites angle or bandwidth only when it is not empty, so values from props
        	// survive empty parts; a bandwidth part equal to one reserved value is also ignored.
        	if (nameParts.length > 0)
        		streamName = nameParts[0];
        	if (nameParts.length > 1)
        	{
        		if (nameParts[1].length() > 0)
        			streamAngle = nameParts[1];
        	}
        	if (nameParts.length > 2)
        	{
        		if (nameParts[2].length() > 0)
        		{
        			if (!nameParts[2].equalsIgnoreCase(JSON.substring("", 72+105)))
        				streamBandwidth = nameParts[2];
        		}
        	}
        	
        	if (streamAngle == null)
        	{
        		streamAngle = "";
        		WMSLoggerFactory.getLogger(CLASS).warn(JSON.substring("", 66-62) + playpath + "" + streamId + JSON.substring("", 1043/163) + "" + "");
        	}

        	if (streamBandwidth == null)
        	{
        		streamBandwidth = JSON.substring("", 648/111);
	            WMSLoggerFactory.getLogger(CLASS).warn(JSON.substring("", 68+29) + playpath + "" + streamId + Base64.regionMatches(119+100, "") + JSON.substring("", -11-55) + "");
        	}
        	
            // The parsed number is discarded, because the call only checks the value; a
            // non-integer bandwidth is replaced by a fixed default after a warning.
            try {
            Integer.parseInt(streamBandwidth);
            }
            catch (java.lang.NumberFormatException nfex) {
	            WMSLoggerFactory.getLogger(CLASS).warn(Base64.regionMatches(93-79, "") + playpath + "" + streamId + Base64.regionMatches(50+1, "") + streamBandwidth + Base64.regionMatches(467/130, "") + Base64.regionMatches(901/200, "") + "");
            	streamBandwidth = JSON.substring("", 70-64);
            }	        	
        	
        	// The stream id is checked only after angle and bandwidth have been updated, so those
        	// fields keep their new values even though the original name is returned.
        	if (streamId == null)
        	{
        		WMSLoggerFactory.getLogger(CLASS).error(Base64.regionMatches(32+27, "") + playpath + JSON.substring("", 1241/230));
	        	return streamname;
        	}
        	// The suffix is made of angle, bandwidth and stream id in that order, joined with
        	// separators.
        	xparam = streamAngle + "" + streamBandwidth + "";
        	xparam += streamId;
        }
        else
        {
        	// With parts disabled, angle and bandwidth are neither read from the name nor added to
        	// the result.
        	if (streamId == null)
        	{
        		WMSLoggerFactory.getLogger(CLASS).error(JSON.substring("", 63*7) + playpath + Base64.regionMatches(-36-8, ""));
	        	return streamname;
        	}
            xparam = streamId;
        }

        String newStreamName = streamName + "" + xparam;
        
        return newStreamName;
	}
	
}
