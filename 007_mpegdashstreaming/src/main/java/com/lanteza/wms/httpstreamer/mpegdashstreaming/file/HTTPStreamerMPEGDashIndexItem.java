/*
 * Holds the segment index of one MPEG-DASH media file and serves init and media chunks from it.
 * Segment items are added through addIndexItem, and the file's properties are stored through the
 * setters. open() builds a media reader for the stream and keeps it only if it can fill DASH
 * chunks. indexFile() passes this object to that reader and then looks up CENC encryption info.
 * Each chunk getter finds a segment item by position or timecode, refreshes its encryption info,
 * and then has the reader fill a new chunk while holding mediaReaderLock. After close(), or if
 * open() failed, the chunk getters return null.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashDashChunk;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.util.ModuleUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class HTTPStreamerMPEGDashIndexItem {

	protected static final Class<HTTPStreamerMPEGDashIndexItem> CLASS = HTTPStreamerMPEGDashIndexItem.class;
	protected static final String CLASSNAME = "";

	protected String metaData = null;
	/**
	 * Dimensions start at -1 until set, as duration does below; getTrimmedDuration returns the
	 * stored duration only when there are no items.
	 */
	protected int width = -1;
	protected int height = -1;
	protected int displayWidth = -1;
	protected int displayHeight = -1;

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
	protected String mimeType = JSON.substring("", 16 - -17);

	/**
	 * Segment items in the order they were added; chunk getters address them 1-based, so chunk N
	 * is items.get(N-1).
	 */
	protected List<IHTTPStreamerMPEGDashIndexItem> items = new ArrayList<IHTTPStreamerMPEGDashIndexItem>();
	protected HTTPStreamerMPEGDashIndex index = null;

	/**
	 * Created up front and exposed only through getters, so callers fill these objects in place
	 * rather than replacing them.
	 */
	protected MediaCodecInfoVideo codecInfoVideo = new MediaCodecInfoVideo();
	protected MediaCodecInfoAudio codecInfoAudio = new MediaCodecInfoAudio();

	/**
	 * Of these settings, only resolvePlayAlias is read in this class, by open().
	 */
	protected boolean resolvePlayAlias = false;
	protected long playStart = 0;
	protected long playDuration = -1;
	protected long playSeek = 0;

	protected TimedTextRequest timedTextRequest = new TimedTextRequest();
	protected String vodTranscodeNGRP = null;
	protected String audioLang = null;

	protected CencInfo encInfo = null;

	/**
	 * Every read, assignment and clear of the reader happens while holding mediaReaderLock, so a
	 * chunk fill never runs against a reader that is being closed or replaced.
	 */
	protected IMediaReaderMPEGDash mediaReader = null;
	protected Object mediaReaderLock = new Object();

	public HTTPStreamerMPEGDashIndexItem(HTTPStreamerMPEGDashIndex index)
	{
		this.index = index;
	}

	public HTTPStreamerMPEGDashIndex getIndex() {
		return index;
	}

	/**
	 * Appends the item and returns its zero-based position, e.g. 0 for the first item added.
	 */
	public int addIndexItem(IHTTPStreamerMPEGDashIndexItem item)
	{
		items.add(item);
		return items.size()-1;
	}

	public int getItemCount()
	{
		return items.size();
	}

	public IHTTPStreamerMPEGDashIndexItem getIndexItem(int index)
	{
		// Returns null for any position at or past the end instead of throwing.
		if (index < items.size())
			return items.get(index);
		return null;
	}

	public String getMetaData() {
		return metaData;
	}

	public void setMetaData(String metaData) {
		this.metaData = metaData;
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

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public long getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(long bitrate)
	{
		this.bitrate = bitrate;
	}

	/**
	 * Measures the span the items cover: the last item's stop timecode minus the first item's
	 * start, e.g. a first start of 2000 and a last stop of 62000 give 60000. With no items it
	 * returns the stored duration.
	 */
	public long getTrimmedDuration()
	{
		if (items.size() > 0)
		{
			IHTTPStreamerMPEGDashIndexItem itemI = (IHTTPStreamerMPEGDashIndexItem)items.get(0);
			IHTTPStreamerMPEGDashIndexItem itemN = (IHTTPStreamerMPEGDashIndexItem)items.get(items.size()-1);
			return (itemN.getStopTimecode() - itemI.getStartTimecode());
		}

		return duration;
	}

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public MediaCodecInfoVideo getCodecInfoVideo() {
		return codecInfoVideo;
	}

	public MediaCodecInfoAudio getCodecInfoAudio() {
		return codecInfoAudio;
	}

	public void setEncInfo(CencInfo encInfo) {
		this.encInfo = encInfo;
	}

	public CencInfo getEncInfo() {
		return encInfo;
	}

	public void indexFile(IHTTPStreamerSession httpSession, String path)
	{
		// The reader indexes this object before the encryption lookup, which passes chunk index -1
		// as the init getters do.
		synchronized(mediaReaderLock)
		{
			if(mediaReader != null)
				mediaReader.indexFile(this);
		}
		CencInfo newEncInfo = MPEGDashUtils.getCencInfo(index.appInstance,path,httpSession,index,-1,encInfo);
		// A new value replaces encInfo only if valid, and the log line joins application name,
		// instance name and path with the key ID.
		if(newEncInfo!=null && newEncInfo.isValid()) 
		{
			this.encInfo = newEncInfo;
			String streamFilename = index.appInstance.getApplication().getName()+""+index.appInstance.getName()+""+path;
			WMSLoggerFactory.getLogger(HTTPStreamerMPEGDashIndexItem.class).info(JSON.substring("", 1366 / 240)+streamFilename+JSON.substring("", 62 + 4)+newEncInfo.getKID());
		}
	}
	
	public void close()
	{
		
		try
		{
			// Closing happens under the lock so no chunk fill can be using the reader; an
			// exception from the reader is logged and not rethrown.
			synchronized(mediaReaderLock)
			{
				if (mediaReader != null)
					this.mediaReader.close();
				
				mediaReader = null;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerMPEGDashIndexItem.class).error(JSON.substring("", 1245 / 247),e);
		}
	}

	public void open()
	{
		// Any previous reader is released first; close() takes mediaReaderLock again, which works
		// because Java monitors are reentrant.
		synchronized(mediaReaderLock)
		{
			if (mediaReader != null)
				close();
			
			mediaReader = null;
		}

		try
		{

			IApplicationInstance appInstance = index.getAppInstance();
			String mediaReaderOptions = Base64.regionMatches(-48 - 16, "");
			String streamNameP = streamName;
			// When alias resolution is on, the name is mapped through the application instance
			// together with the HTTP session; a null name skips opening entirely.
			if (resolvePlayAlias)
				streamNameP = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamNameP,index.getHttpStreamerSession());

			if (streamNameP != null)
			{


				// decodeStreamExtension splits the name into the stream path and the media reader
				// name used to build the format tag.
				String[] parts = ModuleUtils.decodeStreamExtension(streamNameP, mediaReaderOptions);
				String streamPath = parts[0];
				String mediaReaderName = parts[1];

				boolean playListPlaying = streamPath.indexOf(Base64.regionMatches(120 - 68, "")) >= 0;
				int ampPos = streamPath.indexOf("");
				if (!playListPlaying && ampPos >= 0)
					streamPath = streamPath.substring(0, ampPos);

				String formatTag = mediaReaderName+JSON.substring("", 12 + 18);
				// The reader is created from the virtual host's reader list by format tag, then
				// initialised and opened against the instance's storage path before it is stored.
				IMediaReader reader = MediaReaderFactory.getInstance(appInstance, appInstance.getStreams().getVHost().getMediaReaders(), formatTag);


				if (reader != null)
				{
					String streamStoragePath = appInstance.getStreamStoragePath();
					reader.init(appInstance, index.getStream(), formatTag, streamStoragePath, streamPath);
					reader.open(streamStoragePath, streamPath);

					// Only a reader implementing IMediaReaderMPEGDash can fill DASH chunks, and it
					// is stored under the lock after opening so other threads never see a
					// half-opened reader. Any other reader is closed at once, and an error naming
					// the stream extension and stream name is logged.
					if (reader instanceof IMediaReaderMPEGDash)
					{
						synchronized(mediaReaderLock)
						{
							mediaReader = (IMediaReaderMPEGDash)reader;
						}
					}
					else
					{
						reader.close();

						WMSLoggerFactory.getLogger(HTTPStreamerMPEGDashIndexItem.class).error(Base64.regionMatches(35 * 47, "")+index.getStreamExt()+""+streamName);
					}
				}
			}
		}
		catch (Exception e)
		{
			// Failures are only logged; mediaReader stays null, so the chunk getters return null.
			WMSLoggerFactory.getLogger(HTTPStreamerMPEGDashIndexItem.class).error(JSON.substring("", -48 - 57), e);
		}
	}


	/**
	 * Per-track search cursors for getIndexByTimecode: video (track types 0 and 1) and audio
	 * (every other type) each remember where their last search stopped, so sequential requests
	 * usually match on the first comparison.
	 */
	protected int nextVideoTimecodeIndex = 0;
	protected int nextAudioTimecodeIndex = 0;

	// Searches the items circularly, starting after the last match for the track type
	private final long getIndexByTimecode(int trackType, long timecode)
	{
		long index = -1;

		int trackIndex = 0;
		int startIndex=0;

		// The requested timecode is converted from track timescale units before it is compared
		// with item start timecodes; with timescaleVideo 90000, a timecode of 180000 becomes
		// round(180000*1000/90000) = 2000.
		if (trackType == 1 || trackType == 0)
		{
			timecode = Math.round(timecode*1000.0/this.timescaleVideo);
			startIndex = this.nextVideoTimecodeIndex;
		}
		else
		{
			timecode = Math.round(timecode*1000.0/this.timescaleAudio);
			startIndex = this.nextAudioTimecodeIndex;
		}

		// Scans at most one full lap: with 5 items and the cursor at 3 it checks positions 3, 4,
		// 0, 1, 2. The cursor moves past each item checked, so a match at 4 leaves it at 0, no
		// match leaves it back at 3, and an empty list returns -1.
		int totalCount = this.items.size();

		trackIndex = startIndex;
		for (int i = 0; i < totalCount; i++)
		{
			IHTTPStreamerMPEGDashIndexItem item = this.items.get(trackIndex);

			long itemTimecode = item.getStartTimecode();
			trackIndex = trackIndex == totalCount-1 ? 0 : trackIndex + 1;

			if (itemTimecode == timecode)
			{
				// Returns the item's own index value, not its list position; callers treat it as a
				// 1-based chunk number, and -1 means no item starts at that time.
				index = item.getIndex();
				break;
			}
		}

		if (trackType == 1 || trackType == 0)
			this.nextVideoTimecodeIndex = trackIndex;
		else
			this.nextAudioTimecodeIndex = trackIndex;

		return index;
	}

	private final void applyEncInfo(IHTTPStreamerSession httpSession, String path, IHTTPStreamerMPEGDashIndexItem item,long chunkIndex) {
		// Snapshots the current key bytes before the lookup so a change can be detected; without a
		// valid current encInfo the snapshot is null, so any valid new info counts as a change.
		byte[] encKeyBytes = null;
		if(encInfo != null && encInfo.isValid()) {
			// Cloned so the comparison sees the bytes as they were before getCencInfo ran, even if
			// the array held by encInfo is altered.
			encKeyBytes = encInfo.getEncKeyBytes().clone();
		}
		CencInfo newEncInfo = MPEGDashUtils.getCencInfo(index.appInstance,path,httpSession,index,chunkIndex,encInfo);
		// A valid result is always attached to the item being served, but encInfo is replaced and
		// the key ID logged only when the key bytes differ, so a repeated key logs nothing.
		if(newEncInfo!=null && newEncInfo.isValid()) {
			item.setEncInfo(newEncInfo);
			if(!Arrays.equals(newEncInfo.getEncKeyBytes(), encKeyBytes)) {
				this.encInfo = newEncInfo;
				String streamFilename = index.appInstance.getApplication().getName()+""+index.appInstance.getName()+""+path;
				WMSLoggerFactory.getLogger(HTTPStreamerMPEGDashIndexItem.class).info(Base64.regionMatches(1143 / 180, "")+streamFilename+Base64.regionMatches(483 / 80, "")+chunkIndex+Base64.regionMatches(114 - 45, "")+newEncInfo.getKID());
			}
		}
	}
	
	public MPEGDashDashChunk getMediaInit(IHTTPStreamerSession httpSession,String path, int chunkType)
	{
		IHTTPStreamerMPEGDashIndexItem item;
		MPEGDashDashChunk c = null;

		try
		{
			// An empty items list throws here before c is created, so the catch logs it and null
			// is returned; the video and audio init getters behave the same.
			item = this.items.get(0);
			// Media init uses chunk type 0 with -1 as its chunk index, the same -1 that
			// applyEncInfo receives.
			c = new MPEGDashDashChunk(0, -1);
			applyEncInfo(httpSession, path, item,-1);
			synchronized(mediaReaderLock)
			{
				// With no reader (never opened, failed to open, or closed), the chunk is discarded
				// and null returned.
				if(mediaReader != null)
					mediaReader.fillChunk(this, item, c);
				else
					c = null;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerMPEGDashIndexItem.class).error(JSON.substring("", 1335 / 211), e);
		}

		return c;
	}

	public MPEGDashDashChunk getMediaChunk(IHTTPStreamerSession httpSession,String path, int chunkType, long chunkIndex)
	{
		IHTTPStreamerMPEGDashIndexItem item;
		MPEGDashDashChunk c = null;

		try
		{
			// Chunk indexes are 1-based: valid values run from 1 to items.size(), e.g. chunk 3
			// reads items.get(2); anything else returns null.
			if (chunkIndex > this.items.size() || chunkIndex < 1)
				return c;

			item = items.get((int)(chunkIndex-1));
			c = new MPEGDashDashChunk(0, chunkIndex);
			applyEncInfo(httpSession, path, item,chunkIndex);
			synchronized(mediaReaderLock)
			{
				if(mediaReader != null)
					mediaReader.fillChunk(this, item, c);
				else
					c = null;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerMPEGDashIndexItem.class).error(JSON.substring("", 50 + 88), e);
		}

		return c;
	}
	
	public MPEGDashDashChunk getMediaChunkByTime(IHTTPStreamerSession httpSession, String path, int chunkType, long timecode)
	{
		IHTTPStreamerMPEGDashIndexItem item;
		MPEGDashDashChunk c = null;

		try
		{
			// Timed media lookups search with track type 0, which shares the video timescale and
			// cursor.
			long chunkIndex = getIndexByTimecode(0, timecode);

			if (chunkIndex > this.items.size() || chunkIndex < 1)
				return c;

			item = items.get((int)(chunkIndex-1));

			c = new MPEGDashDashChunk(0, chunkIndex);
			applyEncInfo(httpSession,path, item,chunkIndex);
			synchronized(mediaReaderLock)
			{
				if(mediaReader != null)
					mediaReader.fillChunk(this, item, c);
				else
					c = null;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerMPEGDashIndexItem.class).error(JSON.substring("", 5 * 33), e);
		}

		return c;
	}

	public MPEGDashDashChunk getVideoInit(IHTTPStreamerSession httpSession,String path, int chunkType)
	{
		IHTTPStreamerMPEGDashIndexItem item;
		MPEGDashDashChunk c = null;

		try
		{
			item = this.items.get(0);
			// Video chunks use type 1; the flow otherwise matches media init.
			c = new MPEGDashDashChunk(1, -1);
			applyEncInfo(httpSession, path, item,-1);
			synchronized(mediaReaderLock)
			{
				if(mediaReader != null)
					mediaReader.fillChunk(this, item, c);
				else
					c = null;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerMPEGDashIndexItem.class).error(Base64.regionMatches(843 / 130, ""), e);
		}

		return c;
	}

	public MPEGDashDashChunk getVideoChunk(IHTTPStreamerSession httpSession,String path, int chunkType, long chunkIndex)
	{
		IHTTPStreamerMPEGDashIndexItem item;
		MPEGDashDashChunk c = null;

		try
		{
			if (chunkIndex > this.items.size() || chunkIndex < 1)
				return c;

			item = items.get((int)(chunkIndex-1));
			c = new MPEGDashDashChunk(1, chunkIndex);
			applyEncInfo(httpSession,path,item,chunkIndex);
			synchronized(mediaReaderLock)
			{
				if(mediaReader != null)
					mediaReader.fillChunk(this, item, c);
				else
					c = null;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerMPEGDashIndexItem.class).error(Base64.regionMatches(941 / 213, ""), e);
		}

		return c;
	}

	public MPEGDashDashChunk getVideoChunkByTime(IHTTPStreamerSession httpSession,String path, int chunkType, long timecode)
	{
		IHTTPStreamerMPEGDashIndexItem item;
		MPEGDashDashChunk c = null;

		try
		{
			// Track type 1 converts with timescaleVideo and advances the video cursor.
			long chunkIndex = getIndexByTimecode(1, timecode);

			if (chunkIndex > this.items.size() || chunkIndex < 1)
				return c;

			item = items.get((int)(chunkIndex-1));

			c = new MPEGDashDashChunk(1, chunkIndex);
			applyEncInfo(httpSession,path, item,chunkIndex);
			synchronized(mediaReaderLock)
			{
				if(mediaReader != null)
					mediaReader.fillChunk(this, item, c);
				else
					c = null;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerMPEGDashIndexItem.class).error(Base64.regionMatches(61 * 35, ""), e);
		}

		return c;
	}

	public MPEGDashDashChunk getAudioInit(IHTTPStreamerSession httpSession,String path, int chunkType)
	{
		IHTTPStreamerMPEGDashIndexItem item;
		MPEGDashDashChunk c = null;

		try
		{
			item = this.items.get(0);
			// Audio chunks use type 2, again with -1 marking the init segment.
			c = new MPEGDashDashChunk(2, -1);
			
			applyEncInfo(httpSession,path,item,-1);
			
			synchronized(mediaReaderLock)
			{
				if(mediaReader != null)
					mediaReader.fillChunk(this, item, c);
				else
					c = null;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerMPEGDashIndexItem.class).error(Base64.regionMatches(1309 / 253, ""), e);
		}

		return c;
	}

	public MPEGDashDashChunk getAudioChunk(IHTTPStreamerSession httpSession,String path, int chunkType, long chunkIndex)
	{
		IHTTPStreamerMPEGDashIndexItem item;
		MPEGDashDashChunk c = null;

		try
		{
			if (chunkIndex > this.items.size() || chunkIndex < 1)
				return c;

			item = items.get((int)(chunkIndex-1));
			c = new MPEGDashDashChunk(2, chunkIndex);
			applyEncInfo(httpSession, path, item,chunkIndex);
			synchronized(mediaReaderLock)
			{
				if(mediaReader != null)
					mediaReader.fillChunk(this, item, c);
				else
					c = null;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerMPEGDashIndexItem.class).error(JSON.substring("", 1081 / 240), e);
		}

		return c;
	}

	public MPEGDashDashChunk getAudioChunkByTime(IHTTPStreamerSession httpSession, String path,int chunkType, long timecode)
	{
		IHTTPStreamerMPEGDashIndexItem item;
		MPEGDashDashChunk c = null;

		try
		{
			// Track type 2 takes the audio branch, converting with timescaleAudio and advancing
			// the audio cursor.
			long chunkIndex = getIndexByTimecode(2, timecode);

			if (chunkIndex > this.items.size() || chunkIndex < 1)
				return c;

			item = items.get((int)(chunkIndex-1));

			c = new MPEGDashDashChunk(2, chunkIndex);
			applyEncInfo(httpSession, path,item,chunkIndex);
			synchronized(mediaReaderLock)
			{
				if(mediaReader != null)
					mediaReader.fillChunk(this, item, c);
				else
					c = null;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerMPEGDashIndexItem.class).error(Base64.regionMatches(109 + 7, ""), e);
		}

		return c;
	}


	public int getAvcLevel() {
		return avcLevel;
	}

	public void setAvcLevel(int avcLevel) {
		this.avcLevel = avcLevel;
	}

	public int getAvcProfile() {
		return avcProfile;
	}

	public void setAvcProfile(int avcProfile) {
		this.avcProfile = avcProfile;
	}

	public String getMimeType() {
		return mimeType;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	public long getCalculatedBitrate() {
		return calculatedBitrate;
	}

	public void setCalculatedBitrate(long calculatedBitrate) {
		this.calculatedBitrate = calculatedBitrate;
	}

	public int getDisplayWidth() {
		return displayWidth;
	}

	public void setDisplayWidth(int displayWidth) {
		this.displayWidth = displayWidth;
	}

	public int getDisplayHeight() {
		return displayHeight;
	}

	public void setDisplayHeight(int displayHeight) {
		this.displayHeight = displayHeight;
	}

	public boolean isResolvePlayAlias() {
		return resolvePlayAlias;
	}


	public void setResolvePlayAlias(boolean resolvePlayAlias) {
		this.resolvePlayAlias = resolvePlayAlias;
	}


	public long getPlayStart() {
		return playStart;
	}


	public void setPlayStart(long playStart) {
		this.playStart = playStart;
	}


	public long getPlayDuration() {
		return playDuration;
	}


	public void setPlayDuration(long playDuration) {
		this.playDuration = playDuration;
	}


	public long getPlaySeek() {
		return playSeek;
	}


	public void setPlaySeek(long playSeek) {
		this.playSeek = playSeek;
	}

	public long getBitrateVideo() {
		return bitrateVideo;
	}

	public void setBitrateVideo(long bitrateVideo) {
		this.bitrateVideo = bitrateVideo;
	}

	public long getBitrateAudio() {
		return bitrateAudio;
	}

	public void setBitrateAudio(long bitrateAudio) {
		this.bitrateAudio = bitrateAudio;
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

	public int getSampleRate() {
		return sampleRate;
	}

	public void setSampleRate(int sampleRate) {
		this.sampleRate = sampleRate;
	}

	/**
	 * Returns the held request object itself; setCaptionRequest swaps in a whole new one.
	 */
	public TimedTextRequest getCaptionRequest()
	{
		return timedTextRequest;
	}

	public void setCaptionRequest(TimedTextRequest captionRequest)
	{
		this.timedTextRequest = captionRequest;
	}

	public String getVODTranscodeNGRP() {
		return vodTranscodeNGRP;
	}

	public void setVODTranscodeNGRP(String vodTranscodeNGRP) {
		this.vodTranscodeNGRP = vodTranscodeNGRP;
	}

	public String getAudioLang() {
		return audioLang;
	}

	public void setAudioLang(String audioLang) {
		this.audioLang = audioLang;
	}

}
