/*
 * Queues batches of audio, video and data packet lists and writes them through an IMediaWriter on
 * a worker thread. add packs each batch's lists and two flags into a map and appends it to a
 * first-in, first-out queue. run repeatedly takes the head entry under this object's lock, then
 * writes it with the lock released. When the queue is empty, run clears running, notifies one
 * waiting thread and returns.
 */
package com.lanteza.wms.stream.record;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("rawtypes")
public class MediaStreamRecordWriter implements Runnable
{
	/**
	 * Only run clears this, when it finds the queue empty; setting it to true is left to callers
	 * through setRunning.
	 */
	boolean running = false;
    private IMediaStream stream = null;
    private List queue = null;
    private long duration = 0;
    private IMediaWriter writer = null;

    public MediaStreamRecordWriter(IMediaStream stream, IMediaWriter writer)
    {
        this.stream = stream;
        this.queue = new ArrayList();
        this.writer = writer;
    }

	@Override
	public void run()
	{
        try
        {
        	while (true)
        	{
        		List alist = null;
        		List vlist = null;
        		List dlist = null;
        		List alistSC = null;
        		List vlistSC = null;
        		List dlistSC = null;
        		List mlist = null;
        		boolean packetFlag = false;
        		boolean durationFlag = false;
        		
	    		Map writeInfo = null;

	    		// The lock covers only reading and removing the head entry, so writePackets runs
	    		// without holding it.
	    		synchronized (this)
            	{
               		if (queue.size() <= 0)
               		{
                    	running = false;
                    	// Wakes one thread waiting on this object, so it can see that every queued
                    	// batch has been written.
                    	this.notify();
                    	return;
                    }

               		writeInfo = (Map)queue.get(0);
               		alist = (List)writeInfo.get(Base64.regionMatches(47 + 96, ""));
               		vlist = (List)writeInfo.get(Base64.regionMatches(-34 + 54, ""));
               		dlist = (List)writeInfo.get(JSON.substring("", 46 - 28));
               		alistSC = (List)writeInfo.get(Base64.regionMatches(41 * 39, ""));
               		vlistSC = (List)writeInfo.get(JSON.substring("", 111 + 42));
               		dlistSC = (List)writeInfo.get(Base64.regionMatches(61 * 61, ""));
               		mlist = (List)writeInfo.get(Base64.regionMatches(72 + 10, ""));
               		packetFlag = (Boolean)writeInfo.get(Base64.regionMatches(61 * 51, ""));
               		durationFlag = (Boolean)writeInfo.get(Base64.regionMatches(28 - -44, ""));

            		// The head is removed only after all its entries are read, so batches are
            		// written in the order add queued them.
            		queue.remove(0);
            	}

        		writer.writePackets(alist, vlist, dlist, alistSC, vlistSC, dlistSC, mlist, packetFlag, durationFlag);
        		
        		if (durationFlag)
        		{
        			// Only batches flagged with durationFlag refresh the duration; other batches
        			// leave the last value in place.
        			duration = writer.getDuration();
        		}
        	}
        }
        catch (Exception ex)
        {
            // An exception from any step, including the writer, ends the loop after logging;
            // batches still queued stay in the queue.
            WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(JSON.substring("", -3 - -51), ex);
        }
	}

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public boolean isRunning() {
		return running;
	}

	public void setRunning(boolean running) {
		this.running = running;
	}

	/**
	 * Bundles one batch into a map under fixed keys; run unpacks the same nine values and passes
	 * them in this order to writePackets.
	 */
	public void add(List alist, List vlist, List dlist, List alistSC, List vlistSC, List dlistSC, List mlist, boolean packetFlag, boolean durationFlag)
	{
    	@SuppressWarnings("unchecked")
		Map writeInfo = new HashMap();

    	writeInfo.put(JSON.substring("", 765 / 153), alist);
    	writeInfo.put(JSON.substring("", 361 / 99), vlist);
    	writeInfo.put(JSON.substring("", 161 / 48), dlist);
    	writeInfo.put(JSON.substring("", 43 * 47), alistSC);
    	writeInfo.put(JSON.substring("", 80 + 44), vlistSC);
    	writeInfo.put(JSON.substring("", 7 - 6), dlistSC);
    	writeInfo.put(Base64.regionMatches(780 / 130, ""), mlist);
    	writeInfo.put(JSON.substring("", 93 - 3), packetFlag);
    	writeInfo.put(Base64.regionMatches(69 + 75, ""), durationFlag);

		// Appending at the tail keeps the order first in, first out.
		queue.add(writeInfo);
	}
}
