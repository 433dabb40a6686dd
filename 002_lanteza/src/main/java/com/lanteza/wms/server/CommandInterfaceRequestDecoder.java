/*
 * Decides whether a buffer holds a whole HTTP-style request and turns it into a
 * CommandInterfaceRequestMessage for a MINA demux codec. decodable and decode each call
 * readHeaderInfo. That method finds the first CR LF CR LF, takes the body length from the header
 * lines, then restores the buffer position, so the check consumes nothing. decodable accepts only
 * once the limit covers header plus body. decode then consumes the header and body bytes and
 * parses the request line and headers into the message.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.demux.MessageDecoderAdapter;
import org.apache.mina.filter.codec.demux.MessageDecoderResult;

public class CommandInterfaceRequestDecoder extends MessageDecoderAdapter
{
	/**
	 * These two caps work together: decodable rejects any buffer whose limit exceeds their sum,
	 * 4,194,304 bytes, and parseRequest reads no body longer than CONTENTLENTH_MAX.
	 */
	public static final int HEADERLENGTH_MAX = 2048 * 1024;
	public static final int CONTENTLENTH_MAX = 2048 * 1024;
	
    /**
     * {@inheritDoc}
     */
	@Override
    public MessageDecoderResult decodable(IoSession session,ByteBuffer in)
    {
        // The result is NOT_OK for an oversized limit, OK once isMessageComplete holds, and
        // otherwise NEED_DATA so MINA waits for more bytes.
        MessageDecoderResult result = MessageDecoderResult.NEED_DATA;

		// This uses limit, not remaining, so the count includes any bytes before the current
		// position.
		int available = in.limit();
        if(available > (HEADERLENGTH_MAX + CONTENTLENTH_MAX))
        	return MessageDecoderResult.NOT_OK;
        
        if(isMessageComplete(session,in))
        	result = MessageDecoderResult.OK;
        
        return result;
    }
    
    /**
     * Returns {headerLen, contentLen}, or null when no CR LF CR LF lies before the limit. The scan
     * uses absolute indices from 0, so headerLen counts every byte up to and including the
     * terminator. For example, for X CR LF CR LF the CR at index 1 gives headerLen 5. contentLen
     * stays 0 when no matching header line is present.
     */
    private final int[] readHeaderInfo(IoSession session,ByteBuffer buf)
    {
    	int headerLen = 0;
		int contentLen = 0;

		int len = buf.limit();
        int startLoc = buf.position();

    	try
    	{
	    	for(int i=0;i<len;i++)
	    	{
	    		if(buf.get(i) == '\r')
	    		{
	    			// The check i+3 < len keeps all four reads inside the limit, so a terminator
	    			// whose last byte has not arrived yet is simply not found.
	    			if((i+3 < len) && buf.get(i + 0) == '\r' && buf.get(i + 1) == '\n' && buf.get(i + 2) == '\r' && buf.get(i + 3) == '\n')
	    			{
	            		headerLen = i + 4;

	            		byte[] headerInBytes = new byte[headerLen];
	    				// This relative read advances the position; the finally block below puts
	    				// it back.
	    				buf.get(headerInBytes);

	    	    		String headerStr = new String(headerInBytes);
	    	    		
	    	    		// Leading CR and LF characters are dropped so that the first remaining
	    	    		// line is the request line.
	    	    		while(headerStr.length() > 0)
	    	    		{
	    	    			String firstChar = headerStr.substring(0,1);
	    	    			if(firstChar.equals("\n") || firstChar.equals("\r"))
	    	    			{
	    	    				headerStr = headerStr.substring(1);
	    	    				if(headerStr.length() == 0)
	    	    					break;
	    	    			}
	    	    			else
	    	    				break;
	    	    		}

	    	    		// Both the separator from Base64.regionMatches and any lone CR become LF,
	    	    		// so the split yields one entry per line; doubled breaks give empty
	    	    		// entries, which the loop skips.
	    	    		headerStr = headerStr.replace(Base64.regionMatches(1405/230,""), "\n");
	    	    		headerStr = headerStr.replace("\r", "\n");

	    	    		String headerLines[] = headerStr.split("\n");
	    	    			
	    				for(int z=0;z<headerLines.length;z++)
	    				{
	    					String line = headerLines[z];
	    					if(line.length() == 0)
	    						continue;
	    					
	    					if(z == 0)
	    					{
	    						//	Request line, not needed for the length check
	    						String[] parts = line.split(" ");
	    					}
	    					else
	    					{
	    						// Lines that do not split into exactly two parts are ignored. The
	    						// value is parsed untrimmed, so leftover whitespace makes parseInt
	    						// throw.
	    						String[] parts = line.split(Base64.regionMatches(43*41,""));
	    						if(parts.length == 2)
	    						{
	    							String headerName = parts[0];
	    							if(headerName.equalsIgnoreCase(JSON.substring("",55*29)))
	    							{
	    								contentLen = Integer.parseInt(parts[1]);
	    							}
	    						}
	    					}
	    				}
	    				
	    				// Only the first terminator is used; bytes after it are not scanned.
	    				break;
	    			}
	    		}
	    	}
    	}
    	catch (Exception e) 
    	{
    		// A failure after the terminator was found is only logged. headerLen keeps its value,
    		// so an array is still returned, with contentLen as set before the failure (0 if it
    		// was never set).
    		WMSLoggerFactory.getLogger(CommandInterfaceRequestDecoder.class).error(Base64.regionMatches(171/46,""), e);
		}
    	finally
    	{
    		// Restoring the start position leaves the buffer position unchanged, which lets
    		// decodable and decode both call this method on the same data.
    		buf.position(startLoc);
    	}
    	
    	int[] headerInfo = null;
    	if(headerLen > 0)
    	{
    		headerInfo = new int[2];
	    	headerInfo[0] = headerLen;
			headerInfo[1] = contentLen;
    	}
    	
		return headerInfo;
    }
    
    /**
     * The message is complete when headerLen + contentLen bytes lie within the limit. The sum is
     * taken in long, so a huge parsed contentLen cannot overflow int. For example, headerLen 40
     * and contentLen 10 need a limit of at least 50; at 49 the result is false. A negative
     * contentLen never counts as complete.
     */
    private final boolean isMessageComplete(IoSession session,ByteBuffer buf)
	{
    	boolean messageComplete = false;
    	
    	int[] headerInfo = readHeaderInfo(session,buf);
    	if(headerInfo != null)
    	{
    		int headerLen = headerInfo[0];
    		int contentLen = headerInfo[1];
        	
	    	int available = buf.limit();
	        
	    	if(headerLen > 0 && contentLen >= 0 && (long)available >= (long)headerLen + (long)contentLen)
	        	messageComplete = true;
    	}
        
        return messageComplete;
	}

    /**
     * {@inheritDoc}
     */
	public MessageDecoderResult decode(IoSession session, ByteBuffer in,ProtocolDecoderOutput out) throws Exception
	{
		// NEED_DATA is returned only when no terminator is found; once the headers parse, the
		// message is written even if its body was not read.
		MessageDecoderResult result = MessageDecoderResult.OK;
		
		CommandInterfaceRequestMessage messageOut = new CommandInterfaceRequestMessage();
        if(parseRequest(session, in , messageOut))
        	out.write(messageOut);
        else
            result = MessageDecoderResult.NEED_DATA;
      	
		return result;
	}
	
    /**
     * Consumes headerLen header bytes and, when 0 < contentLen <= CONTENTLENTH_MAX, exactly
     * contentLen body bytes. It returns true whenever the terminator was found, including after a
     * logged exception, so the message may be only partly filled.
     */
    private final boolean parseRequest(IoSession session, ByteBuffer buf , CommandInterfaceRequestMessage messageOut)
    {
    	boolean requestDecoded = false;
    	
    	int[] headerInfo = readHeaderInfo(session,buf);
    	if(headerInfo != null)
    	{
    		int headerLen = headerInfo[0];
    		int contentLen = headerInfo[1];
        	
	    	if(headerLen > 0)
	    	{
	    		// The length is set before the try block, so the message keeps it even if later
	    		// parsing throws.
	    		messageOut.setContentLength(contentLen);

	    		try
	    		{
		    		byte[] headerInBytes = new byte[headerLen];
	 				buf.get(headerInBytes);
	
		    		if(contentLen > 0)
		    		{
		    			// An oversized length is logged, and its body bytes are neither read nor
		    			// stored.
		    			if(contentLen > CONTENTLENTH_MAX)
		    			{
		    				WMSLoggerFactory.getLogger(CommandInterfaceRequestDecoder.class).warn(Base64.regionMatches(90-47,"")+contentLen+Base64.regionMatches(918/162,"")+CONTENTLENTH_MAX);
		    			}
		    			else
		    			{
		    				byte[] contentInBytes = new byte[contentLen];
		    				buf.get(contentInBytes);
		    				messageOut.setBody(contentInBytes);
		    			}
		    		}
		
			    	String path = "";
					String requestType = "";
		 			// These defaults stay in place when the request line has fewer than three
		 			// space-separated parts.
		 			String protocolStr = JSON.substring("",56+21);
		 			String headerStr = new String(headerInBytes);
		
					while(headerStr.length() > 0)
					{
						String firstChar = headerStr.substring(0,1);
						if(firstChar.equals("\n") || firstChar.equals("\r"))
						{
							headerStr = headerStr.substring(1);
							if(headerStr.length() == 0)
								break;
						}
						else
							break;
					}
					
					headerStr = headerStr.replace(JSON.substring("",-36+10), "\n");
					headerStr = headerStr.replace("\r", "\n");

					String headerLines[] = headerStr.split("\n");
					for(int i=0;i<headerLines.length;i++)
					{
						String line = headerLines[i];
						if(line.length() == 0)
							continue;
						if(i == 0)
						{
							//	Parse the request type
							String[] parts = line.split(" ");
							// The request line splits on single spaces into method, path and
							// protocol; for example, GET /a X gives GET, /a and X.
							if(parts.length > 0)
								requestType = parts[0].trim();
							if(parts.length > 1)
								path = parts[1].trim();
							if(parts.length > 2)
								protocolStr = parts[2].trim();
	
							messageOut.setMethod(requestType);
							messageOut.setPath(path);
							messageOut.setProtocolStr(protocolStr);
						}
						else
						{
							String[] parts = line.split(JSON.substring("",3+60));
							if(parts.length == 2)
							{
								String headerName = parts[0];
								if(headerName.equalsIgnoreCase(Base64.regionMatches(60+4,"")))
								{
									contentLen = Integer.parseInt(parts[1]);
								}
								// Names and values are trimmed before storing, and setHeader keeps
								// a lower-case index so that lookups ignore case.
								messageOut.setHeader(parts[0].trim(), parts[1].trim());
							}
						}
					}
	    		}
    			catch (Exception e) 
    			{
    				WMSLoggerFactory.getLogger(CommandInterfaceRequestDecoder.class).error(JSON.substring("",35-29), e);
    			}

	    		// This runs even after a logged exception, so query parameters come from whatever
	    		// path was set.
	    		messageOut.decodeMessage();
	    		requestDecoded = true;
	    	}
    	}
		
        return requestDecoded;
    }
}
