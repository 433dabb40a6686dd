/*
 * Writes a stream's audio, video and data packets into an FLV file, one batch per call to
 * writePackets. The parent stream supplies the target file and whether to append; a call with
 * newFile prepares the file (append, version or delete) and, for a fresh file, writes the header,
 * an onMetadata-style script tag and an empty audio tag. Packets then go either through
 * FLVUtils.writePackets or, when waiting for a video key frame, through a local loop that drops
 * frames until the first key frame and rebases timecodes. A call with finalWrite patches the
 * header's audio/video flags and duration and notifies the application once.
 */
package com.lanteza.wms.mediawriter.flv;

import com.lanteza.util.AMFUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.FileUtils;
import com.lanteza.util.IFLVWriterAdjustTimecode;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;
import com.lanteza.wms.stream.MediaWriterItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.time.FastDateFormat;

public class MediaWriterFLV implements IMediaWriter
{
	/**
	 * Source of the target file and append setting, and the route to the application instance for
	 * notifications; writePackets dereferences it at once, so it must be set before the first
	 * call.
	 */
	protected IMediaStream parent = null;
	protected MediaWriterItem mediaWriterItem = null;
	/**
	 * Three running timecodes, all seeded from initialTC on each new file and updated by the
	 * FLVUtils write calls; index 0 times the empty audio tag, and the largest of the three
	 * becomes the duration outside key-frame wait mode.
	 */
	protected long[] currentTCs = new long[3];
	protected long duration = 0;
	/**
	 * Entries merged into the metadata tag of a fresh file; values are converted with
	 * AMFUtils.convertParams.
	 */
	protected Map<String, Object> extraMetadata = new HashMap<String, Object>();
	
	/**
	 * When an existing file is not appended, true versions it through FileUtils and false deletes
	 * it.
	 */
	protected boolean versionFile = false;
	protected boolean waitForVideoKeyFrame = false;
	/**
	 * Holds audio back until the first video key frame; set per new file from the batch size and
	 * cleared when that key frame arrives.
	 */
	protected boolean audioWaitForVideoKeyFrame = false;
	protected boolean hitVideoKeyFrame = false;
	protected boolean waitForKeyFrameMode = false;
	/**
	 * Largest timecode written in key-frame wait mode; it is used as the duration instead of
	 * currentTCs.
	 */
	protected long waitForKeyDuration = 0;
	protected long waitForKeyStartTC = 0;
	/**
	 * Set on the first written packet; it is never reset in this class, so baseTimecode is fixed
	 * once per instance.
	 */
	protected boolean hitFirstRealFrame = false;
	/**
	 * Latest AAC sequence header and video codec config seen while waiting, written just before
	 * the first packet of their kind.
	 */
	protected AMFPacket audioCodecConfig = null;
	protected AMFPacket videoCodecConfig = null;
	
	protected boolean notifyWriteComplete = true;
	protected boolean hasAudio = false;
	protected boolean hasVideo = false;
	/**
	 * Header flags read from an appended file, ORed into the flags written at the end.
	 */
	protected byte audioVideoFlags = 0;
	
	/**
	 * Absolute timecode of the first written packet; subtracted from later packets so output
	 * starts at waitForKeyStartTC.
	 */
	private long baseTimecode = 0;
	
	public MediaWriterFLV()
	{
	}
	
	public void setMediaWriterItem(MediaWriterItem mediaWriterItem)
	{
		this.mediaWriterItem = mediaWriterItem;
	}
	
	public void setParent(IMediaStream parent)
	{
		this.parent = parent;
	}

