package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;

/**
 * Puts a chunk cache in front of another reader and fills it through one reusable IORequest. The
 * request runs on the virtual host's IOScheduler when there is a media stream, or inline
 * otherwise. The fetch reads readChunk at its position and publishes it as readyChunk. loadChunk
 * waits for the request and takes readyChunk if it covers the wanted position. It then swaps
 * buffers with chunkBuffer, so read and write copy from chunkBuffer at chunkPos while the next
 * chunk loads into the other array. After each read or write, one read-ahead in the current
 * direction is scheduled per loaded chunk. ioRequest is the shared monitor: a nonzero state makes
 * callers wait on it, and state 1 lets a queued fetch be moved.
 */
public class ScheduledRandomAccessReaderWrapper implements IIOTarget, IRandomAccessReader, IRandomAccessWriter
{
	public static final int DEFAULT_BUFFERSIZE = 65536;
	public static final int DEFAULT_READAHEADTRIGGER = 32768;
	/**
	 * Extra bytes allocated past each chunk array and excluded from the read length; with 0 the
	 * whole array is filled.
	 */
	public static final int BUFFERPADDING = 0;

	/**
	 * Logical position, kept apart from the wrapped reader's own pointer, which the fetch moves.
	 */
	private long filePointer = 0;
	private int bufferSize = DEFAULT_BUFFERSIZE;
	private int readAheadTrigger = DEFAULT_READAHEADTRIGGER;
	private int direction = 1;
		
	private IRandomAccessReader reader = null;
	private IMediaStream mediaStream = null;
	
	/**
	 * Taken once at construction; later growth of the source is not seen.
	 */
	private long totalLength = 0;
	private IORequest ioRequest = null;
		
	private FileChunk readChunk = null;
	/**
	 * Holds the current chunk's data; chunkLength is its valid byte count, and chunkPos is its
	 * file position, or -1 before the first load.
	 */
	private byte[] chunkBuffer = null;
	private int chunkLength = 0;
	private long chunkPos = -1;
	/**
	 * Set once a read-ahead has been placed. It is cleared when a new chunk loads or the direction
	 * changes, which keeps read-ahead to one per chunk.
	 */
	private boolean readAheadScheduled = false;
	
	private FileChunk pendingChunk = null;		// a chunk queued for fetch
	private FileChunk readyChunk = null;	// a chunk that has available data
	
	private IOScheduler ioScheduler = null;
	
	private boolean open = false;
		
	/**
	 * chunkSize sets both the fetch size and the cached size, and the two arrays it allocates are
	 * later swapped rather than copied. Nothing is read until open.
	 */
	public ScheduledRandomAccessReaderWrapper(IMediaStream mediaStream, IRandomAccessReader reader, int chunkSize, int readAheadTrigger)
	{
		this.reader = reader;
		this.mediaStream = mediaStream;
		
		totalLength = reader.length();

		ioRequest = new IORequest(this);
		
		if(mediaStream!=null)
		{
			ioScheduler = mediaStream.getStreams().getVHost().getIOScheduler();
		}
		
		bufferSize = chunkSize;
		this.readAheadTrigger = readAheadTrigger;
		
		readChunk = new FileChunk(0, bufferSize);
		readChunk.allocate();
		chunkBuffer = new byte[bufferSize+BUFFERPADDING];

		
	}

	private final void executeRequest()
	{
		// without a media stream there is no scheduler: the read runs here
		if(ioScheduler!=null)
		{
			ioScheduler.execute(ioRequest);
		}
		else
		{
			ioRequest.run();
		}
	}

	/**
	 * Waits for any earlier fetch, then queues chunk 0 so the first read finds data ready.
	 */
	public void open() throws IOException
	{
		open = true;
		prepareChunk(-1);	// wait for any pending reads to finish
		readChunk.setPos(0);
		pendingChunk = readChunk;
		executeRequest();
	}
	/**
	 * If a fetch is running (state 2), close waits for it before clearing open, so it returns only
	 * after that read is done. Otherwise open is cleared at once, and queued fetches return
	 * without reading.
	 */
	public void close()
	{
		boolean ioBusy = false;
		synchronized(ioRequest)
		{
			if(ioRequest.getState()==2)
			{
				ioBusy = true;
			}
			else
			{
				open = false;
			}
		}
		if(ioBusy)
		{
			prepareChunk(-1);	// wait for any pending reads to finish
			synchronized(ioRequest)
			{
				open = false;
			}
		}
		
	}
	/**
	 * Reports the wrapped reader's state, not the open flag that open and close set here.
	 */
	public boolean isOpen()
	{
		return reader.isOpen();
	}

