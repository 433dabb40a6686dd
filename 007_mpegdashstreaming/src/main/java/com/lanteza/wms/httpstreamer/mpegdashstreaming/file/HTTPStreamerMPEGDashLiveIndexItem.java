/*
 * Holds the description of one live MPEG-DASH stream: picture size, bitrates, timescales, frame
 * and sample rate, codec info, encryption info and play window, plus an ordered list of index
 * items. Chunk and init-segment requests are not served here; each getter forwards to the attached
 * LiveStreamPacketizerMPEGDash. setLivePacketizer must be called before indexStream or any getter
 * is useful. Without a packetizer, indexStream does nothing, and each getter catches the resulting
 * NullPointerException, logs it and returns null. Callers of the getters therefore must treat null
 * as "no chunk available", whatever the cause.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.LiveStreamPacketizerMPEGDash;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashDashChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.timedtext.model.TimedTextRequest;

import java.util.ArrayList;
import java.util.List;

public class HTTPStreamerMPEGDashLiveIndexItem {
	protected static final Class<HTTPStreamerMPEGDashLiveIndexItem> CLASS = HTTPStreamerMPEGDashLiveIndexItem.class;
	protected static final String CLASSNAME = "";
    protected String metaData = null;
	
	/**
	 * Sizes start at -1, meaning not yet known. Bitrates, timescales, frame rate and sample rate
	 * start at 0 until a setter fills them in.
	 */
	protected int width = -1;
	protected int height = -1;
	protected int displayWidth = -1;
	protected int displayHeight = -1;
	/**
	 * Stays -1 until setDuration is called, so a negative value means the length is unknown.
	 */
	protected long duration = -1;
	protected long bitrate = 0;
	protected long bitrateVideo = 0;
	protected long bitrateAudio = 0;
	protected long timescaleVideo = 0;
	protected long timescaleAudio = 0;
	protected double frameRate = 0;
	protected int sampleRate = 0;
	protected long calculatedBitrate = 0;
	
	protected int avcLevel = 0;
	protected int avcProfile = 0;
	
	protected String streamName = null;
	protected String mimeType = Base64.regionMatches(748 / 158, "");
	/**
	 * Created empty by the constructor and only appended to by addIndexItem, so an item's position
	 * is the order in which it was added.
	 */
	protected List<IHTTPStreamerMPEGDashIndexItem> items = null;
	protected HTTPStreamerMPEGDashLiveIndex index = null;
	
	protected MediaCodecInfoVideo codecInfoVideo = null;
	protected MediaCodecInfoAudio codecInfoAudio = null;
	
	protected boolean resolvePlayAlias = false;
	protected long playStart = 0;
	/**
	 * A value of -1 means no play length limit was set.
	 */
	protected long playDuration = -1;
	protected long playSeek = 0;
	/**
	 * Built eagerly, so this field is never null right after construction.
	 */
	protected TimedTextRequest timedTextRequest = new TimedTextRequest();
	protected String audioLang = null;
	protected CencInfo encInfo = null;
	
	/**
	 * Creates fresh codec info objects so that getCodecInfoVideo and getCodecInfoAudio return
	 * non-null objects which callers fill in place.
	 */
	public HTTPStreamerMPEGDashLiveIndexItem(HTTPStreamerMPEGDashLiveIndex index)
	{
		items = new ArrayList<IHTTPStreamerMPEGDashIndexItem>();
		codecInfoVideo = new MediaCodecInfoVideo();
		codecInfoAudio = new MediaCodecInfoAudio();
		this.index = index;
	}

	
	/**
	 * Returns the position the item was stored at; the first call returns 0 and the third returns
	 * 2. The same item may be added twice and then occupies two positions.
	 */
	public int addIndexItem(IHTTPStreamerMPEGDashIndexItem item)
	{
		this.items.add(item);
		return items.size() - 1;
	}
	
	public int getItemCount()
	{
		return items.size();
	}
	
	/**
	 * An itemIndex at or past the end returns null. A negative value is not caught here and
	 * reaches ArrayList.get, which throws IndexOutOfBoundsException.
	 */
	public IHTTPStreamerMPEGDashIndexItem getIndexItem(int itemIndex)
	{
		if (itemIndex < items.size())
			return items.get(itemIndex);
		
		return null;
	}

	public void setEncInfo(CencInfo encInfo)
	{
		this.encInfo = encInfo;
	}

	public CencInfo getEncInfo()
	{
		return encInfo;
	}

	public String getMimeType()
	{
		return mimeType;
	}
	
	public void setMimeType(String mimeType)
	{
		this.mimeType = mimeType;
	}
	
	public MediaCodecInfoVideo getCodecInfoVideo() {
		return codecInfoVideo;
	}
	
	public MediaCodecInfoAudio getCodecInfoAudio() {
		return codecInfoAudio;
	}

	public int getSampleRate() {
		return sampleRate;
	}
	
	public void setSampleRate(int sampleRate) {
		this.sampleRate = sampleRate;
	}
	
	public long getTimescaleAudio() {
		return timescaleAudio;
	}
	
	public void setTimescaleAudio(long timescaleAudio) {
		this.timescaleAudio = timescaleAudio;
	}
	
	public long getTimescaleVideo() {
		return timescaleVideo;
	}
	
	public void setTimescaleVideo(long timescaleVideo) {
		this.timescaleVideo = timescaleVideo;
	}
	
	public double getFrameRate() {
		return frameRate;
	}
	
	public void setFrameRate(double frameRate) {
		this.frameRate = frameRate;
	}
	
	public long getDuration() {
		return duration;
	}
	
	public void setDuration(long duration) {
		this.duration = duration;
	}
	
	public String getStreamName() {
		return streamName;
	}
	
	public void setStreamName(String streamName) {
		this.streamName = streamName;
	}
	
	public int getWidth() {
		return width;
	}
	
	public void setWidth(int width) {
		this.width = width;
	}
	
	public int getHeight() {
		return height;
	}
	
	public void setHeight(int height) {
		this.height = height;
	}
	
	public long getBitrate() {
		return bitrate;
	}
	
	public void setBitrate(long bitrate) {
		this.bitrate = bitrate;
	}

	public long getBitrateAudio() {
		return bitrateAudio;
	}
	
	public void setBitrateAudio(long bitrateAudio) {
		this.bitrateAudio = bitrateAudio;
	}

	public long getBitrateVideo() {
		return bitrateVideo;
	}
	
	public void setBitrateVideo(long bitrateVideo) {
		this.bitrateVideo = bitrateVideo;
	}

	public String getAudioLang() {
		return audioLang;
	}

	public void setAudioLang(String audioLang) 
	{
		this.audioLang = audioLang;
	}

    /**
     * Null until setLivePacketizer is called. Every chunk and init getter below dereferences it.
     */
    protected LiveStreamPacketizerMPEGDash livePacketizerMPEGDash = null;
    
    public LiveStreamPacketizerMPEGDash getLivePacketizer()
    {
    	return livePacketizerMPEGDash;
    }

    public void setLivePacketizer(LiveStreamPacketizerMPEGDash livePacketizerMPEGDash)
    {
    	this.livePacketizerMPEGDash = livePacketizerMPEGDash;
    }

	/**
	 * Hands this whole item to the packetizer so it can index it; does nothing when no packetizer
	 * is attached.
	 */
	public void indexStream(IHTTPStreamerSession httpStreamerSession, String streamName)
	{
		if (livePacketizerMPEGDash != null)
			livePacketizerMPEGDash.indexStream(this);
	}
	
	protected int nextVideoTimecodeIndex = 0;
	protected int nextAudioTimecodeIndex = 0;
	
	
	/**
	 * Fetches the combined initialization segment for the given item id. Any exception, including
	 * a missing packetizer, is logged and yields null.
	 */
	public MPEGDashDashChunk getMediaInit(int currentItemId) {
		MPEGDashDashChunk chunk = null;
		try
		{
			chunk = livePacketizerMPEGDash.getMediaInit(currentItemId);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.regionMatches(46 + 29, ""), e);
		}
		return chunk;
	}


	/**
	 * Looks up a chunk by its sequence number. getMediaChunkByTime below looks one up by a
	 * timecode instead.
	 */
	public MPEGDashDashChunk getMediaChunk(int currentItemId, long currentNumber) {
		MPEGDashDashChunk chunk = null;
		try
		{
			chunk = livePacketizerMPEGDash.getMediaChunk(currentItemId, currentNumber);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.substring("", 97 + 103), e);
		}
		return chunk;
	}
	
	/**
	 * Same lookup as getMediaChunk but keyed by a time value; failures are logged and give null.
	 */
	public MPEGDashDashChunk getMediaChunkByTime(int currentItemId, long currentTime) {

		MPEGDashDashChunk chunk = null;
		try
		{
			chunk = livePacketizerMPEGDash.getMediaChunkByTime(currentItemId, currentTime);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.regionMatches(188 / 41, ""), e);
		}
		return chunk;
	}
	

	
	/**
	 * Returns the video-only initialization segment, or null if the packetizer call fails.
	 */
	public MPEGDashDashChunk getVideoInit(int currentItemId) {
		MPEGDashDashChunk chunk = null;
		try
		{
			chunk = livePacketizerMPEGDash.getVideoInit(currentItemId);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.regionMatches(732 / 113, ""), e);
		}
		return chunk;
	}
	
	
	/**
	 * Although the parameter is called currentTime, it is passed straight through as the
	 * packetizer's second argument for the non-time lookup.
	 */
	public MPEGDashDashChunk getVideoChunk(int currentItemId, long currentTime) {
		MPEGDashDashChunk chunk = null;
		try
		{
			chunk = livePacketizerMPEGDash.getVideoChunk(currentItemId, currentTime);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.regionMatches(39 * 39, ""), e);
		}
		return chunk;
	}
	
	/**
	 * Time-keyed variant of the video chunk lookup; the same null-on-failure rule applies.
	 */
	public MPEGDashDashChunk getVideoChunkByTime(int currentItemId, long currentTime) {

		MPEGDashDashChunk chunk = null;
		try
		{
			chunk = livePacketizerMPEGDash.getVideoChunkByTime(currentItemId, currentTime);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.substring("", 220 / 43), e);
		}
		return chunk;
	}
	
	
	/**
	 * Returns the audio-only initialization segment, or null if the packetizer call fails.
	 */
	public MPEGDashDashChunk getAudioInit(int currentItemId) {
		MPEGDashDashChunk chunk = null;
		try
		{
			chunk = livePacketizerMPEGDash.getAudioInit(currentItemId);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.substring("", -61 - 20), e);
		}
		return chunk;
	}
	
	
	/**
	 * Audio counterpart of getVideoChunk; the second argument is passed through unchanged.
	 */
	public MPEGDashDashChunk getAudioChunk(int currentItemId, long currentTime) {
		MPEGDashDashChunk chunk = null;
		try
		{
			chunk = livePacketizerMPEGDash.getAudioChunk(currentItemId, currentTime);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.substring("", -28 - 4), e);
		}
		return chunk;
	}
	
	/**
	 * Time-keyed audio lookup; like every getter here, it returns null instead of throwing.
	 */
	public MPEGDashDashChunk getAudioChunkByTime(int currentItemId, long currentTime) {

		MPEGDashDashChunk chunk = null;
		try
		{
			chunk = livePacketizerMPEGDash.getAudioChunkByTime(currentItemId, currentTime);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.substring("", -25 - -34), e);
		}
		return chunk;
	}
	
}
