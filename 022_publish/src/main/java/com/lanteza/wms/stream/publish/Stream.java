/*
 * Publishes one named stream by playing a server-side playlist whose items are each handed to a
 * publishing provider: a live provider or a media-reader provider. Items are added through play,
 * addToPlaylist or an XML playlist file, and the first add starts a single background thread
 * running run(). That thread lets the current provider play, advances when an item ends, and
 * honours jumps requested by next, previous or play(int) through nextItem. Playlist, item,
 * provider, publisher and closed state are guarded by lock, while listeners are guarded by their
 * own list and notified outside lock. After close, the loop exits, closes the provider, and
 * unpublishes and closes the publisher.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Stream implements Runnable
{
	/**
	 * When true, startItem logs every item switch at info level with the stream name, index, item
	 * name, start and length.
	 */
	private boolean switchLog = true;
	
	private Publisher publisher = null;
	private IPublishingProvider provider = null;
	private String name = null;
	private boolean closed = false;
	private Thread thread = null;
	private boolean threadRunning = false;
	
	/**
	 * Each item's index must equal its position in this list; every insert and remove method
	 * renumbers the items after the change point to keep this true.
	 */
	private List<PlaylistItem> playlist = new ArrayList<PlaylistItem>();
	/**
	 * currentItem is the item whose provider is running; null means the loop is idle or has not
	 * started yet.
	 */
	private PlaylistItem currentItem = null;
	/**
	 * A pending jump set by next, previous or play(int); run consumes it on its next pass and then
	 * resets it to null.
	 */
	private PlaylistItem nextItem = null;
	/**
	 * When true, the loop wraps to item 0 after the last item; otherwise it stops and idles.
	 */
	private boolean repeat = true;
	/**
	 * Milliseconds the loop sleeps when idle or when the provider reports it is waiting;
	 * initialize may replace the default of 75 with a stream property.
	 */
	private int pollingInterval = 75;
	/**
	 * The single monitor for all playlist and playback state; run releases it before calling
	 * providers and listeners.
	 */
	private Object lock = new Object();
	private List<IStreamActionNotify> listeners = new ArrayList<IStreamActionNotify>();
	
	// start the playlist even when repeat is off (first run or after a reset)
	private boolean restartPending = true;
	
	private boolean sendOnMetadata = false;
	private boolean timesInMilliseconds = false;
	
	// provider and switching properties
	private long startOnPreviousBufferTime = 4100;
	/**
	 * Passed only to live providers, and read when each live item starts.
	 */
	private boolean startOnPreviousKeyFrame = false;
	/**
	 * Added to the publisher's max timecode, only when that timecode is positive, to place a gap
	 * between consecutive items.
	 */
	private int timeOffsetBetweenItems = 0;
	private boolean moveToNextIfLiveStreamMissing = true;
	/**
	 * When the playlist runs out with repeat off, this sets closed so run exits and unpublishes.
	 */
	private boolean unpublishOnEnd = false;
	
	// vod stream properties
	private double vodSpeed = 1.0;
	
	/**
	 * Wall-clock time of the last wrap to item 0; -1 until the first wrap.
	 */
	private long lastSwitchTime = -1;
	
	public static Stream createInstance(IVHost vhost, String appName, String streamName)
	{
		return createInstance(vhost, appName, JSON.substring("",333/73), streamName);
	}
	
	/**
	 * Returns null when no publisher can be created; otherwise the stream is already published
	 * under streamName, but no thread runs until an item is added.
	 */
	public static Stream createInstance(IVHost vhost, String appName, String instanceName, String streamName)
	{
		Stream stream = null;
		
		Publisher publisher = Publisher.createInstance(vhost, appName, instanceName);
		if (publisher != null)
		{
			stream = new Stream();
			stream.initialize(publisher, streamName);
		}
		
		return stream;
	}
	
	/**
	 * Code that holds this monitor blocks the playback thread's state changes and every
	 * synchronized accessor here.
	 */
	public Object getLock()
	{
		return lock;
	}
	
	public static Stream createInstance(IApplicationInstance appInstance, String streamName)
	{
		Stream stream = null;

		Publisher publisher = Publisher.createInstance(appInstance);
		if (publisher != null)
		{
			stream = new Stream();
			stream.initialize(publisher, streamName);
		}

		return stream;
	}

	private final void initialize(Publisher publisher, String streamName)
	{
		// Falls back to the current value, 75 ms, when the property is absent.
		pollingInterval = publisher.getAppInstance().getStreamProperties().getPropertyInt(Base64.regionMatches(86+55,""), pollingInterval);
				
		name = streamName;
		this.publisher = publisher;		
		this.publisher.publish(name);
	}
	
	/*
	 * Stream looping thread
	 */
	public void run()
	{
		try
		{
			// Each pass consumes a pending jump or starts item 0, lets the provider play one
			// slice, then advances if the provider reports the item is done.
			while(true)
			{
				PlaylistItem play = null;
				PlaylistItem stop = null;
				int runStat;
				
				synchronized(lock)
				{
					runStat = 1;
					// A requested jump takes priority, and the replaced current item is kept so
					// listeners get a stop notification.
					if (nextItem != null)
					{
						play = nextItem;
						stop = currentItem;
						currentItem = play;
						nextItem = null;
					}
					else if (currentItem == null)
					{
						// With no current item, playback restarts at item 0 only if repeat is on
						// or a start is pending after the first add or a reset. After the playlist
						// ends with repeat off, runStat 0 keeps the thread idle until play(...,
						// reset=true).
						if (playlist.size() > 0 && (restartPending || repeat))
						{
							play = playlist.get(0);
							stop = currentItem;
							currentItem = play;
						}
						else
						{
							runStat = 0;
						}
					}
				}
				
				// Listeners run without holding lock, so callbacks may call back into this stream.
				if (stop != null)
					notifyItemStopped(stop);
				
				if (!closed)
				{
					// nothing to play yet, wait and poll again
					if (runStat == 0)
					{
						Thread.sleep(pollingInterval);
						continue;
					}
					
					if (play != null)
						startItem(play);
					
					// Cleared after the first start, so a later end of playlist with repeat off
					// leaves the loop idle rather than restarting.
					restartPending = false;
				}
				
				IPublishingProvider tmpProvider = null;
				Publisher tmpPublisher = null;
				
				// Provider and publisher are copied under lock because teardown or startItem can
				// replace them.
				synchronized(lock)
				{
					if (closed)
						break;

					tmpProvider = provider;
					tmpPublisher = publisher;
				}
				
				// startItem installs a null provider when the publisher is gone, so this branch
				// just idles until closed.
				if (tmpPublisher == null || tmpProvider == null)
				{
					Thread.sleep(pollingInterval);
					continue;
				}
				
				// A false result is taken as the end of the current item and triggers advancing; a
				// true result makes the loop sleep and poll again.
				boolean waiting = tmpProvider.play(tmpPublisher);
				((MediaStream)tmpPublisher.getStream()).processSendDirectMessages();	// flush pending direct messages
				if (!waiting)
				{
					long startedAt = 0;
					
					PlaylistItem oldItem = null;
					PlaylistItem item = null;
					
					synchronized(lock)
					{
						if (currentItem != null)
						{
							long currentTime = System.currentTimeMillis();
							
							// Positions follow from the index invariant. Example: with 3 items and
							// current index 2, index 3 is not below 3, so the loop either wraps or
							// stops.
							int index = currentItem.getIndex()+1;
							
							if (index < playlist.size())
							{
								item = playlist.get(index);
								oldItem = currentItem;
								currentItem = item;
							}
							else if (playlist.size() > 0 && repeat)
							{
								// Throttles fast wraps, such as a playlist whose items end at
								// once. Example: wraps at t=1000 and t=1040 with an interval of 75
								// give 40 < 75, so the thread sleeps 75 ms.
								if (lastSwitchTime >= 0)
								{
									if ((currentTime-lastSwitchTime) < pollingInterval)
										startedAt = pollingInterval;
								}
								
								lastSwitchTime = currentTime;
								item = playlist.get(0);
								oldItem = currentItem;
								currentItem = item;
							}
							else
							{
								// End of playlist with repeat off: the current item is stopped and
								// nothing starts.
								item = null;
								oldItem = currentItem;
								currentItem = null;
								
								if (unpublishOnEnd)
									closed = true;
							}
							
							if (startedAt > 0)
								Thread.sleep(startedAt);
						}
					}
					
					if (oldItem != null)
						notifyItemStopped(oldItem);

					if (item != null)
						startItem(item);
				}
				else
				{
					Thread.sleep(pollingInterval);
				}
			}
		}
		catch (java.lang.InterruptedException e)
		{
			// An interrupt is treated like close and falls through to teardown.
			closed = true;
		}
		
		IPublishingProvider tmpProvider = null;
		Publisher tmpPublisher = null;
		
		// State is cleared under lock; threadRunning=false is the signal closeAndWait polls for.
		// Provider and publisher are closed afterwards, outside the lock.
		synchronized(lock)
		{
			tmpProvider = provider;
			tmpPublisher = publisher;
			playlist.clear();
			provider = null;
			publisher = null;
			playlist = null;
			threadRunning = false;
		}
		
		if (tmpProvider != null)
			tmpProvider.close();

		if (tmpPublisher != null)
		{
			tmpPublisher.unpublish();
			tmpPublisher.close();
		}
	}
	
	public List<PlaylistItem> getPlaylist()
	{
		// Returns a copy of the list so callers can iterate it without holding lock; the item
		// objects themselves are shared.
		List<PlaylistItem> list = new ArrayList<PlaylistItem>(); 
		
		synchronized(lock)
		{
			list.addAll(playlist);
		}
		
		return list;
	}
	
	public PlaylistItem getCurrentItem()
	{
		synchronized(lock)
		{
			return currentItem;
		}
	}
	
	/*
	 * @param name name of the item to play
	 * @param start start position. See setTimesInMilliseconds function for description 
	 * @param length length to play. See setTimesInMilliseconds function for description
	 * @param reset remove the current playlist and reset the playing counter
	 * 
	 * @return true if successful; false otherwise
	 */
	public boolean play(String name, int start, int length, boolean reset)
	{
		boolean newThreadStarted = false;
		PlaylistItem stopItem = null;
		
		synchronized(lock)
		{
			if (closed)
				return false;

			// Reset empties the list, stops the current item and sets restartPending, so item 0
			// plays even with repeat off.
			if (reset)
			{
				playlist.clear();
				stopItem = currentItem;
				currentItem = null;
				restartPending = true;
			}
			
			// The new item is appended, so its index is the old size.
			int index = playlist.size();
			playlist.add(new PlaylistItem(name, start, length, index));
			
			// At most one thread is ever created per stream; it is started after lock is released.
			if (thread == null)
			{
				thread = new Thread(this);
				threadRunning = true;
				newThreadStarted = true;
			}
		}

		if (stopItem != null)
			notifyItemStopped(stopItem);

		if (newThreadStarted)
			thread.start();
		
		return true;
	}
	
	/**
	 * Adds a playlist item at "position" in the playlist. 
	 * "position" is clamped to the bounds of the playlist.
	 * @param position Desired position in the playlist
	 * @param name Name of stream we'd like to play
	 * @param start Start position
	 * @param length Length to play
	 * @return Boolean value representing success/failure.
	 */
	public boolean addToPlaylist(int position, String name, int start, int length)
	{
		boolean newThreadStarted = false;

		synchronized(lock)
		{
			if (closed)
				return false;
			
			// Clamps the position. Example: with 3 items, position 7 becomes 3 (append) and
			// position -2 becomes 0.
			if (position < 0)
				position = 0;
			else if (position > playlist.size())
				position = playlist.size();
			
			playlist.add(position, new PlaylistItem(name, start, length, position));
			int size = playlist.size();
			// Items from the insertion point onward shift by one, so their indexes are rewritten.
			for (int i=position; i < size; i++)
				playlist.get(i).setIndex(i);
			
			if (thread == null)
			{
				thread = new Thread(this);
				threadRunning = true;
				newThreadStarted = true;
			}
		}

		if (newThreadStarted)
			thread.start();

		return true;
	}
	
	/*
	 * Adds a playlist item anchored to a string, not an index in the playlist
	 */
	public boolean addToPlaylist(String anchorName, String name, int start, int length)
	{
		boolean newThreadStarted = false;
		boolean success = false;

		synchronized(lock)
		{						
			int size = playlist.size();
			int anchorIndex;
			// Finds the first item whose name equals anchorName. The new item goes right after it,
			// and the method returns false when no item matches.
			for (anchorIndex = 0; anchorIndex < size; anchorIndex++)
			{
				if (playlist.get(anchorIndex).getName().equals(anchorName))
					break;
			}
			
			if (anchorIndex < size)
			{
				anchorIndex++;
				playlist.add(anchorIndex, new PlaylistItem(name, start, length, anchorIndex));
				success = true;
				for (int i=anchorIndex; i < playlist.size(); i++)
					playlist.get(i).setIndex(i);
				
				if (thread == null)
				{
					thread = new Thread(this);
					threadRunning = true;
					newThreadStarted = true;
				}
			}
		}

		if (newThreadStarted)
			thread.start();

		return success;
	}
	
	/*
	 * Removes a playlist item from the playlist
	 */
	public boolean removeFromPlaylist(int index)
	{
		boolean removed = false;
		
		synchronized(lock)
		{
			// The current and pending items cannot be removed; -1 stands for none, so it never
			// matches a real index.
			int currentIndex = currentItem == null ? -1 : currentItem.getIndex();
			int nextIndex = nextItem == null ? -1 : nextItem.getIndex();
			
			if (index < playlist.size())
			{
				PlaylistItem item = playlist.get(index);
				if (index != currentIndex && index != nextIndex)
				{
					playlist.remove(index);
					removed = true;
				}
				else
					WMSLoggerFactory.getLogger(Stream.class).warn(Base64.regionMatches(101,"")+index+Base64.regionMatches(-39-(-29),"")+item.getName());
			}
			else
				WMSLoggerFactory.getLogger(Stream.class).warn(JSON.substring("",659/123)+index+JSON.substring("",19*59)+playlist.size());
		
			// Items after the removed position shift down one and are renumbered.
			if (removed)
			{
				for (int i=index; i < playlist.size(); i++)
					playlist.get(i).setIndex(i);
			}
		}
		
		return removed;
	}
	
	/*
	 * Removes a playlist item from the playlist
	 */
	public boolean removeFromPlaylist(String name)
	{
		boolean removed = false;
		
		synchronized(lock)
		{
			int currentIndex = currentItem == null ? -1 : currentItem.getIndex();
			int nextIndex = nextItem == null ? -1 : nextItem.getIndex();
			
			// Matches are collected first and removed afterwards, so the index loop is not
			// disturbed. Every match except the current or pending item is removed.
			List<PlaylistItem> itemsToRemove = new ArrayList<PlaylistItem>();
			int n = playlist.size();
			for(int i=0; i<n; i++) {
				PlaylistItem item = playlist.get(i);
				if (item.getName().equals(name))
				{
					int index = item.getIndex();
					if (index != currentIndex && index != nextIndex)
					{
						itemsToRemove.add(item);
						removed = true;
					}
					else
						WMSLoggerFactory.getLogger(Stream.class).warn(JSON.substring("", 343/73)+index+JSON.substring("",-64-(-28))+item.getName());
				}
			}
			
			if (removed) {
				playlist.removeAll(itemsToRemove);
				// Several removals can happen at once, so the whole list is renumbered.
				for (int i=0; i<playlist.size(); i++)
					playlist.get(i).setIndex(i);
			}
			else
				WMSLoggerFactory.getLogger(Stream.class).warn(JSON.substring("",45-30)+name);
		}
		
		return removed;
	}

	/*
	 * @param path path of an XML playlist file
	 * 
	 * @return true if successful; false otherwise
	 */
	public boolean play(String path)
	{
		Document doc = null;
		File file = new File(path);
		
		try
		{
			// The parser is set up not to expand entity references or load external entities or
			// DTDs.
			DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities or DTDs
			docBuilderFactory.setExpandEntityReferences(false);
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		    DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
		    doc = docBuilder.parse(file);
		    doc.getDocumentElement().normalize();
		    
		    // An optional root attribute sets repeat; two values are recognised
		    // case-insensitively, and any other value leaves repeat unchanged.
		    String fileClose = doc.getDocumentElement().getAttribute(Base64.regionMatches(44+35,""));
		    if (fileClose.length() > 0)
		    {
		    	synchronized(lock)
		    	{
			    	if (fileClose.equalsIgnoreCase(JSON.substring("",-7-8)))
			    		repeat = true;
			    	else if (fileClose.equalsIgnoreCase(Base64.regionMatches(63+33,"")))
			    		repeat = false;
		    	}
		    }
		    
		    // Each matching element becomes one item, and the first one resets the playlist.
		    NodeList nodeList = doc.getElementsByTagName(Base64.regionMatches(31+81,""));
	        if (nodeList.getLength() == 0)
	        	return false;
	        
		    for (int s = 0; s < nodeList.getLength(); s++)
		    {
		    	Node fstNode = nodeList.item(s);
		    	if (fstNode.getNodeType() == Node.ELEMENT_NODE)
		    	{
		    		Element fstElmnt = (Element) fstNode;
		    		String itemName = fstElmnt.getAttribute(JSON.substring("",945/146));
		    		String itemStart = fstElmnt.getAttribute(Base64.regionMatches(35*43,""));
		    		String itemLength = fstElmnt.getAttribute(JSON.substring("",25+1+2));
		    		// A missing start becomes 0 (play from the beginning) and a missing length
		    		// becomes -1. Any exception, such as a parse error or a bad number, returns
		    		// false, and items added before the failure stay in the playlist.
		    		if (!play(itemName,itemStart.length() > 0 ? Integer.parseInt(itemStart) : 0, itemLength.length() > 0 ? Integer.parseInt(itemLength) : -1, s == 0))
		    			return false;
		    	}
		    }
		}
		catch (Exception e)
		{
			return false;
		}
		
		return true;
	}
	
	public void close()
	{
		// Only sets the flag; the loop notices it on its next pass, which can be up to
		// pollingInterval ms later.
		synchronized(lock)
		{
			closed = true;
		}
	}

	public void closeAndWait()
	{
		boolean running = false;
		
		synchronized(lock)
		{
			closed = true;
			running = threadRunning;
		}
		
		// Polls threadRunning about every millisecond and gives up after 3000 ms even if the
		// thread is still running.
		long startTime = System.currentTimeMillis(); 
		if (running)
		{
			while(true)
			{
				boolean threadRunning = false;
				
				synchronized(lock)
				{
					threadRunning = this.threadRunning;
				}
				
				if ((System.currentTimeMillis() - startTime) > 3000)
					break;
				
				if (!threadRunning)
					break;
				
				try { Thread.sleep(1); } catch (Exception e) {}
			}
		}
	}
	
	public String getName()
	{
		synchronized(lock)
		{
			return name;
		}
	}
	
	public boolean getRepeat()
	{
		synchronized(lock)
		{
			return repeat;
		}
	}
	
	public void setRepeat(boolean repeat)
	{
		synchronized(lock)
		{
			this.repeat = repeat;
		}
	}
	
	public void play(int index)
	{
		synchronized(lock)
		{
			if (closed)
				return;

			// Wraps large indexes. Example: index 5 with 3 items gives 2. A negative index stays
			// negative (-1 % 3 = -1), fails the range check and is ignored.
			index = index % playlist.size();
			if (index >= 0 && index < playlist.size())
				nextItem = playlist.get(index);
		}
	}
		
	public void next(int skip)
	{
		synchronized(lock)
		{
			if (closed)
				return;

			int index = 0;
			// Example: current index 2, skip 2 and 3 items give 4 % 3 = 1. With no current item
			// the jump goes to item 0.
			if (currentItem != null)
				index = (currentItem.getIndex()+skip) % playlist.size();
			
			if (index >= 0 && index < playlist.size())
				nextItem = playlist.get(index);
		}
	}
	
	public void next()
	{
		synchronized(lock)
		{
			if (closed)
				return;

			int index = 0;
			if (currentItem != null)
				index = (currentItem.getIndex()+1) % playlist.size();
			
			if (index >= 0 && index < playlist.size())
				nextItem = playlist.get(index);
		}
	}
	
	public void previous()
	{
		synchronized(lock)
		{
			if (closed)
				return;
	
			// Steps back one position, wrapping from item 0, or from no current item, to the last
			// item.
			int index = 0;
			if (currentItem != null)
				index = currentItem.getIndex()-1;
			else
				index = playlist.size()-1;
	
			if (index < 0)
				index = playlist.size()-1;
	
			if (index >= 0 && index < playlist.size())
				nextItem = playlist.get(index);
		}
	}

	public void previous(int skip)
	{
		synchronized(lock)
		{
			if (closed)
				return;

			int index = 0;
			if (currentItem != null)
			{
				// Going below 0 jumps to the last item rather than wrapping by the remainder.
				// Example: current 1, skip 3 and 5 items give -2, which becomes 4.
				index = currentItem.getIndex()-skip;
				if (index < 0)
					index = playlist.size()-1;
			}
			else
				index = playlist.size()-1;
			
			if (index >= 0 && index < playlist.size())
				nextItem = playlist.get(index);
		}
	}

	private final void startItem(PlaylistItem item)
	{
		// Passed to the new provider as its real-time start point.
		long realTimeStartTime = System.currentTimeMillis();
		
		IPublishingProvider newProvider = null;
		Publisher tmpPublisher = null;
		
		synchronized(lock)
		{
			tmpPublisher = publisher;
		}
		
		if (tmpPublisher != null && item != null)
		{
			// Used only in the switch log lines.
			String tmpStreamName = tmpPublisher.getAppInstance().getContextStr()+""+name;
			
			String fileName = item.getName();									// item name
			int start = item.getStart();										// starting point
			int length = item.getLength();										// length to play
			int index = item.getIndex();
			
			// The new provider starts at the publisher's highest timecode so far, keeping
			// timestamps increasing across items.
			long timecode = tmpPublisher.getMaxTimecode();						// get maxtimecode
			if (timecode > 0)													// if maxtimecode exists
				timecode += timeOffsetBetweenItems;								// add an offset so there will be a time gap between the two files
			
			// start selects the provider: -2 or lower means a live source, -1 means the whole
			// file, and any other value plays the file from that start point.
			if (start <= -2)													// live stream
			{
				if (switchLog)
					WMSLoggerFactory.getLogger(Stream.class).info(Base64.regionMatches(269/51,"")+tmpStreamName+JSON.substring("",62+21)+index+JSON.substring("",-23-55)+fileName+JSON.substring("",-36-(-54))+start+Base64.regionMatches(499/140,"")+length);
				
				newProvider = new PublishingProviderLive(tmpPublisher, timecode, item.getName());
				((PublishingProviderLive)newProvider).setStartOnPreviousBufferTime(startOnPreviousBufferTime);
				((PublishingProviderLive)newProvider).setStartOnPreviousKeyFrame(startOnPreviousKeyFrame);
				((PublishingProviderLive)newProvider).setStopIfStreamMissing(moveToNextIfLiveStreamMissing);
				newProvider.setSendOnMetadata(sendOnMetadata);
				newProvider.setRealTimeStartTime(realTimeStartTime);
				// Converts seconds to ms unless times are already in ms. Example: length 30 in
				// seconds gives 30000.
				if (length > 0)																				// length converted to ms
					newProvider.setDuration(length*(timesInMilliseconds ? 1 : 1000));	
			}
			else if (start == -1)												// whole file
			{
				if (switchLog)
					WMSLoggerFactory.getLogger(Stream.class).info(JSON.substring("",431/134)+tmpStreamName+JSON.substring("",99+78)+index+Base64.regionMatches(968/152,"")+fileName+Base64.regionMatches(-28-(-12),"")+start+JSON.substring("",60-(-42))+length);
				
				newProvider = new PublishingProviderMediaReader(tmpPublisher, timecode, item.getName());
				((PublishingProviderMediaReader)newProvider).setSpeed(vodSpeed);
				newProvider.setSendOnMetadata(sendOnMetadata);
				newProvider.setRealTimeStartTime(realTimeStartTime);
				if (length > 0)
					newProvider.setDuration(length*(timesInMilliseconds ? 1 : 1000));			
			}
			else																// start at the designated start time and continue until length				
			{
				if (switchLog)
					WMSLoggerFactory.getLogger(Stream.class).info(Base64.regionMatches(125-120,"")+tmpStreamName+JSON.substring("",-13-46)+index+Base64.regionMatches(35*47,"")+fileName+JSON.substring("",124+38)+start+Base64.regionMatches(859/135,"")+length);
				
				newProvider = new PublishingProviderMediaReader(tmpPublisher, timecode, item.getName());
				((PublishingProviderMediaReader)newProvider).setSpeed(vodSpeed);
				newProvider.setSendOnMetadata(sendOnMetadata);
				newProvider.setRealTimeStartTime(realTimeStartTime);
				
				// A start of 0 plays from the beginning without seeking.
				if (start > 0)
					newProvider.seek(start*(timesInMilliseconds ? 1 : 1000));							// seek to start time (if > 0)
				if (length > 0)
					newProvider.setDuration(length*(timesInMilliseconds ? 1 : 1000));					// length converted to ms
			}
		}

		// The provider is swapped under lock so run sees the old or the new one, never neither;
		// the old one is closed outside the lock.
		IPublishingProvider oldProvider = null;
		synchronized(lock)
		{
			oldProvider = provider;
			provider = newProvider;
		}

		if (oldProvider != null)
			oldProvider.close();
		
		// Listeners are notified even when no provider was built because the publisher was gone.
		notifyItemStarted(item);
	}
	
    public int getPollingInterval()
    {
    	return pollingInterval;
    }
    
    public void setPollingInterval(int pollingInterval)
    {
    	this.pollingInterval = pollingInterval;
    }
    
    public Publisher getPublisher()
    {
    	synchronized(lock)
    	{
    		return publisher;
    	}
    }
    
    public void addListener(IStreamActionNotify listener)
    {
    	// Listeners have their own monitor, separate from lock.
    	synchronized(listeners)
    	{
    		listeners.add(listener);
    	}
    }
    
    public void removeListener(IStreamActionNotify listener)
    {
    	synchronized(listeners)
    	{
    		listeners.remove(listener);
    	}
    }
    
    private final void notifyItemStarted(PlaylistItem item)
    {
    	// Callbacks iterate a snapshot, so a listener may add or remove listeners during the
    	// callback.
    	List<IStreamActionNotify> list = new ArrayList<IStreamActionNotify>();
    	synchronized(listeners)
    	{
    		list.addAll(listeners);
    	}
    	
    	for (IStreamActionNotify listener : list)
    		listener.onPlaylistItemStart(this, item);
    }
    
    private final void notifyItemStopped(PlaylistItem item)
    {
    	List<IStreamActionNotify> list = new ArrayList<IStreamActionNotify>();
    	synchronized(listeners)
    	{
    		list.addAll(listeners);
    	}
    	
    	for (IStreamActionNotify listener : list)
    		listener.onPlaylistItemStop(this, item);
    }
    
	public boolean isSwitchLog()
	{
		return switchLog;
	}

	public void setSwitchLog(boolean switchLog)
	{
		this.switchLog = switchLog;
	}

	public boolean isSendOnMetadata()
	{
		return sendOnMetadata;
	}

	public void setSendOnMetadata(boolean sendOnMetadata)
	{
		this.sendOnMetadata = sendOnMetadata;
	}

	/**
	 * True if times are specified in MS, false (the default) if in seconds.
	 */
	public boolean isTimesInMilliseconds()
	{
		return timesInMilliseconds;
	}

	/**
	 * Set to true if times are in MS.
	 * false uses seconds which gets converted to ms by multiplying by 1000.
	 */
	public void setTimesInMilliseconds(boolean timesInMilliseconds)
	{
		this.timesInMilliseconds = timesInMilliseconds;
	}

	public boolean isStartLiveOnPreviousKeyFrame()
	{
		return startOnPreviousKeyFrame;
	}

	/**
	 * Takes effect for live items started after the call, because startItem reads the value then.
	 */
	public void setStartLiveOnPreviousKeyFrame(boolean value)
	{
		this.startOnPreviousKeyFrame = value;
	}
	
	public long getStartLiveOnPreviousBufferTime()
	{
		return startOnPreviousBufferTime;
	}

	public void setStartLiveOnPreviousBufferTime(long value)
	{
		this.startOnPreviousBufferTime = value;
	}
	
	public int getTimeOffsetBetweenItems()
	{
		return timeOffsetBetweenItems;
	}

	/**
	 * Ignored while the publisher's max timecode is 0 or below.
	 */
	public void setTimeOffsetBetweenItems(int value)
	{
		timeOffsetBetweenItems = value;
	}
	
	public boolean isMoveToNextIfLiveStreamMissing()
	{
		return moveToNextIfLiveStreamMissing;
	}
	
	public void setMoveToNextIfLiveStreamMissing(boolean value)
	{
		moveToNextIfLiveStreamMissing = value;
	}

	public boolean isUnpublishOnEnd()
	{
		return unpublishOnEnd;
	}
	
	/**
	 * Read only when the playlist runs out with repeat off.
	 */
	public void setUnpublishOnEnd(boolean value)
	{
		unpublishOnEnd = value;
	}

	public double getVODSpeed()
	{
		return vodSpeed;
	}
		
	/*
	 * Playback rate for VOD items. Set to 1.0 to play at normal speed 
	 */
	public void setVODSpeed(double value)
	{
		// Applied to media-reader items started after the call; an item already playing keeps its
		// speed.
		vodSpeed = value;	
	}
}
