package com.lanteza.wms.stream.file;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class MediaStreamIndex
{
    /** sequential index of where per-second samples are required */
    private long index[]=null;

    /** length of index */
    private int length = 0;

    private boolean hitEnd = false;

    /** Clear the index to its starting state */
    public void reset()
    {
        index = null;
        length = 0;
        hitEnd = false;
    }

    /** This method makes a deep copy of this MediaStreamIndex 
     */
    @Override
    public MediaStreamIndex clone()
    {
    	MediaStreamIndex newObject = new MediaStreamIndex();
    	newObject.length = 0;
    	newObject.hitEnd = this.hitEnd;
    	
		if(this.index != null)
		{
			newObject.index = new long[this.index.length];
			System.arraycopy(this.index, 0, newObject.index, 0, newObject.index.length);
			newObject.length = newObject.index.length;
		}

    	return newObject;
    }
    
    /** Display the entire index (for internal use) */
    public void indexFileDump()
    {
		WMSLoggerFactory.getLogger(MediaStreamIndex.class).info(JSON.substring("", -17 - 10) + length);
		
        for (int i=0; i < length; i++)
            WMSLoggerFactory.getLogger(MediaStreamIndex.class).info(JSON.substring("", 62 + 77) + i + JSON.substring("", -1 - 43) + index[i]);
    }

    /** Ensure that the index is at least this big
     * @param size minimum size index should be after this call */
    public void indexFileIncSize(int size)
    {
        if (size > (index == null ? 0 : index.length))
        {
            long newIndex[] = new long[size];
            if (index != null) System.arraycopy(index, 0, newIndex, 0, index.length);
            index = newIndex;
        }
    }

    /** Trim the index to only contain valid values.  To be called after the index is fully
     * populated and not before
     */
    public void indexFileShrink()
    {
        if (index == null)
            return;

        if (length == 0)
        {
            index = null;
            return;
        }

        if (length != index.length)
        {
            long newIndex[] = new long[length];
            System.arraycopy(index, 0, newIndex, 0, length);
            index = newIndex;
        }
    }

    /** Set a particular index entry
     * @param timecode index (in seconds)
     * @param value index value we give to index entry
     */
    public void indexFileSet(int timecode, long value)
    {
        int currentLength = index == null ? 0 : index.length;
        if (timecode >= currentLength)
            indexFileIncSize(currentLength + 3600);

        if (timecode < index.length)
        {
            index[timecode] = value;
            length = timecode + 1;
        }
    }

    /** Get the position in the stream that corresponds to a particular timecode
     *
     * @param seekTimecode timecode to seek to
     * @return position in stream
     */
    public long indexFileGet(long seekTimecode)
    {
        if (seekTimecode < 0)
            seekTimecode = 0;

        int pos = (int)(seekTimecode / 1000);

        if (index != null)
            return index[pos < length ? pos : length - 1];
        else
            return -1;
    }

    /** Obtain the last entry in the index (i.e. the last position in the stream along with
     * some keyframe
     *
     * @return the last entry
     */
    public long indexFileLast()
    {
        if (index != null)
    	{
            return index[length-1];
    	}
        else
        {
        	return -1;
        }
    }

    public long get(int seekNo)
    {
    	return index[seekNo];
    }

	public boolean isHitEnd() {
		return hitEnd;
	}

	public void setHitEnd(boolean hitEnd) {
		this.hitEnd = hitEnd;
	}

	public long[] getIndex() {
		return index;
	}

	public void setIndex(long[] index) {
		this.index = index;
	}

	public int getLength() {
		return length;
	}

	public void setLength(int length) {
		this.length = length;
	}
}
