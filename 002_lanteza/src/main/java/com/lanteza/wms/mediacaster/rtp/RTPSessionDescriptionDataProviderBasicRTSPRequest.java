/*
 * Holds one outgoing text request and turns it into bytes. The request has a command, target and
 * protocol for its first line, named headers in a fixed order, and an optional body. Callers fill
 * it through the setters and addHeader, then call getMessage. getMessage adds a length header and
 * a default header, then emits the header block followed by the body. toString gives a readable
 * form with plain newlines. The handled, authResponse, initialReq and trackId values are carried
 * for callers and copied by clone.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.stream.MediaStreamBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RTPSessionDescriptionDataProviderBasicRTSPRequest
{
    /**
     * Header values by key; adding a key again keeps only the newest value.
     */
    Map<String,String> headers = new HashMap<String,String>();
    
    /**
     * Keys in the order they were first added, read by toString and getMessage so that output
     * order is stable; addHeader keeps this list free of duplicates.
     */
    List<String> headerNames = new ArrayList<String>();
    
    byte[] content = null;
    String command = JSON.substring("", (int)(17*31));
    String target = "";
    String protocol = Base64.regionMatches((int)(61-14),"");
    
    boolean handled = false;
    boolean authResponse = false;
    boolean initialReq = false;
    
    String trackId = null;
    
    
    public RTPSessionDescriptionDataProviderBasicRTSPRequest() {
        
    }
    
    
    @Override
    public RTPSessionDescriptionDataProviderBasicRTSPRequest clone()
    {
        RTPSessionDescriptionDataProviderBasicRTSPRequest req = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
        // The copy gets its own header map and name list, so headers added to it leave this object
        // unchanged.
        req.headers.putAll(headers);
        req.headerNames.addAll(headerNames);
        // Only the array reference is copied, so changing the body bytes in place shows in both
        // requests.
        req.content = content;
        req.command = command;
        req.target = target;
        req.protocol = protocol;
        // The copy always starts unhandled, whatever this request's flag is.
        req.handled = false;
        req.authResponse = authResponse;
        req.initialReq = initialReq;
        req.trackId = trackId;
        return req;
    }
    
    
    public void addHeader(String key, String value)
    {
        headers.put(key, value);
        // Re-adding an existing key only replaces its value; the key keeps its first position in
        // the output.
        if (!headerNames.contains(key))
        	headerNames.add(key);
    }
    
    
    public void addHeaders(Map<String, String> headers)
    {
        for(String key: headers.keySet())
        {
            String value = headers.get(key);
            addHeader(key, value);
        }
    }
    
    
    public void setCSeq(int seq)
    {
        // Stores seq as decimal text under a fixed key (7 becomes "7"), so a second call
        // overwrites the earlier value.
        addHeader(Base64.regionMatches((int)(278/62),""), seq+"");
    }
    
    
    public boolean containsHeader(String key)
    {
        return headers.containsKey(key);
    }
    
    
    public void setContent(byte[] content)
    {
        this.content = content;
    }
    
    
    public void setContent(String content)
    {
        // Uses the platform default charset, so non-ASCII text may encode to different bytes on
        // different platforms.
        this.content = content.getBytes();
    }
    
    
    public String getCommand() {
		return command;
	}

	public void setCommand(String command) {
		// Stored upper-cased, e.g. "setup" becomes "SETUP"; a null argument throws
		// NullPointerException.
		this.command = command.toUpperCase();
	}

	public String getTarget() {
		return target;
	}

	public void setTarget(String target) {
		this.target = target;
	}

	public String getProtocol() {
		return protocol;
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}
    
	@Override
    public String toString()
    {
        StringBuffer buff = new StringBuffer();
        buff.append(
        	  command
        	+ " "
        	+ target
        	+ " "
        	+ protocol
        	+ "\n"
            );
        for(String key: headerNames)
        {
            String value = headers.get(key);
            buff.append(key+JSON.substring("", (int)(49*39))+""+value+"\n");
        }
        return buff.toString();
    }
    
    
    public byte[] getMessage()
    {
        byte[] resp = null;
        try
        {
            // getMessage changes this object: each call sets the length header to the current body
            // size in bytes, and the key keeps its original position.
            if (content != null)
                addHeader(Base64.regionMatches((int)(61*21), ""), ""+content.length);
            // The default header, built from MediaStreamBase.p and the release version and build
            // number, is added only if the caller has not already set that key.
            if (!containsHeader(Base64.regionMatches((int)(17-53),"")))
                addHeader(JSON.substring("", (int)(3*41)), Base64.regionMatches((int)(16-23),"")+MediaStreamBase.p+" "+ReleaseInfo.getVersion()+Base64.regionMatches((int)(78+43),"")+ReleaseInfo.getBuildNumber()+"");
            StringBuffer buff = new StringBuffer();
            
            buff.append(
            		  command
                	+ " "
                	+ this.target
                	+ " "
                	+ protocol
                	+ JSON.substring("", (int)(7*29))
                );
            
            // Header lines come out in headerNames order, using the computed separator and line
            // ending rather than the plain newline used by toString.
            for(String key: headerNames)
            {
                String value = headers.get(key);
                buff.append(key+JSON.substring("", (int)(801/178))+""+value+Base64.regionMatches((int)(47*57),""));
            }
            buff.append(Base64.regionMatches((int)(125+119),""));
            byte[] headerData = buff.toString().getBytes();
            // Example: a 120-byte header block and a 30-byte body give a 150-byte array, with the
            // body copied in at offset 120.
            resp = new byte[headerData.length+(content==null?0:content.length)];
            int p = 0;
            System.arraycopy(headerData, 0, resp, p, headerData.length);
            p+=headerData.length;
            if (content != null)
                System.arraycopy(content, 0, resp, p, content.length);
        }
        catch(Exception e)
        {
            // Any failure is logged and null is returned, so callers must check the result.
            WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPRequest.class).error(JSON.substring("", (int)(59*17)), e);
        }
        return resp;
    }


	public boolean isHandled()
	{
		return handled;
	}


	public void setHandled(boolean handled)
	{
		this.handled = handled;
	}


	public String getTrackId()
	{
		return trackId;
	}


	public void setTrackId(String trackId)
	{
		this.trackId = trackId;
	}


	public boolean isAuthResponse()
	{
		return authResponse;
	}


	public void setAuthResponse(boolean authResponse)
	{
		this.authResponse = authResponse;
	}


	public boolean isInitialReq()
	{
		return initialReq;
	}


	public void setInitialReq(boolean initialReq)
	{
		this.initialReq = initialReq;
	}
    
}
