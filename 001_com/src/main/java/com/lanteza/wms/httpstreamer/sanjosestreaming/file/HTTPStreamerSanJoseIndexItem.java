package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;
import com.lanteza.wms.util.ModuleUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the {@link com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndexItem IHTTPStreamerSanJoseIndexItem}
 * entries of a media source and reads its chunks through a San Jose media reader.
 */
public class HTTPStreamerSanJoseIndexItem
{
	protected String metaData = null;
	protected byte[] metaDataBytes = null;
	protected int width = -1;
	protected int height = -1;
	protected int displayWidth = -1;
	protected int displayHeight = -1;
	protected long duration = -1;
	protected long bitrate = 0;
	protected int audioBitrate = -1;
	protected int videoBitrate = -1;
	protected long calculatedBitrate = 0;
	protected int avcLevel = 0;
	protected int avcProfile =0;
	protected String streamName = null;
	protected String mimeType = Base64.regionMatches(27*25,"");
	
	protected List<IHTTPStreamerSanJoseIndexItem> items = new ArrayList<IHTTPStreamerSanJoseIndexItem>();
	protected IMediaReaderSanJose mediaReader = null;
	protected Object mediaReaderLock = new Object();
	
	protected HTTPStreamerSanJoseIndex index = null;
	
	protected boolean resolvePlayAlias = false;
	
	/**
	 * The start time of the playback in milliseconds
	 */
	protected long playStart=0;
	
	/**
	 * The duration of the playback in milliseconds
	 */
	protected long playDuration=-1;
	
	/**
	 * The seek time of the playback in milliseconds
	 */
	protected long playSeek=0;
	
	/**
	 * The cross application used during transcoding vod
	 */
	protected String vodTranscodeNGRP = null;
	
	/**
	 *  The caption related options specified on the play url
	 */
	protected TimedTextRequest timedTextRequest = new TimedTextRequest();

	protected MediaCodecInfoVideo codecInfoVideo = new MediaCodecInfoVideo();
	protected MediaCodecInfoAudio codecInfoAudio = new MediaCodecInfoAudio();
	
	/**
	 * Constructor requiring a {@link com.lanteza.wms.httpstreamer.sanjosestreaming.file.HTTPStreamerSanJoseIndex HTTPStreamerSanJoseIndex}
	 * to associate the item with. The {@link #indexFile(IHTTPStreamerSession) indexFile} method will then be used to create the index items.
	 * @param index
	 * 		The {@link com.lanteza.wms.httpstreamer.sanjosestreaming.file.HTTPStreamerSanJoseIndex HTTPStreamerSanJoseIndex}
	 * 		to associate the item with
	 */
	public HTTPStreamerSanJoseIndexItem(HTTPStreamerSanJoseIndex index)
	{
		this.index = index;
	}

	/**
	 * Returns the {@link com.lanteza.wms.httpstreamer.sanjosestreaming.file.HTTPStreamerSanJoseIndex HTTPStreamerSanJoseIndex}
	 * associated with this object.
	 * @return	The {@link com.lanteza.wms.httpstreamer.sanjosestreaming.file.HTTPStreamerSanJoseIndex HTTPStreamerSanJoseIndex}
	 * associated with this object
	 */
	public HTTPStreamerSanJoseIndex getIndex()
	{
		return index;
	}
	
	/**
	 * Adds a {@link com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndexItem IHTTPStreamerSanJoseIndexItem} to this item object
	 * @param item
	 * 		The item to store
	 * @return
	 * 		The index of this item
	 */
	public int addIndexItem(IHTTPStreamerSanJoseIndexItem item)
	{
		items.add(item);
		return items.size() - 1;
	}

	/**
	 * Returns the number of items defined in this item
	 * @return
	 * 		The number of items defined in this item
	 */
	public int getIndexCount()
	{
		return items.size();
	}
	
	/**
	 * Returns a {@link com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndexItem IHTTPStreamerSanJoseIndexItem}
	 * at a given index specified by <code>position</code>.
	 * @param position
	 * 		The index position of the {@link com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndexItem IHTTPStreamerSanJoseIndexItem}
	 * to be retrieved.
	 * @return
	 * 		The {@link com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndexItem IHTTPStreamerSanJoseIndexItem} at
	 * the specified <code>position</code>, or null
	 */
	public IHTTPStreamerSanJoseIndexItem getIndexItem(int position)
	{
		if(position<items.size())
			return items.get(position);
		else
			return null;
	}
	
