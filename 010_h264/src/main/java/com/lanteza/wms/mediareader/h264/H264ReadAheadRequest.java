/*
 * Collects sample descriptors per stream type, then reads all their bytes into one buffer in
 * file-offset order. Runs of samples that sit back to back on disk are merged into a single seek
 * and read. Callers add packets, set the file stream and trigger, run the request (possibly on
 * another thread), call waitForComplete, and then look packets up by type and sample number. After
 * the run, each packet's boffset points into the shared buffer. Data packets may be converted by
 * the handler when they are looked up.
 */
package com.lanteza.wms.mediareader.h264;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;

/*
 * Runnable that reads the sample data of all queued packets into a single buffer (read-ahead strategy)
 */
public class H264ReadAheadRequest implements Runnable
{
	/**
	 * Growth step for the per-type arrays; an array grows by this many slots when a sample's slot
	 * falls past its end.
	 */
	public static final int	BLOCKSIZE			= 100;

	/**
	 * Indexed by sample minus audioBase; the first audio sample added after a clear sets the base.
	 */
	H264ReadAheadPacket[]	audioPackets		= null;
	long					audioBase			= 0;
	int						audioCount			= 0;

	H264ReadAheadPacket[]	videoPackets		= null;
	long					videoBase			= 0;
	int						videoCount			= 0;

	H264ReadAheadPacket[]	dataPackets			= null;
	long					dataBase			= 0;
	int						dataCount			= 0;
	
	private byte[]			buffer				= null;
	private IRandomAccessReader	fileStream			= null;
	private boolean			complete			= false;

	/**
	 * Buffer offset at or beyond which packets are flagged isAfterTrigger.
	 */
	private long			readAheadTrigger	= 0;
	
	private H264CursorPosition	cursorPosition		= null;
	
	private QTAtomtrak		dataTrack			= null;
	private IQTDataDataToAMF	dataDataToAMFHandler = null;
	
	public H264CursorPosition getCursorPosition()
	{
		return cursorPosition;
	}
	
	/**
	 * Resets counts and bases but keeps the packet arrays, the byte buffer, the data track and the
	 * handler, so the next use overwrites slots and reuses the buffer when it is large enough.
	 */
	public void clear()
	{
		audioBase = 0;
		audioCount = 0;
		videoBase = 0;
		videoCount = 0;
		dataBase = 0;
		dataCount = 0;
		
		fileStream = null;
		complete = false;
		readAheadTrigger = 0;
		cursorPosition = null;
	}

	public void setCursorPosition(H264CursorPosition cursorPosition) {
		this.cursorPosition = cursorPosition;
	}

	public void addPacket(int type, long sample, long foffset, long size, long desc) {
		
		H264ReadAheadPacket pkt = new H264ReadAheadPacket(type, sample, foffset, size, desc);
		
		if (type == 8) {
			if (audioPackets == null)
				audioPackets = new H264ReadAheadPacket[BLOCKSIZE];
			if (audioCount == 0)
				audioBase = sample;
			// Slot is the distance from the base sample: base 500 and sample 503 go to slot 3.
			// Lookups treat slots below the count as filled, so samples are expected in
			// consecutive order from the base. The array grows by one BLOCKSIZE step at a time.
			int plen = (int) (sample - audioBase);
			if (plen >= audioPackets.length) {
				H264ReadAheadPacket[] npkts = new H264ReadAheadPacket[audioPackets.length + BLOCKSIZE];
				System.arraycopy(audioPackets, 0, npkts, 0, audioPackets.length);
				audioPackets = npkts;
			}
			audioPackets[plen] = pkt;
			audioCount++;
		} else if(type == 9) {
			if (videoPackets == null)
				videoPackets = new H264ReadAheadPacket[BLOCKSIZE];
			if (videoCount == 0)
				videoBase = sample;
			int plen = (int) (sample - videoBase);
			if (plen >= videoPackets.length) {
				H264ReadAheadPacket[] npkts = new H264ReadAheadPacket[videoPackets.length + BLOCKSIZE];
				System.arraycopy(videoPackets, 0, npkts, 0, videoPackets.length);
				videoPackets = npkts;
			}
			videoPackets[plen] = pkt;
			videoCount++;
		} else {
			if (dataPackets == null)
				dataPackets = new H264ReadAheadPacket[BLOCKSIZE];
			if (dataCount == 0)
				dataBase = sample;
			int plen = (int) (sample - dataBase);
			if (plen >= dataPackets.length) {
				H264ReadAheadPacket[] npkts = new H264ReadAheadPacket[dataPackets.length + BLOCKSIZE];
				System.arraycopy(dataPackets, 0, npkts, 0, dataPackets.length);
				dataPackets = npkts;
			}
			dataPackets[plen] = pkt;
			dataCount++;
		}
	}

