/*
 * Relays live Smooth Streaming repeater items from a local packetizer to an outgoing connection as
 * chunked messages. init records the stream, the packetizer and repeater names and the application
 * instance. Each play call with an OutputStream locks repeater streams once, polls the packetizer
 * for audio and video items newer than the last sequences seen, and hands them to
 * sendRepeaterItems, which orders them by timecode and writes each through packetOutput.
 * packetOutput keeps per-channel timecode state in channelAMFObj and reuses workBuffer for
 * headers, and close releases the repeater lock.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.liverepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerMediaCasterStreamLock;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.LiveStreamPacketizerSmoothStreaming;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingRepeaterHolder;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingRepeaterHolderSerialized;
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

public class SmoothStreamerLiveRepeaterPlayer extends NullLivePlayer
{
	private static final Class<SmoothStreamerLiveRepeaterPlayer> playerClass = SmoothStreamerLiveRepeaterPlayer.class;

	private IMediaStream mediaStream = null;
	private String liveStreamPacketizerName = null;
	private String liveStreamRepeaterName = null;
	/**
	 * Next audio and video sequence numbers to request; -1 asks from the start and is restored
	 * whenever the packetizer changes.
	 */
	private long audioSequence = -1;
	private long videoSequence = -1;

	/**
	 * Scratch space for message headers, grown by checkWorkBuffer to at least the client's send
	 * chunk size and reused across calls.
	 */
	private byte[] workBuffer = null;
	private int sendChunkSize = 0;
	
	/**
	 * Id of the packetizer seen on the last poll; a different id means a new packetizer and resets
	 * both sequences.
	 */
	private int packetizerId = -1;
	private boolean hasPacketizer = true;
	
	private HTTPStreamerMediaCasterStreamLock repeaterLock = new HTTPStreamerMediaCasterStreamLock();
	private boolean hasLiveStreamPacketizer = false;
	private IApplicationInstance appInstance = null;
	/**
	 * One-shot flags: the repeater lock is tried on the first play call, and PlayReady key info is
	 * queued at most once, on the first poll that finds a Smooth Streaming packetizer.
	 */
	private boolean needsLock = true;
	private boolean sendPlayReadyInfo = true;
	private String contextStr = "";

	@Override
	public void init(IMediaStream stream, MediaStreamMap map)
	{
		super.init(stream, map);
		mediaStream = stream;
		liveStreamPacketizerName = mediaStream.getLiveStreamPacketizer();
		liveStreamRepeaterName = mediaStream.getLiveStreamRepeater();
		appInstance = map.getAppInstance();
		// The lock in play is taken only when the application instance holds a packetizer under
		// the repeater name.
		hasLiveStreamPacketizer = appInstance.containsLiveStreamPacketizer(liveStreamRepeaterName);
		
		contextStr = buildContextStr();
	}

	@Override
	public void close()
	{
		// Releases the repeater streams locked in play before the base class closes.
		repeaterLock.unlockRepeaterStreams(appInstance);
		super.close();
	}
	
	/**
	 * Grows only: an existing buffer at least size long is kept, so after a smaller chunk size the
	 * larger buffer stays.
	 */
	protected void checkWorkBuffer(int size)
	{
		boolean newBuffer = false;
		if (this.workBuffer == null)
			newBuffer = true;
		else if (this.workBuffer.length < size)
			newBuffer = true;
		if (newBuffer)
			this.workBuffer = new byte[size];
	}
	
	/**
	 * These overloads accept each call and write nothing; sending happens only in
	 * play(OutputStream, ...).
	 */
	public boolean play(IMediaStream stream)
	{
		return true;
	}

	public boolean play()
	{
		return true;
	}

	public int play(IMediaStream stream, OutputStream os, AMFObj metaAMFObj, AMFObj channelAMFObj, AMFObj dataAMFObj, long[] maxMemoryUsage)
	{
		return 0;
	}

	public int play(OutputStream os, AMFObj metaAMFObj, AMFObj channelAMFObj, AMFObj dataAMFObj, long[] maxMemoryUsage)
	{
		int result = 0;
		
		// needsLock is cleared even when no lock was taken, so locking is tried only on the first
		// call.
		if (needsLock)
		{
			if (hasLiveStreamPacketizer)
			{
				String streamName = mediaStream.getName();
				String groupName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, streamName);
				String uniqueId = Base64.regionMatches(59 - -35, "");

				repeaterLock.lockRepeaterStreams(groupName, appInstance, liveStreamPacketizerName, liveStreamRepeaterName, uniqueId);
			}
			
			needsLock = false;
		}
		
		// The chunk size is read on every call, so a later change applies to the next batch, and
		// the buffer is enlarged to match.
		sendChunkSize = ((Client)(Object)mediaStream.getClient()).getSendChunkSize();
		checkWorkBuffer(sendChunkSize);

		try
		{
			String streamName = mediaStream.getName();
			ILiveStreamPacketizer packetizer = mediaStream.getStreams().getLiveStreamPacketizer(streamName, liveStreamPacketizerName, false);
			// A missing packetizer or one of another type sends nothing this call; polling resumes
			// on the next.
			if (packetizer == null)
			{
				if(hasPacketizer)
					hasPacketizer = false;
			}
			else if (packetizer instanceof LiveStreamPacketizerSmoothStreaming)
			{
				hasPacketizer = true;

				List<SmoothStreamingRepeaterHolder> itemsToSend = new ArrayList<SmoothStreamingRepeaterHolder>();
				
				int curPacketizerId = packetizer.getLiveStreamPacketizerId();
				// On a new packetizer id both sequences restart at -1 and a repeater control
				// message is queued first; its text depends on whether an earlier id above 0 was
				// seen.
				if (this.packetizerId != curPacketizerId)
				{
					audioSequence = -1;
					videoSequence = -1;
					itemsToSend.add(SmoothStreamingRepeaterHolder.createRepeaterMessage(this.packetizerId > 0 ? JSON.substring("", 321 / 66) : Base64.regionMatches(5-52, "")));
				}
				this.packetizerId = curPacketizerId;
				LiveStreamPacketizerSmoothStreaming liveStreamPacketizer = (LiveStreamPacketizerSmoothStreaming)packetizer;
				
				if(sendPlayReadyInfo)
				{
					PlayReadyKeyInfo playReadyKeyInfo = liveStreamPacketizer.getPlayReadKeyInfo();
					if(playReadyKeyInfo != null)
					{
						SmoothStreamingRepeaterHolder repeaterHolder = new SmoothStreamingRepeaterHolder();
						// Repeater type 6 carries the PlayReady key info.
						repeaterHolder.setRepeaterType(6);
						repeaterHolder.setPlayReadyKeyInfo(playReadyKeyInfo);
						itemsToSend.add(repeaterHolder);
					}
					sendPlayReadyInfo = false;
				}
				
				List<SmoothStreamingRepeaterHolder> audioItems = new ArrayList<SmoothStreamingRepeaterHolder>();
				List<SmoothStreamingRepeaterHolder> videoItems = new ArrayList<SmoothStreamingRepeaterHolder>();
				// Each list receives items from the given sequence on; the next request starts one
				// past the last sequence received, e.g. items 40 to 42 set the next request to 43.
				liveStreamPacketizer.getRepeaterAudioItems(audioItems, audioSequence);
				liveStreamPacketizer.getRepeaterVideoItems(videoItems, videoSequence);

				if (audioItems.size() > 0)
					audioSequence = ((SmoothStreamingRepeaterHolder)audioItems.get(audioItems.size() - 1)).getSequence() + 1L;

				if (videoItems.size() > 0)
					videoSequence = ((SmoothStreamingRepeaterHolder)videoItems.get(videoItems.size() - 1)).getSequence() + 1L;
					
				// Queued control items are passed on only in a call that also brings at least one
				// audio or video item, and this check keeps sendRepeaterItems from starting its
				// merge with both lists empty.
				int itemsToSendSize = audioItems.size() + videoItems.size();
				if(itemsToSendSize > 0)
					result += sendRepeaterItems(itemsToSend, audioItems, videoItems, os, metaAMFObj, channelAMFObj, dataAMFObj, maxMemoryUsage);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(playerClass).error(Base64.regionMatches(-64 - -41, "") + getContextStr() + JSON.substring("", 112 - 20), e);
		}
		return result;
	}

	private final int sendRepeaterItems(List<SmoothStreamingRepeaterHolder> itemsToSend, List<SmoothStreamingRepeaterHolder> audioItems, List<SmoothStreamingRepeaterHolder> videoItems, OutputStream os, AMFObj outAMFObj, AMFObj channelAMFObj, AMFObj dataAMFObj, long[] maxMemoryUsage)
	{
		int result = 0;
		try
		{
			// Control items go out before any media.
			for(SmoothStreamingRepeaterHolder itemToSend : itemsToSend)
			{
				SmoothStreamingRepeaterHolderSerialized s = itemToSend.serialize();
				packetOutput(os, s.getHeader(), s.getHoffset(), s.getHlen(), s.getData(), s.getDoffset(), s.getDlen(), s.getTimecode(), s.getType(), channelAMFObj, workBuffer, sendChunkSize);
			}

			int aSize = audioItems.size();
			int vSize = videoItems.size();
			
			// Merges the two lists by timecode, taking the smaller head each round; equal
			// timecodes go to video and an empty list counts as Long.MAX_VALUE. E.g. audio 100,
			// 300 and video 200 go out as 100, 200, 300. The loop stops once both counts reach
			// zero.
			while(true)
			{
				SmoothStreamingRepeaterHolder info = null;
				long aTimecode = aSize > 0 ? audioItems.get(0).getTimecode() : Long.MAX_VALUE;
				long vTimecode = vSize > 0 ? videoItems.get(0).getTimecode() : Long.MAX_VALUE;
				if (aTimecode < vTimecode)
				{
					info = audioItems.remove(0);
					aSize--;
				}
				else
				{
					info = videoItems.remove(0);
					vSize--;
				}
				
				if (info == null)
					break;
				
				SmoothStreamingRepeaterHolderSerialized s = info.serialize();
				packetOutput(os, s.getHeader(), s.getHoffset(), s.getHlen(), s.getData(), s.getDoffset(), s.getDlen(), s.getTimecode(), s.getType(), channelAMFObj, workBuffer, sendChunkSize);

				if (aSize <= 0 && vSize <= 0)
					break;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(playerClass).error(JSON.substring("", 536/103) + getContextStr() + JSON.substring("", 17 * 61), e);
		}
		return result;
	}

	public int packetOutput(OutputStream os, byte[] header, int hoffset, int hlen, byte[] data, int doffset, int dlen, long timecode, int type, AMFObj channelAMFObj, byte[] workBuffer, int sendChunkSize)
	{
		int result = 0;
		try
		{
			// Protocol 4 goes through WOWZSession framing; any other protocol gets a chunk header
			// built by hand in workBuffer.
			int protocol = IFasterByteArrayOutputStream.getProtocol(os);
			int cid = channelAMFObj.getId();
			int src = 1;
			int size = hlen + dlen;
			boolean isTimecodeAbs = channelAMFObj.isNew();
			IFasterByteArrayWriteReference fbaos = null;

			if (os instanceof IFasterByteArrayWriteReference)
				fbaos = (IFasterByteArrayWriteReference)os;

			// do we sent absolute or relative timecode
			if (!isTimecodeAbs)
				isTimecodeAbs = timecode < channelAMFObj.getAbsTimecode();
			// The timecode is absolute for a new channel or when it falls before the channel's
			// last absolute value; otherwise it is the delta, e.g. last 1000 and now 1040 gives
			// 40.
			long relTimecode = isTimecodeAbs ? timecode : timecode - channelAMFObj.getAbsTimecode();

			// save abs timecode
			channelAMFObj.setAbsTimecodeLong(timecode);
			// The absolute timecode is stored before writing so the next message's delta is
			// measured from this one.
			channelAMFObj.setNew(false);

			// do we need to send extended timecode? 
			boolean isTimecodeExt = false;

			// Only the low 24 bits fit the header's timecode field.
			long timecode24 = relTimecode & 0x00FFFFFF;
			if (timecode24 == 0x00FFFFFF)
			{
				timecode24 = 0L;
			}


			if (protocol == 4)
			{
				WOWZSession session = IFasterByteArrayOutputStream.getWOWZSession(os);

				// The header object gets the same values recorded on channelAMFObj below;
				// sendStart and sendStop wrap the header and payload.
				WOWZHeader rtmpHeader = new WOWZHeader();
				rtmpHeader.cid = cid;
				rtmpHeader.timecode = relTimecode;
				rtmpHeader.isTimecodeAbs = isTimecodeAbs;
				rtmpHeader.size = size;
				rtmpHeader.type = type;
				rtmpHeader.src = src;
				rtmpHeader.updateFlags();

				channelAMFObj.setSize(size);
				channelAMFObj.setType(type);
				channelAMFObj.setTimecode(isTimecodeAbs ? 0 : relTimecode);
				channelAMFObj.setLastSentAbsTimecode(isTimecodeAbs);
				channelAMFObj.setSrc(src);

				result += session.sendStart(os);
				result += session.writeHeader(os, rtmpHeader);
				if (size > 0)
				{
					if (fbaos != null)
					{
						if (hlen > 0)
							fbaos.write(header, hoffset, hlen, true);
						if (dlen > 0)
							fbaos.write(data, doffset, dlen, true);
					}
					else
					{
						if (hlen > 0)
							os.write(header, hoffset, hlen);
						if (dlen > 0)
							os.write(data, doffset, dlen);
					}
					result += size;
				}
				result += session.sendStop(os);
			}
			else
			{
				int workBufferPos = 0;

				// Header layout: byte 0 the channel id, bytes 1 to 3 the 24-bit timecode, bytes 4
				// to 6 the payload size big-endian, byte 7 the type, 8 bytes in all.
				workBuffer[0] = (byte)(0x0FF & cid);

				if (timecode24 >= 0x00FFFFFF)
				{
					workBuffer[1] = (byte)(0x0ff);
					workBuffer[2] = (byte)(0x0ff);
					workBuffer[3] = (byte)(0x0ff);
					isTimecodeExt = true;
				}
				else
				{
					workBuffer[1] = (byte)(0x0000000FF & (timecode24 >> 16));
					workBuffer[2] = (byte)(0x0000000FF & (timecode24 >> 8));
					workBuffer[3] = (byte)(0x0000000FF & timecode24);
				}

				workBuffer[4] = (byte)(0x0FF & (size >> 16));
				workBuffer[5] = (byte)(0x0FF & (size >> 8));
				workBuffer[6] = (byte)(0x0FF & (size));

				workBuffer[7] = (byte)type;
				workBufferPos += 8;

				channelAMFObj.setSize(size);
				channelAMFObj.setType(type);
				channelAMFObj.setTimecode(isTimecodeAbs ? 0 : relTimecode);

				// An absolute timecode or a changed source appends the source id in little-endian
				// order, making a 12-byte header; an 8-byte header is marked by setting 0x40 in
				// its first byte.
				if (isTimecodeAbs || channelAMFObj.getSrc() != src)
				{
					workBuffer[8] = (byte)(0x0000000FF & src);
					workBuffer[9] = (byte)(0x0000000FF & (src >> 8));
					workBuffer[10] = (byte)(0x0000000FF & (src >> 16));
					workBuffer[11] = (byte)(0x0000000FF & (src >> 24));
					workBufferPos += 4;
					channelAMFObj.setSrc(src);
				}
				channelAMFObj.setLastSentAbsTimecode(isTimecodeAbs);

				// Channel ids from 64 up are written as an escape byte followed by the id minus 64
				// in one byte, or two bytes low first when above 255; e.g. cid 70 gives extCid 6
				// and the bytes 0x40, 0x06 for an 8-byte header.
				if (cid >= 64)
				{
					int extCid = cid - 64;
					int tempb = (extCid > 255) ? 3 : 2;
					byte[] tempp = new byte[tempb];

					if (workBufferPos < 12)
						tempp[0] = (byte)((tempb - 2) + 64);

					tempp[1] = (byte)(0xff & extCid);
					if (tempb == 3)
						tempp[2] = (byte)(0xff & (extCid >> 8));

					if (fbaos != null)
					{
						// The reference writer receives copied arrays rather than the shared
						// workBuffer, which is overwritten for later headers.
						fbaos.write(tempp, 0, tempb, true);
						tempp = new byte[workBufferPos - 1];
						System.arraycopy(workBuffer, 1, tempp, 0, workBufferPos - 1);
						fbaos.write(tempp, 0, tempp.length, true);
					}
					else
					{
						os.write(tempp, 0, tempb);
						os.write(workBuffer, 1, workBufferPos - 1);
					}

					// The count leaves out byte 0 of workBuffer, which the escape bytes replace.
					result += workBufferPos + tempb - 1;
				}
				else
				{
					if (workBufferPos < 12)
						workBuffer[0] |= 0x40;

					if (fbaos != null)
					{
						byte[] temp = new byte[workBufferPos];
						System.arraycopy(workBuffer, 0, temp, 0, workBufferPos);
						fbaos.write(temp, 0, temp.length, true);
					}
					else
					{
						os.write(workBuffer, 0, workBufferPos);
					}

					result += workBufferPos;
				}

				if (isTimecodeExt)
				{
					workBuffer[0] = (byte)((0xff & (relTimecode >> 24)));
					workBuffer[1] = (byte)((0xff & (relTimecode >> 16)));
					workBuffer[2] = (byte)((0xff & (relTimecode >> 8)));
					workBuffer[3] = (byte)((0xff & relTimecode));

					if (fbaos != null)
					{
						byte[] temp = new byte[4];
						System.arraycopy(workBuffer, 0, temp, 0, 4);
						fbaos.write(temp, 0, temp.length, true);
					}
					else
					{
						os.write(workBuffer, 0, 4);
					}

					result = 4;
				}

				// Header bytes and then data bytes are written in pieces of at most sendChunkSize,
				// each after the first preceded by a continuation byte 0xC0 with the channel id;
				// e.g. hlen 10, dlen 300 and a chunk size of 128 give pieces of 128, 128 and 54,
				// the first holding all 10 header bytes.
				if (size > 0)
				{
					int dataTotal = hlen + dlen;

					int hoffpos = 0;
					int doffpos = 0;
					int writecnt = 0;

					do
					{
						if ((hoffpos + doffpos) > 0)
						{
							if (cid >= 64)
							{
								int extCid = cid - 64;
								int tempb = (extCid > 255) ? 3 : 2;
								// For ids from 64 up the continuation uses the same escape form
								// with 0xC0 in place of 0x40.
								workBuffer[0] = (byte)((tempb - 2) + 0xc0);
								workBuffer[1] = (byte)(0xff & extCid);
								if (tempb == 3)
									workBuffer[2] = (byte)(0xff & (extCid >> 8));

								if (fbaos != null)
								{
									byte[] temp = new byte[tempb];
									System.arraycopy(workBuffer, 0, temp, 0, tempb);
									fbaos.write(temp, 0, temp.length, true);
								}
								else
								{
									os.write(workBuffer, 0, tempb);
								}

								result += tempb;
							}
							else
							{
								workBuffer[0] = (byte)(0x0ff & cid | 0x00c0);

								if (fbaos != null)
								{
									byte[] temp = new byte[1];
									System.arraycopy(workBuffer, 0, temp, 0, 1);
									fbaos.write(temp, 0, temp.length, true);
								}
								else
								{
									os.write(workBuffer, 0, 1);
								}

								result += 1;
							}

							if (isTimecodeExt)
							{
								workBuffer[0] = (byte)((0xff & (relTimecode >> 24)));
								workBuffer[1] = (byte)((0xff & (relTimecode >> 16)));
								workBuffer[2] = (byte)((0xff & (relTimecode >> 8)));
								workBuffer[3] = (byte)((0xff & relTimecode));

								if (fbaos != null)
								{
									byte[] temp = new byte[4];
									System.arraycopy(workBuffer, 0, temp, 0, 4);
									fbaos.write(temp, 0, temp.length, true);
								}
								else
								{
									os.write(workBuffer, 0, 4);
								}

								result = 4;
							}
						}

						writecnt = sendChunkSize;
						// The last piece is cut to what remains of header plus data.
						if (writecnt > (dataTotal - hoffpos - doffpos))
							writecnt = (dataTotal - hoffpos - doffpos);

						if (writecnt > 0)
						{
							if (hoffpos < hlen)
							{
								int writeout = writecnt;
								if (writeout > (hlen - hoffpos))
									writeout = (hlen - hoffpos);

								if (fbaos != null)
								{
									fbaos.write(header, hoffset + hoffpos, writeout, true);
								}
								else
								{
									os.write(header, hoffset + hoffpos, writeout);
								}

								hoffpos += writeout;
								result += writeout;
								writecnt -= writeout;
							}
							if (writecnt > 0)
							{
								if (doffpos < dlen)
								{
									int writeout = writecnt;
									if (writeout > (dlen - doffpos))
										writeout = (dlen - doffpos);
									if (fbaos != null)
									{
										fbaos.write(data, doffset + doffpos, writeout, true);
									}
									else
									{
										os.write(data, doffset + doffpos, writeout);
									}
									doffpos += writeout;
									result += writeout;
									writecnt -= writeout;
								}
							}
						}
					}
					while ((hoffpos + doffpos) < dataTotal);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(playerClass).error(JSON.substring("", 37 * 33) + getContextStr() + JSON.substring("", 87 + 95), e);
		}

		return result;
	}
	
	public String getContextStr()
	{
		return contextStr;
	}

	private final String buildContextStr()
	{
		// Each part is added in its own try, so an exception keeps whatever was built before it;
		// the result is application name, instance name and stream name joined with separators.
		String contextStr = "";

		try
		{
			if (appInstance != null)
				contextStr = appInstance.getApplication().getName() + "" + appInstance.getName();
		}
		catch (Exception ignore)
		{
		}

		try
		{
			if (mediaStream != null)
				contextStr = contextStr + "" + mediaStream.getName();
		}
		catch (Exception ignore)
		{
		}

		return contextStr;
	}


}
