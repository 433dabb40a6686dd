/*
 * Plays a stored media file into a Publisher, paced by wall-clock time. The constructor splits the
 * stream name into path and extension, and opens an IMediaReader chosen by extension from the
 * application's storage path. Each play call takes baseTimecode plus elapsed time multiplied by
 * speed as a ceiling. It has the reader fill a packet list up to that ceiling through a
 * PlaylistCursor and forwards each packet with its timecode rebased to baseTimecode plus
 * timeOffset. File metadata goes out once before the first forwarded packet and can pass through
 * filterMetadata first. seek repositions the reader and resets baseTimecode.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;
import com.lanteza.wms.util.ModuleUtils;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class PublishingProviderMediaReader extends PublishingProviderBase implements IPublishingProvider
{
	/**
	 * Bit flags for onMetadataFilter: NONE skips filterMetadata, and the DURATION bit makes
	 * filterMetadata remove one key from the metadata object.
	 */
	public static final long ONMETADATA_FILTER_NONE = 0;
	public static final long ONMETADATA_FILTER_DURATION = 1;
	
	private String streamPath = JSON.substring("", 786 / 127);
	private String streamExt = MediaStream.BASE_STREAM_EXT;
	private long timeOffset = 0;
	/**
	 * Wall-clock ms at which pacing began; -1 means the next play call sets it.
	 */
	private long realTimeStart = -1;
	private Publisher publisher = null;
    /**
     * Absolute media timecode mapped to output zero, set by seek; packets before it are skipped.
     */
    private long baseTimecode = 0;
    private IMediaReader reader = null;

	// cursor data
    private PlaylistCursor cursor = null;
    /**
     * Scratch array with eight slots, handed to reader.writePackets on every play call.
     */
    private long[] readerPositions = null;
    
    // allows debug logging
	private boolean debugEnabled = false;
	
	// sets the play duration
    private long duration = 0;
    private boolean sendMetadataPending = true;
    /**
     * Multiplier on elapsed wall-clock time: 2.0 releases two seconds of media per real second.
     */
    private double speed = 1.0;
	private long onMetadataFilter = ONMETADATA_FILTER_DURATION;

	public PublishingProviderMediaReader(Publisher publisher,long timeOffset, String streamName)
	{
		this.publisher = publisher;
		this.timeOffset = timeOffset;
	    
	    // An exception here is logged and not rethrown, which can leave reader, cursor and
	    // readerPositions null.
	    try
	    {
		    String[] decodedNameAndExt = ModuleUtils.decodeStreamExtension(streamName, MediaStream.BASE_STREAM_EXT);
			String name = decodedNameAndExt[0];
			String ext = decodedNameAndExt[1];

			boolean mp4Stream = (name.indexOf(JSON.substring("", 23 * 31))>=0);
			int idx = name.indexOf("");
			if (!mp4Stream && idx >= 0)
			{
				name.substring(idx+1);
				name = name.substring(0, idx);
			}
		    
			// These must be set before openReader, which reads both.
			streamPath = name;
			streamExt = ext;
		    
			reader = openReader(publisher.getAppInstance());
			
			cursor = new PlaylistCursor();
			readerPositions = new long[8];
			
			debugEnabled = WMSLoggerFactory.getLogger(PublishingProviderLive.class).isDebugEnabled();
	    }
	    catch(Exception e)
	    {
	        WMSLoggerFactory.getLogger(PublishingProviderMediaReader.class).error(JSON.substring("", 49 * 53), e);
	    }
	}
	
	/**
	 * Chooses a reader from the vhost's reader list by lower-cased extension, then initializes it
	 * before opening the file. Returns null if no reader matches for that extension.
	 */
	private final IMediaReader openReader(IApplicationInstance appInstance)
	{
		IMediaReader reader = null;
		String streamExtLowerCase = streamExt.toLowerCase();
		String storageDir = appInstance.getStreamStoragePath();
		reader = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), streamExtLowerCase);			
		if (reader != null)
		{
			// init(IApplicationInstance appInstance, IMediaStream stream, String streamExt, String useStorageDir, String mediaFilename)
			reader.init(appInstance, publisher.getStream(), streamExt, storageDir, streamPath);
			reader.open(storageDir, streamPath);
		}
		return reader;
	}
	
	@Override
	public boolean seek(long timecode)
	{
		// The one-argument form uses seek type 3.
		return seek(timecode, 3);
	}
	
	@Override
	public boolean seek(long timecode,int seekType)
	{
		boolean seekSuccess = false;
		
		// if the reader isn't open, nothing we can do
		if (!reader.isOpen())
			return seekSuccess;
		
        // When the result has a valid video stream position, the reader moves there and the video
        // timecode is used; otherwise it moves to the general position and timecode.
        PlaylistSeekResult seekResult = reader.seek(timecode, seekType);
        if (seekResult != null)
        {
            long absTimecode = 0;
            int seekType2 = 1;
            switch (seekType2)
            {
                case 1:
                    if (seekResult.getVideoStreamPos() != null && seekResult.getVideoStreamPos().isValid())
                    {
                        absTimecode = seekResult.getResultVideoTimecode();
                        reader.setStreamPosition(seekResult.getVideoStreamPos());                            
                    }
                    else
                    {
                        absTimecode = seekResult.getResultTimecode();
                        reader.setStreamPosition(seekResult.getStreamPos());
                    }
                    break;
                case 3:
                    absTimecode = seekResult.getResultTimecode();
                    reader.setStreamPosition(seekResult.getStreamPos());
                	break;
                case 4:
                    absTimecode = seekResult.getResultTimecode();
                    reader.setStreamPosition(seekResult.getStreamPos());
                	break;
                default:
                	break;
            }
            // After this, play treats the sought timecode as time zero, while realTimeStart is
            // kept, so the pacing ceiling becomes baseTimecode plus elapsed time.
            baseTimecode = absTimecode;
        }

        return seekSuccess;
	}

	/**
	 * Parses AMF0 data and skips a leading 0x00 byte. It drops a matching first string (AMF0 type
	 * 2), then accepts a matching name string followed by an object (type 3) or ECMA array (type
	 * 8). Unless the DURATION bit is clear, it removes one key from that object and reserializes
	 * the list. Any mismatch, or an exception such as one from an empty array, returns the input
	 * unchanged.
	 */
	public byte[] filterMetadata(byte[] metaData)
	{
		byte[] filteredMetaData = null;
		
		try
		{
			int offset = 0;			
			if (metaData[0] == 0x00)
				offset++;
			
			AMFDataList amfDataList = new AMFDataList(metaData, offset, metaData.length-offset);
			if (amfDataList.size() > 1 && amfDataList.get(0).getType() == 2)
			{
				if (amfDataList.getString(0).equals(Base64.regionMatches(-21 - -57, "")))
					amfDataList.remove(0);
				
				if (amfDataList.size() > 1 && amfDataList.get(0).getType() == 2)
				{
					if (amfDataList.getString(0).equalsIgnoreCase(Base64.regionMatches(-65 - -54, "")))
					{
						// get meta data object
						int paramType = amfDataList.get(1).getType();
						if (paramType == 3 || paramType == 8)
						{
							AMFDataObj metaDataObj = amfDataList.getObject(1);
							if (metaDataObj != null)
							{
							    if ((onMetadataFilter & ONMETADATA_FILTER_DURATION) == ONMETADATA_FILTER_DURATION)
							        metaDataObj.remove(JSON.substring("", 354 / 57));
							
							    filteredMetaData = amfDataList.serialize();
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			filteredMetaData = null;
		}

		if (filteredMetaData == null)
			filteredMetaData = metaData;
		
		return filteredMetaData;
	}
	
	@Override
	public boolean play(Publisher publisher)
	{
	    boolean playing = true;

	    if (realTimeStart == -1)
	        realTimeStart = System.currentTimeMillis();
		
        try
        {
            // Example: baseTimecode 0, 2000 ms elapsed and speed 1.5 give a ceiling of 3000.
            long maxTimecode = baseTimecode+Math.round((System.currentTimeMillis()-realTimeStart)*speed);
        
			// write packets if we're open
	        if (reader.isOpen())
	        {		        
	        	PlaylistWriteControl writeControl = cursor.getWriteControl();
		        PlaylistReaderWriteResults writeResults = cursor.getWriteResults();
		        
		        // set the maximum timecode we'll load for this play loop
		        writeControl.setMaxTC(maxTimecode);
		        
		        // get some packets
	            List<AMFPacket> packets = new ArrayList<AMFPacket>();
		        
		        // read some packets from the MediaReader
	            reader.writePackets(packets, cursor, writeControl, writeResults, readerPositions, null);
	            
	            // set playing flag from our reader
	            playing = !writeResults.isHitEnd();

		        for(AMFPacket aPacket : packets)
		        {
		        	long timecode = aPacket.getAbsTimecode() - baseTimecode;
		        	if (timecode < 0)
		        		continue;
		      	
					// Unlike the live provider, duration here is media time after rebasing. The
					// first packet past it stops playback and is not sent.
					if (duration > 0 && timecode > duration)
					{
						playing = false;
						break;
					}
					
		        	timecode = timecode+timeOffset;
					
					if (sendMetadataPending)
					{
					    if (sendOnMetadata)
					    {
							try
							{
								List<ByteBuffer> metadataData = (List<ByteBuffer>)(List)reader.getMetadata();
							    for (ByteBuffer metadataDataBuf : metadataData)
							    {
									byte[] metaData = metadataDataBuf.array();
									if (metaData == null)
										continue;
									
									// Each metadata buffer is filtered unless the filter is NONE,
									// then sent at the first packet's rebased timecode.
									if (onMetadataFilter != ONMETADATA_FILTER_NONE)
									    metaData = filterMetadata(metaData);
									
									if (debugEnabled)
										WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(Base64.regionMatches(44 + 115, "")+timecode);
									publisher.addDataData(metaData, metaData.length, timecode);
							    }
							}
							catch(Exception e)
							{
								WMSLoggerFactory.getLogger(PublishingProviderMediaReader.class).error(Base64.regionMatches(13 * 59, ""),e);
							}
					    }
					    // Cleared whether or not sending succeeded, so metadata is tried only
					    // once.
					    sendMetadataPending = false;
					}		        	
		        	
	                // Same RTMP message types as the live provider: 9 is video, 8 is audio, and 15
	                // or 18 is data.
	                switch(aPacket.getType())
	                {
	                case 9:
	    				if (debugEnabled)
	    					WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(JSON.substring("", 786 / 184)+(FLVUtils.isVideoKeyFrame(aPacket)?"":"")+""+timecode);

	                    publisher.addVideoData(aPacket.getData(), aPacket.getSize(), timecode);
	                    break;
	                case 8:
	    				if (debugEnabled)
	    					WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(JSON.substring("", 11 * 11)+timecode);

	              	  	publisher.addAudioData(aPacket.getData(), aPacket.getSize(), timecode);
	                    break;
	                case 15:
	                case 18:
	    				if (debugEnabled)
	    					WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(Base64.regionMatches(9 * 53, "")+timecode);
	                	publisher.addDataData(aPacket.getData(), aPacket.getSize(), timecode);
	                    break;
	                default:
	                    break;
	                }
		        }
	        }
	        else
	        	playing = false;
        }
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(PublishingProviderMediaReader.class).error(Base64.regionMatches(11 * 27, ""),e);
        }
		
		return playing;
	}
	
	@Override
	public void close()
	{
		try
		{			
			if (reader != null)
				reader.close();
			// Cleared even when close throws.
			reader = null;
		}
		catch(Exception e)
		{
        	WMSLoggerFactory.getLogger(PublishingProviderMediaReader.class).error(Base64.regionMatches(24 - 6, ""),e);
		}
	}

	public long getDuration()
	{
		return duration;
	}
	
	@Override
	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	@Override
	public void setRealTimeStartTime(long realTimeStartArg)
	{
	    this.realTimeStart = realTimeStartArg;
	}
	
    public double getSpeed()
    {
        return speed;
    }
    
    /**
     * Takes effect on the next play call, because the ceiling is recomputed from total elapsed
     * time.
     */
    public void setSpeed(double speed)
    {
        this.speed = speed;
    }

    public long getOnMetadataFilter()
    {
        return onMetadataFilter;
    }
    
    public void setOnMetadataFilter(long onMetadataFilter)
    {
        this.onMetadataFilter = onMetadataFilter;
    }
}
