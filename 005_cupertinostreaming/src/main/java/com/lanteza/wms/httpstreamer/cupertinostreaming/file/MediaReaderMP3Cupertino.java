/*
 * Turns an MP3 file into index items and transport chunks for HTTP segmented streaming. indexFile
 * reads settings once, passes the file's duration, bitrate, codec details and one attached ID3
 * picture to the index, and then splits the play range into fixed-length timecode segments.
 * fillChunk later seeks the reader to one segment, gathers that segment's MP3 frames as audio
 * packets and hands them to a lazily built VOD packetizer. Both methods hold the inherited lock
 * because they move the same reader position and bitstream.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.CupertinoStreamingRendition;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketizerVOD;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.media.mp3.model.idtags.ID3V2FrameAttachedPicture;
import com.lanteza.wms.mediareader.mp3.MediaReaderMP3;
import com.lanteza.wms.stream.PlaylistSeekResult;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MediaReaderMP3Cupertino extends MediaReaderMP3 implements IMediaReaderCupertino
{

	/**
	 * Defaults used until loadProperties runs. Each item duration is a timecode span in the same
	 * units as duration, which indexFile divides by 1000 to get seconds.
	 */
	private int maxIndexSegmentCount = 500;
	private int maxIndexItemDuration = 10000;
	private int audioGroupCount = 3;
	private CupertinoPacketizerVOD vodPacketizer = null;
	/**
	 * Set to false after the first loadProperties call, so settings are read once per reader even
	 * if no application context was available then.
	 */
	private boolean updateProperties = true;
	private boolean logAudioLayer = true;
	private boolean enableDataEvents = true;
	private boolean onChunkStartResetCounter = true;
	private boolean packetizeAllStreamsAsTS = false;
	private boolean alwaysSendZeroPacketLen = false;
	private boolean addTSOffset = false;	
	/**
	 * The four PID values are passed unchanged to the packetizer's matching setters.
	 */
	private int videoPID = 256;
	private int audioPID = 257;
	private int dataPID = 258;
	private int ecmPID = 512;

	/**
	 * Copies streaming settings from the index's application context into the fields.
	 * getVodPacketizer reads those fields when it first builds the packetizer, so settings loaded
	 * after that point do not reach it.
	 */
	private final void loadProperties(IHTTPStreamerCupertinoIndex cupertinoIndex)
	{
		if(updateProperties)
		{
			IHTTPStreamerApplicationContext appContext = cupertinoIndex.getApplicationContext();
			if(appContext != null)
			{
				// Only this context type supplies the data-event and counter-reset flags. Other
				// contexts keep the defaults for these two but still supply the property-based
				// settings below.
				if(appContext instanceof HTTPStreamerApplicationContextCupertinoStreamer)
				{
					enableDataEvents = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).isEnableDataEvents();
					onChunkStartResetCounter = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).isOnChunkStartResetCounter();
				}
				
				WMSProperties appProps = appContext.getProperties();
				WMSProperties appInstanceProps = appContext.getAppInstance().getHTTPStreamerProperties();

				// Each setting passes its current value as the default, so every lookup that finds
				// nothing keeps the earlier value. For the first three settings the application
				// and instance properties are read in alternation under two keys each, so the last
				// lookup that finds a value wins.
				maxIndexSegmentCount = appProps.getPropertyInt(com.lanteza.util.Base64.regionMatches(47 * 17, ""), maxIndexSegmentCount);
				maxIndexSegmentCount = appInstanceProps.getPropertyInt(com.lanteza.util.JSON.substring("", 103 + 48), maxIndexSegmentCount);
				maxIndexSegmentCount = appProps.getPropertyInt(com.lanteza.util.Base64.regionMatches(15 - 24, ""), maxIndexSegmentCount);
				maxIndexSegmentCount = appInstanceProps.getPropertyInt(com.lanteza.util.JSON.substring("", 5 * 3), maxIndexSegmentCount);

				maxIndexItemDuration = appProps.getPropertyInt(com.lanteza.util.Base64.regionMatches(5 * 5, ""), maxIndexItemDuration);
				maxIndexItemDuration = appInstanceProps.getPropertyInt(com.lanteza.util.Base64.regionMatches(23 * 31, ""), maxIndexItemDuration);
				maxIndexItemDuration = appProps.getPropertyInt(com.lanteza.util.JSON.substring("", 53 + 45), maxIndexItemDuration);
				maxIndexItemDuration = appInstanceProps.getPropertyInt(com.lanteza.util.JSON.substring("", 19 - -37), maxIndexItemDuration);

				audioGroupCount = appProps.getPropertyInt(com.lanteza.util.Base64.regionMatches(64 + 26, ""), audioGroupCount);
				audioGroupCount = appInstanceProps.getPropertyInt(com.lanteza.util.Base64.regionMatches(25 * 29, ""), audioGroupCount);
				audioGroupCount = appProps.getPropertyInt(com.lanteza.util.JSON.substring("", 49 * 7), audioGroupCount);
				audioGroupCount = appInstanceProps.getPropertyInt(com.lanteza.util.Base64.regionMatches(13 - -20, ""), audioGroupCount);
				
				packetizeAllStreamsAsTS = appProps.getPropertyBoolean(com.lanteza.util.JSON.substring("", 55 * 51), packetizeAllStreamsAsTS);
				alwaysSendZeroPacketLen = appProps.getPropertyBoolean(com.lanteza.util.JSON.substring("", -21 - 22), alwaysSendZeroPacketLen);
				addTSOffset = appProps.getPropertyBoolean(com.lanteza.util.Base64.regionMatches(19 * 3, ""), addTSOffset);

				videoPID = appProps.getPropertyInt(com.lanteza.util.JSON.substring("", 34 + 121), videoPID);
				audioPID = appProps.getPropertyInt(com.lanteza.util.Base64.regionMatches(800 / 145, ""), audioPID);
				dataPID = appProps.getPropertyInt(com.lanteza.util.Base64.regionMatches(-61 - -40, ""), dataPID);
				ecmPID = appProps.getPropertyInt(com.lanteza.util.Base64.regionMatches(18 + 66, ""), ecmPID);
			}
			updateProperties = false;
		}
	}

    /**
     * Fills the index for the whole file or for the requested play window. Any exception is logged
     * and swallowed, so the index may be left partly filled.
     */
    @Override
    public void indexFile(IHTTPStreamerCupertinoIndex cupertinoIndex)
    {
    	loadProperties(cupertinoIndex);
    	
        synchronized(lock)
        {
            try
            {            
            	cupertinoIndex.setStreamMode(packetizeAllStreamsAsTS ? 1 : 2);
            	cupertinoIndex.setAudioCodec(2);

            	// Chooses one picture: the only one if there is exactly one, otherwise the entry
            	// under key 16, then key 3, then whichever comes first in iteration.
            	if(attachedPictures.size() > 0)
                {
                	ID3V2FrameAttachedPicture id3frame = null;
                	if(attachedPictures.size() == 1)
                	{
                		if(id3frame == null)
                		{
                			Iterator<ID3V2FrameAttachedPicture> i = attachedPictures.values().iterator();
                			if(i.hasNext())
                				id3frame = i.next();
                		}
                	}
	                
                	if(id3frame == null)
	                	id3frame = attachedPictures.get(new Integer(16));
	                
	                if(id3frame == null)
	                	id3frame = attachedPictures.get(new Integer(3));
	                
	                if(id3frame == null)
	                {
	        			Iterator<ID3V2FrameAttachedPicture> i = attachedPictures.values().iterator();
	        			if(i.hasNext())
	        				id3frame = i.next();
	                }

	                if(id3frame != null)
	                {
	                	ID3Frames id3FramesHeader = cupertinoIndex.getID3FramesHeader();
	                	if(id3FramesHeader != null)
	                	{
		                	int id3ImageSize = id3frame.getSize();
		                	// Only pictures smaller than 262144 by getSize are added to the ID3
		                	// header. Larger ones are logged with their size and left out.
		                	if (id3ImageSize < 262144)
		                		id3FramesHeader.putFrame(id3frame);
		                	else
		                		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(com.lanteza.util.Base64.regionMatches(21 * 9, "") + stream.getContextStr() + com.lanteza.util.Base64.regionMatches(64 + 36, "") + id3ImageSize);
	                	}
	                }
                }
            	
                double durationInSeconds = duration/1000.0;
            	
                if (durationInSeconds > 0 && streamSize > 0)
                {
                	// Average bitrate from the byte count over the length in seconds. For example,
                	// 4,000,000 bytes over 240000 becomes 240.0 seconds, and 32,000,000 / 240
                	// rounds to 133333 bps. A zero duration or size skips this step, so no
                	// division by zero happens.
                	int bps = (int)Math.round((streamSize*8)/durationInSeconds);
                	cupertinoIndex.setAudioBitrate(bps);
                }
                cupertinoIndex.setDuration(durationInSeconds);
                
            	MediaCodecInfoAudio codecInfoAudio = cupertinoIndex.getCodecInfoAudio();
            	codecInfoAudio.setAudioChannels(channels);
            	codecInfoAudio.setAudioSampleFrequency(frequency);
            	codecInfoAudio.setAudioSamplesPerFrame(samplesPerFrame);
            	codecInfoAudio.setCodecId(2);
				codecInfoAudio.setAudioObjectType(MP3Utils.layerToObjectType(this.layers));
				
				String codecsStr = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(codecInfoAudio, 1);
				
				// A codec object type other than 34 is logged as a warning, and type 34 as info.
				// Indexing goes on either way.
				if(codecInfoAudio.getAudioObjectType() != 34)
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(com.lanteza.util.JSON.substring("", 53 - -1) + stream.getContextStr() + com.lanteza.util.Base64.regionMatches(243 / 77, "") + codecsStr + com.lanteza.util.Base64.regionMatches(25 * 45, "") + codecInfoAudio.toString());
				else
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(com.lanteza.util.JSON.substring("", 931 / 144) + stream.getContextStr() + com.lanteza.util.Base64.regionMatches(24 - -47, "") + codecsStr + com.lanteza.util.Base64.regionMatches(-5 - -1, "") + codecInfoAudio.toString());
				
                long start = cupertinoIndex.getPlayStart();
                // This local duration is the requested play length and hides the field. The file
                // length is read as this.duration below.
                long duration = cupertinoIndex.getPlayDuration();
                cupertinoIndex.getPlaySeek();
        		
                long startTC = 0;
                if(start > 0)
                	startTC = start;

                // A positive play duration limits the end to start+duration, but never past the
                // file's end. For example, start 5000, duration 12000 and a 60000 file give the
                // range 5000 to 17000.
                long endTC = this.duration;
                if(duration > 0)
                	endTC = Math.min(this.duration, start+duration);
                
                int indexId = 0;
                
                // Cuts the range into spans of maxIndexItemDuration, with a shorter last span.
                // From 0 to 25000 with 10000 this gives items 0, 1 and 2 covering 0–10000,
                // 10000–20000 and 20000–25000. An empty or reversed range adds no items.
                do {
                	long segmentDuration = maxIndexItemDuration;
                	if((startTC + maxIndexItemDuration) > endTC)
                		segmentDuration = (endTC - startTC);
                	if(segmentDuration <= 0)
                		break;
                	
                	HTTPStreamerCupertinoIndexItemH264 indexItem = new HTTPStreamerCupertinoIndexItemH264();
					indexItem.setIndex(indexId);
					indexId++;
					indexItem.setStartTimecode(startTC);
					indexItem.setStopTimecode(startTC+segmentDuration);
					// Audio-only items carry -1 for both video sample numbers.
					indexItem.setStartVideoSample(-1);
					indexItem.setLastVideoSample(-1);
					cupertinoIndex.addIndexItem(indexItem);
	                
					startTC += segmentDuration;
                } while(startTC < endTC);


                IHTTPStreamerSession httpSession = cupertinoIndex.getHttpStreamerSession();
                // The file length and duration in seconds are stored in the session under the
                // stream name, and only when a session exists.
                if(httpSession != null)
                {
	                HTTPStreamerFileInfo finfo = new HTTPStreamerFileInfo(cupertinoIndex.getStreamName(), this.length, this.duration/1000.0);
	                httpSession.putFileInfo(cupertinoIndex.getStreamName(), finfo);
                }
            }
            catch (Exception e)
            {
            	WMSLoggerFactory.getLogger(MediaReaderMP3Cupertino.class).error(com.lanteza.util.JSON.substring("", -28 - -1), e);
            }
        }
    }


    /**
     * Builds the packetizer on first use from the current field values and reuses it for every
     * later chunk. Changes made to those fields afterwards do not reach it.
     */
    private final CupertinoPacketizerVOD getVodPacketizer()
	{
		if(vodPacketizer == null)
		{
			vodPacketizer = new CupertinoPacketizerVOD();
			vodPacketizer.setAudioGroupCount(audioGroupCount);
			vodPacketizer.setEnableDataEvents(enableDataEvents);
			vodPacketizer.setOnChunkStartResetCounter(onChunkStartResetCounter);
			vodPacketizer.setPacketizeAllStreamsAsTS(packetizeAllStreamsAsTS);
			vodPacketizer.setAddTSOffset(addTSOffset);
			vodPacketizer.setVideoPID(videoPID);
			vodPacketizer.setAudioPID(audioPID);
			vodPacketizer.setDataPID(dataPID);
			vodPacketizer.setECMPID(ecmPID);
			vodPacketizer.setAlwaysSendZeroPacketLen(alwaysSendZeroPacketLen);
			vodPacketizer.init();
		}
		return vodPacketizer;
	}

    /**
     * Fills one chunk with the MP3 frames of one index item. Any exception is logged and
     * swallowed, and the packetizer is then not called.
     */
    @Override
    public void fillChunk(HTTPStreamerApplicationContextCupertinoStreamer appContext, IHTTPStreamerCupertinoIndex cupertinoIndex, IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk cupertinoChunk, CupertinoStreamingRendition rendition, long offset, ID3Frames id3frame, ID3Frames id3timedframe, ICupertinoEncryptor encryptor, boolean startOfAudioChunk)
    {
        synchronized(lock)
        {
            try
            {
            	CupertinoPacketizerVOD packetizer = getVodPacketizer();
                
                long segStartTC = indexItem.getStartTimecode();
                long segEndTC = indexItem.getStopTimecode();
                
                cupertinoChunk.setStartTimecode(segStartTC);
                cupertinoChunk.setDuration((segEndTC-segStartTC));
                cupertinoChunk.setStreamMode(packetizeAllStreamsAsTS ? 1 : 2);
                
                long sampleTC = this.sample2TC(this.currentSample);
                long timecode = this.sample290(this.currentSample);

            	// The reader seeks only if its position is before the segment or at least half an
            	// item duration past its start. With segStartTC 20000 and 10000 items, it reads on
            	// for sampleTC 20000–24999 and seeks otherwise. If the seek returns null, reading
            	// starts from the current position.
            	if(sampleTC < segStartTC || sampleTC >= (segStartTC+maxIndexItemDuration/2))
            	{
            		PlaylistSeekResult seekResult = this.seek(segStartTC, 3);
            		if(seekResult != null)
            		{
            			this.setStreamPosition(seekResult.getStreamPos());
                        sampleTC = this.sample2TC(this.currentSample);
                        timecode = this.sample290(this.currentSample);
            		}
            	}

            	List<CupertinoPacketHolder> audioList = new ArrayList<CupertinoPacketHolder>();
                
                // Each packet is stamped with the timecode of its first sample, because the
                // timecodes move forward only after the frame is copied.
                while ((h=bitstream.readFrame()) != null)
                {
                	AMFPacket audioPacket = null;
                	
                	if(bitstream.framesize > 0)
                    {
                    	// The packet data holds one header byte, then the frame's sync header,
                    	// then the frame bytes, so the size adds room ahead of the frame data.
                    	int length = bitstream.framesize + 5;
                    	if(length > 0)
                        {
	                    	if(logAudioLayer)
	                    	{
	                    		int audioObjectType = MP3Utils.layerToObjectType(h.layer());
	                    		String layerMessage = com.lanteza.util.Base64.regionMatches(33 * 35, "") + audioObjectType;
	            				logAudioLayer = false;
	                    	}
	
	                    	audioPacket = new AMFPacket(8, 0, length);
	                    	audioPacket.setAbsTimecode(sampleTC);
	                    	audioList.add(new CupertinoPacketHolder(audioPacket, timecode));
	                    	
	                        byte[] pdata = audioPacket.getData();
	                        h.getSyncHeader(syncHeader);
	                        int p=0;
	                        pdata[p++] = packetHeader[0];
	                        System.arraycopy(syncHeader, 0, pdata, p, syncHeader.length); p+=syncHeader.length;
	                        System.arraycopy(bitstream.frame_bytes, 0, pdata, p, bitstream.framesize); p+=bitstream.framesize;
                        }
                    }
                	else
                	{
                		// invalid frame size: report once and stop reading
                		if(!bitrateErrorSent)
                		{
                			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(com.lanteza.util.Base64.regionMatches(119 + 90, "") + bitstream.framesize + com.lanteza.util.Base64.regionMatches(19 * 37, ""));
                			bitrateErrorSent = true;
                		}
                		break;
                	}
                	
                	bitstream.closeFrame();
                	
                	// Moving on by whole frames keeps currentSample on frame boundaries for the
                	// next sample2TC and sample290 lookups.
                	currentSample += samplesPerFrame;
                	
	                sampleTC = this.sample2TC(this.currentSample);
	                timecode = this.sample290(this.currentSample);
	
					// Reading stops once the next frame would start at or after the segment end. A
					// chunk therefore holds only frames that begin inside its span, and the next
					// chunk can usually go on without seeking.
					if(sampleTC >= segEndTC)
						break;
                }
                
                // The collected packets are passed to the packetizer even if the list is empty,
                // for example at end of file.
                packetizer.fillChunk(appContext, cupertinoIndex, indexItem, rendition, cupertinoChunk, audioList, -1, 2, id3frame, id3timedframe, encryptor, startOfAudioChunk);
            }
            catch (Exception e)
            {
            	WMSLoggerFactory.getLogger(MediaReaderMP3Cupertino.class).error(com.lanteza.util.Base64.regionMatches(21 * 39, ""), e);
            }
        }
    }

	public boolean isOnChunkStartResetCounter()
	{
		return onChunkStartResetCounter;
	}

	/**
	 * A new value takes effect only if the packetizer has not been built yet. A later first
	 * loadProperties call can also replace it with the context's value.
	 */
	public void setOnChunkStartResetCounter(boolean onChunkStartResetCounter)
	{
		this.onChunkStartResetCounter = onChunkStartResetCounter;
	}

}
