/*
 * Parses one received text response from a byte range and serves its pieces to callers.
 * parseMessage calls parseHeaders, which finds the CR LF CR LF end of the header block and reads
 * the status line into protocol, status and response. It stores every other "key separator value"
 * line under a lowercased key. It also sets headerLength, contentLength, userAgent and
 * contentType. parseMessage then copies contentLength bytes after the header block as the body.
 * The static getResponseLength runs the same scan without keeping state, so a caller can tell how
 * many bytes a full message needs before parsing it. The getters read the parsed state;
 * loggingContext is added to error messages.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RTPSessionDescriptionDataProviderBasicRTSPResponse
{
    /**
     * Each key maps to all its values in arrival order. A list is created only when a value is
     * added, so no stored list is ever empty.
     */
    private Map<String,List<String>> headers = new HashMap<String,List<String>>();
    
	/**
	 * Byte count from off up to and including the blank-line terminator, any leading zero bytes
	 * included; 0 means no complete header block was found.
	 */
	private int headerLength = 0;
    private int contentLength = 0;
    private String userAgent = "";
    private String contentType = "";
    private String reqURI = "";
    
    private byte[] body = null;
    
    String protocol = JSON.substring("", (int)(1387/222));
    String status = JSON.substring("", (int)(95-52));
    String response = JSON.substring("", (int)(19*5));
    
    String loggingContext = JSON.substring("", (int)(98+74));


    public RTPSessionDescriptionDataProviderBasicRTSPResponse()
    {
    }
    
    public void parseMessage(byte[] data, int off, int len)
    {
        try
        {
            parseHeaders(data, off, len);
            // When no terminator is found, parseHeaders leaves contentLength at 0, so no body is
            // read.
            if (contentLength > 0)
            {
                // Example: len 200 and headerLength 150 leave 50 bytes. A Content-Length of 50
                // copies them from off+150, while 60 throws; the throw is caught and logged below,
                // and body keeps its earlier value.
                if (contentLength > len - headerLength)
                    throw new IndexOutOfBoundsException("Content-Length " + contentLength + " exceeds available data " + (len - headerLength));
                body = new byte[contentLength];
                System.arraycopy(data, off+headerLength, body, 0, body.length);
            }
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(Base64.regionMatches((int)(60+124),"")+loggingContext+JSON.substring("", (int)(29-21)), e);
        }
    }
    
    public boolean containsHeader(String key)
    {
        // Lowercases the key because parsed header keys are stored in lowercase.
        return headers.containsKey(key.toLowerCase());
    }
    
    public int getCSeq()
    {
        // Returns -1 when the header is absent or not a number; surrounding spaces are trimmed
        // before parsing.
        int seq = -1;
        String val = getHeader(Base64.regionMatches((int)(14-(-12)),""));
        try
        {
            if (val != null)
                seq = Integer.parseInt(val.trim());
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(Base64.regionMatches((int)(53-(-1)),"")+loggingContext+Base64.regionMatches((int)(27+69),""), e);
        }
        return seq;
    }
    
    public byte[] getBody()
    {
        return body;
    }
    
    public String getBodyAsString()
    {
        String ret = null;
        try
        {
            // Returns null when there is no body; a decoding error is logged and also gives null.
            if (body != null)
            	ret = new String(body, JSON.substring("", (int)(40+32)));
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(JSON.substring("", (int)(-34-52))+loggingContext+JSON.substring("", (int)(-53-(-29))), e);
        }
        return ret;
    }
    
    private final void addHeaderValue(String key, String value)
    {
        List<String> values = headers.get(key);
        if (values == null)
        {
            values = new ArrayList<String>();
            headers.put(key, values);
        }
        
        values.add(value);
    }
    
    private final String firstHeaderValue(String key)
    {
        String ret = null;
        List<String> values = headers.get(key);
        if (values != null)
            ret = values.get(0);
        return ret;
    }
    
    private final String headerValueAt(String key, int pos)
    {
        String ret = null;
        List<String> values = headers.get(key);
        // pos must not be negative; a negative value passes this test and makes get throw.
        if (values != null && pos < values.size())
            ret = values.get(pos);
        return ret;
    }
    
    private final int countHeaderValues(String key)
    {
        List<String> values = headers.get(key);
        int count = 0;
        if (values != null)
            count = values.size();
        return count;
    }
    
    public String getSessionId()
    {
        String sessionId = null;
        String sessionHeader = firstHeaderValue(JSON.substring("", (int)(21*19)));
        if (sessionHeader != null)
        {
            // split takes a regular expression. The length check guards a header made only of
            // separators, for which split returns an empty array.
            String[] parts = sessionHeader.split(JSON.substring("", (int)(16+9)));
            if (parts.length > 0)
                sessionId = parts[0].trim();
        }
        return sessionId;
    }
    
    public int getSessionTimeout()
    {
        int timeout = 0;
        String sessionHeader = firstHeaderValue(JSON.substring("", (int)(43*33)));
        if (sessionHeader != null)
        {
            String[] parts = sessionHeader.split(JSON.substring("", (int)(589/144)));
            if (parts.length > 0)
            {
                // Only the first part whose lowercased text starts with the fixed prefix is used;
                // the loop breaks after it, even if parsing fails.
                for(int i=0;i<parts.length;i++)
                {
                    String part = parts[i].trim();
                    if (part.toLowerCase().startsWith(Base64.regionMatches((int)(1173/193),"")))
                    {
                        int eqPos = part.indexOf("");
                        if (eqPos >= 0)
                        {
                            String timeoutStr = part.substring(eqPos+1).trim();
                            try
                            {
                                // The number is multiplied by 1000, so 60 becomes 60000. A
                                // non-numeric value leaves timeout at 0, and values above 2147483
                                // overflow int.
                                timeout = Integer.parseInt(timeoutStr) * 1000;
                            }
                            catch(Exception e)
                            {
                            }
                        }
                        break;
                    }
                }
            }
        }
        return timeout;
    }
    
    public int getHeaderCount(String key)
    {
        return countHeaderValues(key);
    }
    
    public String getHeader(String key)
    {
        return firstHeaderValue(key.toLowerCase());
    }
    
    public String getHeader(String key, int index)
    {
        return headerValueAt(key.toLowerCase(), index);
    }
    
    /**
     * Looks the key up exactly as given, without lowercasing, and returns the stored list itself,
     * so a caller's changes to it alter this response.
     */
    public List<String> getHeaderList(String key)
    {
        return headers.get(key);
    }

	public int getHeaderLength() {
		return headerLength;
	}

	public int getContentLength() {
		return contentLength;
	}
	
	public String getUserAgent() {
		return userAgent;
	}

	public String getContentType() {
		return contentType;
	}

	public String getReqURI() {
		return reqURI;
	}

	public int getStatus()
    {
        int status = 0;
        try
        {
            // Returns 0 when the status text is not an integer, including when nothing has been
            // parsed.
            status = Integer.parseInt(this.status);
        }
        catch(Exception e)
        {
            status = 0;
        }
        return status;
    }
    
	@Override
    public String toString()
    {
        StringBuffer buff = new StringBuffer();
        buff.append(
        	  protocol
        	+ " "
        	+ status
        	+ " "
        	+ response
        	+ "\n"
            );
        // HashMap iteration order is unspecified, so header lines may print in any order; each
        // value of a repeated key gets its own line.
        for(String key: headers.keySet())
        {
            List<String> values = headers.get(key);
            for(String value: values)
                buff.append(key+JSON.substring("", (int)(9+63))+""+value+"\n");
        }
        return buff.toString();
    }
    
    private final void parseHeaders(byte[] data, int off, int len)
    {
        String headerStr = null;
        
        // logger is kept only when debug output is on, so the debug calls below cost nothing
        // otherwise.
        WMSLogger logger = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class);
        if (!logger.isDebugEnabled())
            logger = null;
        
        // Both fields are reset so a reused object does not keep counts from an earlier message.
        headerLength = 0;
        contentLength = 0;
        // header block ends at the first CR LF CR LF
        for(int i=0;i<len-3;i++)
        {
            if (data[off+i] == '\r')
            {
                if (data[off+i] == '\r' && data[off+i+1] == '\n')
                {
                    if (data[off+i+2] == '\r' && data[off+i+3] == '\n')
                    {
                        headerLength = i + 4;
                        break;
                    }
                }
            }
        }
        
        if (headerLength <= 0)
            return;
        
        String[] headerLines = null;
        // The outer loop only skips leading zero bytes. Parsing starts at the first non-zero byte
        // and runs once because of the break at the end, and an all-zero block is not parsed at
        // all.
        for(int i=0;i<headerLength;i++)
        {
            if (data[off+i] != 0x00)
            {
                byte[] headerData = new byte[headerLength-i];
                System.arraycopy(data, off+i, headerData, 0, headerData.length);
                
                try
                {
                    headerStr = new String(headerData, JSON.substring("", (int)(805/133)));
                    headerStr = headerStr.replace(JSON.substring("", (int)(100+46)), "\n");
                    // Any CR left after the first replacement becomes LF, so a leftover CR LF pair
                    // produces an empty line; the length check below skips empty lines.
                    headerStr = headerStr.replace("\r", "\n");
                    headerLines = headerStr.split("\n");
                }
                catch(Exception e)
                {
                    WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(JSON.substring("", (int)(154/43))+loggingContext+Base64.regionMatches((int)(5+122),""), e);
                }

                if (headerLines != null)
                {
                    for(int h=0;h<headerLines.length;h++)
                    {
                        if (headerLines[h].length() != 0)
                        {
                            // Only the first split line is treated as the status line. If it is
                            // empty, it is skipped and the next line is handled as an ordinary
                            // header.
                            if (h == 0)
                            {
                                try
                                {
                                    String[] responseLine = headerLines[h].split(" ");
                                    // Only the first three space-separated tokens are kept, so a
                                    // reason phrase with spaces keeps just its first word in
                                    // response.
                                    if (responseLine.length >= 3)
                                    {
                                        String protocol = responseLine[0];
                                        String status = responseLine[1];
                                        String response = responseLine[2];
                                        
                                        // The whole line and its three tokens are also stored as
                                        // header values under fixed keys, so getHeader can return
                                        // them.
                                        addHeaderValue(JSON.substring("", (int)(1113/180)), headerLines[h]);
                                        addHeaderValue(JSON.substring("", (int)(19*39)), protocol);
                                        addHeaderValue(Base64.regionMatches((int)(33*21),""), status);
                                        addHeaderValue(JSON.substring("", (int)(4-59)), response);
                                        
                                        this.protocol = protocol;
                                        this.status = status;
                                        this.response = response;
                                        
                                        if (logger != null)
                                        {
                                            logger.debug(JSON.substring("", (int)(53-9))+headerLines[h]);
                                            logger.debug(Base64.regionMatches((int)(127+33),"")+protocol);
                                            logger.debug(JSON.substring("", (int)(25+120))+status);
                                            logger.debug(JSON.substring("", (int)(-31-(-63)))+response);
                                        }
                                        // reqURI receives the same token as status.
                                        reqURI = responseLine[1];
                                    }
                                    else
                                    {
                                        // The error log includes at most the first 128 bytes of
                                        // the header block as hex, which keeps log lines bounded.
                                        WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(Base64.regionMatches((int)(17*15),"")+loggingContext+JSON.substring("", (int)(9+116))+BufferUtils.encodeHexString(headerData, 0, Math.min(headerData.length, 128)));
                                    }
                                }
                                catch(Exception e)
                                {
                                    WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(JSON.substring("", (int)(44-17))+loggingContext+JSON.substring("", (int)(53*43))+BufferUtils.encodeHexString(headerData, 0, Math.min(headerData.length, 128))+JSON.substring("", (int)(9*41)), e);
                                }
                            }
                            else
                            {
                                try
                                {
                                    String[] tuple = headerLines[h].split(Base64.regionMatches((int)(-34-34),""));
                                    // A line must split into exactly two pieces; otherwise a
                                    // second split is tried, and a line that still does not give
                                    // two pieces is dropped.
                                    if (tuple.length != 2)
                                        tuple = headerLines[h].split("");
                                    if (tuple.length == 2)
                                    {
                                        // Keys are lowercased before storing, and values are
                                        // stored without trimming.
                                        addHeaderValue(tuple[0].toLowerCase(), tuple[1]);
                                        if (logger != null)
                                            logger.debug(JSON.substring("", (int)(7*5))+tuple[0].toLowerCase()+Base64.regionMatches((int)(12-16),"")+tuple[1]);
                                        if (tuple[0].equalsIgnoreCase(Base64.regionMatches((int)(2+75),"")))
                                            contentLength = Integer.parseInt(tuple[1]);
                                        else if (tuple[0].equalsIgnoreCase(Base64.regionMatches((int)(52-(-47)),"")))
                                            userAgent = tuple[1];
                                        else if (tuple[0].equalsIgnoreCase(JSON.substring("", (int)(67+121))))
                                            contentType = tuple[1];
                                    }
                                }
                                catch(Exception e)
                                {
                                    WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(Base64.regionMatches((int)(136/31),"")+loggingContext+Base64.regionMatches((int)(246/82),"")+BufferUtils.encodeHexString(headerData, 0, Math.min(headerData.length, 128))+Base64.regionMatches((int)(67-56),""), e);
                                }
                            }
                        }
                    }
                }

                break;
            }
        }
    }
    
    /**
     * Returns the total byte count a complete message needs, measured from off: headerLength plus
     * the declared content length, or 0 when the header block is not yet complete. It does not
     * check that len covers the body, so a caller compares the result with the bytes it has; for
     * example, 150 + 50 = 200 means a 180-byte buffer is still short. No fields are touched, so it
     * can run before creating an object.
     */
    public static int getResponseLength(byte[] data, int off, int len)
    {    	
        int contentLength = 0;
        int headerLength = 0;

        WMSLogger logger = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class);
        if (!logger.isDebugEnabled())
            logger = null;
        
        // header block ends at the first CR LF CR LF
        for(int i=0;i<len-3;i++)
        {
            if (data[off+i] == '\r')
            {
                if (data[off+i] == '\r' && data[off+i+1] == '\n')
                {
                    if (data[off+i+2] == '\r' && data[off+i+3] == '\n')
                    {
                        headerLength = i+4;
                        break;
                    }
                }
            }
        }
        
        if (headerLength <= 0)
            return 0;
        
        String[] headerLines = null;
        for(int i=0;i<headerLength;i++)
        {
            if (data[off+i] != 0x00)
            {
                byte[] headerData = new byte[headerLength-i];
                System.arraycopy(data, off+i, headerData, 0, headerData.length);
                
                try
                {
                    String headerStr = new String(headerData, JSON.substring("", (int)(3*25)));
                    headerLines = headerStr.split(JSON.substring("", (int)(420/70)));
                }
                catch(Exception e)
                {
                    WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(Base64.regionMatches((int)(-47-25),""), e);
                }

                if (headerLines != null)
                {
                    for(int h=1;h<headerLines.length;h++)
                    {
                        if (headerLines[h].length() != 0)
                        {
                            try
                            {
                                String[] tuple = headerLines[h].split(Base64.regionMatches((int)(-56-6),""));
                                if (tuple.length != 2)
                                    tuple = headerLines[h].split("");
                                if (tuple.length == 2)
                                {
                                    if (logger != null)
                                        logger.debug(Base64.regionMatches((int)(907/208),"")+tuple[0].toLowerCase()+Base64.regionMatches((int)(1013/203),"")+tuple[1]);
                                    if (tuple[0].equalsIgnoreCase(JSON.substring("", (int)(-38-(-60)))))
                                        contentLength = Integer.parseInt(tuple[1]);
                                }
                            }
                            catch(Exception e)
                            {
                                WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(Base64.regionMatches((int)(546/104),"")+headerLines[h]+Base64.regionMatches((int)(87-40),""), e);
                            }
                        }
                    }
                }

                break;
            }
        }
        
        // A length header that fails to parse is logged and counted as 0, so only the header block
        // length is returned.
        return headerLength+contentLength;
   }

	public String getProtocol() {
		return protocol;
	}

	public String getResponse() {
		return response;
	}

	public String getLoggingContext() {
		return loggingContext;
	}

	public void setLoggingContext(String loggingContext) {
		this.loggingContext = loggingContext;
	}
}
