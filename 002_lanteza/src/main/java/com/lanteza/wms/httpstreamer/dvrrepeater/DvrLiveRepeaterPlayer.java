/*
 * Relays a DVR stream's repeater items to a downstream repeater client and writes each one to the
 * client's output stream. On each play call it finds the stream's DVR manager, checks that the
 * store can play and that its encryption matches the shared secret, then fetches items by sequence
 * number. Items are serialized and framed by packetOutput, either as a WOWZ session message or as
 * RTMP chunks cut to the client's send chunk size. The first play locks the repeater streams and
 * close unlocks them, so init must run before play and close must follow.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerMediaCasterStreamLock;
import com.lanteza.wms.httpstreamer.util.LiveRepeaterKey;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.protocol.wowz.WOWZHeader;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLivePlayer;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Player bound to one stream; the counters below carry progress from one play call to the next.
 */
public class DvrLiveRepeaterPlayer extends NullLivePlayer
{
	private static final Class<DvrLiveRepeaterPlayer> logClass = DvrLiveRepeaterPlayer.class;
	
	/**
	 * Set from a DVR property in init; gates the info logging only.
	 */
	private boolean loggingEnabled = false;
	private IMediaStream stream = null;
	private String packetizerName = null;
	private String repeaterName = null;
	/**
	 * Next repeater item sequence to request; -1 until a batch is sent or after the packetizer
	 * changes.
	 */
	private long lastSequence = -1;
	private byte[] workBuffer = null;
	private int sendChunkSize = 0;
	/**
	 * Starts at -1 so the first play always takes the initial-items path.
	 */
	private int lastPacketizerId = -1;
	
	private HTTPStreamerMediaCasterStreamLock streamLock = new HTTPStreamerMediaCasterStreamLock();
	private boolean hasPacketizer = false;
	private IApplicationInstance appInstance = null;
	private boolean firstPlay = true;
	/**
	 * Warn-once flags: each is cleared after one message and set again only when a play call
	 * passes every check.
	 */
	private boolean warnOnMissingManager = true;
	private boolean warnOnEncryption = true;
	/**
	 * Milliseconds of silence before a heartbeat item is forced; the DVR properties can override
	 * it, and zero or less turns heartbeats off.
	 */
	private int heartbeatInterval = 4000;
	/**
	 * -1 until the first batch is sent, so no heartbeat is forced before anything has gone out.
	 */
	private long lastSendTime = -1;

	private String contextStr = "";
	
	public DvrLiveRepeaterPlayer()
	{
	}
	
