/*
 * Builds the per-session index for a San Jose HTTP stream. It holds one index item per rendition
 * and answers requests for stream names, bitrates, bootstrap (abst) boxes, the playlist text and
 * media chunks. init attaches a disconnected media stream, then either fills the index from a
 * parsed media list, with one item per qualifying rendition keyed by bitrate text, or adds a
 * single item for the requested file. The items map and the order list are shared state guarded by
 * the items monitor; most readers take a snapshot through getOrderedItems and then call into items
 * outside the lock. getPlaylistStr calls getABSTData for each item and, for transcoder sessions,
 * adds entries built from the transcoder destinations.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseRandomAccessBuffer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseUtilities;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;
import com.lanteza.wms.util.MediaListUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

/**
 * Keeps two views of the renditions: a lookup by bitrate text, and the insertion order used for
 * listing; indexes with a single item are answered from the order list alone.
 */
public class HTTPStreamerSanJoseIndex extends HTTPStreamerSanJoseIndexBase
{
	/**
	 * Maps bitrate text to its item, for example "800000" for a rendition of 800000 bits per
	 * second; only indexPlaylist fills it, so a single-file index leaves it empty. Its monitor
	 * also guards the order list.
	 */
	protected Map<String, HTTPStreamerSanJoseIndexItem> items = new HashMap<String, HTTPStreamerSanJoseIndexItem>();
	/**
	 * Items in the order they were added; this list, not the map, decides single-item handling
	 * (size 1) and the order of names, bitrates and playlist entries.
	 */
	protected List<HTTPStreamerSanJoseIndexItem> order = new ArrayList<HTTPStreamerSanJoseIndexItem>();
	
	public HTTPStreamerSanJoseIndex()
	{
		
	}
	
	@Override
	public void init(IHTTPStreamerApplicationContext appInstanceContext, IHTTPStreamerSession httpStreamerSession, String clientPath, String streamName, String streamExt, long startTimecode, long duration, long seekOffset, TimedTextRequest timedTextRequest, String vodTranscodeNGRP)
	{
		super.init(appInstanceContext, httpStreamerSession, clientPath, streamName, streamExt, startTimecode, duration, seekOffset, timedTextRequest, vodTranscodeNGRP);
		
		// Creates a MediaStreamDisconnected on the application's stream map, names it from the
		// extension and stream name, and ties it to this session.
		MediaStreamMap streams = appInstance.getStreams();
		stream = new MediaStreamDisconnected();
		stream.init(streams, 0, new WMSProperties());
		stream.setName(streamExt, null, streamName, null, 0.0, -1.0, 1);
		stream.setHTTPStreamerSession(httpStreamerSession);
		
		// A reader content type of 2 sends the name through indexPlaylist, which may add several
		// items; any other type yields exactly one item for the file itself.
		int mediaReaderType = appInstance.getMediaReaderContentType(streamName);
		if (mediaReaderType == 2)
		{
			indexPlaylist();
		}
		else
		{
			// The single item copies the session's play start, duration, seek and transcode group
			// unchanged. It goes into order but not into items, so later lookups depend on the
			// order.size() == 1 branches rather than on bitrate text.
			HTTPStreamerSanJoseIndexItem hsvi = new HTTPStreamerSanJoseIndexItem(this);
			hsvi.setStreamName(streamName+""+streamExt);
			hsvi.setPlayStart(this.getPlayStart());
			hsvi.setPlayDuration(this.getPlayDuration());
			hsvi.setPlaySeek(this.getPlaySeek());
			hsvi.setVODTranscodeNGRP(this.getVODTranscodeNGRP());
			
			synchronized(items)
			{
				order.add(hsvi);
			}
		}
	}

	/**
	 * Returns the names exactly as stored, in order, read from a snapshot so the lock is not held
	 * while each name is read.
	 */
	@Override
	public List<String> getStreamNamesRaw()
	{
		List<String> ret = new ArrayList<String>();
		for(HTTPStreamerSanJoseIndexItem item : getOrderedItems())
		{
			ret.add(item.getStreamName());
		}
		
		return ret;
	}
	
	/**
	 * Like getStreamNamesRaw, but each name passes through adjustStreamName and any null result is
	 * dropped, so this list can be shorter than the item count.
	 */
	@Override
	public List<String> getStreamNames()
	{
		List<String> ret = new ArrayList<String>();
		for(HTTPStreamerSanJoseIndexItem item : getOrderedItems())
		{
			String streamName = item.getStreamName(); 
			streamName = adjustStreamName(streamName);
			if (streamName != null)
			{
				ret.add(streamName);
			}
		}
		
		return ret;
	}
	
	/**
	 * One entry per item in order; init sets no bitrate on the single-file item, so its entry is
	 * whatever that item reports.
	 */
	@Override
	public List<Long> getBitrates()
	{
		List<Long> ret = new ArrayList<Long>();
		for(HTTPStreamerSanJoseIndexItem item : getOrderedItems())
		{
			ret.add(new Long(item.getBitrate()));
		}
		
		return ret;
	}

