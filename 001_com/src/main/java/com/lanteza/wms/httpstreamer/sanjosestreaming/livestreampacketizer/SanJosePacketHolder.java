/*
 * Carries one AMF packet through the packetizer along with its media type, codec id, codec-config
 * and key-frame flags, timecode, payload length and codec info. It can also hold a metadata packet
 * and a forceFlush flag. The constructor or setters fill the fields and getters read them back.
 * toString formats type, codec, the codec-config flag, timecode and data length for logging.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.IMediaCodecInfo;

public class SanJosePacketHolder {

	private AMFPacket					packet = null;
	private AMFPacket					metaDataPacket = null;
	
	private long						timecode = 0;
	private int							duration = 0;
	
	private int							codec = 0;
	private int							type = 0;
	private boolean						codecConfig = false;
	private boolean						key = false;
	private int							packetCount = 0;
	
	private boolean 					forceFlush = false;
	
	private int							dataLen = 0;
	
	private IMediaCodecInfo				codecInfo = null;
	
	/**
	 * Leaves every field at its default: null packets, zero numbers, false flags.
	 */
	public SanJosePacketHolder()
	{
		super();
	}

	/**
	 * dataLen starts at the packet's size only for a non-null packet that is not codec config;
	 * codec-config packets and a null packet leave it 0. key, codecInfo and the metadata packet
	 * keep their defaults until set.
	 */
	public SanJosePacketHolder(AMFPacket packet, int type, int codec, boolean codecConfig, long timecode)
	{
		super();
		this.packet = packet;
		this.type = type;
		this.codec = codec;
		this.codecConfig = codecConfig;
		this.timecode = timecode;
		if (this.packet != null && !this.codecConfig)
			this.dataLen += this.packet.getSize();
	}

	public AMFPacket getPacket() 
	{
		return packet;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}
	
	public long getTimecode()
	{
		return timecode;
	}
	
	public int getDuration() {
		return duration;
	}

	public int getPacketCount() {
		return packetCount;
	}

	public int getCodec() {
		return codec;
	}

	public void setCodec(int codec) {
		this.codec = codec;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public boolean isCodecConfig() {
		return codecConfig;
	}

	public void setCodecConfig(boolean codecConfig) {
		this.codecConfig = codecConfig;
	}

	public boolean isKey() {
		return key;
	}

	public void setKey(boolean key) {
		this.key = key;
	}

	public boolean isForceFlush() {
		return forceFlush;
	}

	public void setForceFlush(boolean forceFlush) {
		this.forceFlush = forceFlush;
	}

	public int getDataLen() {
		return dataLen;
	}

	public void setDataLen(int dataLen) {
		this.dataLen = dataLen;
	}
	
	public IMediaCodecInfo getCodecInfo() {
		return codecInfo;
	}

	public void setCodecInfo(IMediaCodecInfo codecInfo) {
		this.codecInfo = codecInfo;
	}

	public AMFPacket getMetaDataPacket() {
		return metaDataPacket;
	}

	public void setMetaDataPacket(AMFPacket metaDataPacket) {
		this.metaDataPacket = metaDataPacket;
	}

	@Override
	public String toString() {
		// The format string takes five arguments in this order; codecConfig picks one of two
		// strings instead of printing the boolean itself.
		return String.format(JSON.substring("", 1356 / 252),type,codec,codecConfig ? JSON.substring("", 28 + 111) : JSON.substring("", 43 * 27),timecode,dataLen);
	}
	
	
}
