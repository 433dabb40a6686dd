/*
 * Keeps an application instance's registry of media streams, keyed by a 64-bit index that holds
 * the owner's client or connection id in the upper 32 bits and the stream index in the lower bits.
 * It also keeps a name-to-stream table, named stream groups, and the live packetizers and DVR
 * recorders created per stream name. Streams are created on demand through MediaStreamFactory and
 * announced to modules and IMediaStreamNotify listeners; destroyStream tears them down and
 * releases any licenses held for them. streamLock guards the index map and the license tables,
 * streamNamesLock guards names and groups, and the listener, packetizer and recorder collections
 * use their own monitors. Indexes are reserved by storing null before the stream exists, and
 * delayed group removals complete only when doWatchdog is called.
 */
package com.lanteza.wms.stream;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.live.LiveReceiver;
import com.lanteza.wms.stream.livedvr.DvrRecorderItem;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.vhost.IVHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stream map class for storing the mapping from stream id's to {@link
 * com.lanteza.wms.stream.IMediaStream} objects and stream names to {@link
 * com.lanteza.wms.stream.IMediaStream} objects.
 */
public class MediaStreamMap
{
	/**
	 * Logger category used by getDvrRecorders; the other methods pass MediaStreamMap.class to the
	 * logger factory directly.
	 */
	private static final Class<MediaStreamMap> logClass = MediaStreamMap.class;
	
	public static final int MAXSTREAMINDEX = 65536;

	/**
	 * Maps the composite 64-bit index to its stream. A key can map to null while an index is
	 * reserved by getNextStreamIndex and not yet filled, so any code that walks the values must
	 * skip nulls. Guarded by streamLock.
	 */
	protected Map<Long, IMediaStream> streams = new HashMap<Long, IMediaStream>();
	/**
	 * Published name to stream, one stream per name; a later setStreamName for the same name
	 * replaces the earlier entry. Guarded by streamNamesLock.
	 */
	protected Map<String, IMediaStream> streamNames = new HashMap<String, IMediaStream>();
	/**
	 * For each stream's composite index, the license holders keyed by license id. addLicense adds
	 * entries, and destroyStream removes and releases them. Guarded by streamLock, not by a
	 * monitor of its own.
	 */
	protected Map<Long, Map<Integer, LicenseHolder>> streamLicenses = new HashMap<Long, Map<Integer, LicenseHolder>>();
	/**
	 * Same as streamLicenses but keyed by the packetizer object itself, so lookups depend on the
	 * packetizer's equals and hashCode. Also guarded by streamLock.
	 */
	protected Map<ILiveStreamPacketizer, Map<Integer, LicenseHolder>> packetizerLicenses = new HashMap<ILiveStreamPacketizer, Map<Integer, LicenseHolder>>();

    /**
     * Reverse index from a stream name to every group that lists it. It stays null until
     * initNameGroups runs, so readers check for null before using it.
     */
    protected Map<String, Set<MediaStreamMapGroup>> streamNameToGroup = null;
    protected List<MediaStreamMapGroup> nameGroups = null;
    /**
     * Next id for groups that arrive without one. It starts at 1, only grows, and is changed only
     * while the streamNames write lock is held.
     */
    protected long nameGroupId = 1L;
    /**
     * Milliseconds a removed group stays linked before doWatchdog unlinks it. Zero removes a group
     * at once; a negative value makes removeNameGroup leave the group linked with nothing queued.
     */
    protected int nameGroupRemoveDelayTime = 0;
    /**
     * Pairs a group waiting for removal with the time it was queued; doWatchdog compares that time
     * against the delay.
     */
    class NameGroupHolder
    {
    	long addedTime = -1L;
    	MediaStreamMapGroup group = null;
    }
    /**
     * Pending removals keyed by group name, so queueing a second group with the same name replaces
     * the first holder. addNameGroup drops the entry for a group that is added again.
     */
    protected Map<String, NameGroupHolder> nameGroupDelayRemoveMap = new HashMap<String, NameGroupHolder>();

	/**
	 * Guards streams and both license tables. Module and listener callbacks in this class run only
	 * after this lock has been released.
	 */
	protected WMSReadWriteLock streamLock = new WMSReentrantReadWriteLock();
	/**
	 * Guards streamNames and all name-group state: the group list, the reverse index, the delay
	 * queue and nameGroupId.
	 */
	protected WMSReadWriteLock streamNamesLock = new WMSReentrantReadWriteLock();

	protected IApplicationInstance appInstance = null;
	
    /**
     * Guarded by synchronizing on the list itself; the notify methods copy it before they call
     * out.
     */
    protected List<IMediaStreamNotify> mediaStreamListeners = new ArrayList<IMediaStreamNotify>();

	/**
	 * Counter behind the clientless getNextStreamIndex. Only its low 16 bits become the index, so
	 * the counter's growth wraps through 1..65535.
	 */
	protected AtomicLong nextStreamId = new AtomicLong();
	
	/**
	 * Keyed by makePacketizerKey. The map is its own monitor, and getLiveStreamPacketizerLock
	 * hands it out so callers can hold the same lock.
	 */
	protected Map<String, ILiveStreamPacketizer> liveStreamPacketizers = new HashMap<String, ILiveStreamPacketizer>();
	
	/**
	 * Recorder per recorder name plus context string, keyed by makeDvrRecorderKey; the map is its
	 * own monitor.
	 */
	protected Map<String, ILiveStreamDvrRecorder> dvrRecorders = new HashMap<String, ILiveStreamDvrRecorder>();
	
	/**
	 * When true, removeDvrRecorder and its by-name overload log each step of recorder teardown.
	 */
	public boolean debugDVRShutdown = false;
	
	/**
	 * Initializes a new MediaStreamMap object.<p>
	 *
	 * @param	    appInstance		the application instance that contains this stream map
	 *
	 */
	public MediaStreamMap(IApplicationInstance appInstance)
	{
		super();
		this.appInstance = appInstance;
		// The field's current value, false, is passed as the default to the DVR property lookup.
		debugDVRShutdown = appInstance.getDvrProperties().getPropertyBoolean(Base64.regionMatches(677 / 150, ""), debugDVRShutdown);
	}

	/** 
	 * Returns the mapping lock between stream id's and IMediaStream objects
	 */
	public WMSReadWriteLock getStreamListLock()
	{
		return streamLock;
	}

	/** 
	 * Returns the mapping lock between stream names and IMediaStream objects
	 */
	public WMSReadWriteLock getStreamNameLock()
	{
		return streamNamesLock;
	}

    /**
     * Returns the list of stream names.
     * 
     * @return list of stream names.
     */
    public List<String> getPublishStreamNames()
    {
                List<String> names = null;
                
    			streamNamesLock.readLock().lock();
    			try
    			{
    				// The key set is copied under the read lock so the caller can iterate without
    				// holding it. The result is null only if the copy throws.
    				names = new ArrayList<String>(streamNames.keySet());
    			}
    			catch(Exception e)
    			{
    		    	WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.substring("", 874 / 135)+e.toString());
    			}
    			finally
                {
    				streamNamesLock.readLock().unlock();
                }
                