	/**
	 * Matches only the exact bitrate text, so "800000" finds an item but "800k" does not. Returns
	 * null for an unknown key and for a single-file index, whose item is not in the map.
	 */
	@Override
	public String bitrateStrToStreamName(String bitrateStr)
	{
		String streamName = null;
		HTTPStreamerSanJoseIndexItem item = null;
		
		synchronized (items)
		{
			item = items.get(bitrateStr);
		}

		if (item != null)
		{
			streamName = adjustStreamName(item.getStreamName());
		}
		
		return streamName;
	}
    
    /**
     * Parses the media list and adds one item per rendition that passes the filter. The three
     * failure cases (no list, no first segment, no renditions) set reloadMediaList and log a
     * warning instead of throwing. A parse exception is logged as an error and keeps any items
     * added before it.
     */
    public void indexPlaylist()
    {
		String loggerStreamName = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamExt + "" + streamName;
    	try
    	{
    		MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, httpStreamerSession);
    		if (mediaList == null)
    		{
    			this.reloadMediaList = true;
    			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).warn(JSON.substring("", 45 - 12) + loggerStreamName + Base64.regionMatches(504 / 99, ""));
    		}
    		else
    		{
        		MediaListSegment mediaListSegment = mediaList.getFirstSegment();
        		if (mediaListSegment == null)
        		{
        			this.reloadMediaList = true;
        			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).warn(Base64.regionMatches(29 * 27, "") + loggerStreamName + Base64.regionMatches(-41 - -24, ""));
        		}
        		else
        		{
        			List<MediaListRendition> mediaListRenditions = mediaListSegment.getRenditions();
        			if (mediaListRenditions.size() <= 0)
        			{
            			this.reloadMediaList = true;
        				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).warn(JSON.substring("", 31 * 21) + loggerStreamName + Base64.regionMatches(51 * 37, ""));
        			}
        			else
        			{
        				// Cleared as soon as renditions exist, even if the filter below then skips
        				// every rendition and no item is added.
        				this.reloadMediaList = false;
        				
        				for(MediaListRendition mediaListRendition : mediaListRenditions)
        				{
        					// skip other rendition types and audio-only renditions
        					if (mediaListRendition.getType() != 9 || mediaListRendition.isWowzaAudioOnly())
        						continue;
        						
        					// The rendition's total bitrate becomes both the item's bitrate and
        					// its map key.
        					String mediaItemName = mediaListRendition.getName();
        					long mediaItemBitrate = mediaListRendition.getBitrateTotal();

        	    			HTTPStreamerSanJoseIndexItem hsvi = new HTTPStreamerSanJoseIndexItem(this);
        	    			hsvi.setStreamName(mediaItemName);
        	    			hsvi.setBitrate(mediaItemBitrate);
        	    			hsvi.setResolvePlayAlias(true);
    						// A positive session value beats the rendition's own value: a session
    						// start of 0 with a rendition start of 5000 gives 5000, while a
    						// session start of 2000 gives 2000 for every rendition.
    						hsvi.setPlayStart(getPlayStart()>0?getPlayStart():mediaListRendition.getPlayStart());
    						hsvi.setPlayDuration(getPlayDuration()>0?getPlayDuration():mediaListRendition.getPlayDuration());
    						hsvi.setPlaySeek(getPlaySeek()>0?getPlaySeek():mediaListRendition.getPlaySeek());
    						hsvi.setVODTranscodeNGRP(this.getVODTranscodeNGRP());
        	    			
    						// Renditions with the same total bitrate share one key, so the map
    						// keeps the later item while order keeps both.
    						synchronized(items)
    						{
    	    					items.put(mediaItemBitrate+"", hsvi);
    	    					order.add(hsvi);
    						}
        				}
        			}
        		}
    		}
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(JSON.substring("", 108 + 25) + loggerStreamName + Base64.regionMatches(-47 - -54, ""), e);
    	}
    }
	
	/**
	 * Indexes every item in order; if one item throws, the error is logged with the context and
	 * item name and the loop moves on to the next item.
	 */
	@Override
	public void indexFile(IHTTPStreamerSession httpSession)
	{
        for(HTTPStreamerSanJoseIndexItem item : getOrderedItems())
        {
			String loggerStreamname = appInstance.getContextStr() + "" + item.getStreamName();
        	try
        	{
    			item.indexFile(httpSession);
        	}
        	catch(Exception e)
        	{
        		WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(JSON.substring("", 16 - -26) + loggerStreamname + Base64.regionMatches(25 * 41, ""), e);
        	}
        }
	}

	/**
	 * Copies order under the items lock and returns the copy, so callers can iterate and call into
	 * items without holding the lock or seeing the list change under them.
	 */
	private final List<HTTPStreamerSanJoseIndexItem> getOrderedItems()
	{
		List<HTTPStreamerSanJoseIndexItem> ret = new ArrayList<HTTPStreamerSanJoseIndexItem>();
		
		synchronized(items)
		{
			ret.addAll(order);
		}
		
		return ret;
	}
	
	/**
	 * Closes every item; as in indexFile, a failing item is logged and does not stop the rest.
	 */
	@Override
	public void close()
	{
		// close all files
        for(HTTPStreamerSanJoseIndexItem item : getOrderedItems())
        {
			String loggerStreamname = appInstance.getContextStr() + "" + item.getStreamName();
        	try
        	{
    			item.close();
        	}
        	catch(Exception e)
        	{
        		WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(JSON.substring("", 709 / 128) + loggerStreamname + Base64.regionMatches(45 * 11, ""), e);
        	}
        }
	}

	/**
	 * Opens every item, logging and skipping any item that throws so the remaining items are still
	 * opened.
	 */
	@Override
	public void open()
	{
		// open all files
        for(HTTPStreamerSanJoseIndexItem item : getOrderedItems())
        {
			String loggerStreamname = appInstance.getContextStr() + "" + item.getStreamName();
        	try
        	{
    			item.open();
        	}
        	catch(Exception e)
        	{
        		WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(JSON.substring("", 56 - 43) + loggerStreamname + JSON.substring("", 16 + 93), e);
        	}
        }
	}
	
	/**
	 * With one item, that item is used whatever bitrateStr says, even null. With several,
	 * bitrateStr must match a map key. With no items, or no match, the result is null.
	 */
	@Override
	public byte[] getABSTData(String bitrateStr)
	{
		init();
		byte[] ret = null;
		
		HTTPStreamerSanJoseIndexItem item = null;
		
		synchronized (items)
		{
			if (order.size() == 1)
			{
				item = order.get(0);
			}
			else if (bitrateStr != null && order.size() > 1)
			{
				item = items.get(bitrateStr);
			}
		}

		if(item != null)
		{
			ret = getABSTData(item);
		}
		
		return ret;
	}

	/**
	 * Builds one abst box for the item, containing one asrt and one afrt box made from its index
	 * entries. Returns null when item is null, when it has no index entries, or when writing
	 * throws; the exception is logged.
	 */
	public byte[] getABSTData(HTTPStreamerSanJoseIndexItem item)
	{
		init();
		byte[] ret = null;

		if (item != null)
		{
			SanJoseRandomAccessBuffer raf = null;
			try
			{
				int numItems = item.getIndexCount();
				if (numItems > 0)
				{
					int abstSize = 0;
					int segmentRunEntryCount = 1;

				    String abstId = "";
				    String abstQualityEntry = "";
				    String abstDrmData = "";
				    String abstMetaData = "";
				    String asrtQualityModifier = "";
				    String afrtQualityModifier = ""; 
				    
					// Each index entry becomes one fragment run entry, so the fragment count
					// equals numItems.
					int numAbstEntries = numItems;
					// CurrentMediaTime is the stop timecode of the last entry: with entries ending
					// at 4000, 8000 and 10500 it is 10500, counted in the timescale of 1000
					// written below.
					long abstLastEntryTimestamp = (long)item.getIndexItem(numItems-1).getStopTimecode();
		
		            // ABST body
		            //   Version
		            //   AbstFlags
		            //   BootstrapinfoVersion
		            //   ProfileFlags, LiveFlag, UpdateFlag
		            //   Timescale
		            //   CurrentMediaTime
		            //   SmpteTimeCodeOffset
		            //   MovieIdentifier (String)
		          	//   ServerEntryCount (1 byte)
		          	//   ServerEntryTable
		          	//   QualityEntryCount (1 byte)
		          	//   QualityEntryTable
		          	//   DrmData (String)
		          	//   MetaData (String)
		          	//   SegmentRunTableCount (1 byte)
		          	//   SegmentRunTableEntries
		          	//   FragmentRunTableCount (1 byte)
		          	//   FragmentRunTableEntries
		          	
		          	// Segment Run Table Box     
		       		//   Type ("asrt")
		          	//   Version
		          	//   Flags
		          	//   QualityEntryCount (1 byte)
		          	//   QualitySegmentUrlModifiers (String)
		          	//   SegmentRunEntryCount (4 bytes)
		          	//   SegmentRunEntries[]
		          	
		          	// Segment Run Entry
		          	//   First Segment
		          	//   Fragments Per Segment
		          	
		          	// Fragment Run Table Box     
		       		//   Type ("afrt")
		          	//   Version
		          	//   Flags
		          	//   Timescale
		          	//   QualityEntryCount (1 byte)
		          	//   QualitySegmentUrlModifiers (String)
		          	//   FragmentRunEntryCount (4 bytes)
		          	//   FragmentRunEntries[]
		          	
		          	// Fragment Run Entry
		          	//   First Fragment
		          	//   First Fragment TimeStamp
		          	//   Fragment Duration

					// calculate roughly the ABST size
					abstSize += 8;
					// These sizes follow the fields written below, in the same order: box header,
					// version and flags, bootstrap version, profile byte, timescale, current time
					// and SMPTE offset, then strings, counts and the inner box headers.
					abstSize += 4;
					abstSize += 4;
					abstSize += 1;
					abstSize += 4;
					abstSize += 8;
					abstSize += 8;
					abstSize += SanJoseUtilities.getABSTStringLength(abstId);
					abstSize += 1;
					abstSize += 1;
					abstSize += 1;
					abstSize += SanJoseUtilities.getABSTStringLength(abstQualityEntry) +
								SanJoseUtilities.getABSTStringLength(abstDrmData) +
								SanJoseUtilities.getABSTStringLength(abstMetaData);
					abstSize += 1;
					abstSize += 8;
					abstSize += 4;
					abstSize += 1;
					abstSize += SanJoseUtilities.getABSTStringLength(asrtQualityModifier);
					abstSize += 4;
					// Each segment run entry is two 4-byte values, so the one entry here adds 8
					// bytes.
					abstSize += (segmentRunEntryCount << 3);
					abstSize += 1;
					abstSize += 8;
					abstSize += 4;
					abstSize += 4;
					abstSize += 1;
					abstSize += SanJoseUtilities.getABSTStringLength(afrtQualityModifier);
					abstSize += 4;
					
					// Fragment run entries add 16 bytes each (4-byte id, 8-byte timestamp, 4-byte
					// duration), so 10 entries add 160 bytes to the estimate.
					SanJoseRandomAccessBuffer rb = new SanJoseRandomAccessBuffer(abstSize + (numAbstEntries << 4));
					raf = rb;
					byte[] b4 = new byte[4];
					byte[] b8 = new byte[8];
		
					// The four bytes written at abstBoxOffset are a size placeholder;
					// writeAtomSize(abstBoxOffset) patches it after every field, including both
					// inner boxes, has been written.
					long abstBoxOffset = rb.getFilePointer();
					raf.write(b4);
					
					int abstProfile = 0;
					boolean isLive = false;
					boolean isUpdate = false;

					// write ABST body
					raf.write(JSON.substring("", 981 / 216).getBytes());
		            // Fields shorter than the scratch arrays are written by filling and writing
		            // only the leading slice, for example one byte for the version and three for
		            // the flags.
		            BufferUtils.longToByteArray(1,b4,0,1);
					raf.write(b4,0,1);	// Version
					BufferUtils.longToByteArray(0,b4,0,3);
					raf.write(b4,0,3);	// AbstFlags
					BufferUtils.intToByteArray(1,b4,0,4);
					raf.write(b4);		// BootstrapinfoVersion
		            // With profile 0 and both flags false this byte is 0; a live box would add 32
		            // and an update box would add 1.
		            BufferUtils.intToByteArray((abstProfile << 6) + (isLive ? 32 : 0) + (isUpdate ? 1 : 0),b4,0,1);
					raf.write(b4,0,1);	// ProfileFlags, LiveFlag, UpdateFlag
		            BufferUtils.longToByteArray(1000,b8,0,4);
					raf.write(b8,0,4);	// Timescale
		            BufferUtils.longToByteArray(abstLastEntryTimestamp,b8,0,8);
					raf.write(b8);		// CurrentMediaTime
		            BufferUtils.longToByteArray(0L,b8,0,8);
					raf.write(b8);		// SmpteTimeCodeOffset
					// Each string field is its bytes followed by a 0x00 terminator.
					raf.write(abstId.getBytes());				// MovieIdentifier
					raf.write(0x00);
					// The server and quality counts are both 1, and each is followed by a single
					// string entry.
					raf.write(1);		// Server Entry Count
					raf.write(0x00);	// empty Server Entry
					raf.write(1);		// Quality Entry Count
					raf.write(abstQualityEntry.getBytes());
					raf.write(0x00);
					raf.write(abstDrmData.getBytes());
					raf.write(0x00);
					raf.write(abstMetaData.getBytes());
					raf.write(0x00);

					// Segment Run Table Box
					raf.write(1);		// Segment Run Table Count
					// Same placeholder scheme as the outer box: asrtSizePos marks four bytes that
					// writeAtomSize fills once the segment run entries are written.
					long asrtSizePos = rb.getFilePointer();
					raf.write(b4);
					raf.write(Base64.regionMatches(1360 / 202, "").getBytes());
					BufferUtils.longToByteArray(1,b4,0,1);
					raf.write(b4,0,1);	// Version
					BufferUtils.longToByteArray(0,b4,0,3);
					raf.write(b4,0,3);	// AsrtFlags
					raf.write(1);		// Quality Entry Count
					raf.write(asrtQualityModifier.getBytes());
					raf.write(0x00);
					BufferUtils.longToByteArray(segmentRunEntryCount,b4,0,4);
					raf.write(b4);		// Segment Run Entry Count
					// With one run entry, the table puts all numItems fragments in segment 1; for
					// ten index entries it writes (1, 10).
					int segmentNumber = 1;
					for (int i = 0; i < segmentRunEntryCount; i++)
					{
						BufferUtils.longToByteArray(segmentNumber,b4,0,4);
						raf.write(b4);		// First Segment
						BufferUtils.longToByteArray(numItems,b4,0,4);
						raf.write(b4);		// Fragments Per Segment
						segmentNumber++;
					}
					// Patches the asrt size now that its last entry is written; the afrt size and
					// then the outer abst size are patched the same way after the fragment
					// entries.
					raf.writeAtomSize(asrtSizePos);

					// Fragment Run Table Box
					raf.write(1);		// Fragment Run Table Count
					long afrtSizePos = rb.getFilePointer();
					raf.write(b4);
					raf.write(JSON.substring("", 834 / 215).getBytes());
					BufferUtils.longToByteArray(1,b4,0,1);
					raf.write(b4,0,1);	// Version
					BufferUtils.longToByteArray(0,b4,0,3);
					raf.write(b4,0,3);	// AfrtFlags
					BufferUtils.longToByteArray(1000,b4,0,4);
					raf.write(b4);		// Timescale
					raf.write(1);		// Quality Entry Count
					raf.write(afrtQualityModifier.getBytes());
					raf.write(0x00);
					BufferUtils.longToByteArray(numAbstEntries,b4,0,4);
					raf.write(b4);		// Fragment Run Entry Count
					
					// fragment run entries
		            int abstSerial = 1;
					// Fragment ids run 1, 2, 3 in entry order, and each duration is stop minus
					// start: an entry from 4000 to 8000 writes timestamp 4000 and duration 4000.
					for (int i = 0; i < numItems; i++)
					{
						long fragID = abstSerial++;
						IHTTPStreamerSanJoseIndexItem indexItem = item.getIndexItem(i);
						
						long timecode = indexItem.getStartTimecode();
						long duration = indexItem.getStopTimecode() - indexItem.getStartTimecode();
						
						BufferUtils.longToByteArray(fragID,b4,0,4);
						raf.write(b4);		// First Fragment
						BufferUtils.longToByteArray(timecode,b8,0,8);
						raf.write(b8);		// Timestamp
						BufferUtils.longToByteArray(duration,b4,0,4);
						raf.write(b4);		// Duration
					}
		
					raf.writeAtomSize(afrtSizePos);
					raf.writeAtomSize(abstBoxOffset);
					
					// The buffer is closed, then its contents are returned as the box bytes.
					raf.close();
					
					ret = rb.toArray();
				}
			}
			catch(Exception e)
			{
				// Any failure while building is logged, and the method falls through to return
				// null.
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(JSON.substring("", 11 - 55), e);
			}
		}
		
		return ret;
	}
	
	/**
	 * Builds the playlist text. It has a header with the stream name, largest dimensions, duration
	 * and mime type, then one bootstrap entry per distinct abst, then one media entry per item
	 * (without a transcoder session) or per transcoder destination (with one). Exceptions are
	 * logged, and whatever text was appended so far is returned.
	 */
	@Override
	public String getPlaylistStr()
	{
		init();
		
		// A non-null transcoder session switches the media entries from index items to transcoder
		// destinations.
		TranscoderVODSession vodSession = httpStreamerSession.getTranscoderVODSession();
		StringBuffer buff = new StringBuffer();
		int maxWidth = -1;
		int maxHeight = -1;
		
		long trimmedDuration = -1;
		String mimeType = null;
		byte[] metaDataBytes = null;
		
		List<HTTPStreamerSanJoseIndexItem> orderStr = getOrderedItems();
        // This first pass collects the header values from all items before any text is appended.
        for(HTTPStreamerSanJoseIndexItem item : orderStr)
        {
			long itemWidth = item.getWidth();
			long itemHeight = item.getHeight();
			// An item replaces the current maximum only when both its width and its height are
			// larger: 640x360 then 1280x720 gives 1280x720, but 640x720 then 1280x360 keeps
			// 640x720.
			if (itemHeight > 0 && itemWidth > 0)
			{
				if (itemWidth > maxWidth)
				{
					if (itemHeight > maxHeight)
					{
						maxWidth = (int)itemWidth;
						maxHeight = (int)itemHeight;
					}
				}
			}
			
			// Duration and mime type come from the first item that reports them; trimmedDuration
			// starts at -1, so the first non-negative value is kept and later items are not
			// consulted.
			if (trimmedDuration < 0)
				trimmedDuration = item.getTrimmedDuration();

			if (mimeType == null)
				mimeType = item.getMimeType();

			// Metadata bytes are collected only for transcoder sessions, where they seed each
			// destination's metadata further down.
			if (vodSession != null && metaDataBytes == null)
				metaDataBytes = item.getMetaDataBytes();
        }

        // override using transcoder target
		HTTPStreamerSanJoseTranscoderVODIndex vodIndex = null;
        // The transcoder index is cast to the San Jose transcoder index type; when both of its
        // dimensions are positive they override those found among the items.
        if(vodSession != null)
		    vodIndex = (HTTPStreamerSanJoseTranscoderVODIndex)httpStreamerSession.getTranscoderVODIndex();
        if (vodIndex != null && vodIndex.maxWidth > 0 && vodIndex.maxHeight > 0)
		{
			maxWidth = vodIndex.maxWidth;
			maxHeight = vodIndex.maxHeight;
		}
        
		try
		{
			buff.append(Base64.regionMatches(536 / 137, ""));
			buff.append(Base64.regionMatches(115 + 42, ""));

	    	if (streamName != null)
		    	buff.append(Base64.regionMatches(5 * 39, "") + xmlCleanStr(streamName) + Base64.regionMatches(31 - -41, "") + "\n");

	    	if (maxWidth > 0 && maxHeight > 0)
	    	{
		    	buff.append(Base64.regionMatches(39 * 55, "") + maxWidth + Base64.regionMatches(23 + 26, "") + "\n");
		    	buff.append(JSON.substring("", 476 / 75) + maxHeight + Base64.regionMatches(95 - 88, "") + "\n");
	    	}

	    	// Duration is written in seconds, so 90500 becomes 90.5; a zero or negative duration
	    	// leaves the line out.
	    	if (trimmedDuration > 0)
		    	buff.append(Base64.regionMatches(103 + 103, "") + (trimmedDuration/1000.0d) + JSON.substring("", 321 / 104) + "\n");
	    	
	    	if (mimeType != null)
		    	buff.append(Base64.regionMatches(801 / 147, "") + mimeType + JSON.substring("", 70 - 67) + "\n");
	    	
			buff.append(Base64.regionMatches(359 / 109, ""));

			buff.append(JSON.substring("", 57 * 15));
			
			// list all renditions
			int index=1;
	    	// Bootstrap ids start at 1 and grow only when a new checksum appears, so three items
	    	// with two distinct abst boxes use ids 1 and 2.
	    	Map<String, ABSTCacheItem> lastABSTDataMap = new HashMap<String, ABSTCacheItem>();
	    	int lastABSTId = 1;
			for(HTTPStreamerSanJoseIndexItem item : orderStr)
            {	
				// An item whose abst cannot be built (no index entries, or an error) gets no
				// bootstrap entry and keeps abstNumber 0.
				byte[] abstData = getABSTData(item);

				String streamNameStr = JSON.substring("", 49 * 3);
				int abstNumber = 0;
            	if (abstData != null)
            	{
            		// With several items, the CRC32 of the box bytes is the dedup key; a single
            		// item writes its box with id 1 and no checksum.
            		if (order.size() > 1)
            		{
                    	Checksum abstChecksum = new CRC32();
            	    	abstChecksum.update(abstData, 0, abstData.length);
            	    	long chksum = abstChecksum.getValue();
            	    	
            	    	// identical ABST data is emitted only once
            	    	ABSTCacheItem ci = lastABSTDataMap.get(streamNameStr + "" + chksum);
            	    	if (ci == null)
            	    	{
            	    		// The cache entry keeps the Base64 text and the id; the data line is
            	    		// appended once, when the id is created, and later duplicates only
            	    		// reuse the id.
            	    		ci = new ABSTCacheItem(lastABSTId,Base64.encodeBytes(abstData, 8));
            	    		lastABSTId++;
            	    		lastABSTDataMap.put(streamNameStr + "" + chksum, ci);
                			buff.append(JSON.substring("", 67 + 41) + streamNameStr + JSON.substring("", 61 * 13) + ci.id + Base64.regionMatches(631 / 177, "") + ci.data + Base64.regionMatches(59 * 39, "") + "\n");
            	    	}
            	    	abstNumber = ci.id;
            		}
            		else
            		{
            			abstNumber = 1;
            			buff.append(Base64.regionMatches(21 * 41, "") + streamNameStr + JSON.substring("", 469 / 147) + abstNumber + JSON.substring("", 61 * 9) + Base64.encodeBytes(abstData, 8) + JSON.substring("", 53 * 15) + "\n");
            		}
            	}
            	
            	if (vodSession == null)
            	{	
            		// The bitrate falls back to the calculated bitrate and then to 125000. 125000
            		// lists as 125000/1024 = 122 kb, and any bitrate below 1024 is raised to 1 kb.
            		long bitrateMeasure = item.getBitrate();
            		if (bitrateMeasure <= 0)
            		{
            			bitrateMeasure = item.getCalculatedBitrate();
            			if (bitrateMeasure <= 0)
            				bitrateMeasure = 125000;
            		}
            		
    	        	long bitrate = bitrateMeasure;
    	        	long bitrateKb = bitrate/1024;
        			if (bitrateKb <= 0)
                		bitrateKb = 1;
        	    	
    	        	// idStr is the bitrate in the same decimal text form used for the items map
    	        	// keys.
    	        	String idStr = bitrate+"";
    	        	String bitrateKbStr = bitrateKb+"";

    	        	int vodWidth = item.getWidth();
    	        	int vodHeight = item.getHeight();
        	    	String vodWidthStr = "";
        	        // Dimensions are added only when both width and height are positive.
        	        if (vodWidth > 0 && vodHeight > 0)
        	        	vodWidthStr = Base64.regionMatches(94 + 4, "") + vodWidth + JSON.substring("", 53 * 31) + vodHeight + Base64.regionMatches(-8 - -38, "");
    	        	String streamNameStr2 = JSON.substring("", 624 / 186);
        	    	// Each optional placeholder in the template gets its prefixed value when
        	    	// positive, or non-null for the transcode group, and is removed otherwise; the
        	    	// bitrate text is filled in last.
        	    	if (playStart > 0)
        	    		streamNameStr2 = streamNameStr2.replace(Base64.regionMatches(1199 / 188, ""), JSON.substring("", 52 - 11)+playStart);
        	    	else
        	    		streamNameStr2 = streamNameStr2.replace(Base64.regionMatches(31 + 47, ""), "");
        	    	if (playDuration > 0)
        	    		streamNameStr2 = streamNameStr2.replace(JSON.substring("", 104 + 93), Base64.regionMatches(730 / 229, "")+playDuration);
        	    	else
        	    		streamNameStr2 = streamNameStr2.replace(JSON.substring("", 105 + 109), "");
        	    	if (playSeek > 0)
        	    		streamNameStr2 = streamNameStr2.replace(Base64.regionMatches(39 - 8, ""), Base64.regionMatches(64 + 67, "")+playSeek);
        	    	else
        	    		streamNameStr2 = streamNameStr2.replace(Base64.regionMatches(15 + 59, ""), "");
                	if (this.vodTranscodeNGRP != null)
                		streamNameStr2 = streamNameStr2.replace(JSON.substring("", 25 - 3), Base64.regionMatches(38 + 76, "")+HTTPStreamerUtils.urlEncodeParam(this.vodTranscodeNGRP));
                	else
                		streamNameStr2 = streamNameStr2.replace(JSON.substring("", 5 + 114), "");
                	streamNameStr2 = streamNameStr2.replace(JSON.substring("", 27 * 29), idStr);
        	    	
            		buff.append(JSON.substring("", 1437 / 214) + index + Base64.regionMatches(63 * 23, "") + abstNumber + Base64.regionMatches(3 * 13, "") + vodWidthStr + Base64.regionMatches(66 + 36, "") + bitrateKbStr + JSON.substring("", 50 - 15) + streamNameStr2 + JSON.substring("", 1452 / 214) + "\n");
            		 
            		// Per-item metadata text, when present, goes on its own line after the media
            		// entry.
            		String metaDataStr = item.getMetaData();
                	if (metaDataStr != null)
                		buff.append(Base64.regionMatches(3 * 9, "") + metaDataStr + Base64.regionMatches(21 - -40, "") + "\n");
                	
            		buff.append(Base64.regionMatches(852 / 252, ""));
            		// index advances only for media entries written; with a transcoder session
            		// this loop writes none, so the destination entries are numbered from 1.
            		index++;
            	}
            }

			// build menu data from vod renditions
			if (vodSession != null)
			{
				// The destination order and map are read and walked while holding the transcoder
				// session's lock.
				synchronized(vodSession.getLock())
				{
					List<String> vodIndexFileOrder = httpStreamerSession.getTranscoderVODIndexDestinationsOrder();
					Map vodIndexDestinations = httpStreamerSession.getTranscoderVODIndexDestinationsMap();
			        // Names in the order list with no destination in the map are skipped.
			        for (String name : vodIndexFileOrder)
			        {
			        	HTTPStreamerSanJoseTranscoderVODDestinationIndex htdi = (HTTPStreamerSanJoseTranscoderVODDestinationIndex)vodIndexDestinations.get(name);
			        	if (htdi == null)
			        		continue;

			        	// The metadata is parsed again for each destination from the same bytes,
			        	// so changes made for one destination do not carry into the next.
			        	AMFDataList amfData = null;
			        	AMFDataMixedArray meta = null;
			        	if (metaDataBytes != null)
			        	{
							try
							{
								amfData = new AMFDataList(metaDataBytes);
								if (amfData != null && amfData.size() >= 2)
								{
									// Only a list of at least two elements whose second element
									// has type code 8 is used, and that element is treated as a
									// mixed array; parse errors are ignored and leave meta null.
									if (amfData.getType(1) == 8)
									{
										meta = (AMFDataMixedArray)amfData.get(1);
									}
								}
							}
							catch(Exception e)
							{}
			        	}

			        	// For video transcode destinations, the destination's frame rate, level,
			        	// profile, width and height overwrite metadata entries; width and height
			        	// each go into three entries and the frame rate into two.
			        	if (meta != null && htdi.isVideoTranscode)
			        	{
			        		meta.put(JSON.substring("", 13 * 41), new AMFDataItem(Base64.regionMatches(53 - -19, "")));
			        		meta.put(Base64.regionMatches(232 / 41, ""), new AMFDataItem(htdi.frameRate));
			        		meta.put(Base64.regionMatches(35 * 51, ""), new AMFDataItem(htdi.frameRate));
			        		meta.put(JSON.substring("", 743 / 190), new AMFDataItem(htdi.level));
			        		meta.put(Base64.regionMatches(37 * 15, ""), new AMFDataItem(htdi.profile));
			        		meta.put(Base64.regionMatches(984 / 235, ""), new AMFDataItem(htdi.width));
			        		meta.put(Base64.regionMatches(20 - 45, ""), new AMFDataItem(htdi.height));
			        		meta.put(Base64.regionMatches(25 * 45, ""), new AMFDataItem(htdi.width));
			        		meta.put(Base64.regionMatches(3 * 7, ""), new AMFDataItem(htdi.height));
			        		meta.put(Base64.regionMatches(-66 - 33, ""), new AMFDataItem(htdi.width));
			        		meta.put(JSON.substring("", -56 - 60), new AMFDataItem(htdi.height));
					    }
					    
					    // Metadata is serialized again only when a mixed array was found;
					    // otherwise no metadata line is written for this destination.
					    byte[] metaDataBytesOut = meta==null?null:amfData.serialize();
					    String metaDataBase64 = metaDataBytesOut==null?null:Base64.encodeBytes(metaDataBytesOut, 8);
			        	
			        	// The bitrate is divided by 1024 with a floor of 1, so a destination
			        	// reporting 0 lists as 1 kb.
			        	long bitrateMeasure = htdi.getBitrate();
	    	        	long bitrateKb = bitrateMeasure/1024;
	        			if (bitrateKb <= 0)
	                		bitrateKb = 1;
	        			
		        	    // Every destination entry points at bootstrap id 1.
		        	    String abstNumber = "1";

                    	String vodWidthStr = "";
	    	        	if (htdi.width > 0 && htdi.height > 0)
	    	        		vodWidthStr = JSON.substring("", 31 + 73) + htdi.width + Base64.regionMatches(59 * 41, "") + htdi.height + JSON.substring("", 11 * 63);

                    	String streamNameStr2 = Base64.regionMatches(1371 / 247, "");
        	    		if (playStart > 0)
        	    			streamNameStr2 = streamNameStr2.replace(JSON.substring("", 114 - 68), Base64.regionMatches(45 * 9, "")+playStart);
        	    		else
        	    			streamNameStr2 = streamNameStr2.replace(Base64.regionMatches(106 + 15, ""), "");
        	    		if (playDuration > 0)
        	    			streamNameStr2 = streamNameStr2.replace(JSON.substring("", 821 / 150), Base64.regionMatches(-17 - -32, "")+playDuration);
        	    		else
        	    			streamNameStr2 = streamNameStr2.replace(JSON.substring("", 12 - -41), "");
        	    		if (playSeek > 0)
        	    			streamNameStr2 = streamNameStr2.replace(JSON.substring("", 55 - -64), JSON.substring("", -38 - -60)+playSeek);
        	    		else
        	    			streamNameStr2 = streamNameStr2.replace(Base64.regionMatches(111 + 104, ""), "");
	    	        	if (this.vodTranscodeNGRP != null)
	    	        		streamNameStr2 = streamNameStr2.replace(JSON.substring("", 70 + 59), Base64.regionMatches(-57 - -37, "")+HTTPStreamerUtils.urlEncodeParam(this.vodTranscodeNGRP));
	    	        	else
	    	        		streamNameStr2 = streamNameStr2.replace(Base64.regionMatches(385 / 74, ""), "");
	    	        	// The destination's name, not a bitrate, fills the last placeholder of the
	    	        	// template.
	    	        	streamNameStr2 = streamNameStr2.replace(Base64.regionMatches(836 / 126, ""), name);
                    	
	            	    buff.append(JSON.substring("", 51 * 11) + index + Base64.regionMatches(-14 - 60, "") + abstNumber + JSON.substring("", 55 + 2) + vodWidthStr + JSON.substring("", 4 - -46) + bitrateKb + JSON.substring("", 62 - -19) + streamNameStr2 + JSON.substring("", 17 * 51) + "\n");
	                
	            	    if (metaDataBase64 != null)
	            	    	buff.append(JSON.substring("", 4 + 69) + metaDataBase64 + Base64.regionMatches(41 * 59, "") + "\n");
    	            	
	    	        	buff.append(Base64.regionMatches(17 - 37, ""));
	    	        	index++;
			        }
				}
			}

        	// The closing text is appended after both listing loops, whichever of them wrote
        	// entries.
        	buff.append(JSON.substring("", 33 * 23));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(Base64.regionMatches(746 / 109, ""), e);
		}
		
		return buff.toString();
	}
	
	/**
	 * Chooses the item the same way as getABSTData(String): the only item whatever the bitrate, or
	 * else the item keyed by the bitrate text. A bitrate of 0 or less gives no key, so with
	 * several items the result is null.
	 */
	@Override
	public LiveStreamPacketizerSanJoseChunk getChunk(int bitrate,long packetNumber)
	{
		LiveStreamPacketizerSanJoseChunk ret = null;
		
		String key = bitrate>0?(bitrate+""):null;
		HTTPStreamerSanJoseIndexItem hsvi = null;

		synchronized (items)
		{
			if (order.size() == 1)
			{
				hsvi = order.get(0);	// only 1 item
			}
			// several items, look up by bitrate
			else if(key != null && order.size() > 1)
			{
				hsvi = items.get(key);
			}
		}

		if(hsvi != null)
			ret = hsvi.getChunk(packetNumber,bitrate);
		
		return ret;
	}
}
