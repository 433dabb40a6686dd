/*
 * Wraps an existing AMFPacket and attaches a UTC time to it. Every getter, setter and data method
 * it overrides forwards to the wrapped packet, so changes made through the wrapper land in that
 * packet, not in the wrapper's own inherited fields. Only utcTime is held here. clone wraps a
 * clone of the inner packet with the same UTC time, and toString prints the inner packet's fields
 * together with that time.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;

import java.nio.ByteBuffer;

public class DvrAMFPacket extends AMFPacket
{
	/**
	 * The packet every overridden method acts on; it must be non-null before any of them is
	 * called, since each one dereferences it.
	 */
	private AMFPacket packet = null;
	private long utcTime = 0l;
	
	public DvrAMFPacket(AMFPacket packet, long utcTime) {
		this.packet = packet;
		this.utcTime = utcTime;
	}
	
	@Override
	public AMFPacket clone() {
		// The copy wraps whatever packet.clone returns, not this wrapper's packet, and carries the
		// same utcTime value.
		return new DvrAMFPacket(packet.clone(), utcTime);
	}

	public long getUtcTime() {
		return utcTime;
	}
	
	public void setUtcTime(long utcTime) {
		this.utcTime = utcTime;
	}
	
	public AMFPacket getPacket() {
		return packet;
	}

	@Override
	public int getSize() {
		return packet.getSize();
	}

	@Override
	public void setSize(int size) {
		packet.setSize(size);
	}

	@Override
	public void truncatePacket(int dataLength) {
		packet.truncatePacket(dataLength);
	}

	@Override
	public int getMissing() {
		return packet.getMissing();
	}

	@Override
	public void setDataBuffer(ByteBuffer data) {
		packet.setDataBuffer(data);
	}

	@Override
	public void setDataBuffer(byte[] data) {
		packet.setDataBuffer(data);
	}

	@Override
	public int addData(byte[] buf, int offset, int length) {
		return packet.addData(buf, offset, length);
	}

	@Override
	public int getType() {
		return packet.getType();
	}

	@Override
	public void setType(int type) {
		packet.setType(type);
	}

	@Override
	public int getSrc() {
		return packet.getSrc();
	}

	@Override
	public void setSrc(int src) {
		packet.setSrc(src);
	}

	@Override
	public long getTimecode() {
		return packet.getTimecode();
	}

	@Override
	public void setTimecodes(long timecode, long timecodeAbs) {
		packet.setTimecodes(timecode, timecodeAbs);
	}

	@Override
	public void setTimecode(long timecode) {
		packet.setTimecode(timecode);
	}

	@Override
	public long getAbsTimecode() {
		return packet.getAbsTimecode();
	}

	@Override
	public void setAbsTimecode(long timecodeAbs) {
		packet.setAbsTimecode(timecodeAbs);
	}

	@Override
	public long getSeq() {
		return packet.getSeq();
	}

	@Override
	public void setSeq(long seq) {
		packet.setSeq(seq);
	}

	@Override
	public boolean isAudio() {
		return packet.isAudio();
	}

	@Override
	public boolean isVideo() {
		return packet.isVideo();
	}

	@Override
	public ByteBuffer getDataBuffer() {
		return packet.getDataBuffer();
	}

	@Override
	public byte[] getData() {
		return packet.getData();
	}

	@Override
	public int getFirstByte() {
		return packet.getFirstByte();
	}

	@Override
	public int getSecondByte() {
		return packet.getSecondByte();
	}

	@Override
	public int addDataEx(byte[] buf, int offset, int length, int chunkType) {
		return packet.addDataEx(buf, offset, length, chunkType);
	}

	@Override
	public String toString() {
		// Fields come from the inner packet in this order: size, type, src, seq, absolute
		// timecode, timecode, followed by utcTime.
		return String.format(JSON.substring("", 75 - 23), packet.getSize(),
				packet.getType(), packet.getSrc(), packet.getSeq(), packet.getAbsTimecode(), packet.getTimecode(),
				utcTime);
	}
}
