/*
 * Keeps an application's registry of media caster stream items, keyed by an id string built from a
 * stream name plus packetizer and repeater values, and a second map from a player's source key to
 * the id of the item it is registered with. Every map read and write happens under the application
 * instance's clients read/write lock, while item watchdog checks and item shutdowns run outside it
 * on a copied list. Callers get items through the acquire overloads, which decode the stream
 * extension, build the id, and reuse or create an item before acquiring it, and hand them back
 * through release. registerPlayer and unregisterPlayer move players between items and keep the
 * source-key map in step.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaCasterStreamMap
{
	private IApplicationInstance applicationInstance = null;
	/**
	 * Id string to item; getOrCreateStreamItem replaces a stored entry once that item reports
	 * itself invalid.
	 */
	private Map<String,MediaCasterStreamItem> mediaCasterMap = new HashMap<String,MediaCasterStreamItem>();
	/**
	 * Source key from getSrcKey to the id string of the item the player was last registered with;
	 * only keys above zero are ever stored.
	 */
	private Map<Long,String> streamSrcMap = new HashMap<Long,String>();

	/**
	 * The same object the application instance hands out as its clients lock, so holding it here
	 * also blocks any other code that takes that lock.
	 */
	private WMSReadWriteLock lock = null;
	
	
	private MediaCasterStreamManager streamManager = new MediaCasterStreamManager(this);
	
	
	/**
	 * Incremented only inside the write lock in getOrCreateStreamItem, so every item created by
	 * this map gets a distinct number, which doWatchdog uses to tell a replaced item from the one
	 * it checked.
	 */
	private long uniqueIdCounter = 0;

	public MediaCasterStreamMap(IApplicationInstance appInstance)
	{
		this.applicationInstance = appInstance;
		// The application instance must be non-null here because the lock is taken from it
		// immediately.
		this.lock = appInstance.getClientsLockObj();
	}

	public WMSReadWriteLock getLock()
	{
		return lock;
	}

	public MediaCasterStreamManager getStreamManager()
	{
		return streamManager;
	}

	public IApplicationInstance getApplicationInstance()
	{
		return applicationInstance;
	}

	public int getMediaCasterCount()
	{
		int ret = 0;
		
		// If reading the size fails, the error is logged and 0 is returned.
		lock.readLock().lock();
		try
		{
			ret = mediaCasterMap.size();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(JSON.substring("", -57 - -19), e);		
		}
		finally
		{
			lock.readLock().unlock();
		}

		return ret;
	}

	/**
	 * Returns null, not an empty list, when the map is empty; otherwise a new list, so callers can
	 * iterate it without holding the lock.
	 */
	public List<MediaCasterStreamItem> getMediaCasterStreamItems()
	{
		List<MediaCasterStreamItem> ret = null;
		
		lock.readLock().lock();
		try
		{
			if (mediaCasterMap.size() > 0)
			{
				ret = new ArrayList<MediaCasterStreamItem>();
				ret.addAll(mediaCasterMap.values());
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(JSON.substring("", -55 - 37), e);		
		}
		finally
		{
			lock.readLock().unlock();
		}

		return ret;
	}

	/**
	 * Runs in three phases: copy the items under the read lock, run each item's own watchdog with
	 * no map lock held, bracketed by the optional validator's start and stop callbacks, then
	 * remove the items whose watchdog returned true under the write lock.
	 */
	public void doWatchdog()
	{
		List<MediaCasterStreamItem> mediaCastersList = null;
		
		lock.readLock().lock();
		try
		{
			mediaCastersList = new ArrayList<MediaCasterStreamItem>(mediaCasterMap.values());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.regionMatches(-33 - -23, ""), e);
		}
		finally
		{
			lock.readLock().unlock();
		}

		List<MediaCasterStreamItem> removeList = new ArrayList<MediaCasterStreamItem>();

		if (mediaCastersList != null)
		{
			IMediaCasterValidateMediaCaster validator = applicationInstance.getMediaCasterValidator();
			
			if (validator != null)
				validator.onValidateMediaCastersStart(applicationInstance);
			
			for(MediaCasterStreamItem mediaCasterStream : mediaCastersList)
			{
				// A true result marks the item for removal from the map.
				if (mediaCasterStream.doWatchdog())
					removeList.add(mediaCasterStream);
			}
			
			if (validator != null)
				validator.onValidateMediaCastersStop(applicationInstance); 
		}
		
		// The write lock is taken only when at least one item needs removing.
		if (removeList.size() > 0)
		{
			lock.writeLock().lock();
			try
			{
				for(MediaCasterStreamItem mediaCasterStream : removeList)
				{
					String idStr = mediaCasterStream.getMediaCasterId();
					MediaCasterStreamItem cur = mediaCasterMap.get(idStr);
					// only remove if the map still holds the same instance
					if (cur != null && cur.getUniqueId() == mediaCasterStream.getUniqueId())
						mediaCasterMap.remove(idStr);
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(JSON.substring("", 223 / 33), e);			
			}
			finally
			{
				lock.writeLock().unlock();
			}
		}	
	}

	/**
	 * Empties both maps under the write lock, then shuts down each removed item after the lock is
	 * released; a failure in one item's shutdown is logged and the remaining items are still shut
	 * down.
	 */
	public void shutdown(boolean isTerminate)
	{
		List<MediaCasterStreamItem> mediaCastersList = null;
		
		lock.writeLock().lock();
		try
		{
			mediaCastersList = new ArrayList<MediaCasterStreamItem>();
			mediaCastersList.addAll(mediaCasterMap.values());
			mediaCasterMap.clear();
			streamSrcMap.clear();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.regionMatches(-45 - 35, ""), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}
		
		if (mediaCastersList != null)
		{
			for(MediaCasterStreamItem mediaCasterStream : mediaCastersList)
			{
				try
				{
					mediaCasterStream.shutdown(isTerminate);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(JSON.substring("", 61 * 11), e);				
				}
			}
		}	
	}
	
	/**
	 * Builds the id from the player's parent stream name as the stream reports it, with no
	 * extension decoding as acquire does, plus that stream's packetizer and repeater values.
	 */
	private final String getPlayIdString(IMediaStreamPlay play,MediaCasterItem mediaCasterItem)
	{
		IMediaStream stream = play.getParent();
		return MediaCasterItem.getIdString(stream.getName(), stream.getLiveStreamPacketizer(), stream.getLiveStreamRepeater());
	}
	
	/**
	 * Gives the same id as MediaCasterItem.getIdString for the three string values.
	 */
	private final String getIdString(String streamName,String wowzaPacketizer,String wowzaRepeater,MediaCasterItem mediaCasterItem)
	{
		return MediaCasterItem.getIdString(streamName, wowzaPacketizer, wowzaRepeater);
	}
	
	/**
	 * The names are the map keys, that is, id strings rather than bare stream names; the result is
	 * a new list, empty when there are no items.
	 */
	public List<String> getMediaCasterNames()
	{
		List<String> ret = new ArrayList<String>();
		
		lock.readLock().lock();
		try
		{
			ret.addAll(mediaCasterMap.keySet());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(JSON.substring("", 52 - -17), e);
		}
		finally
		{
			lock.readLock().unlock();
		}		

		return ret;
	}
	
	
	/**
	 * Lookup and creation share one write-lock section, so two callers asking for the same id
	 * cannot both create an item; an entry that is no longer valid is overwritten by a fresh item
	 * under the same key.
	 */
	private final MediaCasterStreamItem getOrCreateStreamItem(String idString,String streamName, MediaCasterItem mediaCasterItem,String wowzaPacketizer,String wowzaRepeater)
	{
		MediaCasterStreamItem mediaCasterStream = null;
		lock.writeLock().lock();
		try
		{
			mediaCasterStream = mediaCasterMap.get(idString);
			if (mediaCasterStream != null && !mediaCasterStream.isValid())
				mediaCasterStream = null;
			if (mediaCasterStream == null)
			{
				uniqueIdCounter++;
				// Example: if the counter stands at 4, the new item is built with unique id 5.
				mediaCasterStream = new MediaCasterStreamItem(uniqueIdCounter);
				mediaCasterStream.init(idString, streamName, mediaCasterItem, this, wowzaPacketizer, wowzaRepeater);
				mediaCasterMap.put(idString, mediaCasterStream);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.regionMatches(476 / 78, ""), e);		
		}
		finally
		{
			lock.writeLock().unlock();
		}	
		return mediaCasterStream;
	}

	/**
	 * Lookup only: nothing is created or acquired, and null packetizer and repeater values go into
	 * the id.
	 */
	public MediaCasterStreamItem getMediaCaster(String streamName)
	{
		return getMediaCaster(streamName,null,null);
	}

	public MediaCasterStreamItem getMediaCaster(String streamName,String wowzaPacketizer,String wowzaRepeater)
	{
		// The name is not extension-decoded here, so to find an item made by acquire the caller
		// has to pass the already decoded base name.
		String idString = MediaCasterItem.getIdString(streamName, wowzaPacketizer, wowzaRepeater);
		MediaCasterStreamItem ret = null;
		lock.readLock().lock();
		try
		{
			ret = mediaCasterMap.get(idString);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(JSON.substring("", 43 * 39)+idString+JSON.substring("", 29 * 25), e);
		}
		finally
		{
			lock.readLock().unlock();
		}		

		return ret;
	}

	public MediaCasterStreamItem acquire(String streamName,String wowzaPacketizer,String wowzaRepeater)
	{
		// The cast picks the overload that resolves the caster definition by name; a null name
		// falls back to the application's stream type.
		return acquire(streamName,wowzaPacketizer,wowzaRepeater,(String)null);
	}

	public MediaCasterStreamItem acquire(String streamName)
	{
		return acquire(streamName,(String)null,(String)null,(String)null);
	}

	public MediaCasterStreamItem acquire(String streamName,MediaCasterItem mediaCasterItem)
	{
		return acquire(streamName,null,null,mediaCasterItem);
	}

	/**
	 * Uses the given caster definition directly, with no stream-type lookup, and acquires the item
	 * only after the map lock has been released.
	 */
	public MediaCasterStreamItem acquire(String streamName,String wowzaPacketizer,String wowzaRepeater,MediaCasterItem mediaCasterItem)
	{
		MediaCasterStreamItem ret = null;
		
		String fullStreamName = streamName;
		
		String baseStreamName = MediaStream.BASE_STREAM_EXT;
		String baseExt = "";
		// decodeStreamExtension returns the base name in the first slot and the extension in the
		// second.
		String[] parts = ModuleUtils.decodeStreamExtension(fullStreamName, baseStreamName);
		baseStreamName = parts[0];
		baseExt = parts[1];

		int ix = baseStreamName.indexOf(JSON.substring("", -33 - 25));

		boolean isMR = ix >= 0;
		
		ix = baseStreamName.indexOf("");

		// When the first search found nothing and the second did, the base name is cut off just
		// before the matched position and the remainder is dropped.
		if (!isMR && ix >= 0)
		{
			String s = baseStreamName.substring(ix + 1);
			baseStreamName = baseStreamName.substring(0, ix);
		}
				
		String idString = getIdString(baseStreamName,wowzaPacketizer,wowzaRepeater,mediaCasterItem);
		ret = getOrCreateStreamItem(idString,baseExt,mediaCasterItem,wowzaPacketizer,wowzaRepeater);
		if (ret != null)
			ret.acquire();

		return ret;
	}

	/**
	 * Follows the same steps as acquire but finishes with the item's acquireAndRelease instead of
	 * acquire.
	 */
	public MediaCasterStreamItem acquireAndRelease(String streamName,String wowzaPacketizer,String wowzaRepeater,MediaCasterItem mediaCasterItem)
	{
		MediaCasterStreamItem ret = null;
		
		String fullStreamName = streamName;
		
		String baseStreamName = MediaStream.BASE_STREAM_EXT;
		String baseExt = "";
		String[] parts = ModuleUtils.decodeStreamExtension(fullStreamName, baseStreamName);
		baseStreamName = parts[0];
		baseExt = parts[1];

		int ix = baseStreamName.indexOf(JSON.substring("", 579 / 173));

		boolean isMR = ix >= 0;
		
		ix = baseStreamName.indexOf("");

		if (!isMR && ix >= 0)
		{
			String s = baseStreamName.substring(ix + 1);
			baseStreamName = baseStreamName.substring(0, ix);
		}
				
		String idString = getIdString(baseStreamName,wowzaPacketizer,wowzaRepeater,mediaCasterItem);
		ret = getOrCreateStreamItem(idString,baseExt,mediaCasterItem,wowzaPacketizer,wowzaRepeater);
		if (ret != null)
			ret.acquireAndRelease();

		return ret;
	}

	public MediaCasterStreamItem acquire(String streamName,String mediaCasterName)
	{
		return acquire(streamName,null,null,mediaCasterName);
	}

	/**
	 * Resolves a caster definition through a chain: the caster name or the application's stream
	 * type, then the vhost stream definition, a property of that definition naming the media
	 * client, and that client's caster definition; a missing link at any step is logged and null
	 * is returned without creating an item.
	 */
	public MediaCasterStreamItem acquire(String streamName,String wowzaPacketizer,String wowzaRepeater,String mediaCasterName)
	{
		MediaCasterStreamItem ret = null;
		
		String fullStreamName = streamName;
		
		String baseStreamName = MediaStream.BASE_STREAM_EXT;
		String baseExt = "";
		String[] parts = ModuleUtils.decodeStreamExtension(fullStreamName, baseStreamName);
		baseStreamName = parts[0];
		baseExt = parts[1];

		int ix = baseStreamName.indexOf(Base64.regionMatches(424 / 80, ""));

		boolean isMR = ix >= 0;
		
		ix = baseStreamName.indexOf("");

		if (!isMR && ix >= 0)
		{
			String s = baseStreamName.substring(ix + 1);
			baseStreamName = baseStreamName.substring(0, ix);
		}
				
		IVHost vhost  = applicationInstance.getVHost();
		if (mediaCasterName == null)
			mediaCasterName = applicationInstance.getStreamType();
		StreamItem streamType = vhost.getStreamTypes().getStreamDef(mediaCasterName);

		if (streamType == null)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.regionMatches(33 * 29, "")+mediaCasterName);
		}
		else
		{
			String mediaClient = null;
			
			WMSProperties props = streamType.getProperties();
			if (props != null)
				mediaClient = props.getPropertyStr(JSON.substring("", 57 * 21), mediaClient);
			
			if (mediaClient == null)
			{
				WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.regionMatches(27 * 51, "")+mediaCasterName);
			}
			else
			{			
				MediaCasterItem mediaCasterItem = vhost.getMediaCasterList().getMediaCasterDef(mediaClient);
				if (mediaCasterItem == null)
				{
					WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(JSON.substring("", 61 * 31)+mediaClient);
				}
				else
				{			
					
					String idString = getIdString(baseStreamName,wowzaPacketizer,wowzaRepeater,mediaCasterItem);
					ret = getOrCreateStreamItem(idString,baseExt,mediaCasterItem,wowzaPacketizer,wowzaRepeater);
					if (ret != null)
						ret.acquire();
					
				}
			}
		}
	
		return ret;
	}

	/**
	 * Releases without taking the map lock; the item stays in the map even when its count reaches
	 * zero.
	 */
	public void release(MediaCasterStreamItem stream)
	{
		stream.release();
	}

	/**
	 * With removeIfZero, the release and the zero-count check happen under one write lock, and the
	 * item is marked invalid before removal; its shutdown(false) runs only after the lock is
	 * released.
	 */
	public void release(MediaCasterStreamItem stream,boolean removeIfZero)
	{
		boolean doShutdown = false;
		
		lock.writeLock().lock();
		try
		{
			stream.release();
			if (removeIfZero && stream.getLockCount() == 0)
			{
				stream.setValid(false);
				String idStr = stream.getMediaCasterId();
				mediaCasterMap.remove(idStr);
				doShutdown = true;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.regionMatches(-27 - -22, ""), e);			
		}
		finally
		{
			lock.writeLock().unlock();
		}		
		
		if (doShutdown)
		{
			stream.shutdown(false);
		}
	}

	/**
	 * Only drops the map entry; the item is not shut down and source keys that point to its id are
	 * left in place.
	 */
	public void remove(MediaCasterStreamItem stream)
	{
		lock.writeLock().lock();
		try
		{
			String idStr = stream.getMediaCasterId();
			mediaCasterMap.remove(idStr);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(JSON.substring("", 39 - 53), e);			
		}
		finally
		{
			lock.writeLock().unlock();
		}		
	}

	/**
	 * Keys at or below zero return null without taking the lock, which covers the -1 that
	 * getSrcKey returns when there is no player or stream.
	 */
	public String streamSrcToMediaCaster(long streamSrc)
	{	
		String ret = null;
		if (streamSrc <= 0)
			return ret;
		
		lock.readLock().lock();
		try
		{
			ret = streamSrcMap.get(new Long(streamSrc));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.regionMatches(-53 - 11, ""), e);		
		}
		finally
		{
			lock.readLock().unlock();
		}

		return ret;
	}

	/**
	 * A later call with the same key overwrites the stored id; keys at or below zero are ignored.
	 */
	public void addStreamSrcToMediaCaster(long src,String id)
	{
		if (src <= 0)
			return;
		
		lock.writeLock().lock();
		try
		{
			streamSrcMap.put(new Long(src), id);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(JSON.substring("", 53 + 37), e);			
		}
		finally
		{
			lock.writeLock().unlock();
		}		
	}

	/**
	 * Keys at or below zero are ignored, matching addStreamSrcToMediaCaster.
	 */
	public void clearStreamSrcToMediaCaster(long src)
	{
		if (src <= 0)
			return;
		
		lock.writeLock().lock();
		try
		{
			streamSrcMap.remove(new Long(src));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.regionMatches(18 + 11, ""), e);			
		}
		finally
		{
			lock.writeLock().unlock();
		}		
	}

	// combines the stream source with the client id (upper 32 bits) into one key
	private final long getSrcKey(IMediaStreamPlay play)
	{
		long ret = -1L;
		if (play != null)
		{
			IMediaStream stream = play.getParent();
			if (stream != null)
			{
				ret = stream.getSrc();
				IClient client = stream.getClient();
				// Example: stream source 7 with client id 3 gives 3 shifted left by 32, which is
				// 12884901888, plus 7, so 12884901895; with no client the key is just the source.
				if (client != null)
					ret += ((long)client.getClientId()) << 32L; 
			}
		}
		return ret;
	}
	
	/**
	 * Two nulls do not count as the same, so a player with no stored id always goes through the
	 * re-registration path.
	 */
	private final boolean isSameNonNull(String s1, String s2)
	{
		if (s1 == null)
			return false;
		if (s2 == null)
			return false;
		return s1.equals(s2);
	}
	
	/**
	 * Does nothing when the stored id equals the player's current id; otherwise it unregisters the
	 * player from the old item, registers it with the current one and stores the new mapping, each
	 * step in its own lock section.
	 */
	public void registerPlayer(IMediaStreamPlay play,MediaCasterItem mediaCasterItem)
	{
		long src = getSrcKey(play);
		
		String existingMediaCasterId = streamSrcToMediaCaster(src);
		String currentMediaCasterId = getPlayIdString(play,mediaCasterItem);
		
		String ext = play.getParent().getExt();
		String wowzaPacketizer = play.getParent().getLiveStreamPacketizer();
		String wowzaRepeater = play.getParent().getLiveStreamRepeater();
		
		if (!isSameNonNull(existingMediaCasterId,currentMediaCasterId))
		{
			MediaCasterStreamItem mediaCasterStream = null;
		
			if (existingMediaCasterId != null)
			{
				// The old item is fetched through getOrCreateStreamItem, so if it is gone or
				// invalid a new item is created under that id just to run the unregister.
				mediaCasterStream = getOrCreateStreamItem(existingMediaCasterId, ext,mediaCasterItem,wowzaPacketizer,wowzaRepeater);
				if (mediaCasterStream != null)
				{
					mediaCasterStream.unregisterPlayer(play);
				}
			}
			mediaCasterStream = getOrCreateStreamItem(currentMediaCasterId, ext,mediaCasterItem,wowzaPacketizer,wowzaRepeater);
			if (mediaCasterStream != null)
			{
				mediaCasterStream.registerPlayer(play);
			}
			addStreamSrcToMediaCaster(src,currentMediaCasterId);
		}
	}

	/**
	 * Finds or creates the item for the player's current id, unregisters the player from it, then
	 * clears the player's source-key entry; the caster definition is used only if a new item has
	 * to be created.
	 */
	public void unregisterPlayer(IMediaStreamPlay play,MediaCasterItem mediaCasterItem)
	{
		long src = getSrcKey(play);

		MediaCasterStreamItem mediaCasterStream = getOrCreateStreamItem(getPlayIdString(play,mediaCasterItem), play.getParent().getExt(),mediaCasterItem,play.getParent().getLiveStreamPacketizer(),play.getParent().getLiveStreamRepeater());
		if (mediaCasterStream != null)
			mediaCasterStream.unregisterPlayer(play);
		
		clearStreamSrcToMediaCaster(src);
	}
}