	/**
	 * Does the fetch itself. A fetch that reads nothing or fails leaves readyChunk unchanged, and
	 * loadChunk then retries once before giving up.
	 */
	public void executeIORequest()
	{
		if(!open)
		{
			return;
		}
		
		IRandomAccessReader currentReader = reader;
		if(currentReader==null)
		{
			return;
		}
		
		FileChunk fileChunk = pendingChunk;
		if(fileChunk!=null)
		{
			byte[] buffer = null;	
			int count = 0;
			buffer = fileChunk.getBuffer();
			if (buffer != null)
			{
				// Near the end of the source the read returns fewer bytes, and that count becomes
				// the chunk length.
				int readLength = buffer.length - BUFFERPADDING;
				try
				{
					currentReader.seek(fileChunk.getPos());
					count = currentReader.read(buffer, 0, readLength);
					fileChunk.setLength(count);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ScheduledRandomAccessReaderWrapper.class).error(JSON.substring("", 43 * 37), e);					
				}
			}
			
			if(count>0)
			{
				readyChunk = fileChunk;
			}
		}			
	}
	
	/**
	 * Has two modes. With pos 0 or more, a fetch that is still queued (state 1) is moved to pos
	 * and true is returned without waiting. Otherwise, or with -1, it waits on ioRequest once if
	 * the state is not 0 and returns false. While it waits, the client is touched and its
	 * waiting-for-IO count is raised, then lowered again.
	 */
	private final boolean prepareChunk(long pos)
	{
		if(pos >= 0)
		{
			synchronized(ioRequest)
			{
				if(ioRequest.getState()==1 && pendingChunk!=null)
				{
					pendingChunk.setPos(pos);
					return true;
				}
			}
		}
	
		try
		{
			synchronized(ioRequest)
			{
				if(ioRequest.getState()!=0)
				{
					Client client = null;
					IMediaStream ms = mediaStream;
					if(ms!=null)
					{
						client = (Client)ms.getClient();					
					}

					if(client!=null)
					{
						client.touch();
						client.incWaitingForIOCount();
					}
					
					try
					{
						ioRequest.wait();
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(ScheduledRandomAccessReaderWrapper.class).error(JSON.substring("", 10 - -52), e);						
					}
					
					if(client!=null)
					{
						client.touch();
						client.decWaitingForIOCount();
					}										
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ScheduledRandomAccessReaderWrapper.class).error(Base64.regionMatches(299 / 86, ""), e);			
		}
		
		return false;
	}
	/**
	 * Tries at most twice. A ready chunk covering pos is taken; otherwise one fetch is placed and
	 * checked. A second miss logs and returns false.
	 */
	private final boolean loadChunk(long pos, int len)
	{
		FileChunk loadedChunk = null;
		boolean retryLoadChunk = false;
		
		while(true)
		{
			// wait for any pending read to finish before checking loaded chunk for pos
			prepareChunk(-1);
			
			loadedChunk = readyChunk;
			if(loadedChunk!=null)
			{
				long loadPos = loadedChunk.getPos();
				long loadLen = loadedChunk.getLength();
				if(!(pos >= loadPos && pos < loadPos+loadLen))
				{
					loadedChunk = null;	// if the pos isn't in this chunk, then re-try read
				}
				// The ready chunk is consumed even when it does not match, so stale data is never
				// picked up later.
				readyChunk = null;
			}
	
			if(loadedChunk!=null)
			{
				break;
			}
			else
			{
				if(retryLoadChunk)
				{
					WMSLoggerFactory.getLogger(ScheduledRandomAccessReaderWrapper.class).error(JSON.substring("", 9 - -47)+reader.getMediaName()+Base64.regionMatches(45 * 29, "")+pos+""+len);						
					return false;
				}
			}
	
			// Picks the neighbouring chunk when pos is close to the current one, or pos itself
			// when it is far. Example: size 65536 and chunkPos 131072. For pos 100000, readPos is
			// 65536, which covers it. For pos 10000, readPos becomes 10000. For pos 200000,
			// readPos is 196608. For pos 300000, which is at least 262144, readPos becomes 300000.
			long readPos = pos;
			if(pos < chunkPos)
			{
				readPos = chunkPos - bufferSize; // try to read a chunk before
				if(pos<readPos)
					readPos = pos;
			}
			else
			{
				readPos = chunkPos + bufferSize;
				if(pos >= readPos+bufferSize)
					readPos = pos;
			}
			
			if(readPos < 0)
			{
				readPos = 0;
			}
			// Moves a chunk that would run past the end back so it ends at totalLength. Example:
			// totalLength 100000 and readPos 65536 give 34464.
			if(readPos+bufferSize > totalLength)
			{
				readPos = totalLength - bufferSize;
			}
			readChunk.setPos(readPos);
			pendingChunk = readChunk;
			executeRequest();
			retryLoadChunk = true;
		}
		
		// The swap hands the loaded data to chunkBuffer and gives the old array back to the chunk
		// for the next fetch, with no copy.
		chunkLength = loadedChunk.getLength();
		chunkPos = loadedChunk.getPos();
				
		byte[] tmpBuffer = chunkBuffer;
		chunkBuffer = loadedChunk.getBuffer();
		loadedChunk.setBuffer(tmpBuffer);
		
		readAheadScheduled = false;
		
		return true;
	}	
	
	public long getFilePointer()
	{
		return filePointer;
	}

	/**
	 * Forward (direction 1), once pos passes chunkPos+readAheadTrigger, it asks for the following
	 * chunk. In any other direction, while pos is below that mark, it asks for the preceding
	 * chunk. Example: chunkPos 0, size 65536, trigger 32768: at pos 40000 the read-ahead targets
	 * 65536.
	 */
	private final void scheduleReadAhead(long pos)
	{
		long readPos = -1;
		if(direction == 1)
		{
			if(pos > chunkPos+readAheadTrigger)
			{
				readPos = chunkPos + bufferSize - 0;			
			}
		}
		else
		{
			if(pos < chunkPos+readAheadTrigger)
			{
				readPos = chunkPos - bufferSize + 0;			
			}		
		}
		
		if(readPos!=-1)
		{
			if(readPos < 0)
			{
				readPos = 0;
			}
			if(readPos+ bufferSize > totalLength)
			{
				readPos = totalLength - bufferSize;
			}
			// The second clamp catches sources shorter than bufferSize, where
			// totalLength-bufferSize is negative.
			if(readPos < 0)
			{
				readPos = 0;
			}
			
			if(readPos != chunkPos)
			{
				// move a waiting request to the new position, otherwise schedule a new read
				if(!prepareChunk(readPos))
				{
					readChunk.setPos(readPos);
					pendingChunk = readChunk;
					executeRequest();
				}
			}
			
			// Set even when readPos equals chunkPos and nothing was queued, so the check is not
			// repeated for this chunk.
			readAheadScheduled = true;
		}
	}
	
	public int getDirecton()
	{
		return direction;
	}

	/**
	 * Setting the same direction again while a read-ahead is placed does nothing.
	 */
	public void setDirecton(int direction)
	{
		boolean changed = (this.direction != direction);
		this.direction = direction;
		if(changed)
		{
			readAheadScheduled = false;
		}
		if(!readAheadScheduled)
		{
			scheduleReadAhead(filePointer); // when direction changes, the read ahead must be scheduled again
		}
	}
	
	/**
	 * Only moves the logical pointer; no I/O happens until the next read or write.
	 */
	public void seek(long pos)
	{
		filePointer = pos;
	}
	
	/**
	 * Works like read, but hands bytes to out.write, passing fileOffset, lengthOffset and cts
	 * through, and sums what out.write returns. It returns -1 when there is no reader, the source
	 * is empty, or the pointer is at or past the end; len is cut to the bytes that remain.
	 */
	public int write(IFasterByteArrayOutputStream out, int offset, int len, int lengthOffset, int cts)
	{
		if(reader != null && totalLength>0 && filePointer<totalLength)
		{
			if(len == 0)
			{
				return 0;
			}
			
			if(filePointer+len>totalLength)
			{
				len = (int)(totalLength-filePointer);
			}
			
			int result = 0;
			int fileOffset = offset;
			int fileLength = len;
			
			// Before the first chunk is loaded, it waits for the fetch queued by open.
			if(chunkPos<0)
			{
				prepareChunk(-1);	// wait for background read to complete
			}
	
			while(true)
			{
				// if all of the data is in buffer copy it
				if(!(chunkPos>=0 && filePointer>=chunkPos && filePointer+fileLength<=chunkPos+chunkLength))
				{
					// if at least one byte is in the buffer, copy all of the data we can and continue
					if(filePointer>=chunkPos && filePointer+1<=chunkPos+chunkLength)
					{
						// Copies the rest of the current chunk and loops for the remainder.
						// Example: chunkPos 0, chunkLength 65536, filePointer 60000 and len 10000:
						// 5536 bytes are sent here, then the next chunk loads and supplies the
						// last 4464.
						int loadLength = (int)chunkLength-(int)(filePointer-chunkPos);
						result+=out.write(chunkBuffer, (int)(filePointer-chunkPos), loadLength, fileOffset, lengthOffset, cts);
						filePointer+=loadLength;
						fileLength-=loadLength;
						fileOffset+=loadLength;
						continue;
					}
					else if(loadChunk(filePointer, fileLength))
					{
						continue;
					}
					else
					{
						// -1 only when nothing was delivered; a partial count is returned as is.
						if(result == 0)
						{
							result = -1;
						}
						break;
					}
				}
	
				result+=out.write(chunkBuffer, (int)(filePointer-chunkPos), fileLength, fileOffset, lengthOffset, cts);
				filePointer+=fileLength;
				fileOffset+=fileLength;
				break;
			}
			
			if(!readAheadScheduled)
			{
				scheduleReadAhead(filePointer);
			}
			
			return result;
		}
		
		return -1;
	}
	
	/**
	 * Copies len bytes from the cache into b and returns the number copied, loading chunks as the
	 * pointer crosses them; the end-of-file and short-count rules match write.
	 */
	public int read(byte[] b, int offset, int len)
	{
		if(reader != null && totalLength>0 && filePointer<totalLength)
		{
			if(len == 0)
			{
				return 0;
			}
			
			if(filePointer+len>totalLength)
			{
				len = (int)(totalLength-filePointer);
			}
			
			int result = 0;
			int requestedLen = len;
			if(chunkPos<0)
			{
				prepareChunk(-1);	// wait for background read to complete
			}
	
			while(true)
			{
				// if all of the data is in buffer copy it
				if(!(chunkPos>=0 && filePointer>=chunkPos && filePointer+len<=chunkPos+chunkLength))
				{
					// if at least one byte is in the buffer, copy all of the data we can and continue
					if(filePointer>=chunkPos && filePointer+1<=chunkPos+chunkLength)
					{
						// Takes the tail of the current chunk and loops for the rest, in the same
						// way as write.
						int loadLength = (int)chunkLength-(int)(filePointer-chunkPos);
						System.arraycopy(chunkBuffer, (int)(filePointer-chunkPos), b, offset, (int)loadLength);
						filePointer+=loadLength;
						len-=loadLength;
						offset+=loadLength;
						result+=loadLength;
						continue;
					}
					else if(loadChunk(filePointer, len))
					{
						continue;
					}
					else
					{
						if(result == 0)
						{
							result = -1;
						}
						break;
					}
				}
	
				System.arraycopy(chunkBuffer, (int)(filePointer-chunkPos), b, offset, len);
				filePointer+=len;
				result+=len;
				break;
			}
			
			if(!readAheadScheduled)
			{
				scheduleReadAhead(filePointer);
			}
			
			return result;
		}
		
		return -1;
	}

	/**
	 * Metadata calls go straight to the wrapped reader.
	 */
	public boolean exists()
	{
		return reader.exists();
	}

	public long length()
	{
		return reader.length();
	}

	public String getBasePath()
	{
		return reader.getBasePath();
	}

	public String getMediaExtension()
	{
		return reader.getMediaExtension();
	}

	public String getMediaName()
	{
		return reader.getMediaName();
	}

	public String getPath()
	{
		return reader.getPath();
	}
	
	public long lastModified()
	{
		return reader.lastModified();
	}
	
	/**
	 * Empty: everything comes from the constructor and the wrapped reader.
	 */
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExtension) 
	{
		
	}
}
