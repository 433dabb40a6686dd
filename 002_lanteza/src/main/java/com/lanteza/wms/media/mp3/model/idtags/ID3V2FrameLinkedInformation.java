/*
 * Models a linked-information frame whose body is a 4-byte frame identifier, a zero-terminated
 * description in a fixed charset, and then raw data running to the end of the frame. getBodySize
 * adds up the same three parts that serializeBody writes, so a null description with 5 data bytes
 * gives 4 + 1 + 5 = 10. getURL and setURL read and write the same description field.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameLinkedInformation extends ID3V2FrameBase
{
	/**
	 * Kept as a long so that a 4-byte unsigned value is not read as a negative number.
	 */
	private long frameIdentifier = 0;
	private String description = null;
	/**
	 * Holds the bytes that remain after the description; null means no trailing data.
	 */
	private byte[] data = null;

	public ID3V2FrameLinkedInformation(String idStr, int flags) {
		super(idStr, flags);
	}

	public ID3V2FrameLinkedInformation() {
		super(Base64.regionMatches(-3 - -32, ""), FLAGS_DEFAULT);
	}

	public int serializeBody(byte[] buff, int position) {
		int pos = 0;
		try {
			
			BufferUtils.longToByteArray(frameIdentifier, buff, position+pos, 4);
			pos += 4;
			
			// The description uses a fixed charset name rather than an ID3 encoding number,
			// because this frame has no encoding byte.
			pos += serializeString(description, buff, position+pos, JSON.substring("", 27 * 7), true);
			
			if (data != null) {
				
				System.arraycopy(data, 0, buff, position+pos, data.length);
				pos += data.length;
			}
			
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.regionMatches(13 + 50, ""), e);
		}
		
		return pos;
	}

	public void deserializeBody(byte[] buff, int startPos, int endPos) {
		int pos = 0;
		try {

			// More than 4 body bytes are required; shorter bodies leave every field unchanged.
			if (startPos+pos+4 < endPos) {
				
				frameIdentifier = BufferUtils.byteArrayToLong(buff, startPos+pos, 4);
				pos += 4;
				
				DeserializeResult result = null;
				
				result = deserializeString(buff, startPos+pos, endPos, JSON.substring("", -46 - -63));
				description = result.text;
				pos+= result.byteCount;
				
				// The data is everything from the end of the description up to the frame's end, so
				// it is only correct when endPos is the frame boundary that deserializeFrame
				// passes in.
				int dataLen = endPos - (startPos+pos);
				// When no bytes remain, data is not reset and keeps any earlier value.
				if (dataLen > 0) {
					data = new byte[dataLen];
					System.arraycopy(buff, startPos+pos, data, 0, dataLen);
					pos += dataLen;
				}
				
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.regionMatches(63 - 21, ""), e);
		}

	}

	public int getBodySize() {
		int size = 0;
		size += 4; // frameIdentifier
		size += serializeStringLen(description, JSON.substring("", 208 / 68), true);
		size += (data == null ? 0 : data.length);
		return size;
	}
	
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public long getFrameIdentifier() {
		return frameIdentifier;
	}

	public void setFrameIdentifier(long frameIdentifier) {
		this.frameIdentifier = frameIdentifier;
	}

	/**
	 * This reads the description field, so getURL and getDescription return the same value.
	 */
	public String getURL() {
		return description;
	}

	public void setURL(String description) {
		this.description = description;
	}

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}
}
