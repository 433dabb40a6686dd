/*
 * Walks chunked body framing in a buffer. Each chunk is a hex size line ending in CR LF, followed
 * by that many data bytes and a CR LF; a size of 0 ends the body after one more CR LF. skipBytes
 * is the only state, and it carries a partly skipped chunk from one processBytes call to the next.
 */
package com.lanteza.wms.server;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import org.apache.mina.common.ByteBuffer;

public class RtmpChunkedInfo
{
	public static final int PROCESS_MSG_COMPLETE = 0;
	public static final int PROCESS_MSG_CONTINUE = 1;
	public static final int PROCESS_MSG_NEEDDATA = 2;
	public static final int PROCESS_MSG_PROBLEM = 3;
	
	public int skipBytes = 0;
    
	/**
	 * Returns COMPLETE after the terminal chunk and CONTINUE when the buffer runs out after a size
	 * line or within chunk data. It returns NEEDDATA when a size line is cut off, and PROBLEM for
	 * an empty, unparsable or negative size. For example, 5 CR LF hello CR LF 0 CR LF CR LF from
	 * index 0 reads size 5, skips 7 bytes to index 10, reads size 0, finds the final CR LF at 13
	 * and returns COMPLETE.
	 */
	public int processBytes(ByteBuffer buf,int startLoc)
	{
		int status = PROCESS_MSG_CONTINUE;
		
        int len = buf.limit();
        
        int skipStartLoc = skipBytes;
        
        int i = startLoc;

        while(i < len)
        {
	    	if(skipBytes > 0)
	    	{
	    		int bytesToSkip = skipBytes;
	    		if(bytesToSkip > (len - i))
	    			bytesToSkip = len - i;
	    		skipBytes -= bytesToSkip;
	    		i+= bytesToSkip;
	    	}
	
	    	if(i >= len)
	    		break;
	    	
			if(skipBytes <= 0)
			{
				boolean foundLine = false;
	
				for(int j=i;j<len-1;j++)
				{
					if(buf.get(j + 0) == '\r' && buf.get(j + 1) == '\n')
					{
						if(j <= i)
						{
							status = PROCESS_MSG_PROBLEM;
							i = j + 2;
							
							WMSLoggerFactory.getLogger(RtmpChunkedInfo.class).warn(JSON.substring("",1381/254));
							break;
						}
						else
						{
				        	byte[] lineInBytes = new byte[j-i];
							for(int n=0;n<lineInBytes.length;n++)
							{
								lineInBytes[n] = buf.get(i+n);
							}
							int processChunkLen = -1;
							
							String tmpLine = "";
							try
							{
								tmpLine = new String(lineInBytes);
								
								int pos = tmpLine.indexOf("");
								if(pos > 0)
									tmpLine = tmpLine.substring(0, pos);
									
								
								processChunkLen = Integer.parseInt(tmpLine, 16);
							}
							catch(Exception eio)
							{
								status = PROCESS_MSG_PROBLEM;
								i = j + 2;
								
								WMSLoggerFactory.getLogger(RtmpChunkedInfo.class).warn(JSON.substring("",57+32)+tmpLine);
								break;
							}
							
							if(processChunkLen == 0)
							{
								// trailer detected, scan on for its closing line break
								for(j++;j<len-1;j++)
								{
									if(buf.get(j + 0) == '\r' && buf.get(j + 1) == '\n')
									{
										status = PROCESS_MSG_COMPLETE;

										i = j + 2;
										foundLine = true;
										break;
									}
								}
								continue;
							}
	
							if(processChunkLen < 0)
							{
								status = PROCESS_MSG_PROBLEM;

								i = j + 2;
								
								WMSLoggerFactory.getLogger(RtmpChunkedInfo.class).warn(JSON.substring("",14+18)+tmpLine);
								break;
							}
	
							// The extra 2 skips the CR LF after the data; the skip may run past
							// this buffer and finish in a later call.
							skipBytes = processChunkLen + 2;
							
			                i = j + 2;
							foundLine = true;
							break;
						}
					}
				}
				
			    if(foundLine == false)
			    {
			    	status = PROCESS_MSG_NEEDDATA;
			    	break;
			    }
			    
			    if(status == PROCESS_MSG_COMPLETE || status == PROCESS_MSG_PROBLEM)
			    	break;
			}
			
			if(i >= len)
				break;
        }

        if(status == PROCESS_MSG_NEEDDATA)		// still waiting for complete packet
        {
        	// Restoring the entry value means a repeat call from the same start position with more
        	// data sees the same state.
        	skipBytes = skipStartLoc;
        }

		return status;
	}
}
