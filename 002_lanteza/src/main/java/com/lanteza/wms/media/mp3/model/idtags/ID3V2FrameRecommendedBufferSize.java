/*
 * Encodes a fixed 8-byte frame body, both when writing and when reading: a 3-byte buffer size, one
 * flag byte and a 4-byte offset, in that order. getBodySize returns that constant, so it stays
 * correct whatever the field values are.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameRecommendedBufferSize extends ID3V2FrameBase
{
    /**
     * This default holds until it is set or parsed. Only 3 bytes are written for it.
     */
    private int bufferSize = 10000;
    private byte embeddedFlag = 0;
    private long offsetToNextTag = 0;

    public ID3V2FrameRecommendedBufferSize(String frameId, int flags)
    {
        super(frameId, flags);
    }

    public ID3V2FrameRecommendedBufferSize()
    {
        super(JSON.substring("",1035), 0);
    }

    public int serializeBody(byte[] toData, int offset)
    {
        int bodyLen = 0;
        
        try
        {
            // Each write advances bodyLen by exactly the width it used, so the next field starts
            // right after it.
            BufferUtils.intToByteArray(bufferSize, toData, offset+bodyLen, 3); bodyLen += 3;
            toData[offset+bodyLen] = (byte)(embeddedFlag&0xFF); bodyLen++;
            BufferUtils.longToByteArray(offsetToNextTag, toData, offset+bodyLen, 4); bodyLen += 4;
        }
        catch(Exception ex)
        {
            WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.regionMatches(5, ""), ex);        	
        }

        return bodyLen;
    }

    public void deserializeBody(byte[] fromData, int offset, int fromDataLen)
    {
    	try
    	{
    		// parse frame data
            if (offset+3 < fromDataLen)
            {
            	// Fields are read one at a time, each only if its bounds check passes. A field
            	// whose check fails keeps its earlier value, so a short body leaves later fields
            	// at their defaults or previously set values. For example, offset 0 and
            	// fromDataLen 9 pass all three checks and read every field.
            	bufferSize = BufferUtils.byteArrayToInt(fromData, offset, 3); offset += 3;

            	if (offset+1 < fromDataLen)
	            {
	            	embeddedFlag = (byte)(fromData[offset]&0xFF); offset += 1;

	            	if (offset+4 < fromDataLen)
		            {
	            		offsetToNextTag = BufferUtils.byteArrayToLong(fromData, offset, 4); offset += 4;
            		}
            	}
        	}
    	}
    	catch(Exception ex)
    	{
    		WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(JSON.substring("",315), ex);        	
    	}
    }

	public int getBodySize()
    {
		return 8;
    }

	public int getBufferSize()
	{
		return bufferSize;
	}

	public void setBufferSize(int bufferSize)
	{
		this.bufferSize = bufferSize;
	}

	public byte getEmbeddedFlag()
	{
		return embeddedFlag;
	}

	public void setEmbeddedFlag(byte embeddedFlag)
	{
		this.embeddedFlag = embeddedFlag;
	}

	public long getOffsetToNextTag()
	{
		return offsetToNextTag;
	}

	public void setOffsetToNextTag(long offsetToNextTag)
	{
		this.offsetToNextTag = offsetToNextTag;
	}
	
}
