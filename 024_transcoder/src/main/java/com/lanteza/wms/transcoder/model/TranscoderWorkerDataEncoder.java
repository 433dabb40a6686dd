/*
 * Queues pass-through data packets and onMetadata packets for one destination, then sends them on
 * a worker run. The add methods append a holder to a queue guarded by the session-data lock that
 * init fetches. run drains that queue one holder at a time. Plain packets go through the session's
 * packet sorter, tagged as type 18, when a sorter exists, and otherwise straight to the
 * destination's publisher. onMetadata packets are handed to the session destination. init must run
 * before any add or run call, because every path uses the fields it sets.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.publish.Publisher;

import java.util.LinkedList;
import java.util.List;

public class TranscoderWorkerDataEncoder extends TranscoderWorkerBase
{
	private String destinationName = null;
	
    private TranscoderStreamDestinationData streamDestinationData = null;
    private TranscoderSessionData sessionData = null;
	private TranscoderSessionDestination sessionDestination = null;

	private long lastSentTimecode = -1;

	/**
	 * FIFO queue shared by the add methods and run, and touched only while holding lock. Each
	 * holder carries a plain packet, an onMetadata packet with its timecode and set-data-frame
	 * flag, or both.
	 */
	private List<TranscoderEncodeFrameHolder> frameHolders = new LinkedList<TranscoderEncodeFrameHolder>();

    private boolean passThrough = true;
    
    private ITranscoderWorkerSorterSender sorterSender = null;

	public TranscoderWorkerDataEncoder()
    {
    	
    }
    
    public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamDestinationData streamDestinationData)
    {
    	super.init(liveStreamTranscoder);
    	destinationName = streamDestinationData.getDestination().getName();
    	// lock is taken from the session data, so this worker shares one monitor with the other
    	// workers that use the same lock.
    	sessionData = transcodingSession.getSessionData();
    	sessionDestination = transcodingSession.getSessionDestination(destinationName);
    	// sorterSender is the sort-adder worker for this destination; it travels inside sorter
    	// holders so the sorter can hand them back for publishing.
    	sorterSender = transcodingSession.getSortAdderWorker(destinationName);
    	lock = sessionData.getLock();
    	
    	passThrough = streamDestinationData.isPassThrough();
    	
    	this.streamDestinationData = streamDestinationData;
    }

    public void addPassThroughOnMetadataPacket(AMFPacket packet, long timecode, boolean isSetDataFrame)
    {
    	synchronized (lock)
    	{
    		frameHolders.add(new TranscoderEncodeFrameHolder(packet, timecode, isSetDataFrame));
			runIfNeeded();
		}
	}
	
    public void addPassThroughOnMetadataUpdate(AMFPacket packet)
    {
    	synchronized (lock)
    	{
    		// The update is wrapped with the same single-packet constructor that
    		// addPassThroughPacket uses, so run treats both the same way.
    		frameHolders.add(new TranscoderEncodeFrameHolder(packet));
			runIfNeeded();
		}
	}
	
    public void addPassThroughPacket(AMFPacket packet)
    {
		// onMetadata packets are rejected here before any locking, so they reach the queue only
		// through addPassThroughOnMetadataPacket.
		if (FLVUtils.isOnMetadataPacket(packet))
    		return;
    	
    	synchronized (lock)
    	{
    		frameHolders.add(new TranscoderEncodeFrameHolder(packet));
			runIfNeeded();
		}
	}
	
    @Override
    protected boolean isWorkWaiting()
    {
        synchronized (lock)
        {
        	if (!active)
        		return false;
        	
        	if(frameHolders.size() > 0)
        		return true;
        	else
        		return false;
        }
	}
        	
    public String getName()
    {
    	return destinationName;
    }
    
    public void setName(String name) 
    {
    	this.destinationName = name;
    }
    
    /**
     * Returns false instead of throwing; run ignores the result, so a failed metadata update is
     * only logged.
     */
    public boolean sendPassThroughOnMetadataPacket(AMFPacket packet, long timecode, boolean isSetDataFrame)
    {
    	boolean success = false;
        try
        {
        	sessionDestination.updateOnMetadata(packet, timecode, isSetDataFrame);
            success = true;
        }
        catch (Exception e)
        {            	
            WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.regionMatches(33 + 40, "") + destinationName + JSON.substring("", 1204 / 245), e);
		}
    	return success;
    }
    
    public boolean sendPassThroughPacket(AMFPacket packet)
    {
    	boolean success = false;
    	try
    	{
	    	// With a sorter, the packet is copied into a type-18 holder keyed by destination name
	    	// and its ordering is left to the sorter. Without one, it is written directly under
	    	// the destination lock.
	    	TranscoderPacketSorterSession packetSorter = transcodingSession.getPacketSorter();
	    	if (packetSorter != null)
	    	{
	    		// 18 is the data packet type
	    		TranscoderPacketSorterHolder holder = new TranscoderPacketSorterHolder(sorterSender, 18, packet.getAbsTimecode(), packet.extraDataClone());
	    		holder.addFragment(packet.getData(), 0, packet.getSize());
	    		packetSorter.addDataPacket(destinationName, holder);
	    	}
	    	else
	    	{
	        	synchronized (sessionDestination.getLock())
	        	{
			        Publisher publisher = sessionDestination.getPublisher();
			        // With no publisher the packet is dropped, but success is still reported.
			        if (publisher != null)
			        {
			        	publisher.addDataData(packet.getData(), 0, packet.getSize(), packet.getAbsTimecode(), packet.extraDataClone());
			        }
			    }
	    		
	    	}
	    	success = true;
    	}
        catch (Exception e)
        {            	
            WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.substring("", 31 * 15) + destinationName + JSON.substring("", -5 - -41), e);
		}
    	return success;
    }
    
	@Override
	public void run()
    {
		int cycles = 0;
        while (true)
        {
        	try {
	    		TranscoderEncodeFrameHolder frameHolder = null;
	        	synchronized (lock)
	        	{
	        		boolean finished = false;
	            	// The cycle cap ends this run even when holders remain queued.
	            	if (!active || cycles > maxCycleCount)
	            	{
	            		finished = true;
	            	}
	            	else if (frameHolders.size() > 0)
	        		{
	            		frameHolder = frameHolders.remove(0);
	            		cycles++;
	        		}
	        		else
	        		{
		        		finished = true;
	        		}
	            	
	            	if (finished)
	            	{
	            		// isRunning is cleared before runIfNeeded, while the lock is still held.
	            		// That way the call sees this worker as stopped even if the cycle cap left
	            		// holders in the queue.
	            		isRunning = false;
	                	runIfNeeded();
	            		break;
	            	}
	        	}
	        	
	        	// frameHolder is non-null here, since the only path that skips the break removes a
	        	// holder.
	        	if (frameHolder.packet != null)
	        		sendPassThroughPacket(frameHolder.packet);
	        	if (frameHolder.onMetadataPacket != null)
	        		sendPassThroughOnMetadataPacket(frameHolder.onMetadataPacket, frameHolder.timecode, frameHolder.isSetDataFrame);

				// Runs after every holder, whether or not either send succeeded.
				sessionDestination.sendOnMetadataUpdate();
				
        	}
        	catch (Exception e)
        	{
	            // The exception is logged and the loop continues with the next holder.
	            WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.regionMatches(434 / 101, ""), e);        		
        	}
        }
    }

	
	public boolean isPassThrough()
	{
		return passThrough;
	}
}