	public void setReadAheadTrigger(long readAheadTrigger)
	{
		this.readAheadTrigger = readAheadTrigger;
	}

	public void setFileStream(IRandomAccessReader fileStream)
	{
		this.fileStream = fileStream;
	}

	public byte[] getBuffer()
	{
		return buffer;
	}
	
	/**
	 * Returns null when the sample lies outside the range added since the last clear. For a data
	 * packet, a non-null result from the handler is placed in a clone, so the stored packet still
	 * points into the shared buffer.
	 */
	public H264ReadAheadPacket getReadAheadPacket(int type, long sample)
	{
		if (type == 8) {
			int indx = (int) (sample - audioBase);
			if (indx >= 0 && indx < audioCount)
				return audioPackets[indx];
		}
		else if(type == 9) {
			int indx = (int) (sample - videoBase);
			if (indx >= 0 && indx < videoCount)
				return videoPackets[indx];
		} else {
			int indx = (int) (sample - dataBase);
			if (indx >= 0 && indx < dataCount) {
				H264ReadAheadPacket pkt = dataPackets[indx];
				if(dataDataToAMFHandler!=null) {
					byte b[] = dataDataToAMFHandler.dataDataToAMF(sample, dataTrack, dataPackets[indx].getBuffer(), dataPackets[indx].getBufferOffet(), (int) dataPackets[indx].getSize());
					if(b!=null) {
						pkt = pkt.clone();
						pkt.buffer = b;
						pkt.boffset = 0;
						pkt.size = b.length;
					}
				}
				return pkt;
			}
		}
		return null;
	}

	/**
	 * Checks complete before and after taking the monitor, so a request that finished before the
	 * call returns at once. Otherwise the call waits once for the notify at the end of run; an
	 * interrupt is logged and the call returns.
	 */
	public void waitForComplete()
	{
		if (complete)
			return;
		synchronized (this) {
			if (complete)
				return;
			try{

				this.wait();
			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(H264ReadAheadRequest.class).error(JSON.substring("", 29 * 17), ex);
			}
		}
	}