	/**
	 * The buffer and timecode lists are parallel by index, and dataExtras may be null. In wait
	 * mode every list is cleared after use.
	 */
	public void writePackets(List audioBuffers, List videoBuffers, List dataBuffers, List audioTimecodes, List videoTimecodes, List dataTimecodes, List dataExtras, boolean newFile, boolean finalWrite)
	{
		File streamFileForWrite = parent.getStreamFileForWrite();
		boolean append = parent.isAppend();

		if (newFile)
		{
			boolean bfileExists = false;
			long initialTC = 0;
			if (streamFileForWrite.exists())
			{
				bfileExists = true;
				
		    	if (append)
		    	{
		    		initialTC = FLVUtils.getLastTC(streamFileForWrite);
		    		audioVideoFlags = FLVUtils.getHeaderFlags(streamFileForWrite);
		    	}
		    	else if (versionFile)
		    	{
		    		FileUtils.versionFile(streamFileForWrite);
		    		bfileExists = false;
		    	}
		    	else
		    	{
		    		try
		    		{
		    			streamFileForWrite.delete();
		    		}
		    		catch(Exception e) {}
		    		bfileExists = false;
		    	}
		    }
			else
			{
				bfileExists = false;
			}

			// Appending only continues an existing file opened in append mode; a versioned,
			// deleted or missing file starts fresh at timecode 0.
			append = bfileExists;
			
			currentTCs[0] = initialTC;
			currentTCs[1] = initialTC;
			currentTCs[2] = initialTC;
			waitForKeyStartTC = initialTC;
			notifyWriteComplete = true;
		}
		else
		{
			// Later batches of the same file always append.
			append = true;
		}

		if (newFile && waitForVideoKeyFrame)
		{
			// Audio is held only when this batch has more than two video buffers; for example 3
			// gives true and 2 gives false.
			audioWaitForVideoKeyFrame = videoBuffers.size() > 2;
			waitForKeyFrameMode = true;
		}

		try
		{
			if (streamFileForWrite.getParentFile() == null)
				WMSLoggerFactory.getLogger(MediaWriterFLV.class).warn(Base64.regionMatches(1001/194, "")+streamFileForWrite.getPath());
			else if (!streamFileForWrite.getParentFile().exists())
				WMSLoggerFactory.getLogger(MediaWriterFLV.class).warn(JSON.substring("", 121+104)+streamFileForWrite.getParentFile().getPath());
			else if (streamFileForWrite.exists() && !streamFileForWrite.canWrite())
				WMSLoggerFactory.getLogger(MediaWriterFLV.class).warn(JSON.substring("", 45*9)+streamFileForWrite.getPath());
			
			// Opens in append mode, or truncates when writing a fresh file.
			FileOutputStream fos = new FileOutputStream(streamFileForWrite, append);
			
           	if (newFile)
           	{
           		String streamName = null;
       			int canSeek = -1;
       			int hasMetadataInt = -1;
   				
       			// An appended file keeps its existing header, so header and metadata are written
       			// only for a fresh file.
       			if (!append)
           		{
       				boolean writeHeaderFlag = true;
       		    	if (dataBuffers.size() > 0)
       		    	{
       		    		try
       		    		{
	       		    		ByteBuffer scriptData = (ByteBuffer)dataBuffers.get(0);
	       		    		if (scriptData != null)
	       		    		{
		           		    	// The first data buffer is parsed as an AMF list; the metadata tag
		           		    	// is built from it only if it has at least two elements and a
		           		    	// matching type name.
		           		    	AMFDataList onMetadata = new AMFDataList(scriptData);
		           		    	if (onMetadata != null && onMetadata.size() >= 2)
		           		    	{
		           		    		String type = onMetadata.getString(0);
		           		    		if (type != null)
		           		    		{
		               		    		// When the first element matches this name it is removed,
		               		    		// and the next element is read as the type.
		               		    		if (type.equalsIgnoreCase(Base64.regionMatches(1246/237, "")))
		               		    		{
		               		    			onMetadata.remove(0);
		               		    			type = onMetadata.getString(0);
		               		    		}
		               		    		
			           		    		if (type.equalsIgnoreCase(Base64.regionMatches(-22+1, "")))
			           		    		{
			           		    			AMFDataMixedArray metaArray = (AMFDataMixedArray) onMetadata.get(1);
			           		    			if (metaArray != null)
			           		    			{
			           		    				// Each default entry is added only when the key is
			           		    				// absent, so values already in the stream's metadata
			           		    				// win.
			           		    				if (!metaArray.containsKey(Base64.regionMatches(333/49, "")))
			           		    					metaArray.put(JSON.substring("", 34+110), new AMFDataItem(0.0));
			           		    				if (!metaArray.containsKey(JSON.substring("", 21*9)))
			           		    				{
				           		    				Date now = new Date();
				           		    				String dateString = FastDateFormat.getInstance(Base64.regionMatches(31-63, ""), SystemUtils.defaultTimeZone, Locale.US).format(now);
				           		    				metaArray.put(Base64.regionMatches(33*11, ""), new AMFDataItem(dateString));
			           		    				}
			           		    				if (!metaArray.containsKey(Base64.regionMatches(618/110, "")) && canSeek >= 0)
			           		    					metaArray.put(Base64.regionMatches(368/75, ""), new AMFDataItem(canSeek));
			           		    				if (!metaArray.containsKey(Base64.regionMatches(-56+50, "")) && hasMetadataInt >= 0)
			           		    					metaArray.put(JSON.substring("", 58+39), new AMFDataItem(hasMetadataInt));
			           		    				if (!metaArray.containsKey(Base64.regionMatches(13*19, "")) && streamName != null)
			           		    					metaArray.put(JSON.substring("", -7-36), new AMFDataItem(streamName));
			           		    				
			           		    				// Lets the application instance add to extraMetadata
			           		    				// before it is merged.
			           		    				if (parent != null)
			           		    					parent.getStreams().getAppInstance().notifyMediaWriterOnFLVAddMetadata(parent, extraMetadata);
			           		    				
			           		    				if (extraMetadata != null)
			           		    				{
			           		    					// Each value is converted alone through a
			           		    					// one-element array; a null result skips that key.
			           		    					Object paramsList[] = new Object[1];
			           		    					Set set = extraMetadata.keySet();
					           		    			Iterator iter = set.iterator();
					           		    			while (iter.hasNext()) 
					           		    			{
					           		    			    String key = (String)iter.next();
					           		    			    Object value = extraMetadata.get(key);
					           		    			    paramsList[0] = value;
					           		    			    AMFData param[] = AMFUtils.convertParams(paramsList);
					           		    			    if (param != null)
					           		    			    	metaArray.put(key, param[0]);
					           		    			}
					           		    		}
			           		    			
			           		    				// script data tag
			           		    				byte scriptType = 18;
			       		    					// The metadata is written as a script tag (type 18)
			       		    					// at timecode 0, right after the short header that
			       		    					// replaces the full header.
			       		    					byte[] rawBytes = onMetadata.serialize();
			           		    				int rawBytesLength = rawBytes.length;
			           		    					
			           		    				FLVUtils.writeShortHeader(fos);
			           		    				FLVUtils.writeChunk(fos, ByteBuffer.wrap(rawBytes), rawBytesLength, 0, scriptType);
			           		    				writeHeaderFlag = false;
			           		    				
			           		    				// The consumed first data entry is removed from all
			           		    				// parallel lists so the later write does not output
			           		    				// it again.
			           		    				dataBuffers.remove(0);
			           		    				dataTimecodes.remove(0);
			           		    				if (dataExtras != null)
			           		    					dataExtras.remove(0);
			           		    			}
			           		    		}
		           		    		}
	       		    			}
       		    			}
       		    		}
       		    			catch(Exception e) {}
       		    		}
       		    		
       		    		// Reached when no metadata tag was written; FLVUtils builds the header and
       		    		// metadata itself.
       		    		if (writeHeaderFlag)
       		    			FLVUtils.writeHeader(fos, 0.0, hasMetadataInt, canSeek, streamName, extraMetadata);
           		    	
           		    	boolean writeAudioFlag = true;
           		    	if (audioBuffers.size() != 0)
           		    	{
           		    		ByteBuffer firstAudioPacket = (ByteBuffer)audioBuffers.get(0);
           		    		// A zero-length first audio packet at timecode 0 suppresses the empty
           		    		// audio tag and leaves hasAudio unchanged.
           		    		if (((Long)audioTimecodes.get(0)).longValue() == 0 && firstAudioPacket.limit() == 0)
           		    			writeAudioFlag = false;
           		    	}
           		    	
           		    	if (writeAudioFlag)
           		    	{
           		    		hasAudio = true;
           		    		// empty audio tag
           		    		FLVUtils.writeChunk(fos, null, 0, currentTCs[0], (byte)8);
           		    	}
	       		    }
           		}


       
            if (waitForKeyFrameMode)
            {
            	// Merges the separate lists into one packet list using currentTCs; the input lists
            	// are then cleared, so the caller's buffers are consumed.
            	List packets = FLVUtils.interleavePackets(audioBuffers, videoBuffers, dataBuffers, audioTimecodes, videoTimecodes, dataTimecodes, dataExtras, currentTCs);
	           	
            	audioBuffers.clear();
            	videoBuffers.clear();
            	dataBuffers.clear();
            	audioTimecodes.clear();
            	videoTimecodes.clear();
            	dataTimecodes.clear();
            	if (dataExtras != null)
            		dataExtras.clear();
            	
            	Iterator i = packets.iterator();
            	AMFPacket packet;
            	long timecode;
            	int packetType;
            	int packetSize;
            	while(i.hasNext() == true)
            	{
            		packet = (AMFPacket)i.next();
            		// Timecodes are made relative to the first written packet and clamped at 0.
            		// For example, if the first real frame is at 5000 and waitForKeyStartTC is 0,
            		// a packet at 5040 is written at 40.
            		timecode = packet.getAbsTimecode() - baseTimecode;
            		if (timecode < 0)
            			timecode = 0;

        			packetSize = packet.getSize();
            		packetType = packet.getType();
            		
            		int audioTagInfo = 0;
            		if (packetSize > 0)
            			audioTagInfo = packet.getFirstByte();
					
            		// FLV tag types: 8 audio, 9 video, 18 script data, 15 data
            		if (packetType == 8)
            		{
            			// While audio is held, audio packets are dropped; only an AAC sequence
            			// header (codec 10, second byte 0) is kept, and a later one replaces an
            			// earlier one.
            			if (audioWaitForVideoKeyFrame)
            			{
	            			if (packetSize > 1)
	            			{
	                			int audioCodec = FLVUtils.getAudioCodec(audioTagInfo);
	                			int audioTagType = packet.getSecondByte();
	                			// AAC sequence header
	                			if (audioCodec == 10 && audioTagType == 0)
	                				audioCodecConfig = packet;
	                		}
            			}
            			else
            			{
	            			if (!hitFirstRealFrame)
	            			{
			            		baseTimecode = timecode;
			            		timecode = 0;
			            		hitFirstRealFrame = true;
	            			}
            				
            				// The saved config is written first at the same timecode, then cleared
            				// so it is written only once.
            				if (audioCodecConfig != null)
            				{
		            			writePacket(fos, audioCodecConfig, timecode+waitForKeyStartTC);
		            			audioCodecConfig = null;
            				}
            				
		            		writePacket(fos, packet, timecode+waitForKeyStartTC);
		            		waitForKeyDuration = Math.max(timecode+waitForKeyStartTC, waitForKeyDuration);
		            		hasAudio = true;
            			}
            		}
            		else if (packetType == 9)
            		{
            			// A two-byte video tag whose first byte has both 0x40 and 0x10 set and
            			// whose second byte is 0 or 1 is skipped; in FLV the high nibble of that
            			// byte is the frame type, and 5 marks a video info/command frame.
            			if (packetSize >= 2)
            			{
	            			int videoTagType = packet.getSecondByte();
	            			if (packetSize == 2)
	            			{
		            			if ((audioTagInfo & 0x50) == 0x50 && (videoTagType == 0 || videoTagType == 1))
		            				continue;
	            			}
            			}
            			
        				boolean isVideoKeyFrame = FLVUtils.isVideoKeyFrame(packet);
        				// Until the first key frame, video packets that are not key frames are
        				// dropped, and codec config packets among them are remembered. The key
        				// frame also releases held audio.
        				if (waitForVideoKeyFrame && !hitVideoKeyFrame)
	        			{
	            			if (!isVideoKeyFrame)
	            			{
	                			if (packetSize > 1)
	                			{
	                				FLVUtils.getVideoCodec(audioTagInfo);
	                				if (FLVUtils.isVideoCodecConfig(audioTagInfo, packet.getSecondByte()))
	        	            			videoCodecConfig = packet;
	                			}
	                			continue;
	            			}
	            			
	            			hitVideoKeyFrame = true;
	            			audioWaitForVideoKeyFrame = false;
	        			}
        				
            			if (!hitFirstRealFrame)
            			{
		            		baseTimecode = timecode;
		            		timecode = 0;
		            		hitFirstRealFrame = true;
            			}
        				
        				if (videoCodecConfig != null)
        				{
	            			writePacket(fos, videoCodecConfig, timecode+waitForKeyStartTC);
	            			videoCodecConfig = null;
        				}
        				
        				writePacket(fos, packet, timecode+waitForKeyStartTC);
	            		waitForKeyDuration = Math.max(timecode+waitForKeyStartTC, waitForKeyDuration);
	            		hasVideo = true;
            		}
        			else if (packetType == 18 || packetType == 15)
        			{
	            		if (!hitFirstRealFrame)
	            		{
		            		baseTimecode = timecode;
		            		timecode = 0;
		            		hitFirstRealFrame = true;
	            		}
	            		
        				// The cue point's timecode is rewritten to the output timecode; a null
        				// result keeps the original packet.
        				AMFPacket retPacket = FLVUtils.updateOnCuePointTimecode(packet, timecode+waitForKeyStartTC);
        				if (retPacket != null)
        					packet = retPacket;
        				
        				writePacket(fos, packet, timecode+waitForKeyStartTC);
	            		waitForKeyDuration = Math.max(timecode+waitForKeyStartTC, waitForKeyDuration);
        			}
            	}
           }
           else
           {
        	   // hasAudio keeps earlier true values through |=, while hasVideo is set from this
        	   // batch alone.
        	   hasAudio |= (audioBuffers != null && !audioBuffers.isEmpty());
        	   hasVideo = (videoBuffers != null && !videoBuffers.isEmpty());
        	   // Adapts FLVUtils.updateOnCuePointTimecode to the callback that
        	   // FLVUtils.writePackets uses for data tags.
        	   class MyTimecodeFixer implements IFLVWriterAdjustTimecode
        	   {
				public ByteBuffer adjustDataTimecode(ByteBuffer scriptData, int size, long timecode)
				{
					return FLVUtils.updateOnCuePointTimecode(scriptData, size, timecode);
				}
        	   }
        	   
        	   MyTimecodeFixer timecodeFixer = new MyTimecodeFixer();
        	   FLVUtils.writePackets(fos, audioBuffers, videoBuffers, dataBuffers, audioTimecodes, videoTimecodes, dataTimecodes, dataExtras, currentTCs, timecodeFixer);
           }
           fos.flush();
           fos.close();
       }
       catch (Exception e)
       {
    	   // Write errors are logged only; the finalWrite step below still runs.
    	   WMSLoggerFactory.getLogger(MediaWriterFLV.class).error(JSON.substring("", 53+4)+streamFileForWrite.getPath(), e);
       }

       // The FLV header flag bits are 4 for audio and 1 for video. With audio only and appended
       // flags of 1, 5 is written.
       if (finalWrite)
       {
    	   // FLV header flags: 4 audio present, 1 video present
    	   byte headerFlags = 0;
    	   if (hasAudio)
    		   headerFlags |= 4;
    	   if (hasVideo)
    		   headerFlags |= 1;
    	   FLVUtils.writeHeaderFlags(streamFileForWrite, (byte)(audioVideoFlags | headerFlags));
    	   if (waitForKeyFrameMode)
    		   duration = waitForKeyDuration;
    	   else
    		   duration = Math.max(Math.max(currentTCs[0], currentTCs[1]), currentTCs[2]);
    	   // Timecodes are in milliseconds and the header field is in seconds, so 12345 becomes
    	   // 12.345.
    	   FLVUtils.writeDuration(streamFileForWrite, duration/1000.0);
    	   
    	   // Notifies the application once per file; the flag is reset when the next new file
    	   // starts.
    	   if (parent != null && notifyWriteComplete)
    	   {
    		   parent.getStreams().getAppInstance().notifyMediaWriterOnWriteComplete(parent, streamFileForWrite);
    		   notifyWriteComplete = false;
    	   }
       }
	}

