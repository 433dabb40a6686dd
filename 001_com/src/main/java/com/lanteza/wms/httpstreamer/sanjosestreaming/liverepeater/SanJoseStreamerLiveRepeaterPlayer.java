/*
 * Plays a live repeater stream by pulling serialized items from the stream's
 * LiveStreamPacketizerSanJose and writing them to the client's output. Each call to the
 * five-argument play looks up the packetizer for the stream name. When its id differs from the one
 * last seen, reading restarts at sequence -1 and a repeater message is queued first. The call then
 * fetches the items after lastSequence and sends them. sendRepeaterItems serializes each item and
 * hands it to packetOutput, which frames it either through a WOWZ session or as a chunked stream
 * whose headers are assembled in the shared workBuffer. lastSequence, packetizerId and workBuffer
 * carry over from one call to the next.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.liverepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerMediaCasterStreamLock;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseRepeaterHolder;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseRepeaterHolderSerialized;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.protocol.wowz.WOWZHeader;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLivePlayer;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class SanJoseStreamerLiveRepeaterPlayer extends NullLivePlayer
{	
	private static final Class<SanJoseStreamerLiveRepeaterPlayer> logClass = SanJoseStreamerLiveRepeaterPlayer.class;
	
	// Fields
	private IMediaStream stream = null;

    private String packetizerName = null;
    private String repeaterName = null;

	/**
	 * Position passed to the packetizer when fetching items; -1 means start from the beginning,
	 * and after a send it becomes the last item's sequence plus one.
	 */
	private long	lastSequence			= -1L;
	/**
	 * Scratch space for chunk headers, grown by checkWorkBuffer and reused across calls; header
	 * bytes are assembled at indices 0 to 11.
	 */
	private byte[]	workBuffer				= null;
	private int		sendChunkSize			= 0;
	/**
	 * Id of the packetizer last read from; -1 until the first packetizer is seen.
	 */
	private int		packetizerId			= -1;
	private boolean	packetizerFound			= true;
	
	/**
	 * Holds the repeater stream lock taken on the first play and released in close.
	 */
	private HTTPStreamerMediaCasterStreamLock streamLock = new HTTPStreamerMediaCasterStreamLock();
	private boolean hasPacketizer = false;
	private IApplicationInstance appInstance = null;
	
	/**
	 * Makes the locking step in play run only on the first call.
	 */
	private boolean firstPlay = true;
	
	
	private String contextStr = "";
	
    /**
     * Reads the packetizer and repeater names from the stream and records whether the application
     * has a packetizer under the repeater name, which decides whether play takes the repeater
     * stream lock.
     */
    public void init(IMediaStream stream, MediaStreamMap manager)
    {
    	super.init(stream, manager);
    	this.stream = stream;
        
    	packetizerName = this.stream.getLiveStreamPacketizer();
        repeaterName   = this.stream.getLiveStreamRepeater();
        
        appInstance = manager.getAppInstance();
        hasPacketizer = appInstance.containsLiveStreamPacketizer(repeaterName);
        
        contextStr = buildContextStr();
    }
    

    public void close()
    {
    	// The lock is released before the parent close runs.
    	streamLock.unlockRepeaterStreams(appInstance);
    	super.close();
    }
    
	
	/**
	 * Allocates only when the buffer is missing or shorter than len, so a later smaller chunk size
	 * keeps the larger buffer.
	 */
	protected void checkWorkBuffer (int len) 
	{
		boolean changed = false;
		
		if (workBuffer == null) changed = true;
		else if (workBuffer.length < len) changed =  true;
				
		if (changed) workBuffer = new byte[len];
	}

    /**
     * This overload sends nothing and reports zero bytes.
     */
    public int play(IMediaStream stream, OutputStream out, AMFObj sharedObjs, AMFObj data, AMFObj props, long timecode[])
	{
    	return 0;
	}
    
	/**
	 * Returns the byte count reported by sendRepeaterItems for this call; an exception is logged
	 * and the count so far is returned.
	 */
	public int play(OutputStream out, AMFObj metaObj, AMFObj audioObj, AMFObj videoObj, long timecode[])
	{
    	int bytesProcessed = 0;
		
		// The lock is taken at most once, on the first call, and only when init found a packetizer
		// under the repeater name.
		if (firstPlay) {
			if (hasPacketizer) {
				String streamName = stream.getName();
				String mediacasterName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, streamName);
				String mediacasterRef = JSON.substring("", -110 + 122);
				streamLock.lockRepeaterStreams(mediacasterName, appInstance, packetizerName, repeaterName, mediacasterRef);
			}
			firstPlay = false;
		}
		
		
		// The chunk size is read from the client on every call, and the work buffer grows to match
		// it before any framing.
		sendChunkSize = ((Client)stream.getClient()).getSendChunkSize();
		checkWorkBuffer(sendChunkSize);
	
    	try
    	{
	    	String ntName = stream.getName();
	
	    	ILiveStreamPacketizer liveStreamPacketizer = stream.getStreams().getLiveStreamPacketizer(ntName, packetizerName, false);
	    	
	    	// Without a packetizer nothing is sent and lastSequence is left unchanged, so a later
	    	// call resumes from the same point.
	    	if (liveStreamPacketizer == null)
	    	{
	    		if (packetizerFound)
	    		{
		    		packetizerFound = false;
    			}
	    	}
	    	else if (liveStreamPacketizer instanceof LiveStreamPacketizerSanJose)
	    	{
	    		packetizerFound = true;
	    		
	    		List<SanJoseRepeaterHolder> repeaterItems = new ArrayList<SanJoseRepeaterHolder>();
	    		
	    		int newPackId = liveStreamPacketizer.getLiveStreamPacketizerId();
	    		
	    		// A changed packetizer id restarts reading at -1 and queues a repeater message
	    		// ahead of the items; which message is chosen depends on whether a positive id was
	    		// seen before or this is the first packetizer.
	    		if (packetizerId != newPackId)
	    		{
	    			// restart from the first
	    			lastSequence = -1L;
	    			
	    			repeaterItems.add(SanJoseRepeaterHolder.createRepeaterMessage(packetizerId > 0? JSON.substring("", 209 / 33):JSON.substring("", 63 * 37)));
	    		}
	    		
	    		packetizerId = newPackId;
	    		
	    		((LiveStreamPacketizerSanJose)liveStreamPacketizer).getRepeaterItemsSanJose(repeaterItems, lastSequence);
	    		
	    		int size = repeaterItems.size();
	    		if (size > 0)
	    		{
	    			bytesProcessed += sendRepeaterItems(repeaterItems, out, metaObj, audioObj, videoObj, timecode);
	    			// Example: if the last item sent has sequence 9, lastSequence becomes 10 for
	    			// the next fetch.
	    			lastSequence = repeaterItems.get(size-1).getSequence() + 1;
	    		}
	    	}
    	}
    	catch(Exception e) 
    	{
    		WMSLoggerFactory.getLogger(logClass).error(JSON.substring("", 24 + 119) + getContextStr() + JSON.substring("", -44 - -21), e);
    	}
    	
    	
		return bytesProcessed;
	}

	public boolean play(IMediaStream stream) {
		return true;
	}

	public boolean play() {
		return true;
	}
	
	/**
	 * Serializes each item in order and writes it through packetOutput, skipping items whose
	 * serialization is null; the AMFObj passed as data is the channel state holder for every item.
	 * An exception stops the remaining items and is logged.
	 */
	private final int sendRepeaterItems(List<SanJoseRepeaterHolder> repeaterItems, OutputStream out, AMFObj sharedObjs, AMFObj data, AMFObj props, long timecode[])
    {
		int bytesProcessed = 0;

    	try
    	{
    		for (SanJoseRepeaterHolder sanJoseRepeaterHolder : repeaterItems)
    		{
    			SanJoseRepeaterHolderSerialized holderIO = sanJoseRepeaterHolder.serialize();
    			if (holderIO == null) continue;
    			
    			packetOutput(out, 
    					holderIO.getHeader(), 
    					holderIO.getHoffset(), 
    					holderIO.getHlen(), 
    					holderIO.getData(), 
    					holderIO.getDoffset(), 
    					holderIO.getDlen(), 
    					holderIO.getTimecode(), 
    					holderIO.getType(), 
    					data, 
    					workBuffer, 
    					sendChunkSize);
    		}
    	}
    	catch(Exception e) 
    	{
    		WMSLoggerFactory.getLogger(logClass).error(JSON.substring("", 173) + getContextStr() + JSON.substring("", 48), e);
    	}
		
		return bytesProcessed;
    }
    
	/**
	 * Frames one message made of hlen header bytes followed by dlen data bytes. The holder carries
	 * channel state between calls: its id is the channel id, and its last absolute timecode
	 * decides whether this message gets an absolute or a delta timecode. Returns the count cnt
	 * built up while writing.
	 */
	public int packetOutput(OutputStream out, byte[] headers, int hoffset, int hlen, byte[] data, int doffset, int dlen, long timecodeAbs, int type, AMFObj holder, byte[] workBuffer, int chunkSize)
	{
		int cnt = 0;
				
		try 
		{	
			int protocol = IFasterByteArrayOutputStream.getProtocol(out);
			int cid = holder.getId();
			int src = 1;
			int size = hlen+dlen;
			
			boolean isTimecodeAbs = holder.isNew();
							
			IFasterByteArrayWriteReference bufferedOut = null;
			if (out instanceof IFasterByteArrayWriteReference)
				bufferedOut = (IFasterByteArrayWriteReference)out;
			
			
			// Absolute timecode is used for the holder's first message or when time goes
			// backwards; otherwise the delta is sent. Example: last 1000 and now 1040 sends 40;
			// now 900 sends 900 as absolute.
			if ( isTimecodeAbs == false)isTimecodeAbs = (timecodeAbs < holder.getAbsTimecode());
			long timecode = (isTimecodeAbs)?timecodeAbs:timecodeAbs-holder.getAbsTimecode();
			
			// save timecode into the stream
			holder.setAbsTimecodeLong(timecodeAbs);
			
	
			holder.setNew(false);
			
			boolean hasExtendedTimecode = false;

			// Lower 24 bits of the timecode; 0xffffff is reserved as the extended-timecode marker,
			// so it is replaced with 0 here.
			long smallTimecode = timecode & 0x00ffffffL;
			if (smallTimecode == 0xffffffL) {
				smallTimecode = 0L;
			}
			
			// WOWZ protocol
			if (protocol == 4) 
			{
				// On a WOWZ session the header fields go into a WOWZHeader, the session writes the
				// framing around the payload, and header and data bytes are written whole without
				// chunking.
				WOWZSession wowzMediaStreamSession = IFasterByteArrayOutputStream.getWOWZSession(out);

				WOWZHeader writeheader = new WOWZHeader();
				writeheader.cid = cid;
				writeheader.timecode = timecode;
				writeheader.isTimecodeAbs = isTimecodeAbs;
				writeheader.size = size;
				writeheader.type = type;
				writeheader.src = src;
				writeheader.updateFlags();

				// The holder records what was sent so the next message is compared against it.
				holder.setSize(size);
				holder.setType(type);
				holder.setTimecode(isTimecodeAbs ? 0 : timecode);
				holder.setLastSentAbsTimecode(isTimecodeAbs);
				holder.setSrc(src);

				cnt += wowzMediaStreamSession.sendStart(out);
				cnt += wowzMediaStreamSession.writeHeader(out, writeheader);
				if (size > 0) 
				{
					if (bufferedOut != null) 
					{
						if (hlen > 0)
							bufferedOut.write(headers, hoffset, hlen, true);
						if (dlen > 0)
							bufferedOut.write(data, doffset, dlen, true);
					} 
					else 
					{
						if (hlen > 0)
							out.write(headers, hoffset, hlen);
						if (dlen > 0)
							out.write(data, doffset, dlen);
					}
					cnt += size;
				}
				cnt += wowzMediaStreamSession.sendStop(out);

			} 
			else 
			{
				int headerSize = 0;
				// Header layout in workBuffer: channel id byte, 3-byte timecode, 3-byte big-endian
				// size, type byte, and optionally a 4-byte little-endian src at bytes 8 to 11.
				workBuffer[0] = (byte) (cid & 0xff);
	
				// Timecodes of 0xffffff or more put the marker ff ff ff here and the full value in
				// 4 extra bytes after the header. Example: 0x1000000 writes ff ff ff now and 01 00
				// 00 00 afterwards.
				if (timecode >= 0xffffffL) 
				{
					workBuffer[1] = (byte) 0xff;
					workBuffer[2] = (byte) 0xff;
					workBuffer[3] = (byte) 0xff;
					hasExtendedTimecode = true;
				} 
				else 
				{
					workBuffer[1] = (byte) ((smallTimecode >> 16) & 0xff);
					workBuffer[2] = (byte) ((smallTimecode >> 8) & 0xff);
					workBuffer[3] = (byte) (smallTimecode & 0xff);
				}
	
	
				workBuffer[4] = (byte) ((size >> 16) & 0xff);
				workBuffer[5] = (byte) ((size >> 8) & 0xff);
				workBuffer[6] = (byte) (size & 0xff);
	
				workBuffer[7] = (byte) type;
	
				headerSize += 8;
	
				holder.setSize(size);
				holder.setType(type);
				holder.setTimecode(isTimecodeAbs ? 0 : timecode);
				
				// src is added only for absolute timecodes or when it differs from the holder's
				// last src, making the header 12 bytes instead of 8.
				if (isTimecodeAbs || holder.getSrc() != src) 
				{
					workBuffer[8] = (byte) (src & 0xff);
					workBuffer[9] = (byte) ((src >> 8) & 0xff);
					workBuffer[10] = (byte) ((src >> 16) & 0xff);
					workBuffer[11] = (byte) ((src >> 24) & 0xff);
					headerSize += 4;
					holder.setSrc(src);
				}
				
				holder.setLastSentAbsTimecode(isTimecodeAbs);
				
				// Channel ids of 0x40 and above go as cid minus 0x40 after a leading byte, in one
				// byte or two (low byte first) when above 255, and workBuffer byte 0 is skipped.
				// Example: cid 0x50 writes 0x40 0x10 and then 7 more header bytes, 9 in all.
				if (cid >= 0x40) 
				{
					
					int realCid = cid - 0x40;
					int realHeaderSize = 2;
					
					if (realCid > 255) 
						realHeaderSize += 1;
					
					byte[] realHeader = new byte[realHeaderSize];
	
					if (headerSize < 12)
						realHeader[0] = (byte) ((1 << 6) + (realHeaderSize - 2));
					
					realHeader[1] = (byte) (realCid & 0xff);
					if (realHeaderSize == 3)
						realHeader[2] = (byte) ((realCid >> 8) & 0xff);
					
					if (bufferedOut != null) 
					{
						bufferedOut.write(realHeader, 0, realHeaderSize, true);
						byte[] remainingWb = new byte[(headerSize - 1)];
						System.arraycopy(workBuffer, 1, remainingWb, 0, (headerSize - 1));
						bufferedOut.write(remainingWb, 0, remainingWb.length, true);
					} 
					else 
					{
						out.write(realHeader, 0, realHeaderSize);
						out.write(workBuffer, 1, (headerSize - 1));
					}
	
					cnt += headerSize + realHeaderSize - 1;
				} 
				else 
				{ // cid < 0x40

					// An 8-byte header sets bit 6 of the first byte; a 12-byte header leaves the
					// top two bits zero.
					if (headerSize < 12)
						workBuffer[0] |= (1 << 6);
					
					if (bufferedOut != null) 
					{
						byte[] headerWb = new byte[headerSize];
						System.arraycopy(workBuffer, 0, headerWb, 0, headerSize);
						bufferedOut.write(headerWb, 0, headerWb.length, true);
					} 
					else 
					{
						out.write(workBuffer, 0, headerSize);
					}
					cnt += headerSize;
				}
				
				
				// add a second set of 4 bytes for the true timestamp if we are over the max timecode size
				if (hasExtendedTimecode) 
				{
					workBuffer[0] = (byte) ((timecode >> 24) & 0xff);
					workBuffer[1] = (byte) ((timecode >> 16) & 0xff);
					workBuffer[2] = (byte) ((timecode >> 8) & 0xff);
					workBuffer[3] = (byte) (timecode & 0xff);

					if (bufferedOut != null) 
					{
						byte[] headerWb = new byte[4];
						System.arraycopy(workBuffer, 0, headerWb, 0, 4);
						bufferedOut.write(headerWb, 0, headerWb.length, true);
					} 
					else 
					{
						out.write(workBuffer, 0, 4);
					}
					
					cnt = 4;
				}
				
				
				// The payload goes out in pieces of at most chunkSize bytes, header bytes before
				// data bytes. Example: chunkSize 128, hlen 5, dlen 300 gives a first piece of 5
				// plus 123, then 128, then 49.
				if (size > 0) 
				{
					
					int sizeLeft = hlen+dlen;
					int sizeReadH = 0;
					int sizeReadD = 0;
					int sizeWrite = 0;

					while (true) 
					{
						// The first piece follows the full header already written; each later
						// piece gets a continuation header with top bits 11, one byte for small
						// ids or the multi-byte form for large ones, plus the extended timecode
						// again when used.
						if (sizeReadH + sizeReadD > 0) 
						{
							if (cid >= 0x40) 
							{
								int realCid = cid - 0x40;
								int realHeaderSize = 2;
								
								if (realCid > 255)
									realHeaderSize += 1;

								workBuffer[0] = (byte) ((3 << 6) + (realHeaderSize - 2));
								workBuffer[1] = (byte) (realCid & 0xff);
								if (realHeaderSize == 3)
									workBuffer[2] = (byte) ((realCid >> 8) & 0xff);

								if (bufferedOut != null) 
								{
									byte[] headerWb = new byte[realHeaderSize];
									System.arraycopy(workBuffer, 0, headerWb, 0, realHeaderSize);
									bufferedOut.write(headerWb, 0, headerWb.length, true);
								} 
								else 
								{
									out.write(workBuffer, 0, realHeaderSize);
								}

								cnt += realHeaderSize;

							} 
							else 
							{

								workBuffer[0] = (byte) ((cid & 0xff) | (3 << 6));

								if (bufferedOut != null) 
								{
									byte[] headerWb = new byte[1];
									System.arraycopy(workBuffer, 0, headerWb, 0, 1);
									bufferedOut.write(headerWb, 0, headerWb.length, true);
								} 
								else 
								{
									out.write(workBuffer, 0, 1);
								}

								cnt += 1;

							}

							if (hasExtendedTimecode) 
							{
								workBuffer[0] = (byte) ((timecode >> 24) & 0xff);
								workBuffer[1] = (byte) ((timecode >> 16) & 0xff);
								workBuffer[2] = (byte) ((timecode >> 8) & 0xff);
								workBuffer[3] = (byte) (timecode & 0xff);

								if (bufferedOut != null) 
								{
									byte[] headerWb = new byte[4];
									System.arraycopy(workBuffer, 0, headerWb, 0, 4);
									bufferedOut.write(headerWb, 0, headerWb.length, true);
								} 
								else 
								{
									out.write(workBuffer, 0, 4);
								}

								cnt = 4;
							}
						}

						// Caps the piece at the bytes still unsent.
						int writeSize = chunkSize;
						if (writeSize > (sizeLeft - (sizeReadH + sizeReadD)))
							writeSize = (sizeLeft - (sizeReadH + sizeReadD));

						if (writeSize > 0) 
						{

							if (sizeReadH < hlen) 
							{
								if (writeSize > hlen - sizeReadH)
									writeSize = hlen - sizeReadH;

								if (bufferedOut != null) 
								{
									bufferedOut.write(headers, hoffset+sizeReadH, writeSize, true);
								} 
								else 
								{
									out.write(headers, hoffset+sizeReadH, writeSize);
								}

								sizeReadH += writeSize;
								sizeWrite = writeSize;
								cnt += writeSize;

								// The rest of this piece's budget is left for data bytes below.
								writeSize = chunkSize - sizeWrite;

							}

						}

						if (writeSize > 0) 
						{
							if (sizeReadD < dlen) 
							{
								if (writeSize > dlen - sizeReadD)
									writeSize = dlen - sizeReadD;

								if (bufferedOut != null) 
								{
									bufferedOut.write(data, doffset+sizeReadD, writeSize, true);
								} 
								else 
								{
									out.write(data, doffset+sizeReadD, writeSize);
								}

								sizeReadD += writeSize;
								sizeWrite = writeSize;
								cnt += writeSize;

								writeSize = chunkSize - sizeWrite;

							}
						}

						// Stops once every header and data byte has been written.
						if ((sizeReadH + sizeReadD) >= sizeLeft)
							break;
					}
				}
			}	
		}
		catch(Exception e) {
			WMSLoggerFactory.getLogger(logClass).error(JSON.substring("", 386 / 101) + getContextStr() + Base64.regionMatches(33 * 53, ""), e);
		}
		
		
		return cnt;
	}
	
	
	/**
	 * Application, instance and stream names built once in init and used in log messages.
	 */
	public String getContextStr() {
		return contextStr;
	}

	/**
	 * Each part is appended in its own try, so a failure in one keeps the other; with both
	 * appInstance and stream null the result is empty.
	 */
	private final String buildContextStr() {
		String str = "";
		
		try {
			if (appInstance != null) {
				str += appInstance.getApplication().getName() + "" + appInstance.getName();
			}
		}
		catch(Exception e) {}
		
		try {
			if (stream != null) {
				str += "" + stream.getName();
			}
		}
		catch(Exception e) {}

		
		return str;
	}

}
