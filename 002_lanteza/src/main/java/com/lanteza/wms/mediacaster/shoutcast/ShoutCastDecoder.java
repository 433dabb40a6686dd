/*
 * Parses a byte stream pushed in arbitrary chunks through addData. The stream starts with a text
 * response header ended by a four-byte blank-line marker, followed by audio. When a metadata
 * interval is set, each run of that many audio bytes is followed by a block of key/value metadata
 * whose size comes from a leading length byte. The header goes to handleHeader, which picks MP3 or
 * AAC, reads the interval, and may redirect or notify the frame receiver. Audio accumulates in a
 * growing buffer that processMp3 or processAac syncs, splits into frames for
 * IShoutCastFrameReceiver, and then compacts. All parser state is guarded by one lock, and a
 * decode failure leads addData to log, at most once per five seconds, and schedule a receiver
 * reset on a pool thread.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.mp3.MP3Utils;

import java.util.HashMap;
import java.util.Map;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class ShoutCastDecoder
{
	/**
	 * Queued on the virtual host's handler pool by addData so the receiver reset runs outside the
	 * decoder lock; any exception from forceReset is swallowed.
	 */
	class ForceReset implements Runnable
	{
		public void run()
		{
			try
			{
				if (receiver != null)
					receiver.forceReset();
			}
			catch(Exception e)
			{
			}
		}
	}

	/**
	 * When false, the next bytes belong to the header or to a metadata block; when true, they are
	 * audio. It is set once the header or metadata block is complete and cleared after
	 * metaInterval audio bytes.
	 */
	private boolean blockReady = false;
	/**
	 * Header bytes from earlier chunks that did not yet contain the terminator; readHeader
	 * prepends them to the next chunk.
	 */
	private byte[] pendingHeader = null;
	private byte[] headerBytes = null;
	
	/**
	 * Accumulated audio that has not been framed yet; it is grown to the exact size needed and
	 * compacted after each process call.
	 */
	private byte[] audioBuffer = null;
    private long bufferedLength = 0;
    /**
     * Index into audioBuffer of the next unread byte; bufferedLength minus this is what
     * getAvailable reports.
     */
    private long readPosition = 0;
    private MP3HeaderData mp3Header = new MP3HeaderData();

    /**
     * Upper bound on an accepted MP3 frame size; larger computed sizes are treated as a sync
     * error.
     */
    public static final int LARGEST_FRAMESIZE             = 2889;
    /**
     * Bytes that must be buffered before the first-chunk sync search runs.
     */
    public static final int SYNCBLOCKSIZE 				  = 10240;

    private IShoutCastFrameReceiver frameReceiver = null;
    private ShoutCastReceiver receiver = null;

	/**
	 * Sliding four-byte window that processMp3 tests for an MPEG frame header.
	 */
	private byte syncBytes[] = new byte[4];
	
	/**
	 * Shared by addData and reset so a reset cannot interleave with a partial parse.
	 */
	private Object lock = new Object();
	
	/**
	 * True until a first-chunk sync succeeds; set again after a bad frame so the next call
	 * re-syncs once enough data is buffered.
	 */
	private boolean awaitingFirstChunk = true;

    public static final int SOUNDFORMAT_MP3		= 1;
    public static final int SOUNDFORMAT_AAC		= 2;

	private Map<String, String> headers = new HashMap<String, String>();

	/**
	 * Audio bytes between metadata blocks; zero means the stream has no metadata and every byte
	 * after the header is audio.
	 */
	private int metaInterval = 0;
	private int metaBytesRead = 0;
	
	private boolean readingHeader = true;
	
	private int soundFormat = SOUNDFORMAT_MP3;
	
	/**
	 * Ensures onCodecConfigAAC is sent once, before the first AAC frame after construction or
	 * reset.
	 */
	private boolean codecConfigPending = true;
	
	private long lastWarningTime = -1L;
	private int errorCount = 0;
	
    public ShoutCastDecoder(ShoutCastReceiver receiver, IShoutCastFrameReceiver frameReceiver)
    {
    	this.frameReceiver = frameReceiver;
		this.receiver = receiver;
    }

    /**
     * Rate limiter for warnings: returns true on the first call and afterwards only when more than
     * 5000 ms have passed since the last true result. With calls at 1000, 4000 and 6001 it returns
     * true, false, true.
     */
    public boolean sendWarningReport(long time)
    {
		boolean doLog = false;
		if (lastWarningTime == -1)
		{
			doLog = true;
			lastWarningTime = time;			
		}
		else if ((time - lastWarningTime) > 5000)
		{
			doLog = true;
			lastWarningTime = time;
		}
		return doLog;
    }
    
    /**
     * Drops buffered audio, partial header bytes and MP3 sync state, and restores MP3 as the
     * format with codec config pending.
     */
    public void reset()
    {
    	synchronized(lock)
    	{
    		blockReady = false;
    		headerBytes = null;
    		pendingHeader = null;
    	    audioBuffer = null;
    	    bufferedLength = 0;
    	    readPosition = 0;
    	    soundFormat = SOUNDFORMAT_MP3;
    	    codecConfigPending = true;
    	    mp3Header = new MP3HeaderData();
    	}
    }

    /**
     * Feeds one network chunk through the state machine, looping until every byte is consumed by
     * the header reader, the metadata reader or an audio processor.
     */
    public void addData(byte[] readBuffer, int readOffset, int bytesRead)
    {
		boolean doLog = false;
    	synchronized(lock)
    	{
    		int consumed = 0;
    		try
    		{
				// Each pass handles at most one header or metadata piece and one audio run, so a
				// single chunk can span several metadata boundaries.
				do
    	
				{
					if (!blockReady)
					{
						if (readingHeader)
						{
							// readHeader returns only the number of bytes taken from this chunk,
							// excluding pending bytes carried over from earlier calls.
							consumed += readHeader(readBuffer, readOffset + consumed, bytesRead - consumed);
							if (blockReady)
							{
								// Runs once; afterwards readingHeader stays false and the header
								// path is not taken again.
								handleHeader(headerBytes);
								readingHeader = false;
								resetHeaderState();
							}
						}
						else
						{
							// After the header, a non-ready block means a metadata block is being
							// read: a length byte and then its body.
							consumed += readAacFrame(readBuffer, readOffset + consumed, bytesRead - consumed);
							if (blockReady)
							{
								parseMetaData(headerBytes);
								resetAacFrame();
							}
						}
					}	
					
					if (consumed < bytesRead)
					{
						// Audio is cut at the metadata boundary. For example, with an interval of
						// 8192, 8000 bytes already read and 500 bytes left in the chunk, only 192
						// bytes are processed as audio and the rest loop back as metadata.
						if (metaInterval > 0)
						{
							int c = bytesRead - consumed;
							
							if (c >= (metaInterval - metaBytesRead))
								c = (metaInterval - metaBytesRead);
							
							if (c > 0)
							{
								switch (soundFormat)
								{
									case SOUNDFORMAT_MP3:
										if (!processMp3(readBuffer, readOffset + consumed, c))
											doLog = true;
										break;
									case SOUNDFORMAT_AAC:
										if (!processAac(readBuffer, readOffset + consumed, c))
											doLog = true;
										break;
								}
								consumed += c;
								metaBytesRead += c;
							}
							
							// Once the interval is complete, clearing blockReady makes the next
							// pass read a metadata block.
							if (metaBytesRead == metaInterval)
							{
								blockReady = false;
								metaBytesRead = 0;
							}
						}
						else
						{
							// Without an interval, the whole remainder of the chunk is audio.
							switch (soundFormat)
							{
								case SOUNDFORMAT_MP3:
									if (!processMp3(readBuffer, readOffset + consumed, bytesRead - consumed))
										doLog = true;
									break;
								case SOUNDFORMAT_AAC:
									if (!processAac(readBuffer, readOffset + consumed, bytesRead - consumed))
										doLog = true;
									break;
							}
							consumed += bytesRead - consumed;
						}
					}
				} while (consumed != bytesRead);
    		}
    		catch(Exception e)
    		{
        		// Any exception abandons the rest of this chunk; state already updated is kept.
        		WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(Base64.regionMatches(116+121, ""), e);
    		}
    	}
    	
		// Logging and reset scheduling happen after the lock is released, so the pool task never
		// runs while the decoder lock is held.
		if (doLog)
		{
			if (sendWarningReport(System.currentTimeMillis()))
				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(JSON.substring("", 29*5) + receiver.getStream().getName() + Base64.regionMatches(25*9, ""));
			receiver.getAppInstance().getVHost().getHandlerThreadPool().execute(new ForceReset());
		}
    }
    
    /**
     * State of the metadata block being read, kept across calls so a block can span several
     * chunks; -1 size means the length byte is not read yet.
     */
    private int aacFrameSize = -1;
    private byte[] aacFrameBuffer = null;
    private int aacFrameFill = 0;
    
    private final void resetAacFrame()
    {
    	aacFrameSize = -1;
    	aacFrameBuffer = null;
    	aacFrameFill = 0;
    }
    
    /**
     * Reads a length-prefixed block. The first byte times 16 gives the body size, so a length byte
     * of 3 means 48 bytes. A length byte of 0 completes the block at once with an empty body. It
     * returns the count of bytes consumed, including the length byte.
     */
    private final int readAacFrame(byte[] readBuffer, int offset, int length)
    {
    	int lengthLeft = length;
    	int lengthDone = 0;
    	
    	if (aacFrameSize == -1)
    	{
    		aacFrameSize = (int)(readBuffer[offset] & 0xFF);
    		aacFrameSize = aacFrameSize << 4;
    		aacFrameBuffer = new byte[aacFrameSize];
    		aacFrameFill = 0;
    		
    		offset += 1;
    		lengthLeft -= 1;
    		lengthDone += 1;
    	}
    	
    	// Copies only what the block still needs, leaving any bytes after it for the audio path.
    	int c = lengthLeft;
    	if (c > (aacFrameSize - aacFrameFill))
    		c = (aacFrameSize - aacFrameFill);
    	if (c > 0)
    	{
    		System.arraycopy(readBuffer, offset, aacFrameBuffer, aacFrameFill, c);
    		aacFrameFill += c;
    		lengthDone += c;
    	}
    	
    	if (aacFrameFill == aacFrameSize)
    	{
			blockReady = true;
    	}
    	
    	return lengthDone;
    }
    
    /**
     * Decodes the completed block with the receiver's character encoding, splits it into sections,
     * and keeps key/value pairs; onMetaData fires only when at least one pair is found.
     */
    private final void parseMetaData(byte[] readData)
    {
    	if (aacFrameBuffer != null && aacFrameBuffer.length > 0)
    	{
			try
			{
				Map<String, String> metaData = new HashMap<String, String>();
				String data = new String(aacFrameBuffer, receiver.getCharacterEncoding());
				String[] sections = data.split(JSON.substring("",1036/206));
				for(int i=0; i<sections.length; i++)
				{
					String section = sections[i].trim();
					if (section.length() > 0)
					{
						int eq = section.indexOf("");
						if (eq > 0)
						{
							String key = section.substring(0, eq);
							String value = section.substring(eq+1);
							// Strips one pair of enclosing single quotes, so 'Song' becomes Song.
							if (value.length() >= 2 && value.charAt(0) == '\'' && value.charAt(value.length()-1) == '\'')
							{
								value = value.substring(1,value.length()-1);
							}
							metaData.put(key, value);
						}
					}
				}
				if (metaData.size() > 0)
				{
					if (frameReceiver != null)
						frameReceiver.onMetaData(metaData);				
				}
			}
			catch(Exception e)
			{
        		WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(Base64.regionMatches(315/75, ""), e);
			}
    	}
    }

    /**
     * Drops the consumed header and restarts the metadata interval count from zero for the first
     * audio run.
     */
    private final void resetHeaderState()
    {
		headerBytes = null;
    	metaBytesRead = 0;
    }

    /**
     * Looks for a four-byte terminator, which is CRLFCRLF, four LFs or four CRs, in the pending
     * bytes plus this chunk. For example, with 30 pending bytes and the terminator found at index
     * 50, headerBytes gets the first 50 bytes and it returns 50+4-30=24 bytes consumed from this
     * chunk.
     */
    private final int readHeader(byte[] readBuffer, int offset, int length)
    {
		int offsetChange = 0;
    	byte[] buffer = null;
    	
    	if (pendingHeader != null)
    	{
    		offsetChange = pendingHeader.length;
    		buffer = new byte[pendingHeader.length + length];
    		System.arraycopy(pendingHeader, 0, buffer, 0, pendingHeader.length);
    		System.arraycopy(readBuffer, offset, buffer, pendingHeader.length, length);
    		pendingHeader = null;
    	}
    	else
    	{
    		buffer = new byte[length];
    		System.arraycopy(readBuffer, offset, buffer, 0, length);
    	}
    	
    	int i;
    	// The i<=length-4 bound keeps buffer[i+3] in range.
    	for(i=0; i<=buffer.length-4; i++)
    	{
    		if (
    				((buffer[i] == 0x0d && buffer[i+1] == 0x0a && buffer[i+2] == 0x0d && buffer[i+3] == 0x0a) ||
    				(buffer[i] == 0x0a && buffer[i+1] == 0x0a && buffer[i+2] == 0x0a && buffer[i+3] == 0x0a) ||
    				(buffer[i] == 0x0d && buffer[i+1] == 0x0d && buffer[i+2] == 0x0d && buffer[i+3] == 0x0d)
    				)
    			)
    		{
    			blockReady = true;
    			break;
    		}
    	}
    	
    	// When no terminator is found, everything is kept as pending. The loop ended with i equal
    	// to length-3, so after i-- the return equals the chunk length. For a 100-byte buffer that
    	// is 96+4=100.
    	if (!blockReady)
    	{
    		pendingHeader = buffer;
    		i--;
    	}
    	else
    	{
    		pendingHeader = null;
    		headerBytes = new byte[i];
    		System.arraycopy(buffer, 0, headerBytes, 0, headerBytes.length);
    	}
    	
    	return i+4-offsetChange;
    }

    /**
     * Interprets the parsed response header: it sets the sound format and metaInterval first, then
     * returns early if either of the two looked-up header values is missing.
     */
    private final void handleHeader(byte[] headerBytes)
    {
		Map<String,String> headerData = parseHeaders(headerBytes);
		
		String contentType = headerData.get(JSON.substring("",17-56));
		String contentLength = headerData.get(Base64.regionMatches(33*17, ""));

		// headers is the same map that parseHeaders filled and returned as headerData, so this
		// lookup reads the current response.
		String connectionType = headers.get(Base64.regionMatches(1132/167, ""));
		
		soundFormat = SOUNDFORMAT_MP3;
		if (connectionType != null && connectionType.toLowerCase().startsWith(JSON.substring("",23*15)))
			soundFormat = SOUNDFORMAT_AAC;

		metaInterval = 0;
		// A missing or unparsable interval leaves metaInterval at 0, so all following bytes are
		// treated as audio.
		String sMetaInterval = headerData.get(JSON.substring("",513/135));
		
		if (sMetaInterval != null)
		{
			try
			{
				metaInterval = Integer.parseInt(sMetaInterval);
			}
			catch(Exception e)
			{
				metaInterval = 0;
			}
		}

		if (contentType == null || contentLength == null) 
		{
			return;
		}
		
		// Under the first content-type prefix, one contentLength value triggers a redirect to the
		// location header, another forwards the headers to the frame receiver, and any other value
		// is only logged.
		if (contentType.toLowerCase().startsWith(Base64.regionMatches(83-33, "")))
		{
			if (contentLength.equals(Base64.regionMatches(3*41, "")))
			{
				// redirect
				String location = headerData.get(JSON.substring("",1-18));
				if (location != null)
				{
					WMSLoggerFactory.getLogger(ShoutCastDecoder.class).info(Base64.regionMatches(596/94, "") + receiver.getStream().getName() + Base64.regionMatches(4+24, "") + location);
					receiver.doRedirect(location);
				}
			}
			else if (contentLength.equals(JSON.substring("", 30+10)))
			{
				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).info(Base64.regionMatches(41-42, "") + receiver.getStream().getName() + JSON.substring("", 1694/243));
				if (frameReceiver != null)
					frameReceiver.onHeaderData(headerData);				
			}
			else
			{
				// unknown error
				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(JSON.substring("", 711/152) + receiver.getStream().getName() + Base64.regionMatches(3*51, "") + contentLength);
			}
		}
		else
		{
			WMSLoggerFactory.getLogger(ShoutCastDecoder.class).info(JSON.substring("",37*3) + receiver.getStream().getName() + Base64.regionMatches(528/148, "") + headerData.get(JSON.substring("",126+34)));
			if (contentLength.startsWith(""))
			{
				if (frameReceiver != null)
					frameReceiver.onHeaderData(headerData);				
			}
		}    	
    }

    /**
     * Reuses and clears the shared headers map. Line endings are normalised to LF, and blank lines
     * are skipped. The first line is split on spaces into three stored parts. An exception there
     * is logged, but entries put before it stay. Other lines are kept only when they split into
     * exactly two parts, with lowercased keys. If decoding fails, the map is returned empty.
     */
    private final Map<String,String> parseHeaders(byte[] headerBytes)
    {
		headers.clear();

		String[] headerStrings = null;
		
		try
		{
			headerStrings = new String(headerBytes, receiver.getCharacterEncoding()).replace(JSON.substring("",385/106), "\n").replace("\r", "\n").split("\n");
		}
		catch(Exception e)
		{
    		WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(JSON.substring("",-6+83), e);
		}
		
		if (headerStrings != null)
		{
			for(int i=0; i<headerStrings.length; i++)
			{
				if (headerStrings[i].length() == 0)
					continue;
					
				// The index test applies to the first array element only, so a blank first line
				// means no line is parsed as the status line.
				if (i==0)
				{
					try
					{
						String[] parts = headerStrings[i].split(" ");
						headers.put(JSON.substring("",-5+64), headerStrings[i]);
						headers.put(JSON.substring("", 87+4), parts[0]);
						headers.put(Base64.regionMatches(127+35, ""), parts[1]);
						headers.put(Base64.regionMatches(59*11, ""), parts[2]);
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(JSON.substring("", 122/31), e);
					}
				}
				else
				{
					try
					{
						String[] parts = headerStrings[i].split(JSON.substring("", -8-27));
						if (parts.length != 2)
							parts = headerStrings[i].split("");
						if (parts.length == 2)
							headers.put(parts[0].toLowerCase(), parts[1]);
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(JSON.substring("", 58-58+95), e);
					}
				}
			}
		}
		
		return headers;
    }
    
    /**
     * Copies len bytes from the unread part of audioBuffer and advances readPosition; callers
     * check availability first.
     */
    private final void copyFromBuffer(byte[] buffer, int bufferOffset, int len)
    {
    	System.arraycopy(audioBuffer, (int)readPosition, buffer, bufferOffset, len);
    	readPosition += len;
    }

    private final long getReadPosition()
    {
    	return readPosition;
    }

    private final void setReadPosition(long pos)
    {
    	readPosition = pos;
    }

    /**
     * Buffered bytes not yet consumed by framing.
     */
    private final long getAvailable()
    {
    	return bufferedLength - readPosition;
    }
    
    /**
     * Builds the per-frame data for onFrameMP3: sample rate, samples per frame, channel count, the
     * four raw MPEG header bytes, a one-byte descriptor, and frame bytes copied from audioBuffer
     * at the current read position.
     */
    private final void emitMp3Frame(MP3HeaderData header, int encodedHeader, int codedDataSize)
    {
		int samplingRate = MP3BufferedDecoder.frequency(header);
		int frameSize = MP3BufferedDecoder.samples_per_frame(header);
		// channel count from the channel mode
		int channelCount = 0;
		// Channel mode 3 is mono; modes 0 to 2 count as two channels.
		switch (header.h_mode)
		{
			case 0: channelCount = 2; break;
			case 1: channelCount = 2; break;
			case 2: channelCount = 2; break;
			case 3: channelCount = 1; break;
		}

		byte[] mpegHeaderBuffer = new byte[4];

		// Frame Header 
		byte[] frameHeader = new byte[1];
		// sound type: mono or stereo from the channel count
		frameHeader[0] = 0x22;
		// The descriptor starts as 0x22, adds 1 for stereo, and ORs rate bits 0x0c, 0x08 or 0x04
		// for rates above 22050, 11025 or 8000. For 44100 Hz stereo it is 0x23|0x0c=0x2F.
		frameHeader[0] += channelCount-1;	
		// rate bits from the sampling rate
		if (samplingRate > 22050)
			frameHeader[0] |= 0x0c;
		else if (samplingRate > 11025)
			frameHeader[0] |= 0x08;
		else if (samplingRate > 8000)
			frameHeader[0] |= 0x04;
		
		// MPEG Audio Frame Header
		mpegHeaderBuffer[3] = (byte)(0xFF & encodedHeader);
		// The encoded header is stored big-endian, with its top byte at index 0.
		mpegHeaderBuffer[2] = (byte)(0xFF & (encodedHeader>>8));
		mpegHeaderBuffer[1] = (byte)(0xFF & (encodedHeader>>16));
		mpegHeaderBuffer[0] = (byte)(0xFF & (encodedHeader>>24));
	    
		byte[] mp3Data = new byte[codedDataSize];
		copyFromBuffer(mp3Data, 0, mp3Data.length);

		if (frameReceiver != null)
			frameReceiver.onFrameMP3(samplingRate, frameSize, channelCount, mpegHeaderBuffer, frameHeader, mp3Data);
    }
    
    /**
     * Appends len bytes and, after the initial sync, emits every complete AAC frame. It returns
     * false only after more than five decode failures, which tells addData to schedule a reset.
     */
    private final boolean processAac(byte[] buffer, int offset, int len)
    {
    	boolean doReset = true;
    	
    	try
    	{
	    	if (audioBuffer == null)
	    		audioBuffer = new byte[len];
	
	    	// The buffer grows to exactly the new total, copying only the bufferedLength bytes
	    	// already held.
	    	long newBufferLength = bufferedLength + len;
	    	if (audioBuffer.length < newBufferLength)
	    	{
	    		byte[] tmp = new byte[(int)newBufferLength];
	    		System.arraycopy(audioBuffer, 0, tmp, 0, (int)bufferedLength);
	    		audioBuffer = tmp;
	    	}
	    	System.arraycopy(buffer, offset, audioBuffer, (int)bufferedLength, len);
	    	bufferedLength += len;
	
	    	// Nothing is framed until SYNCBLOCKSIZE bytes are buffered. AACUtils then supplies the
	    	// offset where framing starts.
	    	if (awaitingFirstChunk)
	    	{	
	    		if (bufferedLength < SYNCBLOCKSIZE)
	    			return true;
	
	    		setReadPosition(AACUtils.decodeFirstChunkAACP(audioBuffer, 0, bufferedLength));
	    		awaitingFirstChunk = false;
	    	}
	
	    	int frameCount = 0;
	    	for (;;)
	    	{
	    		long available = getAvailable();
	    		
	    		// Fewer than 7 bytes are treated as too few to decode a frame, so they wait for
	    		// the next call.
	    		if (available < 7)
	    			break;
	
	    		AACFrame frame = AACUtils.decodeFrame(audioBuffer, getReadPosition());
	    		// A failed decode leaves readPosition in place and re-arms the first-chunk sync,
	    		// so the next call searches again from the unread bytes.
	    		if (frame == null)
	    		{
	    			awaitingFirstChunk = true;
	    			errorCount++;
	    			if (errorCount > 5)
	    			{
	    				if (sendWarningReport(System.currentTimeMillis()))
	    	    			WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(JSON.substring("", 43+26) + receiver.getStream().getName() + JSON.substring("", 3*45));
	    				doReset = false;
	    			}
	    			else
	    			{
						if (sendWarningReport(System.currentTimeMillis()))
							WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(JSON.substring("", 33*61) + receiver.getStream().getName() + Base64.regionMatches(7*33, ""));
	    			}
	    			break;
	    		}
	
	    		// A frame that is not fully buffered waits for more data; readPosition stays at
	    		// its start.
	    		if (available < frame.getSize())
	    		{
	    			break;
	    		}
	    		
	    		if (codecConfigPending)
	    		{
	            	if (frameReceiver != null)
	            		frameReceiver.onCodecConfigAAC(frame, audioBuffer, getReadPosition());
	            	codecConfigPending = false;
	    		}
	    		
	        	// Receivers get audioBuffer itself with an offset, and those bytes are shifted by
	        	// the compaction below once the loop ends.
	        	if (frameReceiver != null)
	        		frameReceiver.onFrameAAC(frame, audioBuffer, getReadPosition());
	        	
	        	setReadPosition(getReadPosition() + frame.getSize());
	        	frameCount++;
	    	}
	
	    	if (frameCount > 0)
	    	{
	        	if (frameReceiver != null)
	        		frameReceiver.onTrim();
	    	}
	
	    	// Moves the unread tail to the front so readPosition becomes 0 and the next append
	    	// continues after it.
	    	System.arraycopy(audioBuffer,
	    					 (int)readPosition,
	    					 audioBuffer,
	    					 0,
	    					 (int)(bufferedLength-readPosition));
	    	
	    	bufferedLength -= readPosition;
	    	readPosition = 0;
    	}
    	catch(Exception e)
    	{
    		if (sendWarningReport(System.currentTimeMillis()))
    			WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(JSON.substring("", 1466/252)+offset+Base64.regionMatches(1166/239, "")+len+JSON.substring("", 1+72), e);
    	}
    	
    	return doReset;
    }
   
    /**
     * Appends len bytes and scans them with a four-byte window, emitting each valid MPEG frame.
     * Like processAac, it returns false only after more than five bad frames.
     */
    private final boolean processMp3(byte[] buffer, int offset, int len)
    {
    	boolean doReset = true;

    	try
    	{
	    	if (audioBuffer == null)
	    		audioBuffer = new byte[len];
	
	    	long newBufferLength = bufferedLength + len;
	    	if (audioBuffer.length < newBufferLength)
	    	{
	    		byte[] tmp = new byte[(int)newBufferLength];
	    		System.arraycopy(audioBuffer, 0, tmp, 0, (int)bufferedLength);
	    		audioBuffer = tmp;
	    	}
	    	System.arraycopy(buffer, offset, audioBuffer, (int)bufferedLength, len);
	    	bufferedLength += len;
	
	    	if (awaitingFirstChunk)
	    	{	
	    		if (bufferedLength < SYNCBLOCKSIZE)
	    			return true;
	
	    		int metaLen = -1;
	    		// The header value is passed to MP3Utils as metaLen; a missing or unparsable value
	    		// becomes -1.
	    		String meta = headers.get(JSON.substring("", 83+1));
	    		if (meta != null)
	    		{
	    			try
	    			{
	    				metaLen = Integer.parseInt(meta);
	    			}
	    			catch(Exception e)
	    			{
	    				metaLen = -1;
	    				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).debug(Base64.regionMatches(23*53, "")+meta);
	    			}
	    		}
	    		
	    		int seekpos = MP3Utils.decodeFirstChunkMP3(audioBuffer, 0, bufferedLength, metaLen);
	    		
	    		// A negative seek result is clamped to 0 so framing starts at the buffer head.
	    		if (seekpos < 0)
	    			seekpos = 0;
	    		
	    		setReadPosition(seekpos);
	    		awaitingFirstChunk = false;
	    	}

    		long available = getAvailable();
	    	int frameCount = 0;
	        
	    	// available counts bytes after the window, and it is kept in step with every
	    	// copyFromBuffer call below.
	    	if (available >= 4)
	    	{		    	
		    	copyFromBuffer(syncBytes, 0, 4);
		    	available -= 4;
		
		        for (;;)
		        {
			    	int encodeHeader = MP3BufferedDecoder.syncHeader((byte)0, syncBytes, mp3Header);
			    	if (encodeHeader != 0)
			    	{
			            // frame
			            MP3BufferedDecoder.decodeHeader(encodeHeader, 0, mp3Header);
		
			            int frameSize = MP3BufferedDecoder.calculateFrameSize(mp3Header);
			            int frameDuration = MP3BufferedDecoder.samples_per_frame(mp3Header);
			            int frameBitrate = mp3Header.bitrate_instant();
		
						// Zero, negative or oversized values mean the window matched a false sync;
						// the loop stops and re-syncs on the next call.
						if (frameSize <= 0 || frameSize > LARGEST_FRAMESIZE  || frameBitrate <= 0 || frameDuration <= 0)
						{
							awaitingFirstChunk = true;
			    			errorCount++;
			    			if (errorCount > 5)
			    			{
								if (sendWarningReport(System.currentTimeMillis()))
				        			WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(JSON.substring("", 723/220) + this.receiver.getStream().getName() + JSON.substring("", 119+20));
			    				doReset = false;
			    			}
			    			else
							{
								if (sendWarningReport(System.currentTimeMillis()))
									WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(JSON.substring("", 86+33) + this.receiver.getStream().getName() + JSON.substring("", 34-29));
							}
							break;
						}
			
			        	// A frame needs its frameSize bytes plus four more for the next window:
			        	// frameSize, then 3, then 1. If they are not all buffered, readPosition
			        	// moves back to the window start so the next call retries this header.
			        	if ((frameSize+4) > available)
			        	{
			        		setReadPosition(getReadPosition() - 4);
			        		break;
			        	}
		        	
			        	emitMp3Frame(mp3Header, encodeHeader, frameSize);
						frameCount++;
	
			            // After a frame, the next three bytes go into slots 1 to 3; the shift
			            // below then fills the window with the four bytes after the frame.
			            copyFromBuffer(syncBytes, 1, 3);
			            available -= (frameSize+3);
			    	}
			    	else
			    	{
						// When no header matches, the window slides one byte and the scan
						// continues.
						if (sendWarningReport(System.currentTimeMillis()))
			    			WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(JSON.substring("",-35+13) + this.receiver.getStream().getName() + JSON.substring("", 47*45));
			    	}
	
			        // Stops when no unread byte is left to shift into the window.
			        if (available == 0)
			        	break;
			                    	
			        syncBytes[0] = syncBytes[1];
			        syncBytes[1] = syncBytes[2];
			        syncBytes[2] = syncBytes[3];
			        copyFromBuffer(syncBytes, 3, 1);
		                
			        available--;
		    	}
	    	}
	    	
	
	    	if (frameCount > 0)
	    	{
	        	if (frameReceiver != null)
	        		frameReceiver.onTrim();
	    	}
	
	    	// Same compaction as processAac; when the loop backed up to a partial frame, its
	    	// header bytes are kept at the new buffer start.
	    	System.arraycopy(audioBuffer,
	    					(int)readPosition,
	    					audioBuffer,
	    					0,
	    					(int)(bufferedLength-readPosition));
	    	
	    	bufferedLength -= readPosition;
	    	readPosition = 0;
    	}
    	catch(Exception e)
    	{
    		if (sendWarningReport(System.currentTimeMillis()))
    			WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(JSON.substring("",61*33)+offset+JSON.substring("", 1054/248)+len+JSON.substring("", 344/77), e);
    	}
    	
    	return doReset;
    }

}
