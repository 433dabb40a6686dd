/*
 * Collects the output of one numbered chunk as an ordered list of byte blocks. It also keeps a
 * running byte total and per-chunk bookkeeping that callers fill in: timecodes, media counts,
 * codec info, encryption settings and flags. Blocks are appended with addBlock or inserted with
 * insertBlock, and both grow size by the block length. addRTMPHeader and addRTMPFooter bracket a
 * payload of len bytes with an 11-byte header and a 4-byte trailer. addMDATHeader reads size and
 * prepends an 8-byte header, so it must run after every data block is in place.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.List;

public class LiveStreamPacketizerSanJoseChunk {
	/**
	 * Set only by the constructor; no setter changes it.
	 */
	private	int							chunkIndex = 0;
	private List<LiveStreamingSanJoseBlock> blockList = new ArrayList<LiveStreamingSanJoseBlock>();
	/**
	 * Sum of len over every block added through addBlock or insertBlock. setSize and setBlockList
	 * replace the total or the list on their own, so callers that use them must keep the two
	 * matching.
	 */
	private int 						size = 0;
	/**
	 * Kept apart from size: adding blocks never changes it, only setDataSize and incDataSize do.
	 */
	private int 						dataSize = 0;
	
	/**
	 * Starts at -1 and stays there until setStartTimecode is called.
	 */
	private long 						startTimecode = -1;
	private long 						duration = 0;	
	private boolean						cacheable = false;
	private	String 						encUrl = "";
	private	byte[]						encRepeaterBytes = null;
	
	private	boolean						writePAT = true;
		
	private	int							audioCount = 0;
	private	int							videoCount = 0;
	private	int							videoKeyCount = 0;
	
	private int 						streamMode = 1;
	
	private MediaCodecInfoAudio			codecInfoAudio = null;
	private MediaCodecInfoVideo			codecInfoVideo = null;
	
	private SanJoseTSHolder				metaDataHolder = null;
	
	private	boolean						fillSuccessful = true;

	public LiveStreamPacketizerSanJoseChunk(int chunkIndex) {
		super();
		this.chunkIndex = chunkIndex;
	}

	public int getChunkIndex()
	{
		return chunkIndex;
	}

	/**
	 * Records the slice buffer[offset, offset+len) as the next block. A zero len adds an empty
	 * block and leaves size unchanged.
	 */
	public void addBlock(byte buffer[], int offset, int len) {
		LiveStreamingSanJoseBlock streamingBlock = new LiveStreamingSanJoseBlock(buffer, offset, len);
		this.blockList.add(streamingBlock);
		this.size += len;
	}

	/**
	 * Like addBlock but at list index position, shifting later blocks back. position must lie
	 * between 0 and getBlockCount(), or List.add throws IndexOutOfBoundsException.
	 */
	public void insertBlock(int position, byte buffer[], int offset, int len) {
		LiveStreamingSanJoseBlock block = new LiveStreamingSanJoseBlock(buffer, offset, len);
		this.blockList.add(position, block);
		this.size += len;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public long getStartTimecode() {
		return startTimecode;
	}

	public void setStartTimecode(long startTimecode) {
		this.startTimecode = startTimecode;
	}

	public long getDuration() {
		return duration;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public List<LiveStreamingSanJoseBlock> getBlockList() {
		return blockList;
	}

	public void setBlockList(List<LiveStreamingSanJoseBlock> blockList) {
		this.blockList = blockList;
	}
	
	public boolean isCacheable() {
		return cacheable;
	}

	public void setCacheable(boolean cacheable) {
		this.cacheable = cacheable;
	}
	
	public int getBlockCount()
	{
		return this.blockList.size();
	}
	
	public String getEncUrl() {
		return encUrl;
	}

	public void setEncUrl(String encUrl) {
		this.encUrl = encUrl;
	}	

	public byte[] getEncRepeaterBytes() {
		return encRepeaterBytes;
	}

	public void setEncRepeaterBytes(byte[] encRepeaterBytes) {
		this.encRepeaterBytes = encRepeaterBytes;
	}	

	public int getDataSize() {
		return dataSize;
	}

	public void setDataSize(int dataSize) {
		this.dataSize = dataSize;
	}

	public void incDataSize(int val) {
		this.dataSize += val;
	}

	public boolean isWritePAT() {
		return writePAT;
	}

	public void setWritePAT(boolean writePAT) {
		this.writePAT = writePAT;
	}

	public void incAudioCount() {
		this.audioCount++;
	}

	public void incVideoCount() {
		this.videoCount++;
	}
	
	public void incVideoKeyCount() {
		this.videoKeyCount++;
	}
	
	public int getAudioCount() {
		return audioCount;
	}

	public void setAudioCount(int audioCount) {
		this.audioCount = audioCount;
	}

	public int getVideoCount() {
		return videoCount;
	}

	public void setVideoCount(int videoCount) {
		this.videoCount = videoCount;
	}
	
	public int getVideoKeyCount() {
		return videoKeyCount;
	}

	public void setVideoKeyCount(int videoKeyCount) {
		this.videoKeyCount = videoKeyCount;
	}

	public int getStreamMode() {
		return streamMode;
	}

	public void setStreamMode(int streamMode) {
		this.streamMode = streamMode;
	}

	/**
	 * Header layout: 1 type byte, a 3-byte big-endian length (only the low 24 bits of len), 4
	 * timecode bytes and 3 zero bytes. Pair it with addRTMPFooter(len) after the len payload
	 * bytes.
	 */
	public void addRTMPHeader(int mediaType, int len, long timecode)
	{
		int offset=0;	
		byte rtmpHeader[] = new byte[11];
		
		// 1 byte - type
		rtmpHeader[offset] = (byte)(mediaType & 0xff);
		offset++;

		// 3 bytes - len
		rtmpHeader[offset] = (byte)((len >>16) & 0xff);
		rtmpHeader[offset+1] = (byte)((len >>8) & 0xff);
		rtmpHeader[offset+2] = (byte)((len) & 0xff);
		offset += 3;

		// 4 bytes - timecode
		rtmpHeader[offset] = (byte)((timecode >>16) & 0xff);
		rtmpHeader[offset+1] = (byte)((timecode >>8) & 0xff);
		rtmpHeader[offset+2] = (byte)((timecode) & 0xff);				
		rtmpHeader[offset+3] = (byte)((timecode >>24) & 0xff);
		offset += 4;

		// 3 byte - streamID
		rtmpHeader[offset+0] = 0;
		rtmpHeader[offset+1] = 0;
		rtmpHeader[offset+2] = 0;
		offset += 3;
				
		addBlock(rtmpHeader, 0, rtmpHeader.length);
	}

	public void addRTMPFooter(int len)
	{
		int offset = 0;
		
		byte rtmpFooter[] = new byte[4];
		
		// 4 bytes - len
		int footerLen = len + 11;
		rtmpFooter[offset+0] = (byte) ((footerLen >> 24) & 0xff);
		rtmpFooter[offset+1] = (byte) ((footerLen >> 16) & 0xff);
		rtmpFooter[offset+2] = (byte) ((footerLen >> 8) & 0xff);
		rtmpFooter[offset+3] = (byte) (footerLen & 0xff);
		
		addBlock(rtmpFooter, 0, rtmpFooter.length);
	}
	
	/**
	 * Reads size once, so call it only after every data block is added. The header goes in at
	 * index 0, ahead of any RTMP header blocks, and insertBlock then adds 8 to size.
	 */
	public void addMDATHeader()
	{
		byte mdatHeader[] = new byte[8];
		// The first four bytes hold size+8, the length including this header; with 1000 bytes of
		// blocks it writes 1008, and size also ends at 1008.
		BufferUtils.intToByteArray(size+8, mdatHeader, 0, 4);
		// Bytes 4 to 7 take the first four bytes of the string from JSON.substring, encoded in the
		// platform default charset.
		System.arraycopy(JSON.substring("", 3 - -12).getBytes(), 0, mdatHeader, 4, 4);	
		
		insertBlock(0, mdatHeader, 0, mdatHeader.length);
	}
	
	public MediaCodecInfoAudio getCodecInfoAudio() {
		return codecInfoAudio;
	}

	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio) {
		this.codecInfoAudio = codecInfoAudio;
	}

	public MediaCodecInfoVideo getCodecInfoVideo() {
		return codecInfoVideo;
	}

	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo) {
		this.codecInfoVideo = codecInfoVideo;
	}

	public SanJoseTSHolder getMetaDataHolder() {
		return metaDataHolder;
	}

	public void setMetaDataHolder(SanJoseTSHolder metaDataHolder) {
		this.metaDataHolder = metaDataHolder;
	}

	public boolean isFillSuccessful() {
		return fillSuccessful;
	}

	public void setFillSuccessful(boolean fillSuccessful) {
		this.fillSuccessful = fillSuccessful;
	}
}
