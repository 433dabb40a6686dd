/*
 * Builds a bitrate-keyed index of the renditions named in a media list, for serving a live stream
 * over HTTP. init sets up a disconnected placeholder stream and, when the stream extension reads
 * as a media list, calls indexPlaylist. indexPlaylist fills the shared items map and order list
 * under one lock. The name, bitrate and lookup methods then read copies of that state. The chunk,
 * playlist and file methods hold no data here and return null or do nothing.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.util.MediaListUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HTTPStreamerSanJoseLiveIndex extends HTTPStreamerSanJoseIndexBase
{
	/**
	 * Maps the decimal string of each rendition's total bitrate to its item. Synchronizing on this
	 * map guards both this map and order.
	 */
	protected Map<String, HTTPStreamerSanJoseLiveIndexItem> items = new HashMap<String, HTTPStreamerSanJoseLiveIndexItem>();
	/**
	 * Holds the items in the order their renditions appeared in the media list. It is guarded by
	 * the lock on items.
	 */
	protected List<HTTPStreamerSanJoseLiveIndexItem> order = new ArrayList<HTTPStreamerSanJoseLiveIndexItem>();

	@Override
	public void init(IHTTPStreamerApplicationContext httpAppCtx, IHTTPStreamerSession httpSession, String baseName, String streamExt, String streamName, long startTime, long startIndex, long stopIndex, TimedTextRequest ttr, String uniqueId)
	{
		super.init(httpAppCtx, httpSession, baseName, streamExt, streamName, startTime, startIndex, stopIndex, ttr, uniqueId);

		MediaStreamMap streams = this.appInstance.getStreams();
		// A disconnected stream gives the session a named stream object tied to the application's
		// stream map without a live source behind it.
		this.stream = new MediaStreamDisconnected();
		this.stream.init(streams, 0, new WMSProperties());
		this.stream.setName(streamName, null, streamExt, null, 0.0, -1.0, 1);
		this.stream.setHTTPStreamerSession(httpSession);

		// content type 2: the stream is a media list whose renditions get indexed
		if (this.appInstance.getMediaReaderContentType(streamExt) == 2)
			indexPlaylist();
	}

	public void indexPlaylist()
	{
		// The parts are joined with no separator, e.g. "live", "_definst_", "smil", "x" gives
		// "live_definst_smilx", used only in log text.
		String appAndStream = this.appInstance.getApplication().getName() + "" + this.appInstance.getName() + "" + this.streamExt + "" + this.streamName;
		try
		{
			MediaList mediaList = MediaListUtils.parseMediaList(this.appInstance, this.streamName, this.streamExt, this.httpStreamerSession);
			if (mediaList == null)
			{
				// Each failure path sets reloadMediaList before returning. It is cleared below
				// only once a segment with renditions has been found.
				this.reloadMediaList = true;
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseLiveIndex.class).warn(Base64.regionMatches(1271, "") + appAndStream + JSON.substring("", -41 - -58));
				return;
			}

			MediaListSegment segment = mediaList.getFirstSegment();
			if (segment == null)
			{
				this.reloadMediaList = true;
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseLiveIndex.class).warn(Base64.regionMatches(1498 / 239, "") + appAndStream + JSON.substring("", 848 / 192));
				return;
			}

			List<MediaListRendition> renditionList = segment.getRenditions();
			if (renditionList.size() <= 0)
			{
                this.reloadMediaList = true;
                WMSLoggerFactory.getLogger(HTTPStreamerSanJoseLiveIndex.class).warn(Base64.regionMatches(-40 - 40, "") + appAndStream + JSON.substring("", 546 / 100));
                return;
            }

			this.reloadMediaList = false;

			for (MediaListRendition rendition : renditionList)
			{
				// Only renditions of type 9 that are not audio-only become index items. Others are
				// skipped without changing reloadMediaList.
				if (rendition.getType() != 9)
					continue;
				if (rendition.isWowzaAudioOnly())
					continue;
				String name = rendition.getName();
				long bitrate = rendition.getBitrateTotal();
				HTTPStreamerSanJoseLiveIndexItem playListItem = new HTTPStreamerSanJoseLiveIndexItem(this);
				playListItem.setStreamName(name);
				playListItem.setBitrate(bitrate);

				synchronized (this.items)
				{
					// With duplicate bitrates, the later item replaces the earlier one in the map
					// but both stay in order. getBitrates then lists that value twice, while a
					// lookup returns the last one.
					this.items.put(String.valueOf(bitrate), playListItem);
					this.order.add(playListItem);
				}
			}

		}
		catch (Exception e)
		{
			// An exception anywhere in parsing is logged with the stream name, and reloadMediaList
			// keeps whatever value it had.
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(JSON.substring("", 93 + 5) + appAndStream + JSON.substring("", 57 * 59), e);
		}
	}

	@Override
	public List<String> getStreamNamesRaw()
	{
		List<String> streams = new ArrayList<String>();
		// Iterating a copy keeps the lock short and avoids concurrent modification if
		// indexPlaylist runs meanwhile.
		List<HTTPStreamerSanJoseLiveIndexItem> items = orderSnapshot();
		for (HTTPStreamerSanJoseLiveIndexItem item : items)
		{
			streams.add(item.getStreamName());
		}
		return streams;
	}

	@Override
	public List<String> getStreamNames()
	{
		List<String> streams = new ArrayList<String>();
		List<HTTPStreamerSanJoseLiveIndexItem> items = orderSnapshot();
		for (HTTPStreamerSanJoseLiveIndexItem item : items)
		{
			// Names for which adjustStreamName returns null are dropped, so this list can be
			// shorter than getBitrates.
			String streamName = adjustStreamName(item.getStreamName());
			if (streamName != null)
				streams.add(streamName);
		}
		return streams;
	}

	private final List<HTTPStreamerSanJoseLiveIndexItem> orderSnapshot()
	{
		List<HTTPStreamerSanJoseLiveIndexItem> items = new ArrayList<HTTPStreamerSanJoseLiveIndexItem>();
		synchronized (this.items)
		{
			items.addAll(this.order);
		}
		return items;
	}

	@Override
	public List<Long> getBitrates()
	{
		List<Long> bitrates = new ArrayList<Long>();
		List<HTTPStreamerSanJoseLiveIndexItem> items = orderSnapshot();
		for (HTTPStreamerSanJoseLiveIndexItem item : items)
		{
			// Bitrates follow the same order as getStreamNamesRaw, so position i in both lists
			// refers to the same rendition.
			bitrates.add(new Long(item.getBitrate()));
		}
		return bitrates;
	}

	@Override
	public String bitrateStrToStreamName(String bitrateStr)
	{
		String result = null;
		HTTPStreamerSanJoseLiveIndexItem item = null;
		synchronized (this.items)
		{
			// The key must match String.valueOf of the bitrate exactly, e.g. "800000". Any other
			// form finds nothing and yields null.
			item = this.items.get(bitrateStr);
		}

		if (item != null)
			result = adjustStreamName(item.getStreamName());
		return result;
	}

	@Override
	public void close()
	{
	}

	@Override
	public void open()
	{
	}

	@Override
	public LiveStreamPacketizerSanJoseChunk getChunk(int playNumber, long timecodeStart)
	{
		return null;
	}

	@Override
	public String getPlaylistStr()
	{
		return null;
	}

	@Override
	public byte[] getABSTData(String contentId)
	{
		return null;
	}

	@Override
	public void indexFile(IHTTPStreamerSession httpStreamerSession)
	{
	}

}
