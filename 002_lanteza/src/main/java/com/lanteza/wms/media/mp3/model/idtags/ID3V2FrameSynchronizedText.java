/*
 * Models a synchronized text frame: a header made of an encoding byte, a 3-byte language code, a
 * timestamp-format byte and a content-type byte, followed by a list of descriptors. Each
 * descriptor is a string plus a 4-byte timecode. serializeBody and calculateContentDescriptorsSize
 * walk the list the same way, so getBodySize matches the bytes written. deserializeBody replaces
 * the list with what it parses. getContentDescriptors hands out the live list, so edits made
 * through it change what is serialized.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class ID3V2FrameSynchronizedText extends ID3V2FrameBase
{
    /**
     * These are the values stored in contentType. The class never checks that a stored byte is one
     * of them.
     */
    public static final int CONTENTTYPE_OTHER = 0;
    public static final int CONTENTTYPE_LYRICS = 1;
    public static final int CONTENTTYPE_TRANSCRPTION = 2;
    public static final int CONTENTTYPE_MOVEMENT = 3;
    public static final int CONTENTTYPE_EVENTS = 4;
    public static final int CONTENTTYPE_CHORD = 5;
    public static final int CONTENTTYPE_TRIVIA = 6;
    public static final int CONTENTTYPE_URLWEBPAGES = 7;
    public static final int CONTENTTYPE_URLIMAGES = 8;
    
    public static final int TIMESTAMPFORMAT_MPEG = 0x01;
    public static final int TIMESTAMPFORMAT_MILLISECONDS = 0x02;
    
	/**
	 * Encoding code written as the first body byte and used for every descriptor string.
	 */
	private int textEncoding = 3;    
	private String language;  // ISO-639-2
	private byte timeStampFormat;  // text is described in frames (MPEG) or milliseconds(0x02)
	private byte contentType;
	
	private List<ID3V2FrameSynchronizedTextDescriptor> contentDescriptors;
    
    public ID3V2FrameSynchronizedText(String frameId, int flags)
    {
        super(frameId, flags);
        this.language = JSON.substring("",255);
        this.timeStampFormat = TIMESTAMPFORMAT_MILLISECONDS;
        this.contentType = CONTENTTYPE_OTHER;
        this.contentDescriptors = new ArrayList<ID3V2FrameSynchronizedTextDescriptor>();
    }
    
    /**
     * Both constructors set the same defaults. This one takes the frame id and language from
     * helper calls and uses zero flags.
     */
    public ID3V2FrameSynchronizedText()
    {
        super(JSON.substring("",3), 0);
        this.language = JSON.substring("",-68);
        this.timeStampFormat = TIMESTAMPFORMAT_MILLISECONDS;
        this.contentType = CONTENTTYPE_OTHER;
        this.contentDescriptors = new ArrayList<ID3V2FrameSynchronizedTextDescriptor>();
    }
    
    public int serializeBody(byte[] toData, int offset)
    {
        int bodyLen = 0;
        
        try
        {
        	// The header takes 6 bytes: 1 for encoding, 3 for language, 1 for timestamp format and
        	// 1 for content type. The language must yield at least 3 bytes from getBytes.
        	// Otherwise the copy throws, and the handler logs it and returns the length written so
        	// far.
        	toData[offset+bodyLen] = (byte)(this.textEncoding&0xFF); bodyLen++;
        	
        	// language
        	System.arraycopy(this.language.getBytes(), 0, toData, offset+bodyLen, 3); bodyLen += 3;

        	toData[offset+bodyLen] = (byte)(this.timeStampFormat&0xFF); bodyLen++;
        	toData[offset+bodyLen] = (byte)(this.contentType&0xFF); bodyLen++;
            
            // Each descriptor is written as its string in the frame's encoding, then its timecode
            // in 4 bytes. With no descriptors a single zero byte is written instead, which
            // calculateContentDescriptorsSize counts as 1.
            if (this.contentDescriptors.size() > 0)
            {
        		for(ID3V2FrameSynchronizedTextDescriptor descriptor : this.contentDescriptors)
        		{
                    bodyLen += serializeString(descriptor.getValue(), toData, offset+bodyLen, this.textEncoding, true);
                    BufferUtils.longToByteArray(descriptor.getTimecode(), toData, offset+bodyLen, 4); bodyLen += 4;
        		}
        	}
            else
            {
            	toData[offset+bodyLen] = 0; bodyLen++;
            }
        }
        catch(Exception ex)
        {
            WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(JSON.substring("",1125), ex);                 	
        }

        return bodyLen;
    }
    
    /**
     * Repeats the descriptor loop of serializeBody without writing anything. For example, two
     * descriptors whose strings take 6 and 4 bytes give 6+4 + 4+4 = 18.
     */
    private final int calculateContentDescriptorsSize()
    {
    	int descLen = 0;
        if (this.contentDescriptors.size() > 0)
        {
    		for(ID3V2FrameSynchronizedTextDescriptor descriptor : this.contentDescriptors)
    		{
        		descLen += serializeStringLen(descriptor.getValue(), this.textEncoding, true);
        		descLen += 4;
    		}
    	}
        else
        {
        	descLen++;
        }

        return descLen;
    }
    
    public void deserializeBody(byte[] fromData, int offset, int fromDataLen)
    {
    	try
    	{
    		// parse frame data
            if (offset+1 < fromDataLen)
            {
            	// Each header field is read only when its bounds check passes, with fromDataLen as
            	// the end position. A failed check leaves that field and all later ones, including
            	// the descriptor list, unchanged.
            	this.textEncoding = fromData[offset]&0xFF; offset++;

            	if (offset+3 < fromDataLen)
	            {
	            	this.language = BufferUtils.byteArrayToString(fromData, offset, 3); offset += 3;

	            	if (offset+1 < fromDataLen)
		            {
		            	this.timeStampFormat = (byte)(fromData[offset]&0xFF); offset++;
		            	
		            	if (offset+1 < fromDataLen)
			            {
			            	this.contentType = (byte)(fromData[offset]&0xFF); offset++;
			            	
			            	// The old list is cleared only after the full header has been read, so
			            	// the parsed descriptors replace it rather than extend it.
			            	this.contentDescriptors.clear();

			            	while(true)
			            	{
			                    DeserializeResult deserResult = deserializeString(fromData, offset, fromDataLen, this.textEncoding);
			                    String value = deserResult.text;
			                    offset += deserResult.byteCount;

			                    // This is the loop's only exit. It stops when four or fewer bytes
			                    // remain after a string, and the string just read is then not
			                    // added.
			                    if (offset+4 >= fromDataLen)
			                    	break;
			                    
			            		long timecode = BufferUtils.byteArrayToLong(fromData, offset, 4); offset += 4;
			            		
			                    ID3V2FrameSynchronizedTextDescriptor descriptor = new ID3V2FrameSynchronizedTextDescriptor(timecode, value);
			                    this.contentDescriptors.add(descriptor);
			            	}
	                	}
                	}
            	}
            }
        }
        catch(Exception ex)
        {
            WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.regionMatches(24, ""), ex);                	
        }
    }
    
	public int getBodySize() // calc size without sizeof(frameid)+sizeof(len)+sizeof(flags)
    {
    	// The 2 + 4 stands for the 6 header bytes written before the descriptors.
    	return 2 + 4 + calculateContentDescriptorsSize();
    }

	public int getTextEncoding()
	{
		return textEncoding;
	}

	public void setTextEncoding(int textEncoding)
	{
		this.textEncoding = textEncoding;
	}

	public String getLanguage()
	{
		return language;
	}

	public void setLanguage(String language)
	{
		this.language = language;
	}

	public byte getTimeStampFormat()
	{
		return timeStampFormat;
	}

	public void setTimeStampFormat(byte timeStampFormat)
	{
		this.timeStampFormat = timeStampFormat;
	}

	public byte getContentType()
	{
		return contentType;
	}
	
	public void setContentType(byte contentType)
	{
		this.contentType = contentType;
	}

	public List<ID3V2FrameSynchronizedTextDescriptor> getContentDescriptors()
	{
		return this.contentDescriptors;
	}
	
	public void addContentDescriptor(ID3V2FrameSynchronizedTextDescriptor descriptor)
	{
		this.contentDescriptors.add(descriptor);
	}
	
	public void addContentDescriptor(long timecode, String value)
	{
		ID3V2FrameSynchronizedTextDescriptor descriptor = new ID3V2FrameSynchronizedTextDescriptor(timecode, value);
		this.contentDescriptors.add(descriptor);
	}
		
}