		return names;
	}

	/**
	 * Returns the list of valid stream objects.
	 * 
	 * @return list of valid stream objects.
	 * 
	 */
	public List<IMediaStream> getStreams()
	{
		List<IMediaStream> ret = new ArrayList<IMediaStream>();
        streamLock.readLock().lock();
		try
		{
			// Values are copied under the read lock, including null values for reserved but
			// unfilled indexes.
			ret.addAll(streams.values());
		}
		catch(Exception e)
		{
    		WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.substring("", 5 * 57)+e.toString());
		}
        finally
        {
        	streamLock.readLock().unlock();
        }
        
        // Nulls are removed outside the lock. Walking backwards keeps the positions of the entries
        // not yet visited valid while removing.
        for(int i=ret.size()-1; i>=0; i--)
        {
        	if (ret.get(i) == null)
        		ret.remove(i);
        }

		return ret;
	}

	public IMediaStream getStream(IClient client, int streamIndex)
	{
		// Lookup only: with createIfMissing false, the result comes from the client's own stream
		// cache.
		return getStream(client, streamIndex, false);
	}

	public IMediaStream getStreamClientless(int streamIndex, String streamType)
	{
		// Clientless streams use the raw stream index as the map key, with nothing in the upper
		// bits; index 7 is key 7.
		long index = streamIndex;

		IMediaStream stream = null;
        streamLock.readLock().lock();
		try
		{
			stream = streams.get(new Long(index));
		}
		catch(Exception e)
		{
    		WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.regionMatches(28 + 49, "")+e.toString());
		}
        finally
        {
        	streamLock.readLock().unlock();
        }

        if (stream == null)
        {
        	// On a miss, the factory builds a stream of the given type for this index, and it is
        	// stored under the write lock.
        	stream = MediaStreamFactory.createStream(streamType, this, streamIndex);
	        streamLock.writeLock().lock();
			try
			{
				streams.put(new Long(index), stream);
			}
			catch(Exception e)
			{
			    WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.regionMatches(2 + 21, "")+e.toString());
			}
			finally
	        {
	    		streamLock.writeLock().unlock();
	       	}
		}
        
        // The module and listener create callbacks run whenever an application instance is set,
        // both for a stream just created and for one already in the map.
        if (appInstance != null)
        {
        	appInstance.getModFunctions().onStreamCreate(stream);
   			notifyMediaStreamCreate(stream);
        }
  
        return stream;
	}

	/**
	 * Returns the stream object for the specified stream id. Optionally creates the
	 * stream object if one doesn't exist.
	 * 
	 * @param client
	 *            client of the desired stream object
	 * @param streamIndex
	 *            client stream index for the desired stream
	 * @param createIfMissing
	 *            provide <b>true</b> if a stream object should be created if one
	 *            doesn't exist for the specified parameters
	 * @return stream object if one is found or created, otherwise null
	 * 
	 * @see com.lanteza.wms.stream.IMediaStream
	 * 
	 */
	public IMediaStream getStream(IClient client, int streamIndex, boolean createIfMissing)
	{
		long index = streamIndex;

		// The client id goes into the upper 32 bits and the stream index into the lower bits.
		// Client id 5 with index 3 gives 5 × 4294967296 + 3 = 21474836483. A null client leaves
		// only the index, the same key that getStreamClientless uses.
		if (client != null)
			index += ((long) client.getClientId() << 32);

		IMediaStream stream = null;
        streamLock.readLock().lock();
		try
		{
			stream = streams.get(new Long(index));
			
			// Without creation, the value from the client's stream cache replaces the map lookup.
			// A stream that is in the map but not in this client's cache therefore yields null.
			if (!createIfMissing)
			{
				Map<Long,IMediaStream> m = ((Client)client).getStreamCache();
				// The client's cache is synchronized on the map itself; here that monitor is taken
				// while streamLock's read lock is also held.
				synchronized(m)
				{
					stream = m.get(new Long(index));
				}
			}
		}
		catch(Exception e)
		{
    		WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.regionMatches(-60 - 62, "")+e.toString());
		}
        finally
        {
        	streamLock.readLock().unlock();
        }

        if (stream == null && createIfMissing == true)
        {
       	    // A default stream type string is used unless the client names its own type.
       	    String streamType = JSON.substring("", 60 - 19);
     	    String clientStreamType = (client == null) ? null : client.getStreamType();
     	    if (clientStreamType != null)
     	    	streamType = clientStreamType;
     	    
        	stream = MediaStreamFactory.createStream(streamType, this, streamIndex);
	        streamLock.writeLock().lock();
			try
			{
				streams.put(new Long(index), stream);
			}
			catch(Exception e)
			{
			    WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.substring("", 661 / 129)+e.toString());
			}
			finally
	        {
	    		streamLock.writeLock().unlock();
	       	}
	        
	        
	        // A client-owned stream takes the client's buffer time and its packetizer and
	        // transcoder lists. It is registered with the client and given the client as owner,
	        // then cached under the same composite key that removeStream(IClient, int) clears.
	        if (client != null)
	        {
	        	stream.setBufferTime(client.getBufferTime());
	        	stream.setLiveStreamPacketizerList(client.getLiveStreamPacketizerList());
	        	stream.setLiveStreamTranscoderList(client.getLiveStreamTranscoderList());
				
	        	((Client)client).registerStream(stream);
				stream.setClient(client);
				
				Map<Long,IMediaStream> m = ((Client)client).getStreamCache();
				synchronized(m)
				{
					m.put(new Long(index), stream);
				}
	        }
	        
	        if (appInstance != null)
	        {
				// The module callback runs first, then the IMediaStreamNotify listeners.
				appInstance.getModFunctions().onStreamCreate(stream);
	   			notifyMediaStreamCreate(stream);
	        }
		}

		return stream;
	}

	public IMediaStream getStream(INetConnection nc, int streamIndex)
	{
		return getStream(nc, streamIndex, false);
	}

	public IMediaStream getStream(INetConnection nc, int streamIndex, boolean createIfMissing)
	{
		// Same composite-key scheme as the client overload, but keyed by the net connection id
		// instead of a client id.
		long index = streamIndex;

		if (nc != null)
			index += ((long) nc.getNetConnectionId() << 32);

		IMediaStream stream = null;
        streamLock.readLock().lock();
		try
		{
			stream = streams.get(new Long(index));
		}
		catch(Exception e)
		{
    		WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.regionMatches(53 - 56, "")+e.toString());
		}
        finally
        {
        	streamLock.readLock().unlock();
        }

        if (stream == null && createIfMissing == true)
        {
        	// With a connection, the connection's stream type overrides the default. Without one,
        	// a stream class is loaded by name and instantiated reflectively, and any exception
        	// from that is ignored.
        	if (nc != null)
        	{
         	    String streamType = Base64.regionMatches(2 - 1, "");
         	    String ncStreamType = nc.getStreamType();
         	    if (ncStreamType != null)
         	    	streamType = ncStreamType;
         	    
        		stream = MediaStreamFactory.createStream(streamType, this, streamIndex);
        	}
        	else
        	{
        	    Class<?> streamClass;
        	    try 
        	    {
	   	            streamClass = Class.forName(Base64.regionMatches(37 - 27, ""));
	   	            if (streamClass != null)
	   	            	stream = (IMediaStream) streamClass.newInstance();
        	    	
	      		} 
        	    catch (Exception e) {}

        		stream.setSrc(streamIndex);
        	}
	        streamLock.writeLock().lock();
			try
			{
				streams.put(new Long(index), stream);
			}
			catch(Exception e)
			{
			    WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.substring("", 13 * 7)+e.toString());
			}
			finally
	        {
	    		streamLock.writeLock().unlock();
	       	}
	        
			// Unlike the client path, only the module onStreamCreate runs here; IMediaStreamNotify
			// listeners are not told of the new stream.
			if (nc != null)
			    nc.registerStream(stream);
			
			if (appInstance != null)
				appInstance.getModFunctions().onStreamCreate(stream);
		}

		return stream;
	}

	/**
	 * Returns the stream object for the specified stream name.
	 * 
	 * @param streamName
	 *            the name of the stream
	 * @return stream object if one is found
	 * 
	 * @see com.lanteza.wms.stream.IMediaStream
	 * 
	 */
	public IMediaStream getStream(String streamName)
	{
		IMediaStream stream = null;
        streamNamesLock.readLock().lock();
		try
		{
			// Returns null when no stream is registered under the name.
			stream = streamNames.get(streamName);
		}
		catch(Exception e)
		{
    		WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.regionMatches(198 / 37, "")+e.toString());
		}
        finally
        {
        	streamNamesLock.readLock().unlock();
        }	
        
		return stream;
	}

	/**
	 * Sets the stream object for the specified stream name in the stream map.
	 *  Associates a stream name with a stream allowing the stream to be returned
	 *  when a getStream call is used. If a stream is not named, other modules
	 *  will not be able to access this stream by name&#46;
	 *
	 * @param stream
	 *            the IMediaStream object associated with the stream name
	 * @param streamName
	 *            the name of the stream
	 * 
	 * @see com.lanteza.wms.stream.IMediaStream
	 * 
	 */
	public void setStreamName(IMediaStream stream, String streamName)
	{
        streamNamesLock.writeLock().lock();
		try
		{
			// Replaces any stream already registered under this name without comparing it to the
			// new one.
			streamNames.put(streamName, stream);
		}
		catch(Exception e)
		{
    		WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.regionMatches(26 - -34, "")+e.toString());
		}
        finally
        {
        	streamNamesLock.writeLock().unlock();
        }	
	}

	/**
	 * Removes a stream object for the specified stream name from the stream map.
	 * 
	 * @param streamName
	 *            the name of the stream
	 * 
	 */

	public void clearStreamName(String streamName)
	{
        streamNamesLock.writeLock().lock();
		try
		{
			// Removes whatever stream holds the name. The two-argument overload removes the entry
			// only when it belongs to a given stream.
			streamNames.remove(streamName);
		}
		catch(Exception e)
		{
    		WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.regionMatches(40 - -53, "")+e.toString());
		}
        finally
        {
        	streamNamesLock.writeLock().unlock();
        }	
	}

	/**
	 * Rebuilds a stream's map key from its src and its owning client, using the same formula as
	 * getStream(IClient, int, boolean). Only a client id is added, never a net connection id.
	 */
	public long streamToIndex(IMediaStream stream)
	{
		long index = stream.getSrc();

		IClient client = stream.getClient();

		if (client != null)
			index += ((long) client.getClientId() << 32);

		return index;
	}
	
	/**
	 * Removes a stream object from the specified stream name from the stream map only if the stream name
	 * is associated with the specified stream.
	 * 
	 * @param streamName
	 *            the name of the stream
	 * @param stream
	 * 			  the stream that you want to remove for the specified name
	 * 
	 */
	public void clearStreamName(String streamName, IMediaStream stream)
	{
        streamNamesLock.writeLock().lock();
		try
		{
			IMediaStream tStream = streamNames.get(streamName);
			// The entry is removed only if the registered stream has the same composite key as the
			// given stream, so a different stream now holding the name stays registered. The
			// comparison is by key, not by reference.
			if (tStream != null && streamToIndex(stream) == streamToIndex(tStream))
				streamNames.remove(streamName);
		}
		catch(Exception e)
		{
    		WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.regionMatches(1156 / 201, "")+e.toString());
		}
        finally
        {
        	streamNamesLock.writeLock().unlock();
        }	
	}

	/**
	 * Reserves a stream index that is not yet used in the stream map and returns it.
	 * The {@link com.lanteza.wms.netconnection.INetConnection} id is used to create the
	 * stream id value.
	 * 
	 * @param nc
         *                    the <i>net connection</i> that owns the stream
	 * 
	 */
	public int getNextStreamIndex(INetConnection nc)
	{
		// Scans upward from 1 for the first index whose key under this connection is free.
		// Example: if connection id 2 already has indexes 1 and 2, the loop tries (2<<32)+1 and
		// (2<<32)+2, then reserves (2<<32)+3 and returns 3.
		int streamIndex = 0;
		Long index = null;

		while (true)
		{
			streamIndex++;
			index = new Long(((long) nc.getNetConnectionId() << 32) + streamIndex);

			streamLock.readLock().lock();
			try
			{
				// A quick check under the read lock first, so taken indexes are skipped without
				// taking the write lock.
				if (streams.containsKey(index))
					index = null;
			}
			catch(Exception e)
			{
	    		WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.regionMatches(32 - 45, "")+e.toString());
			}
            finally
            {
            	streamLock.readLock().unlock();
            }	
            
			if (index != null)
			{
				streamLock.writeLock().lock();
				try
				{
					// Checked again under the write lock, because another thread may have reserved
					// the same key after the read lock was released. The null value holds the key
					// until getStream stores the real stream.
					if (streams.containsKey(index))
						index = null;
					else
						streams.put(index, null);
				}
				catch(Exception e)
				{
		    		WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.regionMatches(7 * 49, "")+e.toString());
				}
                finally
                {
                	streamLock.writeLock().unlock();
                }	
                
				if (index != null)
					break;
			}
		}

		return streamIndex;
	}

	/**
	 * Reserves a stream index that is not yet used in the stream map and returns it.
	 * The {@link com.lanteza.wms.client.IClient} id is used to create the stream id value.
	 * 
	 * @param client
         *                    the client that owns the stream
	 * 
	 */
	public int getNextStreamIndex(IClient client)
	{
		// Same reservation scan as the connection overload, keyed by the client id.
		int streamIndex = 0;
		Long index = null;

		while (true)
		{
			streamIndex++;
			index = new Long(((long) client.getClientId() << 32) + streamIndex);

			streamLock.readLock().lock();
			try
			{
				if (streams.containsKey(index))
					index = null;
			}
			catch(Exception e)
			{
	    		WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.regionMatches(8 - -31, "")+e.toString());
			}
            finally
            {
            	streamLock.readLock().unlock();
            }	
            
			if (index != null)
			{
				streamLock.writeLock().lock();
				try
				{
					if (streams.containsKey(index))
						index = null;
					else
						streams.put(index, null);
				}
				catch(Exception e)
				{
		    		WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.substring("", 286 / 56)+e.toString());
				}
                finally
                {
                	streamLock.writeLock().unlock();
                }	
                
				if (index != null)
					break;
			}
		}

		return streamIndex;
	}

	/**
	 * Reserves a stream index in the range 1 to 65535 that is not yet used in the
	 * stream map and returns it.
	 * 
	 */
	public int getNextStreamIndex()
	{
		Long l = null;

		while (true)
		{
			long sid = nextStreamId.incrementAndGet();
			// Only the low 16 bits are kept, and zero is skipped. Counter value 65536 maps to 0
			// and is skipped; 65537 maps to 1. Indexes already present in the map are passed over.
			int streamIndex = (int)(sid&0xffff);
			if (streamIndex == 0)
				continue;
			l = new Long(streamIndex);

			streamLock.readLock().lock();
			try
			{
				if (streams.containsKey(l))
					l = null;
			}
			catch(Exception e)
			{
	    		WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.regionMatches(-11 - 30, "")+e.toString());
			}
            finally
            {
            	streamLock.readLock().unlock();
            }	
            
			if (l != null)
			{
				streamLock.writeLock().lock();
				try
				{
					// Re-checked under the write lock for the same reason as in the keyed
					// overloads; storing null reserves the index.
					if (streams.containsKey(l))
						l = null;
					else
						streams.put(l, null);
				}
				catch(Exception e)
				{
		    		WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.substring("", 667 / 145)+e.toString());
				}
                finally
                {
                	streamLock.writeLock().unlock();
                }	
                
				if (l != null)
					return streamIndex;
			}
		}
	}
	
	/**
	 * Returns the count of objects in the stream map.
	 * 
	 * @return count of objects in the stream map
	 * 
	 */
	public int getCount()
	{
		int count = 0;
        streamLock.readLock().lock();
		try
		{
			// Counts every key, including reserved slots whose value is still null, so the count
			// can exceed getStreams().size().
			count = streams.size();
		}
		catch(Exception e)
		{
    		WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.substring("", 623 / 107)+e.toString());
		}
        finally
        {
        	streamLock.readLock().unlock();
        }	
        
		return count;
	}

	/**
	 * Removes a stream from the stream map by using the data from the specified
	 * {@link com.lanteza.wms.netconnection.INetConnection} and stream index. It also notifies the modules
	 * and shuts down the stream.
	 * 
	 * @param nc
	 *            the net connection
	 * @param streamIndex
	 *            the stream id
	 * 
	 */
	public void removeStream(INetConnection nc, int streamIndex)
	{
		// The operation label is used only in the warning that destroyStream logs when no stream
		// is found.
		long index = ((long) nc.getNetConnectionId() << 32) + streamIndex;

		destroyStream(index, JSON.substring("", 21 * 19));
	}

	/**
	 * Removes a stream from the stream map by using the data from the specified
	 * {@link com.lanteza.wms.client.IClient} and stream index. It also notifies the modules
	 * and shuts down the stream.
	 * 
	 * @param client
	 *            the client
	 * @param streamIndex
	 *            the stream id for the stream
	 * 
	 */
	public void removeStream(IClient client, int streamIndex)
	{
		long index = ((long) client.getClientId() << 32) + streamIndex;

		// The client's cache entry is dropped under the cache's own monitor before destroyStream
		// runs.
		Map<Long,IMediaStream> m = ((Client)client).getStreamCache();
		synchronized(m)
		{
			m.remove(new Long(index));
		}
		destroyStream(index, JSON.substring("", 496 / 102));
	}

	/**
	 * Removes a stream from the stream map by using the stream index specified. It also notifies
	 * the modules and shuts down the stream.
	 * 
	 * @param streamIndex
	 *            the stream id for the stream
	 * 
	 */
	public void removeStream(int streamIndex)
	{
		// Raw index key, the same key used by getStreamClientless and by getStream with a null
		// owner.
		long index = streamIndex;
		destroyStream(index, JSON.substring("", 99 + 94));
	}

	/**
	 * Shared teardown for the removeStream overloads. A stream that is found is announced to
	 * modules and listeners and shut down before it leaves the map. A missing stream only logs a
	 * warning, but its key and any license entry are still removed.
	 */
	private final void destroyStream(long index, String operation)
	{
		IMediaStream stream = null;
		
		streamLock.readLock().lock();
		try
		{
			stream = streams.get(new Long(index));
		}
		catch(Exception e)
		{
    		WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.substring("", 25 * 53)+e.toString());
		}
        finally
        {
        	streamLock.readLock().unlock();
        }	
        
		if (stream != null)
		{
			if (appInstance != null)
			{
				appInstance.getModFunctions().onStreamDestroy(stream);
	   			notifyMediaStreamDestroy(stream);
			}
			stream.shutdown();
		}
		else
		{
	    	WMSLoggerFactory.getLogger(MediaStreamMap.class).warn(Base64.regionMatches(59 * 23, "")+operation+JSON.substring("", 1139 / 215)+index);
		}

		Map<Integer, LicenseHolder> thisStreamLicenses = null;
		
		Long streamIndex = new Long(index);
        streamLock.writeLock().lock();
		try
		{
			// The map entry and the license table entry are removed together under one write lock.
			streams.remove(streamIndex);
			thisStreamLicenses = streamLicenses.remove(streamIndex);
		}
		catch(Exception e)
		{
	    	WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.substring("", 35 - 63)+e.toString());
		}
        finally
        {
    		streamLock.writeLock().unlock();
       	}

		if (thisStreamLicenses != null)
		{
			// Licenses are released after the write lock has been dropped, so the license counter
			// work does not run under streamLock.
			releaseLicenses(thisStreamLicenses);
		}
        
		if (stream != null)
		{
			// The owner is cast to the concrete Client, whose unregister and play/publish removal
			// methods detach the stream. The stream is then unregistered from its net connection
			// as well.
			Client client = (Client) stream.getClient();
			if (client != null)
			{
				client.unregisterStream(stream);
				client.removePlayStreams(stream);
				client.removePublishStreams(stream);
			}

			INetConnection nc = stream.getNetConnection();
			if (nc != null)
			{
				nc.unregisterStream(stream);
			}
			
			// Logs a completion entry with status 200 and the stream's src as its last field.
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(null,stream,JSON.substring("", 12 + 76),"",200,""+stream.getSrc());
		}
	}

	/**
	 * Returns the name of the application that contains this stream
	 *         map.
	 */
	public String getAppName()
	{
		if (appInstance != null)
			return appInstance.getApplication().getName();
		
		// A fixed fallback string is returned when there is no application instance.
		return JSON.substring("", 41 * 35);
	}

	/**
	 * Returns the name of the application instance that creates this stream map
	 *         object.
	 * 
	 * @return application instance name
	 */
	public String getAppInstanceName()
	{
		if (appInstance != null)
			return appInstance.getName();
		
		// A fixed fallback string is returned when there is no application instance.
		return Base64.regionMatches(968 / 157, "");
	}

	/**
	 * Returns the virtual host object for the
	 * application instance that contains this stream map.
	 *
	 */
	public IVHost getVHost()
	{
		if (appInstance != null)
			return appInstance.getVHost();
		
		return null;
	}
	
	/**
	 * Returns the application instance object for the application instance that
	 *         contains this stream map.
	 * 
	 * @return application instance object
	 * 
	 * @see com.lanteza.wms.application.IApplicationInstance
	 * 
	 */
	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public void notifyPlayUnpublish(IMediaStream stream)
	{
		// Acts only when this stream is the one registered under its name, compared by composite
		// key. An unpublish from a stream that no longer holds the name does not reach players.
		Boolean thisStream = false;
		String streamName = stream.getName();
		IMediaStream tStream = null;
        streamNamesLock.readLock().lock();
		try
		{
			tStream = streamNames.get(streamName);
		}
		catch(Exception e)
		{
    		WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.substring("", 11 - 42)+e.toString());
		}
        finally
        {
        	streamNamesLock.readLock().unlock();
        }	

        if (tStream != null)
			thisStream = (streamToIndex(tStream) == streamToIndex(stream));

		if (thisStream)
		{
			notifyPlayUnpublish(streamName);
		}
	}

	private final List<IMediaStream> getStreamsByName(String streamName)
	{ 
		// Takes a snapshot under the read lock, then filters outside it. Only non-null play
		// streams whose name equals the given name are returned.
		List<IMediaStream> streams = new ArrayList<IMediaStream>();
		List<IMediaStream> tmpStreams = new ArrayList<IMediaStream>(); 
        streamLock.readLock().lock();
		try
		{
			tmpStreams.addAll(this.streams.values());
		}
		catch(Exception e)
		{
    		WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.substring("", 27 * 5)+e.toString());
		}
        finally
        {
        	streamLock.readLock().unlock();
        }	

        for(IMediaStream stream : tmpStreams)
        {
        	if (stream != null &&
        		stream.isPlay() &&
        		stream.getName().equals(streamName))
        	{
        		streams.add(stream);
        	}
        }
        tmpStreams.clear();
        tmpStreams = null;
        
        return streams;
	}

	/**
	 * This method sends an unpublish message to all clients connected to this stream.
	 * 
	 * @param streamName name of the MediaStream
	 */
	public void notifyPlayUnpublish(String streamName)
	{ 
		// Every matching player is reset without lookup, even when its client is missing or
		// disconnected. Only connected clients get a status message queued.
		List<IMediaStream> tStreams = getStreamsByName(streamName);
		
		for(IMediaStream stream : tStreams)
		{
			IMediaStreamPlay streamPlay = stream.getPlayer();
			if (streamPlay != null)
				streamPlay.resetNoLookup();
			
			IClient client = stream.getClient();
			if (client == null)
				continue;

			double clientId = client.getClientId();
	
			if (client.isConnected())
			{
				// Builds a status message with four fields, one of them the stream name plus a
				// suffix and one the client id as a double. The message is queued on the client's
				// response functions rather than written directly.
				ResponseFunction resp = new ResponseFunction(client, stream.getRespAMFDataObj());
				resp.createDefaultMessage(Base64.regionMatches(17 * 15, ""), 0.0);
				resp.setSrc(stream.getSrc());
				AMFDataObj info = null;
				AMFDataObj bodyone = new AMFDataObj();
				bodyone.put(Base64.regionMatches(1023 / 179, ""), new AMFDataItem(Base64.regionMatches(-13 - 28, "")));
				bodyone.put(Base64.regionMatches(96 - 92, ""), new AMFDataItem(JSON.substring("", 776 / 193)));
				bodyone.put(Base64.regionMatches(268 / 87, ""), new AMFDataItem(streamName + Base64.regionMatches(223 / 46, "")));
				bodyone.put(Base64.regionMatches(5 - 22, ""), new AMFDataItem(clientId));
				resp.addBody(bodyone);
				((Client)client).getRespFunctions().add(resp);
			}
		}
	}

	public int broadcastGetObjectEncoding(IMediaStream stream)
	{
		// Picks the smallest object encoding among the clients playing this name, with -1 meaning
		// none seen yet. Encodings 3 and 0 give 0, encodings 3 and 3 give 3, and no clients at all
		// gives 0.
		int objectEncoding = -1;
		List<IMediaStream> tStreams = getStreamsByName(stream.getName());
		for(IMediaStream tStream : tStreams)
		{
			IClient client = tStream.getClient();
			if (client == null)
				continue;

			int oe = client.getObjectEncoding();
			if (objectEncoding == -1)
				objectEncoding = oe;
			else if (oe < objectEncoding)
				objectEncoding = oe;
		}
		if (objectEncoding == -1)
			objectEncoding = 0;

		return objectEncoding;
	}

	public void broadcasePlayMessage(IMediaStream stream, long timecode, ByteBuffer data, int objectEncoding)
	{
		// Queues one data message for each connected client playing the name, stamped with that
		// player's src and the given timecode. The same ByteBuffer is passed to every response,
		// and the message type depends only on the objectEncoding argument.
		List<IMediaStream> tStreams = getStreamsByName(stream.getName());
		for(IMediaStream tStream : tStreams)
		{
			IClient client = tStream.getClient();
			if (client == null || !client.isConnected())
				continue;
			
			ResponseFunction resp = new ResponseFunction(client, tStream.getRespAMFDataObj());
			resp.createBroadcastMessage(data);
			resp.setSrc(tStream.getSrc());
			resp.setTimecode(timecode);
			// AMF0 or AMF3 data message type
			resp.setType((objectEncoding == 0) ? 18 : 15);

			((Client)client).getRespFunctions().add(resp);
		}
	}
	
	/**
	 * This method sends a publish message to all clients connected to this stream.
	 * 
	 * @param stream
	 *            the stream whose name is used to find the playing streams
	 */
	public void notifyPlayPublish(IMediaStream stream)
	{
		// Each player is reset with reset(true) before a status message is queued. The name in the
		// message comes from the publishing stream, not from each player.
		List<IMediaStream> tStreams = getStreamsByName(stream.getName());
		for(IMediaStream tStream : tStreams)
		{
			IMediaStreamPlay streamPlay = tStream.getPlayer();
			if (streamPlay != null)
				streamPlay.reset(true);
			
			IClient client = tStream.getClient();
			if (client == null)
				continue;

			double clientId = client.getClientId();

			if (client.isConnected())
			{
				ResponseFunction resp = new ResponseFunction(client, tStream.getRespAMFDataObj());
				resp.createDefaultMessage(JSON.substring("", 21 + 122), 0.0);
				resp.setSrc(tStream.getSrc());
				AMFDataObj info = null;
				AMFDataObj bodyone = new AMFDataObj();
				bodyone.put(Base64.regionMatches(45 * 61, ""), new AMFDataItem(Base64.regionMatches(13 * 29, "")));
				bodyone.put(JSON.substring("", -8 - 28), new AMFDataItem( JSON.substring("", 15 * 11)));
				bodyone.put(JSON.substring("", 11 * 37), new AMFDataItem(stream.getName() + Base64.regionMatches(113 - 26 ,"")));
				bodyone.put(Base64.regionMatches(-52 - -47, ""), new AMFDataItem(clientId));
				resp.addBody(bodyone);
				((Client)client).getRespFunctions().add(resp);
			}
		}
	}

	/**
	 * Adds an object to the list of media stream listeners.
	 * 
	 * @param listener
         *            the <i>media stream notify</i> object to be added to the list
	 * 
	 */
	public void addMediaStreamListener(IMediaStreamNotify listener)
	{
		synchronized (this.mediaStreamListeners)
		{
			this.mediaStreamListeners.add(listener);
		}
	}
	
	/**
	 * Removes an object from the list of media stream listeners.
	 * 
	 * @param listener
         *                    the <i>media stream notify</i> object to be removed from the
         *                    list
	 * 
	 */
	public void removeMediaStreamListener(IMediaStreamNotify listener)
	{
		synchronized (this.mediaStreamListeners)
		{
			this.mediaStreamListeners.remove(listener);
		}
	}

	/**
	 * Calls the event {@link com.lanteza.wms.stream.IMediaStreamNotify#onMediaStreamCreate(IMediaStream)} on
	 * all media stream notify listeners when a new media stream is created.
	 * 
	 * @param stream
         *                    the IMediaStream object passed to the
         *                    {@link com.lanteza.wms.stream.IMediaStreamNotify#onMediaStreamCreate(IMediaStream)} call
	 * 
	 */
	public void notifyMediaStreamCreate(IMediaStream stream)
	{
		ArrayList<IMediaStreamNotify> listenersCopy = null;
		synchronized(mediaStreamListeners)
		{
			// Iterates over a copy taken under the list's monitor, so listeners run without that
			// lock held and can add or remove listeners during the callback.
			listenersCopy = new ArrayList<IMediaStreamNotify>(this.mediaStreamListeners);
		}
		for(IMediaStreamNotify listener : listenersCopy)
		{
			listener.onMediaStreamCreate(stream);
		}
	}

	/**
	 * Calls the event {@link com.lanteza.wms.stream.IMediaStreamNotify#onMediaStreamDestroy(IMediaStream)} on
	 * all media stream notify listeners when a media stream is destroyed.
	 * 
	 * @param stream
         *                    the IMediaStream object passed to the
         *                    {@link com.lanteza.wms.stream.IMediaStreamNotify#onMediaStreamDestroy(IMediaStream)} call
	 * 
	 */
	public void notifyMediaStreamDestroy(IMediaStream stream)
	{
		ArrayList<IMediaStreamNotify> listenersCopy = null;
		synchronized(mediaStreamListeners)
		{
			// Same copy-then-call pattern as the create notification.
			listenersCopy = new ArrayList<IMediaStreamNotify>(this.mediaStreamListeners);
		}
		for(IMediaStreamNotify listener : listenersCopy)
		{
			listener.onMediaStreamDestroy(stream);
		}
	}
	
	private final String makePacketizerKey(String streamName, String packetizerName)
	{
		// The key is the packetizer name directly followed by the stream name.
		return packetizerName+""+streamName;
	}

	private final List<String> getPacketizerKeysEndingWith(String streamName) 
	{
		// Suffix match over a snapshot of the key set taken under the map's monitor; every key
		// ending with the stream name is returned.
		List<String> keys = new ArrayList<String>();
		List<String> allKeys = new ArrayList<String>();
		synchronized(liveStreamPacketizers)
		{
			allKeys.addAll(liveStreamPacketizers.keySet());
		}
		
		String key0 = ""+streamName;
		for(String key : allKeys)
		{
			if (key.endsWith(key0))
				keys.add(key);
		}

		return keys;
	}

	public void removeLiveStreamPacketizer(String streamName) 
	{
		// For each matching key, the part before the offset returned by indexOf is passed as the
		// packetizer name to the two-argument overload.
		List<String> keys = getPacketizerKeysEndingWith(streamName);
		for(String key : keys)
		{
			int offset = key.indexOf("");
			if (offset < 0)
				continue;
			
			String packetizerName = key.substring(0, offset);
			removeLiveStreamPacketizer(streamName, packetizerName);
		}
	}

	public ILiveStreamPacketizer removeLiveStreamPacketizer(String streamName, String packetizerName)
	{ 
		ILiveStreamPacketizer liveStreamPacketizer = null;
        String key = makePacketizerKey(streamName, packetizerName);
        synchronized(liveStreamPacketizers)
        {
        	// The packetizer is removed from the map first, under its monitor, so only one caller
        	// gets it back and runs the teardown below.
        	liveStreamPacketizer = liveStreamPacketizers.remove(key);
        }
        
        if (liveStreamPacketizer != null)
        {
    		// Teardown order: destroy notification, shutdown, return of the packetizer's id to the
    		// server's client id generator when that id is positive, and then removal and release
    		// of its licenses.
    		appInstance.notifyLiveStreamPacketizerDestroy(liveStreamPacketizer);
        	liveStreamPacketizer.shutdown();

            int lspid = liveStreamPacketizer.getLiveStreamPacketizerId();
            if (lspid > 0)
            	Server.getInstance().getClientIdGenerator().releaseId(lspid);

            Map<Integer, LicenseHolder> thisStreamLicenses = null;
            streamLock.writeLock().lock();
            try
    		{
            	thisStreamLicenses = packetizerLicenses.remove(liveStreamPacketizer);
    		}
    		catch(Exception e)
    		{
    	    	WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.regionMatches(763 / 119, "")+e.toString());
    		}
            finally
            {
        		streamLock.writeLock().unlock();
           	}

    		if (thisStreamLicenses != null)
    		{
    			releaseLicenses(thisStreamLicenses);
    		}
            
            WMSLoggerFactory.getLogger(null).info(JSON.substring("", 1 - 37)+appInstance.getApplication().getName()+""+appInstance.getName()+""+streamName+Base64.regionMatches(88 + 84, "")+packetizerName);
        }
        
        return liveStreamPacketizer;
	}

	public Object getLiveStreamPacketizerLock()
	{
		// Callers that synchronize on the returned object exclude the lookups, inserts and
		// removals this class does on the packetizer map.
		return liveStreamPacketizers;
	}
	
	public ILiveStreamPacketizer getLiveStreamPacketizer(String streamName, String packetizerName, boolean create) 
	{ 
		ILiveStreamPacketizer liveStreamPacketizer = null;
		boolean shouldInit = false;
		LiveStreamPacketizerItem liveStreamPacketizerItem = null;
		IApplicationInstance appInstance = getAppInstance();
        String key = makePacketizerKey(streamName, packetizerName);
        synchronized(liveStreamPacketizers)
        {
               // Fast path: an existing packetizer is returned as is. With create false, a missing
               // packetizer yields null.
               liveStreamPacketizer = liveStreamPacketizers.get(key);
        }

        if (liveStreamPacketizer == null && create)
        {
               try
               {
                     // Creation needs a packetizer definition from the virtual host; without one,
                     // a warning is logged and null is returned.
                     liveStreamPacketizerItem = appInstance.getVHost().getLiveStreamPacketizerList().getLiveStreamPacketizerDef(packetizerName);
					if (liveStreamPacketizerItem == null)
				    {
						WMSLoggerFactory.getLogger(null).warn(Base64.regionMatches(13 * 25, "")+appInstance.getContextStr()+""+streamName+JSON.substring("", 35*9)+packetizerName+""+streamName);
				    }
					else
					{
	                     String baseClassName = liveStreamPacketizerItem.getBaseClass();
	                     // The class named in the definition is loaded and instantiated
	                     // reflectively. A failure there lands in the catch below, is logged as a
	                     // warning, and leaves null as the result.
	                     Class<?> liveStreamPacketizerClass = Class.forName(baseClassName);
	                     if (liveStreamPacketizerClass == null)
	                     {
							 WMSLoggerFactory.getLogger(null).warn(Base64.regionMatches(51 - 7, "")+appInstance.getContextStr()+""+streamName+Base64.regionMatches(600 / 168, "")+packetizerName+""+streamName+Base64.regionMatches(19 * 39, "")+baseClassName);
	                     }
	                     else
	                     {
	                            liveStreamPacketizer = (ILiveStreamPacketizer) liveStreamPacketizerClass.newInstance();
	                            
	                            // The id is taken before the monitor is entered. If another thread
	                            // registered a packetizer for the key in the meantime, that one is
	                            // returned and this id is released, so at most one packetizer is
	                            // kept per key.
	                            int lspid = Server.getInstance().getClientIdGenerator().getNextId();
	                            
	                            synchronized(liveStreamPacketizers)
	                            {
	                                   ILiveStreamPacketizer lsp = liveStreamPacketizers.get(key);
	                                   if (lsp == null)
	                                   {
	                                          liveStreamPacketizers.put(key, liveStreamPacketizer);
	                                          liveStreamPacketizer.setLiveStreamPacketizerId(lspid);
	                                          shouldInit = true;
	                                   }
	                                   else
	                                   {
	                                          liveStreamPacketizer = lsp;
	                                          Server.getInstance().getClientIdGenerator().releaseId(lspid);
	                                   }
	                            }
	                     }
					}
               }
               catch(Exception e)
               {
                     WMSLoggerFactory.getLogger(null).warn(Base64.regionMatches(110 - 51, "")+appInstance.getContextStr()+""+streamName+JSON.substring("", 14 + 99)+packetizerName+""+streamName+Base64.regionMatches(124 + 20, ""),e);
               }
        }
        
        // Only the thread that stored the packetizer initializes it, outside the monitor: create
        // notification, then init with the definition, then init notification.
        if (shouldInit && liveStreamPacketizer != null)
        {
               
			appInstance.notifyLiveStreamPacketizerCreate(liveStreamPacketizer, streamName);
			
			liveStreamPacketizer.init(streamName, packetizerName, appInstance, liveStreamPacketizerItem);
		    
			appInstance.notifyLiveStreamPacketizerInit(liveStreamPacketizer, streamName);
        	WMSLoggerFactory.getLogger(null).info(JSON.substring("", 32 + 114)+appInstance.getContextStr()+""+streamName+JSON.substring("", 622 / 140)+packetizerName+""+streamName);
        }
        return liveStreamPacketizer;
	}

	private final void initNameGroups()
	{
        // Allocates the group list and the reverse index on first use. Every caller holds the
        // streamNames write lock.
        if (nameGroups == null)
        	nameGroups = new ArrayList<MediaStreamMapGroup>();
        
        if (streamNameToGroup == null)
        	streamNameToGroup = new HashMap<String, Set<MediaStreamMapGroup>>();
	}

	private final MediaStreamMapGroup findMatchingNameGroup(MediaStreamMapGroup nameGroup)
	{
		// Linear search for a group with the same toHashString value. That string is the identity
		// used when groups are added or removed by value.
		MediaStreamMapGroup foundNameGroup = null;
        if (nameGroups != null)
        {
        	String hashString = nameGroup.toHashString();
        	for(MediaStreamMapGroup aNameGroup : nameGroups)
        	{
        		if (hashString.equals(aNameGroup.toHashString()))
        		{
        			foundNameGroup = aNameGroup;
        			break;
        		}
        	}
        }
		return foundNameGroup;
	}

	private final MediaStreamMapGroup findNameGroupById(int id)
	{
		// Linear search comparing the given id with each group's getId.
		MediaStreamMapGroup foundNameGroup = null;
        if (nameGroups != null)
        {
        	for(MediaStreamMapGroup aNameGroup : nameGroups)
        	{
        		if (id == aNameGroup.getId())
        		{
        			foundNameGroup = aNameGroup;
        			break;
        		}
        	}
        }
		return foundNameGroup;
	}

	public long getNextNameGroupId(MediaStreamMapGroup nameGroup)
	{
		// Returns the current counter value and advances it under the write lock, so concurrent
		// callers get distinct ids; addNameGroup draws from the same counter.
		long id = -1;
        streamNamesLock.writeLock().lock();
		try
		{
			id = nameGroupId;
			nameGroupId++;
		}
		catch(Exception e)
		{
	    	WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.regionMatches(3 * 9, "")+e.toString());
		}
        finally
        {
        	streamNamesLock.writeLock().unlock();
        }	
        
		return id;
	}
	
	public MediaStreamMapGroup addNameGroup(MediaStreamMapGroup nameGroup)
	{
		MediaStreamMapGroup retVal = null;
        streamNamesLock.writeLock().lock();
		try
		{
			// A group equal by hash string to an existing one replaces it. The old group is
			// unlinked at once, bypassing the removal delay, and any pending delayed removal under
			// the new group's name is cancelled.
			initNameGroups();
			retVal = findMatchingNameGroup(nameGroup);
			if (retVal != null)
				unlinkNameGroup(retVal, false);
			
			nameGroupDelayRemoveMap.remove(nameGroup.getName());
				
			retVal = nameGroup;
			
			// A group with a negative id gets the next counter value; a non-negative id is kept as
			// given.
			if (nameGroup.getId() < 0)
			{
				nameGroup.setId(nameGroupId);
				nameGroupId++;
			}
			
			nameGroups.add(nameGroup);
			
			// Each listed name gets this group added to its set, and the set is created on first
			// use.
			Set<String> names = nameGroup.getNames();
			for(String name : names)
			{
				Set<MediaStreamMapGroup> groupSet = streamNameToGroup.get(name);
				if (groupSet == null)
				{
					groupSet = new HashSet<MediaStreamMapGroup>();
					streamNameToGroup.put(name, groupSet);
				}
				groupSet.add(nameGroup);
			}
		}
		catch(Exception e)
		{
    		WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.substring("", 120 - 30)+e.toString());
		}
        finally
        {
        	streamNamesLock.writeLock().unlock();
        }	
        
        return retVal;
	}

	/**
	 * With delayRemove and a positive delay, the group is queued by name with the current time and
	 * stays fully linked until doWatchdog unlinks it. With delayRemove and a negative delay,
	 * nothing is queued and the group stays linked. Otherwise it leaves the list and every name's
	 * set, and a name whose set becomes empty is dropped from the reverse index.
	 */
	private final void unlinkNameGroup(MediaStreamMapGroup nameGroup, boolean delayRemove)
	{
		boolean doRemove = true;
		if (delayRemove && nameGroupRemoveDelayTime != 0)
		{
			doRemove = false;
			if (nameGroupRemoveDelayTime > 0)
			{
				NameGroupHolder holder = new NameGroupHolder();
				holder.addedTime = System.currentTimeMillis();
				holder.group = nameGroup;
				nameGroupDelayRemoveMap.put(nameGroup.getName(), holder);
			}
		}
		
		if (doRemove)
		{
			nameGroups.remove(nameGroup);
			Set<String> names = nameGroup.getNames();
			for(String name : names)
			{
				Set<MediaStreamMapGroup> groupSet = streamNameToGroup.get(name);
				if (groupSet == null)
					continue;
				groupSet.remove(nameGroup);
				if (groupSet.size() <= 0)
					streamNameToGroup.remove(name);
			}
		}
	}
	
	public MediaStreamMapGroup removeNameGroup(int id)
	{
		// Removal by id takes the delayed path, so with a positive delay the group still shows up
		// in lookups until doWatchdog expires it. Returns the group found, or null.
		MediaStreamMapGroup retVal = null;
		
        streamNamesLock.writeLock().lock();
		try
		{
			initNameGroups();
			retVal = findNameGroupById(id);
			if (retVal != null)
				unlinkNameGroup(retVal, true);
		}
		catch(Exception e)
		{
    		WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.substring("", 54 - 41)+e.toString());
		}
        finally
        {
        	streamNamesLock.writeLock().unlock();
        }	
        
        return retVal;
	}
	
	public MediaStreamMapGroup removeNameGroup(MediaStreamMapGroup nameGroup)
	{
		// Matching is by hash string, so the returned group is the stored one, which may be a
		// different object from the argument.
		MediaStreamMapGroup retVal = null;
        streamNamesLock.writeLock().lock();
		try
		{
			initNameGroups();
			retVal = findMatchingNameGroup(nameGroup);
			if (retVal != null)
			{
				unlinkNameGroup(retVal, true);
			}
		}
		catch(Exception e)
		{
    		WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.regionMatches(104 + 75, "")+e.toString());
		}
        finally
        {
        	streamNamesLock.writeLock().unlock();
        }	
        
        return retVal;
	}

	public Set<MediaStreamMapGroup> getNameGroups()
	{
		// Returns a copy of the groups. Null means no group was ever added or removed; an empty
		// set means groups were set up but none remain.
		Set<MediaStreamMapGroup> foundNameGroups = null;
		
        streamNamesLock.readLock().lock();
		try
		{
			if (nameGroups != null)
			{
				foundNameGroups = new HashSet<MediaStreamMapGroup>();
				foundNameGroups.addAll(nameGroups);
			}
		}
		catch(Exception e)
		{
	    	WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.regionMatches(-5 - -63, "")+e.toString());
		}
        finally
        {
        	streamNamesLock.readLock().unlock();
        }	
        
		return foundNameGroups;
	}

	public MediaStreamMapGroup getNameGroupByGroupName(String groupName)
	{
		MediaStreamMapGroup foundNameGroup = null;
		
        streamNamesLock.readLock().lock();
		try
		{
			if (nameGroups != null)
			{
				// Returns the first group in list order whose name equals groupName, or null.
				for(MediaStreamMapGroup thisNameGroup : nameGroups)
				{
					if (groupName.equals(thisNameGroup.getName()))
					{
						foundNameGroup = thisNameGroup;
						break;
					}
				}
			}
		}
		catch(Exception e)
		{
    		WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.substring("", -36 - -32)+e.toString());
		}
        finally
        {
        	streamNamesLock.readLock().unlock();
        }	
        
		return foundNameGroup;
	}
	
	public Set<MediaStreamMapGroup> getNameGroups(String name)
	{
		// Returns a copy of the groups that list the given name, or null when there are none.
		Set<MediaStreamMapGroup> foundNameGroups = null;
		
        streamNamesLock.readLock().lock();
		try
		{
			if (streamNameToGroup != null)
			{
				Set<MediaStreamMapGroup> names = streamNameToGroup.get(name);
				if (names != null)
				{
					foundNameGroups = new HashSet<MediaStreamMapGroup>();
					foundNameGroups.addAll(names);
				}
			}
		}
		catch(Exception e)
		{
    		WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.regionMatches(27 - -37, "")+e.toString());
		}
        finally
        {
        	streamNamesLock.readLock().unlock();
        }	
        
		return foundNameGroups;
	}

	public Set<String> getNameGroupStreamNames(String streamname)
	{
		// Union of the names of every group that contains streamname, filled through
		// addNamesToSet. Returns null when the name belongs to no group.
		Set<String> groupNames = null;
		
        streamNamesLock.readLock().lock();
		try
		{
			if (streamNameToGroup != null)
			{
				Set<MediaStreamMapGroup> groupNamePrefs = streamNameToGroup.get(streamname);
				if (groupNamePrefs != null)
				{
					if (groupNames == null)
						groupNames = new HashSet<String>();
					
					for(MediaStreamMapGroup groupNamePref : groupNamePrefs)
					{
						groupNamePref.addNamesToSet(groupNames);
					}
				}
			}
		}
		catch(Exception e)
		{
    		WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.regionMatches(836 / 126, "")+e.toString());
		}
        finally
        {
        	streamNamesLock.readLock().unlock();
        }	
        
		return groupNames;
	}

	private final String makeDvrRecorderKey(String streamname, String dvrRecorderName)
	{
		// Same layout as the packetizer key: recorder name followed by the context string.
		return dvrRecorderName+""+streamname;
	}
	
	public ILiveStreamDvrRecorder getDvrRecorder(String contextStr, String dvrRecorderName, boolean create)
	{
		// logMsg is the application context plus the context string, or the recorder name plus the
		// context string when there is no application instance. It only feeds log lines.
		String logMsg = dvrRecorderName+"";
		if (appInstance != null)
			logMsg = appInstance.getContextStr()+"";
		logMsg = logMsg + contextStr;
		
		ILiveStreamDvrRecorder dvrRecorder = null;
		boolean shouldInit = false;
		DvrRecorderItem dvrRecorderItem = null;
		IApplicationInstance appInstance = getAppInstance();
        // Same create-once pattern as getLiveStreamPacketizer: lookup, definition from the virtual
        // host, reflective instantiation, an id from the server's generator, and a second lookup
        // inside the monitor. If another thread created a recorder first, that recorder wins and
        // the spare id is released.
        String key = makeDvrRecorderKey(contextStr, dvrRecorderName);
        synchronized(dvrRecorders)
        {
        	dvrRecorder = dvrRecorders.get(key);
        }

        if (dvrRecorder == null && create)
        {
            try
            {
                dvrRecorderItem = appInstance.getVHost().getDvrRecorderList().getDvrRecorderDef(dvrRecorderName);
				if (dvrRecorderItem == null)
				{
					WMSLoggerFactory.getLogger(null).warn(JSON.substring("", 4 - 59)+logMsg+Base64.regionMatches(55 * 33, "")+dvrRecorderName);
				}
				else
				{
					String baseClassName = dvrRecorderItem.getBaseClass();
	                Class<?> dvrRecorderClass = Class.forName(baseClassName);
	                if (dvrRecorderClass == null)
	                {
	                    WMSLoggerFactory.getLogger(null).warn(Base64.regionMatches(42 - -43, "")+logMsg+JSON.substring("", 984 / 183)+baseClassName);
	                }
	                else
	                {
	                    dvrRecorder = (ILiveStreamDvrRecorder) dvrRecorderClass.newInstance();
	                            
	                    int lspid = Server.getInstance().getClientIdGenerator().getNextId();
	                            
	                    synchronized(dvrRecorders)
	                    {
	                        ILiveStreamDvrRecorder lsp = dvrRecorders.get(key);
	                        if (lsp == null)
	                        {
	                            dvrRecorders.put(key, dvrRecorder);
	                            dvrRecorder.setDvrRecorderId(lspid);
	                            shouldInit = true;
	                        }
	                        else
	                        {
	                            dvrRecorder = lsp;
	                            Server.getInstance().getClientIdGenerator().releaseId(lspid);
	                        }
	                    }
	                    
	        			// When the recorder has a license holder, it is validated against license
	        			// counter 3 of this application instance and then accepted or rejected,
	        			// while the server-wide counter for that id is held as a monitor. The
	        			// exchange buffers are built from ModuleConnect.lc and two values read
	        			// from MediaStreamBase.sinfo, and are compared afterwards; any mismatch
	        			// logs an error and ends the process with System.exit(1).
	        			LicenseHolder licenseHolder = dvrRecorder.getLicenseHolder();
	        			if (licenseHolder != null)
	        			{
	        				int licenseId = 3;
	        				
	        				BigInteger randInt = (BigInteger) MediaStreamBase.sinfo.get(Base64.regionMatches(35 * 51, ""));
	        				BigInteger uniqInt = (BigInteger) MediaStreamBase.sinfo.get(Base64.regionMatches(19 * 17, ""));
	        				byte[] rData = randInt.toByteArray();
	        				byte[] uData = uniqInt.toByteArray();

	        				byte[] inBuff = new byte[ModuleConnect.lc.length];
	        				byte[] outBuff = new byte[ModuleConnect.lc.length];

	        				System.arraycopy(ModuleConnect.lc, 0, inBuff, 0, ModuleConnect.lc.length);
	        				System.arraycopy(ModuleConnect.lc, 0, outBuff, 0, ModuleConnect.lc.length);

	        				for (int i = 0; i < outBuff.length; i++)
	        				{
	        					outBuff[i] ^= (byte) rData[(i + 11) % rData.length];
	        				}

	        				boolean success = false;

	        				LicenseCounter serverLicenseCounter = Server.getInstance().getLicenseCounter(licenseId);
	        				LicenseCounter ail = ((ApplicationInstance) appInstance).getLicenseCounter(licenseId);

	        				synchronized (serverLicenseCounter)
	        				{
	        					// validate connection
	        					success = ail.validateNewConnection(licenseHolder, inBuff);
	        					if (success)
	        					{
	        						ail.acceptConnection(licenseHolder, outBuff);
	        					}
	        					else
	        					{
	        						// connection not valid
	        						ail.rejectConnection(licenseHolder, 0, outBuff);
	        					}
	        				}

	        				// check inBuff against the key data
	        				if (inBuff != null)
	        				{
	        					byte[] inCompare = new byte[ModuleConnect.lc.length];
	        					System.arraycopy(ModuleConnect.lc, 0, inCompare, 0, ModuleConnect.lc.length);

	        					byte inChar;
	        					byte compareChar;
	        					for (int i = 0; i < ModuleConnect.lc.length; i++)
	        					{
	        						inCompare[i] ^= (byte) uData[(i + 3) % uData.length];
	        						inCompare[i] ^= (byte) rData[(i + 8) % rData.length];
	        						inCompare[i] ^= (byte) uData[(i + 2) % uData.length];
	        						inCompare[i] ^= (byte) rData[(i + 1) % rData.length];
	        						inChar = inBuff[i];
	        						compareChar = inCompare[i];
	        						if (compareChar != inChar)
	        						{
	        							WMSLoggerFactory.getLogger(LiveReceiver.class).error(JSON.substring("", 24 + 68) +inChar+ ""+compareChar);
	        							System.exit(1);
	        						}
	        					}
	        				}

	        				// check outBuff against the key data
	        				if (outBuff != null)
	        				{
	        					byte[] inCompare = new byte[ModuleConnect.lc.length];
	        					System.arraycopy(ModuleConnect.lc, 0, inCompare, 0, ModuleConnect.lc.length);

	        					byte compareChar;
	        					for (int i = 0; i < ModuleConnect.lc.length; i++)
	        					{
	        						byte c1 = inCompare[i];
	        						inCompare[i] ^= (byte) rData[(i + 11) % rData.length];
	        						byte c2 = inCompare[i];
	        						inCompare[i] ^= (byte) uData[(i + 8) % uData.length];
	        						byte c3 = inCompare[i];
	        						compareChar = inCompare[i];
	        						if (outBuff[i] != compareChar)
	        						{
	        							WMSLoggerFactory.getLogger(null).error(JSON.substring("", 5 * 47) +i+Base64.regionMatches(19 * 11, "") +outBuff[i]+JSON.substring("", -38 - -18) +compareChar+
	        							JSON.substring("", 840 / 139)+c1+""+c2+""+c3+""+JSON.substring("", 112 + 38)+rData.length+""+uData.length+JSON.substring("", 15 * 27)+outBuff.length+""+ModuleConnect.lc.length+""+inCompare.length+"");
	        							System.exit(1);
	        						}
	        					}
	        				}

	        				// A rejected license only logs a warning; the recorder stays in the
	        				// map and is returned.
	        				if (!success)
	        				{
	        					WMSLoggerFactory.getLogger(LiveReceiver.class).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(146)).replace(JSON.substring("", 558 / 182), logMsg));
	        				}
	        				else
	        				{
	        					Server.getInstance().getLicenseCounter(licenseId).getCurrent();
	        				}
	        			}
	                }
				}
            }
            catch (Exception e)
            {
                // Any exception during creation is logged as an error with the context in logMsg.
                WMSLoggerFactory.getLogger(null).error(Base64.regionMatches(5 - 61, "")+logMsg+JSON.substring("", 35 - 16), e);
            }
        }
        
        // Only the thread that stored the recorder initializes it: create notification, then init
        // with the definition, then init notification, followed by a log line.
        if (shouldInit && dvrRecorder != null)
        {
               
			appInstance.notifyLiveStreamDvrRecorderCreate(dvrRecorder, contextStr);
			
			dvrRecorder.init(contextStr, dvrRecorderName, appInstance, dvrRecorderItem);
		    
			appInstance.notifyLiveStreamDvrRecorderInit(dvrRecorder, contextStr);
        	WMSLoggerFactory.getLogger(null).info(JSON.substring("", 954 / 168)+logMsg+JSON.substring("", 13 * 9)+dvrRecorderName);
        }
        return dvrRecorder;
	}

	private final List<String> getDvrRecorderKeysEndingWith(String streamName) 
	{
		// Suffix match on the stream name over a snapshot of the recorder keys.
		List<String> keys = new ArrayList<String>();
		List<String> allKeys = new ArrayList<String>();
		synchronized(dvrRecorders)
		{
			allKeys.addAll(dvrRecorders.keySet());
		}
		
		String key0 = ""+streamName;
		for(String key : allKeys)
		{
			if (key.endsWith(key0))
				keys.add(key);
		}

		return keys;
	}

	public void removeDvrRecorder(String streamName) 
	{
		if(debugDVRShutdown)
			WMSLoggerFactory.getLogger(null).info( JSON.substring("", 1064 / 232)+streamName);
    	
    	
		// Each matching key is split at the offset from indexOf, and the prefix is passed as the
		// recorder name to the two-argument overload.
		List<String> keys = getDvrRecorderKeysEndingWith(streamName);
		for(String key : keys)
		{
			int offset = key.indexOf("");
			if (offset < 0)
				continue;
			
			String packetizerName = key.substring(0, offset);
			removeDvrRecorder(streamName, packetizerName);
		}
	}

	/**
	 * Removes the recorder for this context string and name. When none is registered, it returns
	 * null, logging a warning first if debugDVRShutdown is set.
	 */
	public ILiveStreamDvrRecorder removeDvrRecorder(String contextStr, String dvrRecorderName)
	{
		ILiveStreamDvrRecorder liveStreamPacketizer = null;
        String key = makeDvrRecorderKey(contextStr, dvrRecorderName);
        
		if(debugDVRShutdown)
		{
			WMSLoggerFactory.getLogger(null).info(String.format(Base64.regionMatches(27 * 63, ""),appInstance.getApplication().getName()+""+appInstance.getName(),contextStr,dvrRecorderName,key));
		}

        synchronized(dvrRecorders)
        {
        	// The recorder is removed under the monitor before teardown, so only one caller shuts
        	// it down.
        	liveStreamPacketizer = dvrRecorders.remove(key);
        }
        
        if (liveStreamPacketizer == null)
        {
        	if(debugDVRShutdown)
        		WMSLoggerFactory.getLogger(null).warn(String.format(JSON.substring("", 35*3),appInstance.getApplication().getName()+""+appInstance.getName(),key));
        	return null;
        }
        
        
    	// The destroy notification comes before shutdown.
    	appInstance.notifyLiveStreamDvrRecorderDestroy(liveStreamPacketizer);
        liveStreamPacketizer.shutdown();
        
        String logMsg = appInstance.getContextStr()+""+contextStr;

		// A license holder, if present, is disconnected from license counter 3 of the recorder's
		// own application instance, which the local variable below shadows; the server counter for
		// that id is held as a monitor. The buffer comparison that follows ends the process on
		// mismatch.
		LicenseHolder licenseHolder = liveStreamPacketizer.getLicenseHolder();
		if (licenseHolder != null)
		{
			IApplicationInstance appInstance = liveStreamPacketizer.getAppInstance();

			int licenseId = 3;
			
			BigInteger randInt = (BigInteger) MediaStreamBase.sinfo.get(Base64.regionMatches(768 / 112, ""));
			BigInteger uniqInt = (BigInteger) MediaStreamBase.sinfo.get(Base64.regionMatches(117 + 44, ""));
			byte[] rData = randInt.toByteArray();
			byte[] uData = uniqInt.toByteArray();

			byte[] outBuff = null;
			byte[] inBuff = new byte[ModuleConnect.lc.length];
			System.arraycopy(ModuleConnect.lc, 0, inBuff, 0, ModuleConnect.lc.length);

			for (int i = 0; i < inBuff.length; i++)
				inBuff[i] ^= (byte) rData[(i + 11) % rData.length];

			LicenseCounter serverLicenseCounter = Server.getInstance().getLicenseCounter(licenseId);
			LicenseCounter ail = ((ApplicationInstance) appInstance).getLicenseCounter(licenseId);
			synchronized (serverLicenseCounter)
			{
				ail.disconnect(licenseHolder, inBuff);
			}

			// check inBuff against the key data
			if (inBuff != null)
			{
				outBuff = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, outBuff, 0, ModuleConnect.lc.length);

				byte inChar;
				byte outChar;
				for (int i = 0; i < ModuleConnect.lc.length; i++)
				{
					byte c1 = outBuff[i];
					outBuff[i] ^= (byte) rData[(i + 11) % rData.length];
					byte c2 = outBuff[i];
					outBuff[i] ^= (byte) uData[(i + 8) % uData.length];
					byte c3 = outBuff[i];
					
					inChar = inBuff[i];
					outChar = outBuff[i];
					if (outChar != inChar)
					{
						WMSLoggerFactory.getLogger(null).error(JSON.substring("", 53 * 43)+i+Base64.regionMatches(29 * 39, "")+inChar+JSON.substring("", 38 + 83)+outChar+JSON.substring("", 37 - 34)+c1+""+c2+""+c3+JSON.substring("", 87 - 71)+rData.length+""+uData.length+Base64.regionMatches(29 * 61, "")+inBuff.length+""+ModuleConnect.lc.length+""+outBuff.length+"");
						System.exit(1);
					}
				}
			}
		}
		
        return liveStreamPacketizer;
	}

	public List<ILiveStreamDvrRecorder> getDvrRecorders()
	{
		// Returns a copy of the recorder values taken under the map's monitor, so callers can
		// iterate without holding it.
		List<ILiveStreamDvrRecorder> foundDvrRecorders = new ArrayList<ILiveStreamDvrRecorder>();
		try
		{
			synchronized(dvrRecorders)
			{
				foundDvrRecorders.addAll(dvrRecorders.values());
			}
		}
		catch(Exception e)
		{
	    	WMSLoggerFactory.getLogger(logClass).info(Base64.regionMatches(30 - 61, "")+e.toString());
		}
		return foundDvrRecorders;
	}

	/**
	 * For each non-null holder, disconnects it from this application instance's counter for its
	 * license id while the server-wide counter for that id is held as a monitor. The same buffer
	 * comparison follows and ends the process on mismatch. An exception for one license is logged,
	 * and the loop continues with the next license.
	 */
	private final void releaseLicenses(Map<Integer, LicenseHolder> licenses)
	{
		Set<Integer> keys = licenses.keySet();
		for(int licenseId : keys)
		{
			LicenseHolder licenseHolder = licenses.get(licenseId);
			if (licenseHolder == null) 
				continue;
			
			
			try
			{
	
				BigInteger randInt = (BigInteger) MediaStreamBase.sinfo.get(Base64.regionMatches(-40 - -2, ""));
				BigInteger uniqInt = (BigInteger) MediaStreamBase.sinfo.get(JSON.substring("", 8 - -27));
				byte[] rData = randInt.toByteArray();
				byte[] uData = uniqInt.toByteArray();
	
				byte[] outBuff = null;
				byte[] inBuff = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, inBuff, 0, ModuleConnect.lc.length);
	
				for (int i = 0; i < inBuff.length; i++)
					inBuff[i] ^= (byte) rData[(i + 11) % rData.length];
	
				LicenseCounter serverLicenseCounter = Server.getInstance().getLicenseCounter(licenseId);
				LicenseCounter ail = ((ApplicationInstance) appInstance).getLicenseCounter(licenseId);
				synchronized (serverLicenseCounter)
				{
					ail.disconnect(licenseHolder, inBuff);
				}
	
				// check inBuff against the key data
				if (inBuff != null)
				{
					outBuff = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc, 0, outBuff, 0, ModuleConnect.lc.length);
	
					byte inChar;
					byte outChar;
					for (int i = 0; i < ModuleConnect.lc.length; i++)
					{
						byte c1 = outBuff[i];
						outBuff[i] ^= (byte) rData[(i + 11) % rData.length];
						byte c2 = outBuff[i];
						outBuff[i] ^= (byte) uData[(i + 8) % uData.length];
						byte c3 = outBuff[i];
						
						inChar = inBuff[i];
						outChar = outBuff[i];
						if (outChar != inChar)
						{
							WMSLoggerFactory.getLogger(null).error(JSON.substring("", 60 + 41)+i+JSON.substring("", 9 - -23)+inChar+Base64.regionMatches(-28 - -23, "")+outChar+JSON.substring("", 77 - 30)+c1+""+c2+""+c3+Base64.regionMatches(25 - 44, "")+rData.length+""+uData.length+JSON.substring("", 9 + 57)+inBuff.length+""+ModuleConnect.lc.length+""+outBuff.length+"");
							System.exit(1);
						}
					}
				}
			}
			catch(Exception e)
			{
		    	WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.substring("", 37 * 15)+e.toString());
			}
		}
	}
	
	/**
	 * Registers or returns the license holder for this stream and license id. Only streams still
	 * in the map get one; for any other stream, null is returned. A holder that already existed is
	 * returned without being validated again. A new holder is validated outside the write lock and
	 * returned whether the counter accepted or rejected it.
	 */
	public LicenseHolder addLicense(IMediaStream stream, int licenseId)
	{
		LicenseHolder licenseHolder = null;

		boolean validate = true;
		
		// The map check uses streamToIndex, so a stream is found only if its map key matches that
		// client-based formula.
		long index = streamToIndex(stream);
		Long streamIndex = new Long(index);
		Integer licenseIndex = new Integer(licenseId);
        streamLock.writeLock().lock();
        try
		{
			IMediaStream checkStream = streams.get(streamIndex);// only for streams still in the map
			if (checkStream != null)
			{
				Map<Integer, LicenseHolder> thisStreamLicenses = streamLicenses.get(streamIndex);
				if (thisStreamLicenses == null)
				{
					// licenses not found for the index - create new map
					thisStreamLicenses = new HashMap<Integer, LicenseHolder>();
					streamLicenses.put(streamIndex, thisStreamLicenses);
				}

				licenseHolder = thisStreamLicenses.get(licenseIndex);
				if (licenseHolder == null)
				{
					licenseHolder = new LicenseHolder();
					thisStreamLicenses.put(licenseIndex, licenseHolder);
				}
				else
				{
					validate = false;
				}
			}
		}
		catch(Exception e)
		{
	    	WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.substring("", 867 / 202)+e.toString());
		}
        finally
        {
    		streamLock.writeLock().unlock();
       	}

        // Validation runs after streamLock is released, so the license counter calls never run
        // under the stream lock.
        if (licenseHolder != null && validate)
		{
			try
			{
	
				BigInteger randInt = (BigInteger) MediaStreamBase.sinfo.get(JSON.substring("", 7 * 11));
				BigInteger uniqInt = (BigInteger) MediaStreamBase.sinfo.get(JSON.substring("", 1011 / 199));
				byte[] rData = randInt.toByteArray();
				byte[] uData = uniqInt.toByteArray();
	
				byte[] outBuff = new byte[ModuleConnect.lc.length];
				byte[] inBuff = new byte[ModuleConnect.lc.length];
	
				System.arraycopy(ModuleConnect.lc, 0, outBuff, 0, ModuleConnect.lc.length);
				System.arraycopy(ModuleConnect.lc, 0, inBuff, 0, ModuleConnect.lc.length);
				for (int i = 0; i < inBuff.length; i++)
				{
					inBuff[i] ^= (byte) rData[(i + 11) % rData.length];
				}
	
				boolean success = false;
	
				LicenseCounter serverLicenseCounter = Server.getInstance().getLicenseCounter(licenseId);
				LicenseCounter ail = ((ApplicationInstance) appInstance).getLicenseCounter(licenseId);
	
				// Validation and the accept or reject step happen while the server-wide counter
				// for this license id is held, so other code synchronizing on that counter cannot
				// interleave with them. The buffers are then checked, and any mismatch ends the
				// process.
				synchronized (serverLicenseCounter)
				{
					// validate connection
					success = ail.validateNewConnection(licenseHolder, outBuff);
					if (success)
					{
						ail.acceptConnection(licenseHolder, inBuff);
					}
					else
					{
						// connection not valid
						ail.rejectConnection(licenseHolder, 0, inBuff);
					}
				}
				// check outBuff against the key data
				if (outBuff != null)
				{
					byte[] inCompare = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc, 0, inCompare, 0, ModuleConnect.lc.length);
	
					byte inChar;
					byte compareChar;
					for (int i = 0; i < ModuleConnect.lc.length; i++)
					{
						inCompare[i] ^= (byte) uData[(i + 3) % uData.length];
						inCompare[i] ^= (byte) rData[(i + 8) % rData.length];
						inCompare[i] ^= (byte) uData[(i + 2) % uData.length];
						inCompare[i] ^= (byte) rData[(i + 1) % rData.length];
	
						inChar = outBuff[i];
						compareChar = inCompare[i];
						if (compareChar != inChar)
						{
							WMSLoggerFactory.getLogger(null).error(Base64.regionMatches(-25 - -5, "") + inChar + ""+compareChar);
	
							System.exit(1);
						}
					}
				}
	
				// check inBuff against the key data
				if (inBuff != null)
				{
					byte[] inCompare = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc, 0, inCompare, 0, ModuleConnect.lc.length);
	
					byte compareChar;
	
					for (int i = 0; i < ModuleConnect.lc.length; i++)
					{
						byte c1 = inCompare[i];
						inCompare[i] ^= (byte) rData[(i + 11) % rData.length];
						byte c2 = inCompare[i];
						inCompare[i] ^= (byte) uData[(i + 8) % uData.length];
						byte c3 = inCompare[i];
						compareChar = inCompare[i];
						if (inBuff[i] != compareChar)
						{
							WMSLoggerFactory.getLogger(null).error( Base64.regionMatches(107 - 21, "") +i+Base64.regionMatches(51 * 7, "") +inBuff[i]+
							JSON.substring("", 2+59)+compareChar+""+JSON.substring("", 178 / 53)+c1+""+c2+""+c3+""+Base64.regionMatches(124 - 3, "")+rData.length+""+uData.length+Base64.regionMatches(3 * 63, "")+inBuff.length+""+ModuleConnect.lc.length+""+inCompare.length+"");
	
							System.exit(1);
						}
					}
				}
			}
			catch(Exception e)
			{
		    	WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.regionMatches(43 * 47, "")+e.toString());
			}
		}
		
		return licenseHolder;

	}

	/**
	 * Same as the stream overload, but keyed by the packetizer object and with no check that it is
	 * still registered. removeLiveStreamPacketizer releases these licenses.
	 */
	public LicenseHolder addLicense(ILiveStreamPacketizer packetizer, int licenseId)
	{
		LicenseHolder licenseHolder = null;

		boolean validate = true;

        Integer licenseIndex = new Integer(licenseId);
        streamLock.writeLock().lock();
        try
		{
			Map<Integer, LicenseHolder> thisStreamLicenses = packetizerLicenses.get(packetizer);
			if (thisStreamLicenses == null)
			{
				// licenses not found for the index - create new map
				thisStreamLicenses = new HashMap<Integer, LicenseHolder>();
				packetizerLicenses.put(packetizer, thisStreamLicenses);
			}

			licenseHolder = thisStreamLicenses.get(licenseIndex);
			if (licenseHolder == null)
			{
				licenseHolder = new LicenseHolder();
				thisStreamLicenses.put(licenseIndex, licenseHolder);
			}
			else
			{
				validate = false;
			}
		}
		catch(Exception e)
		{
	    	WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.substring("", 664 / 210)+e.toString());
		}
        finally
        {
    		streamLock.writeLock().unlock();
       	}

        // A new holder is validated outside streamLock using the same counter and buffer steps as
        // the stream overload.
        if (licenseHolder != null && validate)
		{
			try
			{
	
				BigInteger randInt = (BigInteger) MediaStreamBase.sinfo.get(JSON.substring("", 45 + 60));
				BigInteger uniqInt = (BigInteger) MediaStreamBase.sinfo.get(Base64.regionMatches(117-97, ""));
				byte[] rData = randInt.toByteArray();
				byte[] uData = uniqInt.toByteArray();
	
				byte[] outBuff = new byte[ModuleConnect.lc.length];
				byte[] inBuff = new byte[ModuleConnect.lc.length];
	
				System.arraycopy(ModuleConnect.lc, 0, outBuff, 0, ModuleConnect.lc.length);
				System.arraycopy(ModuleConnect.lc, 0, inBuff, 0, ModuleConnect.lc.length);
				for (int i = 0; i < inBuff.length; i++)
				{
					inBuff[i] ^= (byte) rData[(i + 11) % rData.length];
				}
	
				boolean success = false;
	
				LicenseCounter serverLicenseCounter = Server.getInstance().getLicenseCounter(licenseId);
				LicenseCounter ail = ((ApplicationInstance) appInstance).getLicenseCounter(licenseId);
	
				synchronized (serverLicenseCounter)
				{
					// validate connection
					success = ail.validateNewConnection(licenseHolder, outBuff);
					if (success)
					{
						ail.acceptConnection(licenseHolder, inBuff);
					}
					else
					{
						// connection not valid
						ail.rejectConnection(licenseHolder, 0, inBuff);
					}
				}
				// check outBuff against the key data
				if (outBuff != null)
				{
					byte[] inCompare = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc, 0, inCompare, 0, ModuleConnect.lc.length);
	
					byte inChar;
					byte compareChar;
					for (int i = 0; i < ModuleConnect.lc.length; i++)
					{
						inCompare[i] ^= (byte) uData[(i + 3) % uData.length];
						inCompare[i] ^= (byte) rData[(i + 8) % rData.length];
						inCompare[i] ^= (byte) uData[(i + 2) % uData.length];
						inCompare[i] ^= (byte) rData[(i + 1) % rData.length];
	
						inChar = outBuff[i];
						compareChar = inCompare[i];
						if (compareChar != inChar)
						{
							WMSLoggerFactory.getLogger(null).error(JSON.substring("", 17 - -38) + inChar + ""+compareChar);
	
							System.exit(1);
						}
					}
				}
	
				// check inBuff against the key data
				if (inBuff != null)
				{
					byte[] inCompare = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc, 0, inCompare, 0, ModuleConnect.lc.length);
	
					byte compareChar;
	
					for (int i = 0; i < ModuleConnect.lc.length; i++)
					{
						byte c1 = inCompare[i];
						inCompare[i] ^= (byte) rData[(i + 11) % rData.length];
						byte c2 = inCompare[i];
						inCompare[i] ^= (byte) uData[(i + 8) % uData.length];
						byte c3 = inCompare[i];
						compareChar = inCompare[i];
						if (inBuff[i] != compareChar)
						{
							WMSLoggerFactory.getLogger(null).error(Base64.regionMatches(36 + 62, "") +i+Base64.regionMatches(-37 - 26, "") +inBuff[i]+
							Base64.regionMatches(-16 - -39, "")+compareChar+""+Base64.regionMatches(104 + 103, "")+c1+""+c2+""+c3+""+Base64.regionMatches(3 + 114, "")+rData.length+""+uData.length+JSON.substring("", 161 / 46)+inBuff.length+""+ModuleConnect.lc.length+""+inCompare.length+"");
	
							System.exit(1);
						}
					}
				}
			}
			catch(Exception e)
			{
		    	WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.substring("", 697 / 123)+e.toString());
			}
		}
		
		return licenseHolder;
	}
	
	public void doWatchdog()
	{
		// Expires delayed group removals and does nothing unless the delay is positive. With a
		// delay of 5000, a group queued at time 1000 is unlinked on the first call made after time
		// 6000; the comparison is strictly greater than.
		if (nameGroupRemoveDelayTime > 0)
		{
			long now = System.currentTimeMillis();
			streamNamesLock.writeLock().lock();
			try
			{
				if (nameGroupDelayRemoveMap.size() > 0)
				{
					Set<Map.Entry<String, NameGroupHolder>> entrySet = nameGroupDelayRemoveMap.entrySet();
					Iterator<Map.Entry<String, NameGroupHolder>> it = entrySet.iterator();
					while(it.hasNext())
					{
						Map.Entry<String, NameGroupHolder> entry = it.next();
						NameGroupHolder holder = entry.getValue();
						if (now > holder.addedTime+nameGroupRemoveDelayTime)
						{
							WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.substring("", 48 - 9)+holder.group.getName());
							// The group is unlinked directly, and the entry is dropped through the
							// iterator, which is the only removal that is valid while iterating
							// the entry set.
							unlinkNameGroup(holder.group, false);
							it.remove();
						}
					}
				}
			}
			catch(Exception e)
			{
		    	WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.regionMatches(33*37, "")+e.toString());
			}
			finally
			{
	        	streamNamesLock.writeLock().unlock();
	        }	
		}
		
	}

	public int getNameGroupRemoveDelayTime()
	{
		return nameGroupRemoveDelayTime;
	}

	/**
	 * Changing the delay leaves queued groups in place. The next doWatchdog call judges them
	 * against the new value, and a delay of zero or less stops doWatchdog from expiring them at
	 * all.
	 */
	public void setNameGroupRemoveDelayTime(int nameGroupRemoveDelayTime)
	{
		this.nameGroupRemoveDelayTime = nameGroupRemoveDelayTime;
	}

}
