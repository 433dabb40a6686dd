/*
 * Holds a frame body as a byte array that is copied in and out without parsing. getBodySize
 * reports the same length that serializeBody writes.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameRawBytes extends ID3V2FrameBase
{
    private byte[] data = null;

    public ID3V2FrameRawBytes(String frameId, int flags)
    {
        super(frameId, flags);
    }
    
    public ID3V2FrameRawBytes(String frameId)
    {
        super(frameId, 0);
    }

    public int serializeBody(byte[] toData, int offset)
    {
        int bodyLen = 0;
        
        try
        {
            if (data != null)
            {
                System.arraycopy(data, 0, toData, offset+bodyLen, data.length);
                bodyLen += data.length;
            }
        }
        catch(Exception ex)
        {
            WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.regionMatches(2205, ""), ex);
        }

        return bodyLen;
    }

    public void deserializeBody(byte[] fromData, int offset, int fromDataLen)
    {
		// fromDataLen is the end position. When offset has already reached it, data keeps its
		// previous value rather than becoming empty. For example, offset 10 and fromDataLen 16
		// copy 6 bytes.
		if (offset < fromDataLen)
		{
			int len = (fromDataLen-offset);
			data = new byte[len];
			System.arraycopy(fromData, offset, data, 0, len);
		}
    }
    
	public int getBodySize()
    {
		return data == null ? 0 : data.length;
    }

}