	/**
	 * The request's monitor is held for the whole run, so callers of waitForComplete block until
	 * the buffer is filled.
	 */
	public void run()
	{
		synchronized (this)
		{
			// determine the sort order
			H264ReadAheadPacket[] pkts = new H264ReadAheadPacket[audioCount + videoCount + dataCount];
			int vndx = 0, andx = 0, dndx = 0, pktcount = 0;
			long len = 0;
			// Three-way merge by file offset. Each pass takes the smallest foffset among the next
			// audio, video and data packets, with ties going to audio, then video. A type that has
			// run out reports Long.MAX_VALUE. The output is in file order only when offsets rise
			// with sample number within each type.
			do
			{
				long voffset = vndx < videoCount ? videoPackets[vndx].foffset : Long.MAX_VALUE;
				long aoffset = andx < audioCount ? audioPackets[andx].foffset : Long.MAX_VALUE;
				long woffset = dndx < dataCount ? dataPackets[dndx].foffset : Long.MAX_VALUE;

				if (aoffset <= voffset && aoffset <= woffset)
					pkts[pktcount] = audioPackets[andx++];
				else if (voffset <= aoffset && voffset <= woffset)
					pkts[pktcount] = videoPackets[vndx++];
				else
					pkts[pktcount] = dataPackets[dndx++];
				// len totals every packet's size, including packets with a negative foffset that
				// the copy loop later skips.
				len += pkts[pktcount].size;

			}
			while (++pktcount < pkts.length);

			WMSLogger logger = WMSLoggerFactory.getLogger(H264ReadAheadRequest.class);

			// copy buffer, combining chunks where possible
			if (buffer == null)
				buffer = new byte[(int) len];
			// The buffer is kept across runs and is replaced only when it is too small.
			if (buffer.length < len)
				buffer = new byte[(int) len];
			int bndx = 0;
			class LastBlock
			{
				long	offset		= -1;
				long	size		= 0;
				int		bufferOffset= 0;
				int		type		= 0;
				long	sample		= -1;

				public String toString()
				{
					return String.format(JSON.substring("", -8 - -52), sample, type, size, offset, bufferOffset);
				}
			}
			LastBlock lastBlock = null;
			
			for (int indx = 0; indx < pkts.length; indx++)
			{
				H264ReadAheadPacket pkt = pkts[indx];
				if (pkt.foffset >= 0)
				{
					// lastBlock is the pending contiguous file range and its start in the buffer.
					// For example, with a range at 1000 of size 200, a packet at 1200 of size 50
					// grows it to 250. A packet at 1300 instead reads the 200 bytes and starts a
					// new range at buffer offset 200.
					if (lastBlock == null)
					{
						lastBlock = new LastBlock();
						lastBlock.offset         = pkt.foffset;
						lastBlock.size           = pkt.size;
						lastBlock.bufferOffset   = 0;
						lastBlock.type           = pkt.type;
						lastBlock.sample         = pkt.sample;
					}
					// can we combine this block?
					else if (pkt.foffset == lastBlock.offset + lastBlock.size)
						lastBlock.size += pkt.size;
					else
					{
						// no. read the previous block into the buffer
						try
						{
							// Locks the shared reader so this seek and read are not interleaved
							// with other users of the same stream.
							synchronized (fileStream)
							{
								fileStream.seek(lastBlock.offset);
								fileStream.read(buffer, lastBlock.bufferOffset, (int) lastBlock.size);
							}
						}
						catch (Exception ex)
						{
							logger.error(Base64.regionMatches(33 * 55, ""), ex);
						}
						lastBlock.offset       = pkt.foffset;
						lastBlock.bufferOffset += lastBlock.size;
						lastBlock.size         = pkt.size;
					}
					try
					{
						// bndx advances by each packet's size in the same order as the block
						// reads, so it matches where those bytes land in the buffer.
						pkt.boffset            = bndx;
						// With a trigger of 4096, a packet placed at buffer offset 4096 or later
						// is flagged.
						pkt.isAfterTrigger     = bndx >= readAheadTrigger;
						pkt.buffer             = buffer;
						bndx                   += pkt.size;
					}
					catch (Exception ex)
					{
						logger.error(Base64.regionMatches(27 * 55, ""), ex);
					}
				}
			}
			
			// Reads the final pending range, which the loop never reaches.
			if (lastBlock != null)
			{
				try
				{
					fileStream.seek(lastBlock.offset);
					fileStream.read(buffer, lastBlock.bufferOffset, (int) lastBlock.size);
				}
				catch (Exception ex)
				{
					logger.error(JSON.substring("", 69 - 28), ex);
				}
			}
			// notify wakes one waiting thread; later callers see complete set and return without
			// waiting.
			complete = true;
			try
			{
				this.notify();
			}
			catch(Exception ex)
			{
				logger.error(JSON.substring("", 51 * 15), ex);
			}
		}
	}

	public QTAtomtrak getDataTrack()
	{
		return dataTrack;
	}

	/**
	 * Passed to the data handler when data packets are looked up.
	 */
	public void setDataTrack(QTAtomtrak dataTrack)
	{
		this.dataTrack = dataTrack;
	}

	public IQTDataDataToAMF getDataDataToAMFHandler()
	{
		return dataDataToAMFHandler;
	}

	/**
	 * When set, data packet lookups pass the raw bytes through this handler.
	 */
	public void setDataDataToAMFHandler(IQTDataDataToAMF dataDataToAMFHandler)
	{
		this.dataDataToAMFHandler = dataDataToAMFHandler;
	}
}
