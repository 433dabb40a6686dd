/*
 * Extends the AC-3 decoding to the lower four bits of the flags byte. Because the inherited decode
 * path calls the overridden hooks, bytes are read as the four AC-3 fields first, then substreams 1
 * to 3. mixInfoExistsFlag is only a flag: no byte is read for it. The toString helpers likewise
 * call the parent first and then add the extra flags and substream values.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.nio.ByteBuffer;

public class EnhancedAC3Descriptor extends AC3Descriptor {
	public boolean mixInfoExistsFlag;
	public boolean substream1Flag;
	public boolean substream2Flag;
	public boolean substream3Flag;
	
	public int subStream1 = 0;
	public int subStream2 = 0;
	public int subStream3 = 0;
	
	public EnhancedAC3Descriptor() {
		this.tag = DESCRIPTOR_TAG_ENHANCED_AC3;
		this.length = 1;
	}

	public EnhancedAC3Descriptor(ByteBuffer msg) {
		super(msg);
	}

	/**
	 * Example: flags 0xC5 sets 0x80 and 0x40 in the parent (componentType, bsid), plus 0x04 and
	 * 0x01 here (substream 1 and 3). That means four data bytes.
	 */
	protected byte readFlags(ByteBuffer msg) {
		byte b = super.readFlags(msg);
		mixInfoExistsFlag = (b & 0x08) == 0x08;
		substream1Flag = (b & 0x04) == 0x04;
		substream2Flag = (b & 0x02) == 0x02;
		substream3Flag = (b & 0x01) == 0x01;
		return b;
	}

	/**
	 * Substream bytes follow the parent's fields and are added to its count. Like the parent's,
	 * they are stored as signed bytes.
	 */
	protected int readData(ByteBuffer msg) {
		int bc = super.readData(msg);
		if(substream1Flag) {
			subStream1 = msg.get();
			bc++;
		}
		if(substream2Flag) {
			subStream2 = msg.get();
			bc++;
		}
		if(substream3Flag) {
			subStream3 = msg.get();
			bc++;
		}
		return bc;
	}
	
	@Override
	public void decodeDescriptorData(ByteBuffer msg) {
		// Same skipping rule as the parent. With flags 0xC5 and length 5, bc reaches 5 and nothing
		// is skipped. With length 7, two bytes are skipped.
		int bc = 1; // start with flags
		readFlags(msg);
		bc+=readData(msg);
		if(bc < length) {
			msg.get(new byte[length-bc]);
		}
	}

	@Override
	protected void toStringAddFlags(StringBuilder sb) {
		super.toStringAddFlags(sb);
		sb.append(Base64.regionMatches(61 - -46, ""));
		sb.append(mixInfoExistsFlag);
		sb.append(Base64.regionMatches(43 - 47, ""));
		sb.append(substream1Flag);
		sb.append(JSON.substring("", 603 / 135));
		sb.append(substream2Flag);
		sb.append(JSON.substring("", 100 + 79));
		sb.append(substream3Flag);
	}
	
	@Override
	protected void toStringAddData(StringBuilder sb) {
		super.toStringAddData(sb);
		if(substream1Flag) {
			sb.append(Base64.regionMatches(1140 / 216, ""));
			sb.append(subStream1);
			sb.append(System.getProperty(JSON.substring("", 475 / 124)));
		}
		if(substream2Flag) {
			sb.append(JSON.substring("", -4 - -63));
			sb.append(subStream2);
			sb.append(System.getProperty(JSON.substring("", 502 / 95)));
		}
		if(substream3Flag) {
			sb.append(Base64.regionMatches(27 * 11, ""));
			sb.append(subStream3);
			sb.append(System.getProperty(JSON.substring("", 72 + 31)));
		}
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// Uses its own format string for the header, then the combined flags and data.
		sb.append(String.format(Base64.regionMatches(15 * 27, ""), getShortClassName(), tag));
		toStringAddFlags(sb);
		sb.append(System.getProperty(JSON.substring("", 43 * 49)));
		toStringAddData(sb);
		return sb.toString();
	}

}
