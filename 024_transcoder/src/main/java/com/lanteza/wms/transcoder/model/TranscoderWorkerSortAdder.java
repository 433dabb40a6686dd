/*
 * Receives sorter holders for one destination and writes them to that destination's publisher.
 * addSorterPacket is the ITranscoderWorkerSorterSender entry point; it queues holders under the
 * session-data lock. run drains the queue in FIFO order and dispatches on packet type: 9 goes to
 * addVideo, 8 to addAudio and 18 to addData. Each of these locks the destination, starts a packet
 * of its type with the fragment count, timecode and extra data, then appends every fragment in
 * list order. run has no cycle cap; it returns only when the queue is empty. init must be called
 * before any holder arrives.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.publish.Publisher;

import java.util.ArrayList;
import java.util.List;

public class TranscoderWorkerSortAdder extends TranscoderWorkerBase implements ITranscoderWorkerSorterSender
{
    /**
     * FIFO of holders waiting to be published, read and written only under lock. remove(0) on an
     * ArrayList shifts the remaining entries.
     */
    List<TranscoderPacketSorterHolder> holderQueue = new ArrayList<TranscoderPacketSorterHolder>();   

	String destinationName = null;
    
    private TranscoderSessionData sessionData = null;
	private TranscoderSessionDestination sessionDestination = null;

	public TranscoderWorkerSortAdder()
    {
    	
    }
    
    public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamDestination streamDestination)
    {
    	super.init(liveStreamTranscoder);
    	destinationName = streamDestination.getName();
    	sessionData = transcodingSession.getSessionData();
    	sessionDestination = transcodingSession.getSessionDestination(destinationName);
    	// This is the same session-data lock the data encoder uses, so queueing here and there
    	// share one monitor.
    	lock = sessionData.getLock();
    }
    
    @Override
    protected boolean isWorkWaiting()
    {
        synchronized (lock)
        {
        	if (!active)
        		return false;
        	
        	if(holderQueue.size() > 0)
        		return true;
        	else
        		return false;
        }
	}
        	
    @Override
    public void addSorterPacket(TranscoderPacketSorterHolder packetHolder)
    {
    	synchronized (lock)
    	{
    		// The holder is queued and runIfNeeded is called without releasing the lock, so run
    		// cannot clear isRunning between the two steps.
    		holderQueue.add(packetHolder);
    		runIfNeeded();
    	}
    }
    
    @SuppressWarnings("unchecked")
    public boolean addVideo(TranscoderPacketSorterHolder packetHolder)
    {
    	boolean success = false;
    	try
    	{
        	// The destination lock serialises publisher writes with other code that locks the same
        	// destination, such as the data encoder's direct path.
        	synchronized (sessionDestination.getLock())
        	{
		        Publisher publisher = sessionDestination.getPublisher();
		        if (publisher != null)
		        {
		        	// The fragment count is passed first, then each fragment's buffer, offset and
		        	// length follows in order. A holder with zero fragments starts a packet and
		        	// adds nothing.
		        	publisher.startVideoData(packetHolder.fragmentList.size(), packetHolder.packetTimecode, packetHolder.extraData);
					// The raw double cast reinterprets the internal fragment list as
					// IPacketFragment elements; the unchecked warning is suppressed for it.
					for(IPacketFragment fragment : (List<IPacketFragment>)(List)packetHolder.fragmentList.getFragmentsInternal())
					{
						publisher.addVideoDataInc(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
					}
		        }
		        
		        // success is true even when there is no publisher and nothing was written.
		        success = true;
		    }
        }
        catch (Exception e)
        {            	
            // The failure is logged and false returned; run does not check the result.
            WMSLoggerFactory.getLogger(TranscoderWorkerSortAdder.class).error(JSON.substring("", 264 / 76) + destinationName + Base64.regionMatches(19 * 37, ""), e);
        }
    	return success;
	}
		
    @SuppressWarnings("unchecked")
    public boolean addAudio(TranscoderPacketSorterHolder packetHolder)
    {
    	boolean success = false;
    	try
    	{
        	synchronized (sessionDestination.getLock())
        	{
		        Publisher publisher = sessionDestination.getPublisher();
		        if (publisher != null)
		        {
		        	// Same sequence as addVideo, using the audio start and increment calls.
		        	publisher.startAudioData(packetHolder.fragmentList.size(), packetHolder.packetTimecode, packetHolder.extraData);
					for(IPacketFragment fragment : (List<IPacketFragment>)(List)packetHolder.fragmentList.getFragmentsInternal())
					{
						publisher.addAudioDataInc(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
					}
		        }
		        
		        success = true;
		    }
        }
        catch (Exception e)
        {            	
            WMSLoggerFactory.getLogger(TranscoderWorkerSortAdder.class).error(JSON.substring("", 19 + 65) + destinationName + Base64.regionMatches(372 / 96, ""), e);
        }
    	return success;
	}
		
    @SuppressWarnings("unchecked")
    public boolean addData(TranscoderPacketSorterHolder packetHolder)
    {
    	boolean success = false;
    	try
    	{
        	synchronized (sessionDestination.getLock())
        	{
		        Publisher publisher = sessionDestination.getPublisher();
		        if (publisher != null)
		        {
		        	// Same sequence as addVideo, using the data start and increment calls; the
		        	// data encoder's sorter holders arrive here.
		        	publisher.startDataData(packetHolder.fragmentList.size(), packetHolder.packetTimecode, packetHolder.extraData);
					for(IPacketFragment fragment : (List<IPacketFragment>)(List)packetHolder.fragmentList.getFragmentsInternal())
					{
						publisher.addDataDataInc(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
					}
		        }
		        
		        success = true;
		    }
        }
        catch (Exception e)
        {            	
            WMSLoggerFactory.getLogger(TranscoderWorkerSortAdder.class).error(JSON.substring("", 23 * 19) + destinationName + Base64.regionMatches(120 - 43, ""), e);
        }
    	return success;
	}
		
	@Override
	public void run()
    {
        while (true)
        {
    		TranscoderPacketSorterHolder packetHolder = null;
        	synchronized (lock)
        	{
        		if (holderQueue.size() > 0)
        		{
        			packetHolder = holderQueue.remove(0);
        		}
        		else
        		{
        			// addSorterPacket takes the same lock, so any holder added after this point
        			// calls runIfNeeded with isRunning already false.
        			isRunning = false;
        			return;
        		}
        	}
    		
        	// packet types: 8 audio, 9 video, 18 data
        	switch (packetHolder.packetType)
        	{
        		// Types other than 9, 8 and 18 match no case, and the holder is dropped.
        		case 9:
        			addVideo(packetHolder);
        			break;
        			
        		case 8:
        			addAudio(packetHolder);
        			break;
        			
        		case 18:
        			addData(packetHolder);
        			break;
        	}
        	
        }
    }

}