	/**
	 * Caches the stream, packetizer and repeater names and the application instance, then reads
	 * the heartbeat and logging properties from the DVR properties. The context string is built
	 * last because it reads both stream and appInstance.
	 */
	@Override
	public void init(IMediaStream stream, MediaStreamMap streamMap)
	{
		super.init(stream, streamMap);
		this.stream = stream;
		this.packetizerName = this.stream.getLiveStreamPacketizer();
		this.repeaterName = this.stream.getLiveStreamRepeater();
		appInstance = streamMap.getAppInstance();
		WMSProperties props = appInstance.getDvrProperties();
		heartbeatInterval = props.getPropertyInt(Base64.regionMatches(112 - 28, ""), heartbeatInterval);
		loggingEnabled = props.getPropertyBoolean(JSON.substring("", 1139 / 164), loggingEnabled);
		
		hasPacketizer = appInstance.containsLiveStreamPacketizer(this.repeaterName);
		
		contextStr = buildContextStr();
		
		if (loggingEnabled)
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.regionMatches(-40 - -54, ""), JSON.substring("", 844 / 129), getContextStr(), packetizerName, repeaterName, hasPacketizer));
		}
	}
	
	/**
	 * Releases the repeater stream lock taken on the first play before the parent closes.
	 */
	@Override
	public void close()
	{
		streamLock.unlockRepeaterStreams(appInstance);
		super.close();
	}
	
	/**
	 * Grows the work buffer to at least len bytes and never shrinks it; a new array drops the old
	 * contents.
	 */
	protected void checkWorkBuffer(int len)
	{
		boolean doGrow=false;
		if (workBuffer==null)
		{
			doGrow=true;
		}
		else if (workBuffer.length<len)
		{
			doGrow=true;
		}
		
		if (doGrow)
		{
			workBuffer = new byte[len];
		}
	}

	/**
	 * Returns 0 whatever it is passed and touches none of the player's state.
	 */
	public int play(IMediaStream stream, OutputStream outputStream, AMFObj dObj, AMFObj mObj, AMFObj vObj, long[] timecode)
	{
		return 0;
	}
	
	/**
	 * Sends every repeater item newer than lastSequence and returns the count from
	 * sendRepeaterHolders; a missing manager, an unplayable store or a key mismatch ends the call
	 * quietly apart from the warn-once logs.
	 */
	public int play(OutputStream outputStream, AMFObj dObj, AMFObj mObj, AMFObj vObj, long[] timecode)
	{
		int result=0;
		
		if (firstPlay)
		{
			if (loggingEnabled)
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.substring("", 39 * 21), JSON.substring("", 39 * 11), getContextStr(), hasPacketizer));

			// The lock is taken only when the application has a packetizer under the repeater
			// name, matching the check made in init.
			if (hasPacketizer)
			{
				String streamName = this.stream.getName();
				String mapName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, streamName);
				String contextStr = Base64.regionMatches(470 / 76, "");
				
				streamLock.lockRepeaterStreams(mapName, appInstance, packetizerName, repeaterName, contextStr);
			}
			
			firstPlay = false;
		}
		
		
		// The work buffer follows the client's current chunk size on each call; packetOutput also
		// builds headers of up to 12 bytes in it.
		sendChunkSize = ((Client)stream.getClient()).getSendChunkSize();
        checkWorkBuffer(sendChunkSize);
        
		try
		{
			String streamName = stream.getName();
			IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, packetizerName, streamName, true);
			if (streamManager == null)
			{
				if (warnOnMissingManager)
				{
					warnOnMissingManager = false;
				}
			}
			else
			{
				// ensure there is a DVR storage configured for play
				IDvrStreamStore dvrStreamStore = streamManager.getDefaultStreamingStore();
				// A store that is missing or cannot play produces one warning and no data until
				// the condition clears.
				if (dvrStreamStore == null || !dvrStreamStore.canPlay())
				{
					if (warnOnMissingManager)
					{
						String streamLabel = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName;
						WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.regionMatches(49 * 23, ""), Base64.regionMatches(949 / 168, ""), streamLabel, dvrStreamStore));
						warnOnMissingManager = false;
					}
				}
				else
				{
					String encryptionRepeaterSecKey = streamManager.getEncryptionRepeaterSharedSecret();
					String referrer = streamManager.getApplicationInstance().getProperties().getPropertyStr(JSON.substring("", 31 + 80), null);
					String guid = LiveRepeaterKey.getServerGUID() + "" + streamManager.getContextStr();
					
					// An encrypted store with no shared secret is refused: one error is logged and
					// nothing is sent.
					if (StringUtils.isEmpty(encryptionRepeaterSecKey) && dvrStreamStore.hasEncryption())
					{
						if (warnOnEncryption)
						{
							String streamLabel = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName;
							WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.substring("", -64 - -10), Base64.regionMatches(21 + 70, ""), streamLabel, Base64.regionMatches(53 + 115, "")));
							warnOnEncryption = false;
						}
					}
					else
					{
						// All checks passed, so the next failure of either kind is reported again.
						warnOnMissingManager = true;
						warnOnEncryption = true;

						List<DvrRepeaterHolder> list=new ArrayList<DvrRepeaterHolder>();
						int currentId = streamManager.getLiveStreamPacketizerId();
						// A new packetizer id (or the -1 start) discards the old sequence, queues
						// a message holder and then the initial items. A value of 0 or less means
						// this is the first packetizer seen, which selects the first message; a
						// later change selects the other.
						if (lastPacketizerId != currentId)
						{
							if (loggingEnabled)
							{
								WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.substring("", -66 - 8), JSON.substring("", -36 - -19), stream.getContextStr(), lastPacketizerId, currentId));
							}
							
							lastSequence = -1;
							String msg;
							if (lastPacketizerId<=0)
							{
								msg = JSON.substring("", -50 - 39);
							}
							else
							{
								msg = JSON.substring("", 34 + 123);
							}
							list.add(DvrRepeaterHolder.createRepeaterMessage(msg));
							streamManager.getInitialRepeaterItems(list);
						}
						else
							streamManager.getRepeaterItemsDvr(list, lastSequence);

						lastPacketizerId = currentId;
						
						if (heartbeatInterval>0)
						{
							// if nothing was sent within the heartbeat interval, add a heartbeat item
							if (list.size() == 0 && lastSendTime>0 && System.currentTimeMillis()-lastSendTime>heartbeatInterval)
							{
								// Heartbeat example: with a 4000 ms interval and the last send
								// 4500 ms ago, an empty fetch adds a heartbeat item to an active
								// manager and fetches again from the same sequence.
								if (streamManager.isActive())
								{
									streamManager.addRepeaterHeartBeatItem();
									streamManager.getRepeaterItemsDvr(list, lastSequence);
								}
							}
						}
						
						int len = list.size();
						if (len>0)
						{
							// write data to the client
							result = sendRepeaterHolders(list, encryptionRepeaterSecKey, referrer, guid, outputStream, dObj, mObj, vObj, timecode);
							DvrRepeaterHolder last = list.get(len-1);
							// The next request starts just past the last item sent, e.g. last
							// sequence 41 makes the next fetch start at 42.
							lastSequence = last.getSequence() + 1;
							lastSendTime = System.currentTimeMillis();
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			// Any failure is logged with the context string, and the call returns the result
			// reached so far.
			WMSLoggerFactory.getLogger(logClass).error(JSON.substring("", 681 / 106) + getContextStr() + Base64.regionMatches(54 - 15, ""), e);
		}
		
		return result;
	}
	
	/**
	 * Always reports success without doing anything.
	 */
	public boolean play(IMediaStream stream)
	{
		return true;
	}
	
	public boolean play()
	{
		return true;
	}

	/**
	 * Serializes each holder with the shared secret, referrer and server GUID and frames it with
	 * packetOutput; null serializations are skipped, and an exception abandons the rest of the
	 * list.
	 */
	private final int sendRepeaterHolders(List<DvrRepeaterHolder> list, String encryptionRepeaterSecKey, String referrer, String guid, OutputStream outputStream, AMFObj dObj, AMFObj mObj, AMFObj vObj, long[] timecode)
	{
		int result=0;

		try
		{
			for(DvrRepeaterHolder holder : list)
			{
				DvrRepeaterHolderSerialized holderToSend = holder.serialize(encryptionRepeaterSecKey, referrer, guid);
				if (holderToSend ==  null)
					continue;

				packetOutput(outputStream, holderToSend.getHeader(), holderToSend.getHoffset(), holderToSend.getHlen(), holderToSend.getData(), holderToSend.getDoffset(), holderToSend.getDlen(), holderToSend.getTimecode(), holderToSend.getType(), mObj, workBuffer, sendChunkSize);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.regionMatches(49 * 49, "") + getContextStr() + JSON.substring("", 700 / 221), e);
		}

		return result;
	}

	/**
	 * Frames one message from a header slice and a data slice. Protocol 4 goes out as a single
	 * WOWZ message; anything else is written as RTMP chunks, with mediaChannel holding the
	 * per-channel timecode, size, type and source state between calls.
	 */
	public int packetOutput(OutputStream os, byte[] h, int hoffset, int hlen, byte[] data, int dOffset, int dlen,long timecode, int type, AMFObj mediaChannel, byte[] wBuf, int sendChunkSize)
	{
		int result=0;
        
		try
		{
			int c = IFasterByteArrayOutputStream.getProtocol(os);
			int cid=mediaChannel.getId();
			int src=1;
			int size=hlen+dlen;
			long absTimecode=timecode;

			IFasterByteArrayWriteReference fwos = null;
			if (os instanceof IFasterByteArrayWriteReference)
				fwos = (IFasterByteArrayWriteReference)os;
			
        	// The timecode is absolute for a new channel or when it runs backwards; otherwise it
        	// becomes a delta, e.g. previous 1000 and now 1040 sends 40.
        	boolean isAbsTimecode = false;
        	if (mediaChannel.isNew())
        		isAbsTimecode = true;
        	else if (timecode<mediaChannel.getAbsTimecode())
        		isAbsTimecode = true;
        	
        	if (!isAbsTimecode)
        	{
        		timecode-=mediaChannel.getAbsTimecode();
        	}
        	// The untouched absolute value is stored, so the next delta is taken from it.
        	mediaChannel.setAbsTimecodeLong(absTimecode);
            mediaChannel.setNew(false);            
        	
			boolean rtmpExt = false;
			
			// The low 24 bits go in the standard header; the all-ones value is reserved as the
			// extended-timestamp marker, so it is sent as 0.
			long rtmpTimecode=timecode&0x00FFFFFF;
			if (rtmpTimecode==16777215)
			{
				rtmpTimecode=0;
			}
			
			// WOWZ session protocol
			if (c == 4)
			{
				WOWZSession wowzSession = IFasterByteArrayOutputStream.getWOWZSession(os);
				
				WOWZHeader header = new WOWZHeader();
				header.cid = cid;
				header.timecode = timecode;
				header.isTimecodeAbs = isAbsTimecode;
				header.size = size;
				header.type = type;
				header.src = src;
				
				// The channel state is updated the same way as in the RTMP branch so both paths
				// compute deltas alike.
				header.updateFlags();
				mediaChannel.setSize(size);
				mediaChannel.setType(type);
				mediaChannel.setTimecode(isAbsTimecode?0:timecode);
				mediaChannel.setLastSentAbsTimecode(isAbsTimecode);						
				mediaChannel.setSrc(src);
				
				result += wowzSession.sendStart(os); 
				result += wowzSession.writeHeader(os, header);
				
			    // The WOWZ path writes header and data whole between sendStart and sendStop, with
			    // no chunk splitting.
			    if (size > 0)
		        {
			    	if (fwos != null)
			    	{
					    if (hlen>0)
					        fwos.write(h, hoffset, hlen, true);
					    if (dlen>0)
					        fwos.write(data, dOffset, dlen, true);
			    	}
			    	else
			    	{
					    if (hlen>0)
					        os.write(h, hoffset, hlen);
					    if (dlen>0)
					        os.write(data, dOffset, dlen);
			    	}

			        result += size;
		        }

				result += wowzSession.sendStop(os);				
			}
			else
			{
				// Layout of the first chunk: one basic-header byte, three timecode bytes, three
				// big-endian size bytes, one type byte, and four little-endian source bytes when
				// present, 8 or 12 bytes in all.
				int hidx=0;
				wBuf[hidx++] = (byte)(0xFF & cid);
				// Timecodes of 16777215 and up, e.g. 20000000, write the 0xFFFFFF marker here and
				// the full value in four extra bytes after the header.
				if (timecode>=16777215)
				{
					wBuf[hidx++] = (byte)0xFF;
					wBuf[hidx++] = (byte)0xFF;
					wBuf[hidx++] = (byte)0xFF;
					rtmpExt = true;
				}
				else
				{
					wBuf[hidx++] = (byte)(0xFF & (rtmpTimecode >> 16));
					wBuf[hidx++] = (byte)(0xFF & (rtmpTimecode >> 8));
					wBuf[hidx++] = (byte)(0xFF & (rtmpTimecode));
				}
				wBuf[hidx++] = (byte)(0xFF & (size >> 16));
				wBuf[hidx++] = (byte)(0xFF & (size >> 8));
				wBuf[hidx++] = (byte)(0xFF & (size));
				wBuf[hidx++] = (byte)type;

				mediaChannel.setSize(size);
				mediaChannel.setType(type);
				mediaChannel.setTimecode(isAbsTimecode?0:timecode);

				// The source id is written only when the timecode is absolute or the source
				// changed, which is what makes the header 12 bytes instead of 8.
				if (isAbsTimecode || mediaChannel.getSrc() != src)
				{
					wBuf[hidx++] = (byte)(0xFF & src);
					wBuf[hidx++] = (byte)(0xFF & (src>>8));
					wBuf[hidx++] = (byte)(0xFF & (src>>16));
					wBuf[hidx++] = (byte)(0xFF & (src>>24));
					mediaChannel.setSrc(src);
				}				
				
				mediaChannel.setLastSentAbsTimecode(isAbsTimecode);						
				
				// Channel ids from 64 need a multi-byte basic header: a second byte holds cid-64,
				// and a third byte carries the high bits once cid-64 exceeds 255.
				if (cid >= 64)
				{
					int cidMinus64 = cid-64;
					int cidSize = 2;
					if (cidMinus64 > 255)
						cidSize++;
					
					byte[] cidByte = new byte[cidSize];
					// Fewer than 12 header bytes means no source id was written, so the basic
					// header is marked with the 0x40 format bits.
					if ((hidx) < 12)
						cidByte[0] = (byte)(64+(cidSize-2));
					cidByte[1] = (byte)(0xFF & cidMinus64);
					
					if (cidSize == 3)
					{
					    cidByte[2] =(byte)(0xFF & (cidMinus64>>8));
					}
					
					// The header bytes are copied into their own array for the reference writer,
					// because wBuf is overwritten by the next header.
					if (fwos != null)
					{
						fwos.write(cidByte, 0, cidSize, true);
						byte[] copyHdr=new byte[hidx-1];
						System.arraycopy(wBuf, 1, copyHdr, 0, hidx-1);
						fwos.write(copyHdr, 0, copyHdr.length, true);
					}
					else
					{
						os.write(cidByte, 0, cidSize);
					    os.write(wBuf, 1, hidx-1);
					}
					
					result += ((hidx-1) + cidSize);
				}
				else
				{
					if ((hidx) < 12)
					{
						wBuf[0] |= 0x40;
					}
					
					if (fwos != null)
					{
						byte[] copyHdr=new byte[hidx];
						System.arraycopy(wBuf, 0, copyHdr, 0, hidx);
						fwos.write(copyHdr, 0, copyHdr.length, true);
					}
					else
					{
					    os.write(wBuf, 0, hidx); 
					}
					
					result += hidx;
				}
			    
				// The extended timestamp follows the header directly, big-endian over four bytes.
				if (rtmpExt)
				{					
					hidx=0;
					wBuf[hidx++] = (byte)(0xFF & (timecode >> 24));
					wBuf[hidx++] = (byte)(0xFF & (timecode >> 16));
					wBuf[hidx++] = (byte)(0xFF & (timecode >> 8));
					wBuf[hidx++] = (byte)(0xFF & (timecode));

					if (fwos != null)
					{
						byte[] copyHdr=new byte[hidx];
						System.arraycopy(wBuf, 0, copyHdr, 0, hidx);
						fwos.write(copyHdr, 0, copyHdr.length, true);
					}
					else
					{
					    os.write(wBuf, 0, hidx);
					}
	
					result = 4;			
				}
	
			    // The payload is sent as header bytes first, then data bytes, at most
			    // sendChunkSize per chunk. Example: hlen 5, dlen 300, chunk size 128 gives chunks
			    // of 5+123, 128 and 49 bytes.
			    if (size > 0)
		        {
					size=hlen+dlen;
					int stotal=0,stotal1=0;
					int rem=0;
					
					do
					{
						// Every chunk after the first starts with a format-3 basic header (0xC0
						// bits), and repeats the extended timestamp when one is in use.
						if (stotal1 + stotal > 0)
						{
							hidx=0;
							if (cid >= 64)
							{
								int cidMinus64 = cid-64;
								int cidSize = 2;
								if (cidMinus64 > 255)
									cidSize++;
								wBuf[hidx++] = (byte)(192 + (cidSize-2));
								wBuf[hidx++] = (byte)(0xFF & cidMinus64);
								
								if (cidSize == 3)
									wBuf[hidx++] = (byte)(0xFF & (cidMinus64 >> 8));
								
								if (fwos != null)
								{
									byte[] copyHdr=new byte[hidx];
									System.arraycopy(wBuf, 0, copyHdr, 0, hidx);
									fwos.write(copyHdr, 0, copyHdr.length, true);
								}
								else
								{
									os.write(wBuf, 0, hidx); 
								}
								result += hidx;
							}
							else
							{
								wBuf[0] = (byte)(0xFF&cid | 0xC0);
								if (fwos != null)
								{
									byte[] copyHdr=new byte[1];
									System.arraycopy(wBuf, 0, copyHdr, 0, 1);
									fwos.write(copyHdr, 0, copyHdr.length, true);
								}
								else
								{
									os.write(wBuf, 0, 1); 
								}
								result += 1;
							}
							
							if (rtmpExt)
							{					
								hidx=0;
								wBuf[hidx++] = (byte)(0xFF & (timecode >> 24));
								wBuf[hidx++] = (byte)(0xFF & (timecode >> 16));
								wBuf[hidx++] = (byte)(0xFF & (timecode >> 8));
								wBuf[hidx++] = (byte)(0xFF & (timecode));

								if (fwos != null)
								{
									byte[] copyHdr=new byte[hidx];
									System.arraycopy(wBuf, 0, copyHdr, 0, hidx);
									fwos.write(copyHdr, 0, copyHdr.length, true);
								}
								else
								{
									os.write(wBuf, 0, hidx); 
								}
								result = 4;			
							}
						}
		
						// rem is what this chunk may still carry: the chunk size, or the bytes
						// left if fewer.
						rem=Math.min(sendChunkSize,size-(stotal+stotal1));
						
						if (rem>0 && stotal1 < hlen)
						{
							int hSize=rem;
							if (hSize > hlen-stotal1)
									hSize = hlen-stotal1;

							if (fwos != null)
							{
								fwos.write(h, hoffset+stotal1, hSize, true);								
							}
							else
							{
								os.write(h,hoffset+stotal1, hSize);								
							}
							
							stotal1 += hSize;
							rem -= hSize;
							result+=hSize;
						}

						// Data fills whatever room the header slice left in this chunk.
						if (rem>0 && stotal < dlen)
						{
							int dSize=rem;
							if (dSize > dlen-stotal)
								dSize = dlen-stotal;

							if (fwos != null)
							{
								fwos.write(data, dOffset+stotal, dSize, true);								
							}
							else
							{
								os.write(data, dOffset+stotal, dSize);								
							}

							stotal += dSize;	
							rem -= dSize;
							result+=dSize;
						}
					} while(stotal1+stotal < size);    	
		        }
	    	}
        }
    	catch(Exception e)
    	{
			WMSLoggerFactory.getLogger(logClass).error(Base64.regionMatches(29 * 11, "") + getContextStr() + JSON.substring("", 9 * 17), e);
    	}

        return result;        
    }

	public String getContextStr()
	{
		return contextStr;
	}
	
	/**
	 * Joins application name, instance name and stream name, skipping any part that is null or
	 * throws; getContextStr returns an empty string until init builds it.
	 */
	private final String buildContextStr()
	{
		String ret = "";
		
		try
		{
			if (appInstance!=null)
				ret = appInstance.getApplication().getName() + "" + appInstance.getName();
		} catch (Exception e) {}
		
		try
		{
			if (stream != null)
			{
				ret = ret + "" + stream.getName();				
			}
		} catch (Exception e) {}
		
		return ret;
	}
}
