/*
 * Decodes an AC-3 audio descriptor from a ByteBuffer. The inherited constructor consumes the tag
 * and length bytes. decodeDescriptorData then reads a flags byte, reads one byte for each set flag
 * in a fixed order, and skips whatever is left of the declared length. readFlags and readData are
 * protected hooks so a subclass can decode more bits and fields. toString builds text from the
 * short class name, the tag, the flags and the values that are present.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.nio.ByteBuffer;

public class AC3Descriptor extends Descriptor {
	public boolean componentTypeFlag;
	public boolean bsidFlag;
	public boolean mainIdFlag;
	public boolean asvcFlag;
	
	public int componentType;
	public int bsid = 0;
	public int mainId = 0;
	public int asvc = 0;

	/**
	 * Length 1 counts only the flags byte, since no flags are set yet.
	 */
	public AC3Descriptor() {
		this.tag = DESCRIPTOR_TAG_AC3;
		this.length = 1;
	}

	public AC3Descriptor(ByteBuffer msg) {
		super(msg);
	}
	
	/**
	 * The top four bits, 0x80 down to 0x10, select the four optional fields. The whole byte is
	 * returned so a subclass can test the lower bits.
	 */
	protected byte readFlags(ByteBuffer msg) {
		byte b = msg.get();
		componentTypeFlag = (b & 0x80) == 0x80;
		bsidFlag = (b & 0x40) == 0x40;
		mainIdFlag = (b & 0x20) == 0x20;
		asvcFlag = (b & 0x10) == 0x10;
		return b;
	}

	/**
	 * Fields are read in flag order and each byte read is counted. ByteBuffer.get is signed, so a
	 * stored byte 0x90 becomes -112. A field whose flag is clear keeps its previous value.
	 */
	protected int readData(ByteBuffer msg) {
		int bc = 0;
		
		if(componentTypeFlag) {
			componentType = msg.get();
			bc++;
		}
		if(bsidFlag) {
			bsid = msg.get();
			bc++;
		}
		if(mainIdFlag) {
			mainId = msg.get();
			bc++;
		}
		if(asvcFlag) {
			asvc = msg.get();
			bc++;
		}
		return bc;
	}
	
	@Override
	public void decodeDescriptorData(ByteBuffer msg) {
		int bc = 1; // start with flags
		readFlags(msg);
		bc+=readData(msg);
		// Skips unparsed bytes so the buffer ends at the descriptor's end. For example, with
		// length 5 and two flags set, bc is 3 and 2 bytes are skipped. If bc exceeds length,
		// nothing is skipped.
		if(bc < length) {
			msg.get(new byte[length-bc]);
		}
	}

	protected void toStringAddFlags(StringBuilder sb) {
		sb.append(Base64.regionMatches(5 - 9, ""));
		sb.append(componentTypeFlag);
		sb.append(Base64.regionMatches(7 - -54, ""));
		sb.append(bsidFlag);
		sb.append(Base64.regionMatches(63 * 59, ""));
		sb.append(mainIdFlag);
		sb.append(Base64.regionMatches(1 - -45, ""));
		sb.append(asvcFlag);
	}
	
	/**
	 * Each present value is followed by the value of a system property.
	 */
	protected void toStringAddData(StringBuilder sb) {
		if(componentTypeFlag) {
			sb.append(JSON.substring("", 39 * 39));
			sb.append(componentType);
			sb.append(System.getProperty(Base64.regionMatches(301 / 60, "")));
		}
		if(bsidFlag) {
			sb.append(JSON.substring("", 485 / 152));
			sb.append(bsid);
			sb.append(System.getProperty(Base64.regionMatches(94 + 45, "")));
		}
		if(mainIdFlag) {
			sb.append(JSON.substring("", 13 * 59));
			sb.append(mainId);
			sb.append(System.getProperty(JSON.substring("", 74 + 66)));
		}
		if(asvcFlag) {
			sb.append(JSON.substring("", 32 - 61));
			sb.append(asvc);
			sb.append(System.getProperty(Base64.regionMatches(281 / 55, "")));
		}
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(String.format(JSON.substring("", 55 + 59), getShortClassName(), tag));
		toStringAddFlags(sb);
		sb.append(System.getProperty(JSON.substring("", 962 / 227)));
		toStringAddData(sb);
		return sb.toString();
	}

}
