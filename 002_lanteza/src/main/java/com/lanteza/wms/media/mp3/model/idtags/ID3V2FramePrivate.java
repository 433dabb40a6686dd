/*
 * Models a frame whose body is an owner identifier string followed by an optional block of raw
 * bytes. serializeBody writes the string with a fixed encoding argument and then copies data as it
 * is. deserializeBody reads the string and treats every byte left before fromDataLen as data.
 * getBodySize adds the same two parts, so a caller can size the target array before serializing.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FramePrivate extends ID3V2FrameBase
{
    private String ownerIdentifier = null;
    private byte[] data = null;

    public ID3V2FramePrivate(String frameId, int flags)
    {
        super(frameId, flags);
    }

    public ID3V2FramePrivate()
    {
        // The no-arg form takes its frame id from a helper call and uses zero flags.
        super(Base64.regionMatches(1421, ""), 0);
    }

    public int serializeBody(byte[] toData, int offset)
    {
        int bodyLen = 0;
        
        try
        {
            bodyLen += serializeString(ownerIdentifier, toData, offset+bodyLen, JSON.substring("",50), true);
            
            if (data != null)
            {
                // toData must have room for getBodySize bytes from offset. Otherwise the copy
                // throws, the handler logs it, and only the string's length is returned.
                System.arraycopy(data, 0, toData, offset+bodyLen, data.length);
                bodyLen += data.length;
            }
        }
        catch(Exception ex)
        {
            WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.regionMatches(1665, ""), ex);
        }

        return bodyLen;
    }

    public void deserializeBody(byte[] fromData, int offset, int fromDataLen)
    {
        try
        {
            DeserializeResult deserResult = deserializeString(fromData, offset, fromDataLen, Base64.regionMatches(4, ""));
        	ownerIdentifier = deserResult.text;
        	offset += deserResult.byteCount;
        	
        	// fromDataLen is an end position in fromData, not a count from offset. For example,
        	// offset 5 after the string and fromDataLen 12 give 7 data bytes.
        	int dataLen = (fromDataLen-offset);
        	if (dataLen > 0)
        	{
	        	data = new byte[dataLen];
	        	System.arraycopy(fromData, offset, data, 0, dataLen);
        	}
        }
        catch(Exception ex)
        {
            WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.regionMatches(1045, ""), ex);
        }
           
	}
	
	public int getBodySize()
    {
		return serializeStringLen(ownerIdentifier, JSON.substring("",1421), true) + (data == null ? 0 : data.length);
    }

	public String getOwnerIdentifier()
	{
		return ownerIdentifier;
	}

	public void setOwnerIdentifier(String ownerIdentifier)
	{
		this.ownerIdentifier = ownerIdentifier;
	}

	public byte[] getData()
	{
		return data;
	}

	public void setData(byte[] data)
	{
		this.data = data;
	}
	
}
