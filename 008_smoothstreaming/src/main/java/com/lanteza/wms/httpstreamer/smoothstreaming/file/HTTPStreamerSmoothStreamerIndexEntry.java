/*
 * Describes one rendition (stream name, extension, bitrate) of a Smooth Streaming index and owns
 * the media reader that serves its fragments. open() builds a disconnected stream and picks a
 * reader from the virtual host's reader list by an internal name. It configures the reader and
 * hands it this entry through indexEntry(this), then passes the entry's bitrates to any VOD
 * transcoder session. Only after all that does it publish the reader under mediaReaderLock. The
 * fragment getters and close() work under that same lock. Before open() succeeds, or after
 * close(), every fragment request returns null.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyMediaInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoAudio;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoVideo;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;

import java.util.List;
import java.util.SortedMap;

public class HTTPStreamerSmoothStreamerIndexEntry
{
	protected boolean isVideo = false;
	protected boolean isAudio = false;
	protected String streamName = null;
	protected String streamExt = null;
	protected String bitrate = null;
	protected String playlistBitrate = null;
	protected int entryBitrateAudio = 0;
	protected int entryBitrateVideo = 0;
	protected int entryBitrateTotal = 0;
	protected int entryType = 9;

	protected SmoothStreamingMediaInfoVideo mediaInfoVideo = new SmoothStreamingMediaInfoVideo();
	protected SmoothStreamingMediaInfoAudio mediaInfoAudio = new SmoothStreamingMediaInfoAudio();
	
	protected MediaCodecInfoVideo codecInfoVideo = new MediaCodecInfoVideo();
	protected MediaCodecInfoAudio codecInfoAudio = new MediaCodecInfoAudio();
	
	protected SortedMap<Long, SmoothStreamerIndexBaseFrag> videoFrags = null;
	protected SortedMap<Long, SmoothStreamerIndexBaseFrag> audioFrags = null;
	protected IMediaStream stream = null;
	/**
	 * After a successful open, baseReader and mediaReader refer to the same object. baseReader is
	 * kept as IMediaReader so close() can release it, and mediaReader as the Smooth Streaming
	 * interface for fragment requests.
	 */
	protected IMediaReader baseReader = null;
	protected IMediaReaderSmoothStreamer mediaReader = null;
	/**
	 * Guards baseReader and mediaReader. open, close, isOpen and both fragment getters synchronize
	 * on it, so a reader is seen either fully set or not at all.
	 */
	protected Object mediaReaderLock = new Object();
	protected int index = 0;
	protected PlayReadyMediaInfo playReadyMediaInfo = null;
	protected boolean isPlayReadyDecrypt = false;
	protected IHTTPStreamerSmoothStreamerIndex streamerIndex = null;
	
	protected long playStart = 0;
	protected long playDuration = -1L;
	protected long playSeek = 0;
	
	protected String vodTranscodeNGRP = null;
	
	public HTTPStreamerSmoothStreamerIndexEntry(String streamName, String streamExt, String bitrate)
	{
		this.streamName = streamName;
		this.streamExt = streamExt;
		this.bitrate = bitrate;
	}

	/**
	 * Matches on stream name and extension only; bitrate is ignored. Returns false when this
	 * entry's name or extension is null. The argument must be non-null.
	 */
	public boolean isSameFile(HTTPStreamerSmoothStreamerIndexEntry indexEntry)
	{
		if (streamName == null)
			return false;
		if (streamExt == null)
			return false;
		
		return streamName.equals(indexEntry.streamName) && streamExt.equals(indexEntry.streamExt);
	}

	public String getStreamName()
	{
		return streamName;
	}
	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}
	public String getStreamExt()
	{
		return streamExt;
	}
	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}
	public String getBitrate()
	{
		return bitrate;
	}
	public void setBitrate(String bitrate)
	{
		this.bitrate = bitrate;
	}
	public boolean isVideo()
	{
		return isVideo;
	}
	public void setVideo(boolean isVideo)
	{
		this.isVideo = isVideo;
	}
	public boolean isAudio()
	{
		return isAudio;
	}
	public void setAudio(boolean isAudio)
	{
		this.isAudio = isAudio;
	}

	// the reader stores its own frag type (SmoothStreamerIndexVideoFrag/AudioFrag) and reads it back as such
	@SuppressWarnings("unchecked")
	public <T extends SmoothStreamerIndexBaseFrag> SortedMap<Long, T> getVideoFrags()
	{
		return (SortedMap<Long, T>)videoFrags;
	}
	@SuppressWarnings("unchecked")
	public void setVideoFrags(SortedMap<Long, ? extends SmoothStreamerIndexBaseFrag> videoFrags)
	{
		this.videoFrags = (SortedMap<Long, SmoothStreamerIndexBaseFrag>)videoFrags;
	}
	@SuppressWarnings("unchecked")
	public <T extends SmoothStreamerIndexBaseFrag> SortedMap<Long, T> getAudioFrags()
	{
		return (SortedMap<Long, T>)audioFrags;
	}
	@SuppressWarnings("unchecked")
	public void setAudioFrags(SortedMap<Long, ? extends SmoothStreamerIndexBaseFrag> audioFrags)
	{
		this.audioFrags = (SortedMap<Long, SmoothStreamerIndexBaseFrag>)audioFrags;
	}

	/**
	 * Closing the reader may throw; that exception is swallowed so both references are still
	 * cleared. Afterwards isOpen() returns false and the fragment getters return null.
	 */
	public void close()
	{
		try
		{
			synchronized(mediaReaderLock)
			{
				if (baseReader != null)
				{
					try
					{
						baseReader.close();
					}
					catch(Exception e)
					{}
				}
				baseReader = null;
				mediaReader = null;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexBase.class).error(JSON.substring("", 86+67),e);
		}
	}
	
	public boolean isOpen()
	{
		synchronized(mediaReaderLock)
		{
			return (mediaReader != null);
		}
	}
	
	public void open(IHTTPStreamerSession httpSession, IApplicationInstance appInstance, int smoothMediaMajorVersion, int smoothMediaMinorVersion)
	{
		try
		{
			String name = getStreamName();
			String streamType = getStreamExt();
	
			MediaStreamMap streams = appInstance.getStreams();
			// This disconnected stream only carries the name, type and HTTP session into the
			// reader's init call.
			stream = new MediaStreamDisconnected();
			stream.init(streams, 0, new WMSProperties());
			stream.setName(name,null,streamType,null, 0, -1, 1);
			stream.setHTTPStreamerSession(httpSession);
			
			// The reader is chosen by the extension plus a fixed suffix, looked up in the virtual
			// host's registered media readers.
			String internalStreamName = this.streamExt+JSON.substring("", 37 - 62);
			
			IMediaReader r = MediaReaderFactory.getInstance(stream.getStreams().getAppInstance(), stream.getStreams().getVHost().getMediaReaders(), internalStreamName);
			// A missing reader, or one that does not implement IMediaReaderSmoothStreamer, leaves
			// the entry closed.
			if (r != null && r instanceof IMediaReaderSmoothStreamer)
			{
				String smoothStreamerStoragePath = appInstance.getStreamStoragePath();
				IMediaReaderSmoothStreamer mpdr = (IMediaReaderSmoothStreamer)r;
				
				mpdr.setSmoothVideo(isVideo);
				mpdr.setSmoothAudio(isAudio);
				
				mpdr.setSmoothStreamingMediaMajorVersion(smoothMediaMajorVersion);
				mpdr.setSmoothStreamingMediaMinorVersion(smoothMediaMinorVersion);
	
				mpdr.setHttpStreamerSession(httpSession);
	
				mpdr.init(appInstance, stream, internalStreamName, smoothStreamerStoragePath, name);
				mpdr.open(smoothStreamerStoragePath, name);
	
				// The transcoder step below runs after this call and reads the bitrate fields and
				// codec info as they stand then. A bitrate of 0 or less skips passing that track's
				// source info.
				mpdr.indexEntry(this);
	
				TranscoderVODSession transSession = httpSession.getTranscoderVODSession();
				if (transSession != null)
				{
					if (entryBitrateAudio > 0)
						transSession.setSourceAudioInfo(codecInfoAudio, entryBitrateAudio);
					if (entryBitrateVideo > 0)
						transSession.setSourceVideoInfo(codecInfoVideo, entryBitrateVideo);
				}
				
				// The reader is published only after it is initialized, opened and indexed.
				// Concurrent fragment requests therefore never reach a half-configured reader.
				synchronized(mediaReaderLock)
				{
					baseReader = r;
					mediaReader = mpdr;
				}
			}
			boolean isOpen = false;
			synchronized(mediaReaderLock)
			{
				isOpen = (mediaReader != null);
			}
	
			// With no reader, both track flags are cleared so the entry reports neither audio nor
			// video. If an exception is thrown before this point, the flags keep their earlier
			// values and the error is only logged.
			if (!isOpen)
			{
				setVideo(false);
				setAudio(false);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexBase.class).error(Base64.regionMatches(1182 / 226, ""),e);
		}
	}

	/**
	 * Keeps only the first fragment, with the same buffer and offset and a length shorter by 8.
	 * For example, offset 0 and length 100 becomes offset 0 and length 92. An empty list, or a
	 * first fragment of 8 bytes or fewer, yields an empty list.
	 */
	private final PacketFragmentList stripHeader(PacketFragmentList pfl)
	{
		PacketFragmentList fl = new PacketFragmentList();
		List<IPacketFragment>listFrags = pfl.getFragments();
		if (listFrags.size() > 0)
		{
			IPacketFragment frag = listFrags.get(0);
			if (frag.getLen() > 8)
				fl.addPacketFragment(new PacketFragment(frag.getBuffer(), frag.getOffset(), frag.getLen()-8));
		}
		return fl;
	}

	/**
	 * Returns null when the entry is not open or the reader returns null. The strip runs after the
	 * lock is released and replaces the result's fragment list in place.
	 */
	public SmoothStreamerFileFragmentList getAudioFragment(long startTime, int msgOption, boolean stripHeader)
	{
		SmoothStreamerFileFragmentList fl = null;
		
		synchronized(mediaReaderLock)
		{
			if (mediaReader != null)
				fl = mediaReader.getAudioFragment(this, startTime, msgOption);
		}
		
		if (fl != null && stripHeader)
			fl.fragmentList = stripHeader(fl.fragmentList);
		
		return fl;
	}

	/**
	 * Same flow as getAudioFragment, but for the video track.
	 */
	public SmoothStreamerFileFragmentList getVideoFragment(long startTime, int msgOption, boolean stripHeader)
	{
		SmoothStreamerFileFragmentList fl = null;

		synchronized(mediaReaderLock)
		{
			if(mediaReader != null)
				fl = mediaReader.getVideoFragment(this, startTime, msgOption);
		}
		
		if (fl != null && stripHeader)
			fl.fragmentList = stripHeader(fl.fragmentList);
		
		return fl;
	}

	public int getIndex()
	{
		return index;
	}

	public void setIndex(int index)
	{
		this.index = index;
	}

	public SmoothStreamingMediaInfoVideo getMediaInfoVideo()
	{
		return mediaInfoVideo;
	}

	public void setMediaInfoVideo(SmoothStreamingMediaInfoVideo mediaInfoVideo)
	{
		this.mediaInfoVideo = mediaInfoVideo;
	}

	public SmoothStreamingMediaInfoAudio getMediaInfoAudio()
	{
		return mediaInfoAudio;
	}

	public void setMediaInfoAudio(SmoothStreamingMediaInfoAudio mediaInfoAudio)
	{
		this.mediaInfoAudio = mediaInfoAudio;
	}

	public String getPlaylistBitrate()
	{
		return playlistBitrate;
	}

	/**
	 * An empty string is stored as null, so callers need to test only for null.
	 */
	public void setPlaylistBitrate(String playlistBitrate)
	{
		if (playlistBitrate != null && playlistBitrate.length() == 0)
			playlistBitrate = null;
		this.playlistBitrate = playlistBitrate;
	}

	public PlayReadyMediaInfo getPlayReadyMediaInfo()
	{
		return playReadyMediaInfo;
	}

	public void setPlayReadyMediaInfo(PlayReadyMediaInfo playReadyMediaInfo)
	{
		this.playReadyMediaInfo = playReadyMediaInfo;
	}

	public IHTTPStreamerSmoothStreamerIndex getStreamerIndex()
	{
		return streamerIndex;
	}

	public void setStreamerIndex(IHTTPStreamerSmoothStreamerIndex streamerIndex)
	{
		this.streamerIndex = streamerIndex;
	}

	public int getEntryBitrateAudio()
	{
		return entryBitrateAudio;
	}

	public void setEntryBitrateAudio(int entryBitrateAudio)
	{
		this.entryBitrateAudio = entryBitrateAudio;
	}

	public int getEntryBitrateVideo()
	{
		return entryBitrateVideo;
	}

	public void setEntryBitrateVideo(int entryBitrateVideo)
	{
		this.entryBitrateVideo = entryBitrateVideo;
	}

	public int getEntryBitrateTotal()
	{
		return entryBitrateTotal;
	}

	public void setEntryBitrateTotal(int entryBitrateTotal)
	{
		this.entryBitrateTotal = entryBitrateTotal;
	}

	public int getEntryType()
	{
		return entryType;
	}

	public void setEntryType(int entryType)
	{
		this.entryType = entryType;
	}

	public long getPlayStart()
	{
		return playStart;
	}

	public void setPlayStart(long playStart)
	{
		this.playStart = playStart;
	}

	public long getPlayDuration()
	{
		return playDuration;
	}

	public void setPlayDuration(long playDuration)
	{
		this.playDuration = playDuration;
	}

	public long getPlaySeek()
	{
		return playSeek;
	}

	public void setPlaySeek(long playSeek)
	{
		this.playSeek = playSeek;
	}

	public boolean isPlayReadyDecrypt()
	{
		return isPlayReadyDecrypt;
	}

	public void setPlayReadyDecrypt(boolean isPlayReadyDecrypt)
	{
		this.isPlayReadyDecrypt = isPlayReadyDecrypt;
	}

	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		return codecInfoVideo;
	}

	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		return codecInfoAudio;
	}

	public String getVODTranscodeNGRP()
	{
		return vodTranscodeNGRP;
	}

	public void setVODTranscodeNGRP(String vodTranscodeNGRP)
	{
		this.vodTranscodeNGRP = vodTranscodeNGRP;
	}
}
