/*
 * Reads bytes in order across a list of packet fragments as though they were one buffer, tracking
 * the current fragment, the position inside it and the bytes consumed against a total the caller
 * supplies. getByte does all fragment advancing; skip and get build on it. The static trim cuts a
 * fragment list down to a given byte length.
 */
package com.lanteza.util;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class PacketFragmentListReader
{
	
	private List<IPacketFragment> fragments = null;
	/**
	 * -1 means no fragment is loaded yet, so the first getByte loads index 0.
	 */
	private int fragmentIndex = -1;
	private int posInFragment = 0;
	private int bytesRead = 0;
	private byte[] fragmentBuffer = null;
	private int bufferOffset = 0;
	private int fragmentLen = 0;
	private int totalLen = 0;
    
	public PacketFragmentListReader(List<IPacketFragment> fragments, int totalLen)
	{
		this.fragments = fragments;
		this.totalLen = totalLen;
	}
    
	/**
	 * Fragments that fit wholly are kept, the one crossing len is shortened to the remainder, and
	 * every later one is removed; for example lengths 4, 4, 4 trimmed to 6 keep 4, cut the second
	 * to 2 and drop the third. Removal waits until after the loop so the list is not changed while
	 * it is being iterated.
	 */
	public static void trim(List<IPacketFragment> fragments, int len)
	{
		int currLen = 0;
		List<IPacketFragment> removeList = null;
		for(IPacketFragment fragment:fragments)
		{
			if (currLen >= len)
			{
				if (removeList == null)
					removeList = new ArrayList<IPacketFragment>();
				removeList.add(fragment);
			}
			else
			{
				int fragmentLen = fragment.getLen();
				if (currLen+fragmentLen <= len)
				{
					currLen += fragmentLen;
				}
				else if (currLen + fragmentLen > len)
				{
					int newFragmentLen = len-currLen;
					fragment.setLen(newFragmentLen);
					currLen += newFragmentLen;
				}
			}
		}
		if (removeList != null)
		{
			fragments.removeAll(removeList);
		}
	}
	
	public int remaining()
	{
		// totalLen is the caller's figure and is not checked against the fragments' lengths.
		return totalLen - bytesRead;
	}
	
	public int count()
	{
		return bytesRead;
	}
	
	public int getByte()
	{
		int b = 0;
        // Fragments that have a buffer but a zero or negative length are stepped over.
        if (fragmentIndex == -1 || posInFragment >= fragmentLen)
        {
        	while (true)
        	{
        		fragmentIndex++;
        		fragmentBuffer = null;
        		// Past the last fragment, or at a fragment with a null buffer, fragmentBuffer
        		// stays null, so no byte is read or counted and 0 is returned.
        		if (fragmentIndex < fragments.size())
        		{
    	    		IPacketFragment fragment = fragments.get(fragmentIndex);
    	    		fragmentBuffer = fragment.getBuffer();
    	    		bufferOffset = fragment.getOffset();
    	    		fragmentLen = fragment.getLen();
        			if (fragmentBuffer != null && fragmentLen <= 0)
        				continue;
               	}
        		posInFragment = 0;
        		break;
        	}
            
        }
        
    	if (fragmentBuffer != null)
    	{
   			b = fragmentBuffer[bufferOffset + posInFragment] & 0xff;
   			posInFragment++;
   			bytesRead++;
    	}
        return b;
    }
    
    public void skip()
    {
		getByte();
    }
	
    /**
     * Advances over whole spans of each fragment rather than byte by byte; crossing a fragment end
     * calls getByte, which loads the next fragment and consumes one byte. For fragments of 3 and
     * 5, skip(5) reads 1, jumps 2, reads 1, then jumps 1. Zero does nothing and a negative length
     * only logs a warning.
     */
    public void skip(int len)
    {
		if (len > 0)
		{
			int c = 0;
			getByte(); // trigger initial calculation of fragment size
			c++;
			while(true)
			{
				if (c == len)
					break;
				int diff = len - c;
				if (diff > fragmentLen - posInFragment)
				{
					diff = fragmentLen - posInFragment;
					c+=diff;
					posInFragment+=diff;
					bytesRead+=diff;
					getByte(); // next fragment
					c++;
				}
				else
				{
					c+=diff;
					posInFragment+=diff;
					bytesRead+=diff;
				}
			}
		}
		else if (len < 0)
			WMSLoggerFactory.getLogger(PacketFragmentListReader.class).warn(Base64.regionMatches(93 + 63, "") + len);
    }
    
    public void get(byte[] buf)
    {
        get(buf, 0, buf.length);
    }
    
    /**
     * Past the end of the data the remaining slots are filled with 0.
     */
    public void get(byte[] buf, int pos, int len)
    {
        for (int i = 0; i < len; i++)
            buf[pos + i] = (byte)getByte();
    }
}
