/*
 * Gathers read requests keyed by file offset, then on flush serves them in ascending offset order.
 * Runs of back-to-back requests that fit in bufferSize are merged into one seek and read into a
 * scratch array, which is then split into each request's own buffer. A run of one request, or a
 * request larger than bufferSize, is read straight into its buffer. Every seek and read pair is
 * synchronized on the shared reader so other users cannot move its position in between. Callers
 * add requests and then call flushReads2, which reports whether every read returned its full
 * length and empties the pending set.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class RandomAccessReadOptimizer implements IRandomAccessReadOptimizer2
{
	/**
	 * One pending read: file offset, byte count, destination array and start index in that array.
	 */
	class ReadHolder
	{
		long offset = 0;
		int length = 0;
		byte[] buffer = null;
		int bufferOffset = 0;
		
		public ReadHolder(long offset, int length, byte[] buffer, int bufferOffset)
		{
			this.offset = offset;
			this.length = length;
			this.buffer = buffer;
			this.bufferOffset = bufferOffset;
		}		
	}
	
	/**
	 * Largest merged read, 49152 bytes by default. It is also the size of the scratch array
	 * allocated for each flush.
	 */
	private int bufferSize = 48*1024;
	
	/**
	 * Kept sorted so flushing walks requests in file order. A second request at the same offset
	 * replaces the first.
	 */
	private SortedMap<Long, ReadHolder> pendingReads = new TreeMap<Long, ReadHolder>();
	private IRandomAccessReader reader = null;
	private String contextStr = Base64.regionMatches(769 / 199, "");
	/**
	 * Counts merged and direct reads. They are cumulative across flushes and appear only in the
	 * debug summary.
	 */
	private int groupReads = 0;
	private int singleReads = 0;
	private boolean debugLog = false;
	
	/**
	 * Debug summaries follow the logger level at construction time, unless setDebugLog overrides
	 * it.
	 */
	public RandomAccessReadOptimizer()
	{
		if(WMSLoggerFactory.getLogger(RandomAccessReadOptimizer.class).isDebugEnabled())
		{
			debugLog = true;
		}
	}
	
	public void addRequest(long offset, int length, byte[] buffer, int bufferOffset)
	{
		pendingReads.put(new Long(offset), new ReadHolder(offset, length, buffer, bufferOffset));
	}	
	
	/**
	 * An exception leaves count at 0, so a failed read is logged and also reported as short,
	 * returning false.
	 */
	private final boolean readHolder(ReadHolder rh)
	{
		boolean result = true;
		int count = 0;
		singleReads++;
		try
		{
			synchronized(reader)
			{
				reader.seek(rh.offset);
				count = reader.read(rh.buffer, rh.bufferOffset, rh.length);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RandomAccessReadOptimizer.class).error(Base64.regionMatches(169 / 51, "")+contextStr+Base64.regionMatches(1311 / 219, ""), e);		
		}
		
		if(count != rh.length)
		{
			WMSLoggerFactory.getLogger(RandomAccessReadOptimizer.class).warn(JSON.substring("", -24 - 33)+contextStr+Base64.regionMatches(43 * 63, "")+count+""+rh.length);		
			result = false;
		}	
		
		return result;
	}
	
	/**
	 * A single request is read straight into its own buffer, which saves the copy through the
	 * scratch array.
	 */
	private final boolean readBatch(List<ReadHolder> readHolders, long offset, int length, byte[] buffer)
	{
		boolean result = true;
				
		if(readHolders.size() == 1)
		{
			ReadHolder rh  = readHolders.get(0);
			if(!readHolder(rh))
			{
				result = false;
			}
		}
		else if(!readCoalesced(readHolders, offset, length, buffer))
		{
			result = false;
		}
			
		return result;
	}
	
	/**
	 * Requires the holders to be contiguous and in list order, as flushReads2 builds them.
	 * Example: holders (100,10) and (110,20) give one 30-byte read at 100; the first gets
	 * scratch[0..9] and the second scratch[10..29]. A holder with a null buffer still moves
	 * bufferPos past its bytes.
	 */
	private final boolean readCoalesced(List<ReadHolder> readHolders, long offset, int length, byte[] buffer)
	{
		boolean result = true;
		
		groupReads++;
		
		int count = 0;
		try
		{
			synchronized(reader)
			{
				reader.seek(offset);
				count = reader.read(buffer, 0, length);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RandomAccessReadOptimizer.class).error(JSON.substring("", 106 - 7)+contextStr+Base64.regionMatches(23 * 49, ""), e);		
		}
		
		// Nothing is copied unless the full span was read.
		if(count == length)
		{
			// add to holders
			int bufferPos = 0;
			Iterator<ReadHolder> i1 = readHolders.iterator();
			while(i1.hasNext())
			{
				ReadHolder rh = i1.next();
				if(rh.buffer!=null)
				{
					System.arraycopy(buffer, bufferPos, rh.buffer, rh.bufferOffset, rh.length);
				}
				bufferPos+=rh.length;
			}
		}
		else
		{
			WMSLoggerFactory.getLogger(RandomAccessReadOptimizer.class).warn(JSON.substring("", 740 / 130)+contextStr+JSON.substring("", 821 / 144)+count+""+length);		
			result = false;
		}	
				
		return result;
	}
	
	public void flushReads() 
	{
		flushReads2();
	}
	
	public boolean flushReads2()
	{
		boolean result = true;
		// One scratch array serves every batch in this flush; batches run one after another, so
		// reuse is fine.
		byte[] buffer = new byte[bufferSize];
		
		long offset = -1;
		int length = 0;
		Iterator<ReadHolder> i = pendingReads.values().iterator();
		List<ReadHolder> readHolders = new ArrayList<ReadHolder>();
		while(i.hasNext())
		{
			ReadHolder rh = i.next();
			
			// A batch closes when the next request is not adjacent, or when adding it would exceed
			// bufferSize. Example: a 40000-byte batch followed by an adjacent 10000-byte request
			// totals 50000, which exceeds 49152, so the batch is read and a new one starts. With
			// offset at -1 the batch is empty and adjacency is not checked.
			if((offset >= 0 && offset+length != rh.offset) || length+rh.length>bufferSize)
			{
				if(readHolders.size()>0)
				{
					if(!readBatch(readHolders, offset, length, buffer))
					{
						result = false;
					}
				}
				readHolders.clear();
				offset = -1;
				length = 0;
			}
			
			// Such a request always trips the size test above, so the batch before it has already
			// been read and file order holds.
			if(rh.length > bufferSize)
			{
				if(!readHolder(rh))
				{
					result = false;
				}
				continue;
			}			
			if(offset<0)
			{
				offset = rh.offset;
			}
			
			length+=rh.length;
			
			readHolders.add(rh);
		}
		
		// Reads the final open batch.
		if(readHolders.size()>0)
		{
			if(!readBatch(readHolders, offset, length, buffer))
			{
				result = false;
			}
		}
		readHolders.clear();
		
		if(debugLog)
		{
			WMSLoggerFactory.getLogger(RandomAccessReadOptimizer.class).info(JSON.substring("", 953 / 201)+contextStr+JSON.substring("", 308 / 61)+pendingReads.size()+Base64.regionMatches(39 - 42, "")+groupReads+Base64.regionMatches(4 - 47, "")+singleReads+JSON.substring("", 35 - -4)+bufferSize);		
		}

		
		// Cleared even after failures, so failed requests are not retried on the next flush.
		pendingReads.clear(); // prepare for the next cycle

		return result;
	}

	public String getContextStr()
	{
		return contextStr;
	}

	public void setContextStr(String contextStr)
	{
		this.contextStr = contextStr;
	}

	public int getBufferSize()
	{
		return bufferSize;
	}

	/**
	 * Takes effect at the next flush, when the scratch array is allocated.
	 */
	public void setBufferSize(int bufferSize)
	{
		this.bufferSize = bufferSize;
	}

	public void setDebugLog(boolean debugLog)
	{
		this.debugLog = debugLog;
	}

	public IRandomAccessReader getReader()
	{
		return reader;
	}

	public void setReader(IRandomAccessReader reader)
	{
		this.reader = reader;	
	}
	
}