	/**
	 * Gets the metadata for this item in string format
	 * @return
	 * 		The metadata for this item
	 */
	public String getMetaData()
	{
		return metaData;
	}

	/**
	 * Sets the metadata for this item in string format
	 * @param metaData
	 * 		The metadata to set
	 */
	public void setMetaData(String metaData)
	{
		this.metaData = metaData;
	}
	
	/**
	 * Gets the source width
	 * @return
	 * 		The source width
	 */
	public int getWidth()
	{
		return width;
	}
	
	/**
	 * Sets the source width
	 * @param width
	 * 		The source width
	 */
	public void setWidth(int width)
	{
		this.width = width;
	}
	
	/**
	 * Gets the source height
	 * @return
	 * 		The source height
	 */
	public int getHeight()
	{
		return height;
	}
	
	/**
	 * Sets the source height
	 * @param height
	 * 		The source height
	 */
	public void setHeight(int height)
	{
		this.height = height;
	}
	
	/**
	 * Gets the stream name that is looked up to retrieve the media source.
	 * @return
	 * 		The stream name that is looked up to retrieve the media source.
	 */
	public String getStreamName()
	{
		return streamName;
	}
	
	/**
	 * Sets the stream name that is looked up to retrieve the media source.
	 * @param streamName
	 * 		The stream name that is looked up to retrieve the media source.
	 */
	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}
	
	/**
	 * Gets the bitrate of the media source
	 * @return
	 * 		The bitrate of the media source
	 */
	public long getBitrate()
	{
		return bitrate;
	}
	
	/**
	 * Sets the bitrate of the media source
	 * @param bitrate
	 * 		The bitrate of the media source
	 */
	public void setBitrate(long bitrate)
	{
		this.bitrate = bitrate;
	}
	
	/**
	 * Gets the trimmed duration of the media stream: the stop timecode of the last index item minus
	 * the start timecode of the first one, or the source duration if there are no index items.
	 * @return trimmed duration of the media stream
	 */
	public long getTrimmedDuration() {
		long trimmedDuration = -1L;
		
		if ( items.size() > 0) {
			IHTTPStreamerSanJoseIndexItem firstItem = items.get(0);
			IHTTPStreamerSanJoseIndexItem nextItem = items.get(items.size()-1);
			trimmedDuration = nextItem.getStopTimecode() - firstItem.getStartTimecode();
		} else {
			trimmedDuration = duration;
		}
		
		return trimmedDuration;
	}
	
	/**
	 * Gets the source duration
	 * @return
	 * 		The source duration
	 */
	public long getDuration()
	{
		return duration;
	}
	
	/**
	 * Set the source duration
	 * @param duration
	 * 		The source duration
	 */
	public void setDuration(long duration)
	{
		this.duration = duration;
	}
	
	/**
	 * Indexes the file through the media reader, then passes the source audio and video info
	 * to the session's VOD transcoder session, if there is one.
	 */
	public void indexFile(IHTTPStreamerSession httpSession)
	{
		synchronized(mediaReaderLock)
		{
			if(mediaReader!=null)
				mediaReader.indexFile(this);
		}
		
		TranscoderVODSession vodSession = httpSession.getTranscoderVODSession();
		
		if(vodSession != null)
		{
			if(audioBitrate > 0)
				vodSession.setSourceAudioInfo(codecInfoAudio,audioBitrate);
			if(videoBitrate > 0)
				vodSession.setSourceVideoInfo(codecInfoVideo,videoBitrate);
		}
	}
	
	public void close()
	{
		try
		{
			synchronized(mediaReaderLock)
			{
				if(mediaReader!=null)
					mediaReader.close();
				mediaReader = null;
			}
		}
		catch(Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndexItem.class);
			logger.error(JSON.substring("",61*59),e);
		}
	}
	
	public void open()
	{
		synchronized(mediaReaderLock)
		{
			if(mediaReader!=null)
				close();
			mediaReader = null;
		}
		
		try
		{
			IApplicationInstance appInstance = index.getAppInstance();
			String defaultExt = JSON.substring("",-66-59);
			String streamName = this.streamName;
			if(resolvePlayAlias)
			{
				// resolve the play alias through the application instance
			    streamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, index.getHttpStreamerSession());
			}
			            
			if (streamName != null)
			{
				String streamNameNNS = streamName;
				String[] streamNameParts = ModuleUtils.decodeStreamExtension(streamNameNNS, defaultExt);
				streamName = streamNameParts[0];
				String streamExt = streamNameParts[1];
				
				boolean containsMarker = streamName.indexOf(JSON.substring("",77+81))>=0;
				
				int separator = streamName.indexOf("");
				if (!containsMarker && separator >= 0)
				{
					String suffix = streamName.substring(separator+1);
					streamName = streamName.substring(0,separator);
				}
				
				String streamFileName = streamExt+JSON.substring("",61*63);
				IMediaReader mediaReader = MediaReaderFactory.getInstance(appInstance, appInstance.getStreams().getVHost().getMediaReaders(), streamFileName);
				if(mediaReader!=null)
				{
					String streamStoragePath = appInstance.getStreamStoragePath();
					mediaReader.init(appInstance, index.getStream(), streamFileName, streamStoragePath, streamName);
					mediaReader.open(streamStoragePath, streamName);
					
					if(mediaReader instanceof IMediaReaderSanJose)
					{
						synchronized(mediaReaderLock)
						{
							this.mediaReader = (IMediaReaderSanJose)mediaReader;
						}
					}
					else
					{
						mediaReader.close();
					
						WMSLogger logger = WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndexItem.class);
						logger.error(JSON.substring("",-32-(-8))+index.getStreamExt()+""+this.streamName);
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndexItem.class);
			logger.error(JSON.substring("",59*61),e);
		}
	}
	
	public LiveStreamPacketizerSanJoseChunk getChunk(long chunkId,int httpStreamerAVCChunkStartOnIDR)
	{
		LiveStreamPacketizerSanJoseChunk chunk = null;
		try
		{
			int chunkIndex = (int)(chunkId - 1);
			if(chunkIndex < items.size())
			{
				IHTTPStreamerSanJoseIndexItem item = items.get(chunkIndex);
				chunk = new LiveStreamPacketizerSanJoseChunk(chunkIndex);
				synchronized(mediaReaderLock)
				{
					if(mediaReader!=null)
						mediaReader.fillChunk(this,item,chunk,httpStreamerAVCChunkStartOnIDR);
					else
						chunk = null;
				}
			
				if(chunk!=null)
					chunk.addMDATHeader();
			}
		}
		catch(Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndexItem.class);
			logger.error(Base64.regionMatches(46+109,""),e);
		}
		
		return chunk;
	}

	/**
	 * Gets the video AVC Level
	 * @return
	 * 		The video AVC Level
	 */
	public int getAvcLevel()
	{
		return avcLevel;
	}


	/**
	 * Sets the video AVC Level
	 * @param avcLevel
	 * 		The video AVC Level
	 */
	public void setAvcLevel(int avcLevel)
	{
		this.avcLevel = avcLevel;
	}

	/**
	 * Gets the video AVC Profile
	 * @return
	 * 		The video AVC Profile
	 */
	public int getAvcProfile()
	{
		return avcProfile;
	}

	/**
	 * Sets the video AVC Profile
	 * @param avcProfile
	 * 		The video AVC Profile
	 */
	public void setAvcProfile(int avcProfile)
	{
		this.avcProfile = avcProfile;
	}

	/**
	 * Gets the mime type of the source
	 * @return
	 * 		The mime type of the source
	 */
	public String getMimeType()
	{
		return mimeType;
	}

	/**
	 * Sets the mime type of the source
	 * @param mimeType
	 * 		The mime type of the source
	 */
	public void setMimeType(String mimeType)
	{
		this.mimeType = mimeType;
	}

	/**
	 * Gets the calculated bitrate. Default is zero.
	 * @return
	 * 		The calculated bitrate
	 */
	public long getCalculatedBitrate()
	{
		return calculatedBitrate;
	}

	/**
	 * Sets the calculated bitrate
	 * @param bitrate
	 * 		The calculated bitrate
	 */
	public void setCalculatedBitrate(long bitrate)
	{
		this.calculatedBitrate = bitrate;
	}

	/**
	 * Gets the width for the media type specified when encoding, separate from the width of the source.
	 * @return
	 * 		The width for the media type. Defaults to -1.
	 */
	public int getDisplayWidth() 
	{
		return displayWidth;
	}

	/**
	 * Sets the width for the media type specified when encoding, separate from the width of the source
	 * @param displayWidth
	 * 		The width for the media type
	 */
	public void setDisplayWidth(int displayWidth) 
	{
		this.displayWidth = displayWidth;
	}

	/**
	 * Gets the height specified in the media type when encoding, separate from the height of the source.
	 * @return
	 * 		The height for the media type. Defaults to -1.
	 */
	public int getDisplayHeight() 
	{
		return displayHeight;
	}

	/**
	 * Sets the height for the media type specified when encoding, separate from the height of the source.
	 * @param displayHeight
	 * 		The height for the media type
	 */
	public void setDisplayHeight(int displayHeight) 
	{
		this.displayHeight = displayHeight;
	}
	
	public boolean isResolvePlayAlias()
	{
		return resolvePlayAlias;
	}
	
	public void setResolvePlayAlias(boolean resolvePlayAlias)
	{
		this.resolvePlayAlias = resolvePlayAlias;
	}

	/**
	 * Gets the stream playback start time
	 *
	 * @return  		
	 *  The stream playback start time in milliseconds
	 */
	public long getPlayStart()
	{
		return playStart;
	}

	/**
	 * Sets the stream playback start time
	 *
	 * @param start
	 *  The stream playback start time in milliseconds
	 *  
	 */
	public void setPlayStart(long start)
	{
		playStart = start;
	}

	/**
	 * Gets the stream playback duration
	 *
	 * @return  		
	 *  The stream playback duration in milliseconds
	 */
	public long getPlayDuration()
	{
		return playDuration;
	}

	/**
	 * Sets the stream playback duration
	 *
	 * @param duration
	 *  The stream playback duration in milliseconds
	 *  
	 */
	public void setPlayDuration(long duration)
	{
		playDuration = duration;
	}

	/**
	 * Gets the stream seek time
	 *
	 * @return  		
	 *  The stream seek time in milliseconds
	 */
	public long getPlaySeek()
	{
		return playSeek;
	}

	/**
	 * Sets the stream seek time
	 *
	 * @param seek
	 *  The stream seek time in milliseconds
	 *  
	 */
	public void setPlaySeek(long seek)
	{
	    playSeek = seek;
	}
	
	/**
	 * Gets the captions requested for this index
	 * @return
	 * 		The captions
	 */
	public TimedTextRequest getCaptionRequest()
	{
		return timedTextRequest;
	}
	
	/**
	 * Sets the captions requested for this index
	 *
	 *@param timedTextRequest
	 *  The captions requested for this index
	 */
	public void setCaptionRequest(TimedTextRequest timedTextRequest)
	{
		this.timedTextRequest = timedTextRequest;
	}
	
	/**
	 * Gets the audio bitrate used to determine calculate bitrate for transcoding, default = -1
	 *@return
	 *	The audio bitrate used to determine calculate bitrate for transcoding, default = -1 	
	 */
	public int getAudioBitrate()
	{
		return audioBitrate;
	}
	
	/**
	 * Sets the audio bitrate used to determine calculate bitrate for transcoding, default = -1
	 *@param audioBitrate
	 *	The audio bitrate used to determine calculate bitrate for transcoding, default = -1 	
	 */
	public void setAudioBitrate(int audioBitrate)
	{
		this.audioBitrate = audioBitrate;		
	}
	
	/**
	 * Gets the video bitrate used to determine calculate bitrate for transcoding, default = -1
	 *@return
	 *	The video bitrate used to determine calculate bitrate for transcoding, default = -1 		
	 */
	public int getVideoBitrate()
	{
		return videoBitrate;
	}	
	
	/**
	 * Sets the video bitrate used to determine calculate bitrate for transcoding, default = -1
	 *@param videoBitrate
	 *	The video bitrate used to determine calculate bitrate for transcoding, default = -1 		
	 */
	public void setVideoBitrate(int videoBitrate)
	{
		this.videoBitrate = videoBitrate;
	}
	
	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		return codecInfoVideo;
	}

	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		return codecInfoAudio;
	}
	
	/**
	 * Gets the transcoder VOD NGRP application
	 * @return
	 * 		VOD NGRP application
	 */
	public String getVODTranscodeNGRP()
	{
		return vodTranscodeNGRP;
	}
	
	/**
	 * Sets the transcoder VOD NGRP application
	 *
	 *@param vodTranscodeNGRP
	 *  The transcoder VOD NGRP application
	 */
	public void setVODTranscodeNGRP(String vodTranscodeNGRP)
	{
		this.vodTranscodeNGRP = vodTranscodeNGRP;
	}
	
	public byte[] getMetaDataBytes() {
		return metaDataBytes;
	}

	public void setMetaDataBytes(byte[] metaDataBytes) {
		this.metaDataBytes = metaDataBytes;
	}
}