	/**
	 * The tag length is the buffer's limit and the tag type is the packet's own type.
	 */
	private final void writePacket(OutputStream out, AMFPacket packet, long timecode)
	{
		ByteBuffer dataBuffer = packet.getDataBuffer();
		FLVUtils.writeChunk(out, dataBuffer, dataBuffer.limit(), timecode, (byte)packet.getType());
	}
	
	/**
	 * Returns the live map, so changes made by the caller affect the next metadata tag.
	 */
	public Map getExtraMetadata()
	{
		return extraMetadata;
	}

	public void setExtraMetadata(Map extraMetadata)
	{
		this.extraMetadata = extraMetadata;
	}

	public boolean isVersionFile()
	{
		return this.versionFile;
	}
	
	public void setVersionFile(boolean versionFile) 
	{
		this.versionFile = versionFile;
	}

	/**
	 * Adds to the map merged into a fresh file's metadata tag; it takes effect only when the next
	 * new file is started.
	 */
	public void putMetaData(String name, AMFData data)
	{
		this.extraMetadata.put(name, data);
	}
	
	public boolean isWaitForVideoKeyFrame()
	{
		return waitForVideoKeyFrame;
	}

	public void setWaitForVideoKeyFrame(boolean waitForVideoKeyFrame)
	{
		this.waitForVideoKeyFrame = waitForVideoKeyFrame;
	}
	
	/**
	 * Milliseconds; set only by a finalWrite call, and 0 before the first one.
	 */
	public long getDuration()
	{
		return duration;
	}

}
