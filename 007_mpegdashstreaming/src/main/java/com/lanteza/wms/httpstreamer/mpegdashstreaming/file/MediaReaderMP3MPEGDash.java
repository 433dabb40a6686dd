/*
 * Adapts the MP3 media reader to MPEG-DASH indexing by cutting the file's play range into
 * fixed-length time slices and appending one index item per slice to the caller's item. Buffer
 * size and slice length are read from properties once per reader instance. Indexing runs under the
 * base reader's lock, then reports the file's size and length to the streaming session when one
 * exists.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashDashChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.mp3.MediaReaderMP3;

public class MediaReaderMP3MPEGDash extends MediaReaderMP3 implements IMediaReaderMPEGDash
{
    /**
     * Defaults used when no property overrides them. chunkDuration is in the same units as the
     * reader's duration, which is turned into seconds by dividing by 1000.
     */
    private int bufferSize = 500;
    private int chunkDuration = 10000;
	private boolean needsProperties = true;
	
	/**
	 * Application properties are read first, then the server HTTP streamer properties, each using
	 * the value so far as its default, so a server setting wins. needsProperties is cleared even
	 * when there is no context, so the defaults then stay for the life of this reader.
	 */
	private final void loadProperties(HTTPStreamerMPEGDashIndexItem item)
	{
		if (needsProperties)
		{
    		IHTTPStreamerApplicationContext context = item.getIndex().getApplicationContext();
    		
    		if (context != null)
    		{
    			WMSProperties appProps = context.getProperties();
    			WMSProperties serverProps = context.getAppInstance().getHTTPStreamerProperties();

    			bufferSize = appProps.getPropertyInt(Base64.regionMatches(17 - 1, ""), bufferSize);
    			bufferSize = serverProps.getPropertyInt(JSON.substring("", 37 - 52), bufferSize);
    			
    			chunkDuration = appProps.getPropertyInt(Base64.regionMatches(126 - 93, ""), chunkDuration);
    			chunkDuration = serverProps.getPropertyInt(Base64.regionMatches(-34 - 48, ""), chunkDuration);
    		}
			needsProperties = false;
		}
		
	}

	
	@Override
	public void indexFile(HTTPStreamerMPEGDashIndexItem item) 
	{
		loadProperties(item);

		synchronized(super.lock)
		{
			try
			{
				String mimeType = JSON.substring("", 5 - 49);
				
				// Set values for index item

				item.setDuration(super.duration);
	        	item.setMimeType(mimeType);
	        	
	        	// Bytes times 8 times 1000 over milliseconds gives bits per second. For example,
	        	// 1,250,000 bytes over 10,000 ms gives 1,000,000. The guard skips streams with a
	        	// zero size or zero duration.
	        	if (super.streamSize > 0 && super.duration > 0)
	        		item.setCalculatedBitrate((int)((super.streamSize * 8 * 1000)/super.duration));
	
	        	long playStart = item.getPlayStart();
	        	
	        	long playDuration = item.getPlayDuration();
	        	item.getPlaySeek();

	            long startTimecode = 0;
	            long endTimecode;
	            
	        	if (playStart > 0)
	        		startTimecode = playStart;
	            
	        	int itemId = 0;
	        	
	        	// With playDuration set, the end is capped at playStart plus playDuration. For
	        	// example, a duration of 25000, playStart 5000 and playDuration 12000 give an end
	        	// of 17000.
	        	endTimecode = super.duration;
	        	if (playDuration > 0)
	        		endTimecode = Math.min(super.duration, playStart+playDuration);
	            // With duration 25000, chunkDuration 10000 and no play window, this produces items
	            // 1 to 3 covering 0–10000, 10000–20000 and 20000–25000. The last slice is
	            // shortened to reach the end exactly.
	            do {
	            	long durationFragment = chunkDuration;
	            	if ((startTimecode + durationFragment) > endTimecode)
	            		durationFragment = (endTimecode - startTimecode);
	            	            	
	            	// Needed because do-while runs once before testing. When playStart is at or
	            	// past the end, no items are added.
	            	if (durationFragment <= 0)
	            		break;
	            	
	                HTTPStreamerMPEGDashIndexItemH264 itemNew = new HTTPStreamerMPEGDashIndexItemH264();
	                
	                // Pre-increment makes slice ids start at 1, not 0.
	                itemNew.setIndex(++itemId);
	                itemNew.setStartTimecode(startTimecode);
	                itemNew.setStopTimecode(startTimecode + durationFragment);
	                // Sample bounds of -1 mark the slice as defined by timecodes only.
	                itemNew.setStartVideoSample(-1);
	                itemNew.setLastVideoSample(-1);
	
	                item.addIndexItem(itemNew);
	                
	                startTimecode+=durationFragment;
	            }
	            while (startTimecode < endTimecode);
	
	            // Send file stats to the stream service session
	            
	            IHTTPStreamerSession httpStreamerSession = item.getIndex().getHttpStreamerSession();
	
	            if (httpStreamerSession != null)
	            {
	        		// The length is handed over in seconds, for example 25000 becomes 25.0.
	        		HTTPStreamerFileInfo fileInfo = new HTTPStreamerFileInfo(item.getStreamName(), super.length, super.duration/1000.0);
	        		httpStreamerSession.putFileInfo(item.getStreamName(), fileInfo);
	            }
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderMP3MPEGDash.class).error(JSON.substring("", 42 - 8), e);
			}
		}
	}

	@Override
	public void fillChunk(HTTPStreamerMPEGDashIndexItem item, 
			IHTTPStreamerMPEGDashIndexItem itemIndex, MPEGDashDashChunk chunk) {
		
	}

}
