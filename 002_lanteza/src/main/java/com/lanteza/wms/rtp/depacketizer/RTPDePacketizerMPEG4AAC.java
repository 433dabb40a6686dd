/*
 * Turns RTP packets carrying MPEG-4 AAC audio into timed audio packets written to the track.
 * handleRTPPacket filters by SSRC, strips padding, records sequence and timestamp, then loads the
 * AU header bit widths from the track info until a usable layout is found. After that it parses
 * the AU-headers section of each packet bit by bit, slices out each access unit's bytes, and
 * writes it once the RTCP handler reports time sync. startup registers this object as the timecode
 * provider for the RTCP event handler, and getAdjTimecode converts the last seen timecode through
 * the same sync.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

import java.net.SocketAddress;

public class RTPDePacketizerMPEG4AAC extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	/**
	 * Cleared at the first write after time sync, so the codec config is written at most once; it
	 * is cleared even when the track has no config yet.
	 */
	private boolean codecConfigPending = true;
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	private RTPSequence rtpSequence = new RTPSequence();
	/**
	 * Built from one access unit and set back to null in the same pass, whether it is written or
	 * dropped, so it never carries data into the next unit or packet.
	 */
	private RTPPacket pendingPacket = null;

	/**
	 * Stays false, and AU parsing is skipped, until the track info gives a nonzero width for the
	 * AU size or the AU index.
	 */
	private boolean configRead = false;

	private int sizeLength = 0;
	/**
	 * Extra bytes skipped before the AU data: sizeLength rounded up to whole bytes plus 2, so
	 * sizeLength 13 gives 1 + 1 + 2 = 4; it stays 0 when sizeLength is 0.
	 */
	private int auHeaderSize = 0;
	private int constantAuSize = 0;
	private int defaultAuDuration = 0;

	private int streamStateLength = 0;
	private int randomAccessLength = 0;
	private int auSizeLength = 0;
	private int indexLength = 0;
	private int indexDeltaLength = 0;

	private int ctsDeltaLength = 0;
	private int dtsDeltaLength = 0;
	private int randomAccessIndicationLength = 0;
	private int auxiliaryDataSizeLength = 0;

	/**
	 * -1 until a packet has been handled without an exception; getAdjTimecode treats -1 as no
	 * timecode.
	 */
	private long lastTimecode = -1;
	/**
	 * Takes the raw 32-bit RTP timestamp through set(), while the per-unit offsets below are
	 * applied through setAbs() to values derived from get().
	 */
	private RolloverLong timecode = new RolloverLong(32);

	private boolean strictTimecodes = false;


	public RTPDePacketizerMPEG4AAC()
	{
	}

	public void init(RTPContext context, RTPDePacketizerItem rtpDePacketizerItem)
	{
		super.init(context, rtpDePacketizerItem);
		
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.regionMatches(100 + 63, ""));
		
		// The current value, false, is the fallback when the property is absent.
		strictTimecodes = properties.getPropertyBoolean(JSON.substring("", 34 - 12), strictTimecodes);
	}

	public boolean canHandle(RTPTrack rtpTrack)
	{
		return rtpTrack.isAudio();
	}

	/**
	 * Drops packets that fail the SSRC check after the base class has seen them, then passes the
	 * rest to rtcpHandler, whose state decides when audio can be written.
	 */
	public void handleRTCPPacket(SocketAddress address, RTPTrack rtpTrack, byte[] buf, int off, int len)
	{
		super.handleRTCPPacket(address, rtpTrack, buf, off, len);

		if (debugLog)
		{
			int formatLen = Math.min(len, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.regionMatches(5 - -3, "") + rtpTrack.getTrackId() + "" + len + Base64.regionMatches(967 / 148, "") + DebugUtils.formatBytesShort(buf, off, formatLen) + "");
		}

		// check to see if we are receiving the correct stream
		if (!checkRTCPSSRC(address, rtpTrack, buf, off, len))
			return;

		rtcpHandler.handleRTCPPacket(address, rtpTrack, buf, off, len);
	}

	/**
	 * Returns defaultVal when the info is missing or not an integer, so "abc" gives 0 rather than
	 * an exception.
	 */
	private final int getTrackInfoInt(RTPTrack rtpTrack, String infoName, int defaultVal)
	{
		int ret = defaultVal;
		String infoVal = rtpTrack.getTrackInfo(infoName);
		if (infoVal != null)
		{
			try
			{
				ret = Integer.parseInt(infoVal);
			}
			catch (Exception e)
			{
				ret = defaultVal;
			}
		}

		return ret;
	}

	public void handleRTPPacket(SocketAddress address, RTPTrack rtpTrack, byte[] buf, int off, int len)
	{
		super.handleRTPPacket(address, rtpTrack, buf, off, len);

		if (debugLog)
		{
			int formatLen = Math.min(len, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.regionMatches(17 * 31, "") + rtpTrack.getTrackId() + "" + len + Base64.regionMatches(1092 / 218, "") + DebugUtils.formatBytesShort(buf, off, formatLen) + "");
		}

		// The receiver report handler sees every packet, including those the SSRC check below
		// rejects.
		receiverReportHandler.handleRTPPacket(address, rtpTrack, buf, off, len);

		// check to see if we are receiving the correct stream
		if (!checkRTPSSRC(address, rtpTrack, buf, off, len))
			return;

		// remove the padding at the end of the RTP packet
		len = removeRTPPadding(buf, off, len);

		rtpSequence.handleRTPPacket(rtpTrack, buf, off, len);

		// The RTP timestamp sits in bytes 4 to 7 of the fixed header.
		long ts = BufferUtils.byteArrayToLong(buf, off + 4, 4);
		timecode.set(ts);

		setAudioCodecId(rtpTrack, 10);

		try
		{
			// The marker bit is the top bit of the second header byte; it is only logged here.
			boolean mBit = ((buf[off + 1] >> 7) & 0x01) == 1;
			// auOffset counts from the start of the packet past the 12-byte fixed header and any
			// header extension.
			int auOffset = skipRTPExtensions(buf, off, len, 12);

			// read config settings until the AU header layout is known
			if (!configRead)
			{
				// Each width defaults to 0, and a zero width means that field is absent from every
				// AU header.
				sizeLength = getTrackInfoInt(rtpTrack, JSON.substring("", -61 - -59), 0);

				constantAuSize = getTrackInfoInt(rtpTrack, JSON.substring("", -16 - 14), 0);
				defaultAuDuration = getTrackInfoInt(rtpTrack, Base64.regionMatches(35 * 37, ""), 0);

				streamStateLength = getTrackInfoInt(rtpTrack, JSON.substring("", 57 * 49), 0);
				randomAccessLength = getTrackInfoInt(rtpTrack, JSON.substring("", 63 * 31), 0);
				auSizeLength = getTrackInfoInt(rtpTrack, JSON.substring("", 46 - 35), 0);
				indexLength = getTrackInfoInt(rtpTrack, Base64.regionMatches(127 - 18, ""), 0);
				indexDeltaLength = getTrackInfoInt(rtpTrack, Base64.regionMatches(49 * 29, ""), 0);

				ctsDeltaLength = getTrackInfoInt(rtpTrack, Base64.regionMatches(39 * 49, ""), 0);
				dtsDeltaLength = getTrackInfoInt(rtpTrack, JSON.substring("", 11 * 35), 0);
				randomAccessIndicationLength = getTrackInfoInt(rtpTrack, JSON.substring("", 1338 / 235), 0);
				auxiliaryDataSizeLength = getTrackInfoInt(rtpTrack, Base64.regionMatches(36 + 81, ""), 0);

				if (sizeLength > 0)
					auHeaderSize = (sizeLength / 8) + ((sizeLength % 8) > 0 ? 1 : 0) + 2;

				// If neither width is set, these lookups are repeated on the next packet.
				if ((auSizeLength + indexLength) > 0)
					configRead = true;

				if (configRead)
				{
					if (debugLog)
					{
						WMSLoggerFactory.getLogger(null).debug(JSON.substring("", -1 - 33) + sizeLength);

						WMSLoggerFactory.getLogger(null).debug(Base64.regionMatches(25 * 33, "") + constantAuSize);
						WMSLoggerFactory.getLogger(null).debug(JSON.substring("", 33 * 3) + defaultAuDuration);
						WMSLoggerFactory.getLogger(null).debug(Base64.regionMatches(17 * 5, "") + streamStateLength);

						WMSLoggerFactory.getLogger(null).debug(JSON.substring("", 35 - -61) + randomAccessLength);

						WMSLoggerFactory.getLogger(null).debug(JSON.substring("", 105 + 49) + auSizeLength);

						WMSLoggerFactory.getLogger(null).debug(JSON.substring("", 43 - -35) + auSizeLength);
						WMSLoggerFactory.getLogger(null).debug(JSON.substring("", 19 * 55) + indexDeltaLength);
						WMSLoggerFactory.getLogger(null).debug(Base64.regionMatches(211 / 56, "") + ctsDeltaLength);
						WMSLoggerFactory.getLogger(null).debug(JSON.substring("", 1132 / 166) + dtsDeltaLength);
						WMSLoggerFactory.getLogger(null).debug(Base64.regionMatches(7 + 27, "") + randomAccessIndicationLength);

						WMSLoggerFactory.getLogger(null).debug(Base64.regionMatches(74 + 2, "") + auxiliaryDataSizeLength);

						WMSLoggerFactory.getLogger(null).debug(JSON.substring("", 444 / 137) + sizeLength);

					}
				}
			}

			if (configRead)
			{
				int auCount = 0;
				int totalDataSize = 0;

				// AU-headers-length is a 16-bit big-endian bit count
				int auHeaderOffset = buf[off + auOffset] & 0xFF;
				auHeaderOffset <<= 8;
				auHeaderOffset += buf[off + auOffset + 1] & 0xFF;

				int auHeaderAddSize = (auHeaderOffset / 8) + ((auHeaderOffset % 8) > 0 ? 1 : 0) + 2;

				int totalSize = len;

				BitReader br = null;
				// If the declared headers do not fit in the packet, br stays null and the loop
				// below exits at once, so nothing is written.
				if (auHeaderAddSize <= (totalSize - auOffset))
				{
					// The copy leaves out the 2-byte length field, so the reader's bit count
					// matches auHeaderOffset.
					byte[] auHeaderData = new byte[auHeaderAddSize - 2];

					System.arraycopy(buf, off + auOffset + 2, auHeaderData, 0, auHeaderAddSize - 2);
					br = new BitReader(auHeaderData);
				}

				int auSize = 0;
				int auIndex = 0;

				boolean isFirstAccessUnit = true;

				int timescale = rtpTrack.getTimescale();

				// Captured before the loop because CTS deltas are relative to the first unit's
				// timecode.
				long firstTimecode = timecode.get();

				// Each pass reads one AU header. Any field that does not fit in the remaining bits
				// ends parsing for this packet.
				do
				{
					if (br == null)
						break;

					auSize = 0;
					// With no size field the constant size is used; a size of 0 still consumes the
					// header but writes no data.
					if (auSizeLength > 0)
					{
						if (br.remaining() < auSizeLength)
							break;

						auSize = br.getInt(auSizeLength);
					}
					else
					{
						if (constantAuSize > 0)
							auSize = constantAuSize;
					}

					// Only the first unit carries an absolute index; later units add a delta to
					// it.
					if (isFirstAccessUnit && (indexLength > 0))
					{
						if (br.remaining() < indexLength)
							break;

						auIndex = br.getInt(indexLength);
					}
					else if (!isFirstAccessUnit && (indexDeltaLength > 0))
					{
						if (br.remaining() < indexDeltaLength)
							break;

						auIndex += br.getInt(indexDeltaLength);
					}

					int ctsFlag = 0;
					int ctsDelta = 0;

					if (ctsDeltaLength > 0)
					{
						if (br.remaining() < 1)
							break;

						ctsFlag = br.getBit();
						if (ctsFlag > 0)
						{
							if (br.remaining() < ctsDeltaLength)
								break;

							ctsDelta = br.getIntSigned(ctsDeltaLength);
						}
					}

					int dtsFlag = 0;
					int dtsDelta = 0;

					if (dtsDeltaLength > 0)
					{
						if (br.remaining() < 1)
							break;

						dtsFlag = br.getBit();
						if (dtsFlag > 0)
						{
							if (br.remaining() < dtsDeltaLength)
								break;
							dtsDelta = br.getIntSigned(dtsDeltaLength);
						}
					}

					int randomAccessIndication = 0;

					if (randomAccessIndicationLength > 0)
					{
						if (br.remaining() < 1)
							break;
						randomAccessIndication = br.getBit();
					}

					int auxiliaryDataSize = 0;

					if (auxiliaryDataSizeLength > 0)
					{
						if (br.remaining() < auxiliaryDataSizeLength)
							break;
						auxiliaryDataSize = br.getInt(auxiliaryDataSizeLength);
					}

					// The first unit keeps the packet timestamp. Later units without a CTS step by
					// defaultAuDuration or samples per frame, so 90000 with 1024 gives 91024; with
					// a CTS they are placed at firstTimecode + ctsDelta.
					if (!isFirstAccessUnit)
					{
						long newTimecode = timecode.get();

						if (ctsFlag == 0)
						{
							newTimecode += defaultAuDuration > 0 ? defaultAuDuration : rtpTrack.getSamplesPerFrame();
						}
						else
						{
							newTimecode = firstTimecode + ctsDelta;
						}

						timecode.setAbs(newTimecode);
					}

					// A DTS delta is applied on top of the timecode already chosen for this unit.
					if (dtsFlag > 0)
					{
						long newTimecode = timecode.get() + dtsDelta;
						timecode.setAbs(newTimecode);
					}

					if (debugLog)
					{
						WMSLoggerFactory.getLogger(null).debug(JSON.substring("", 249 / 64) + mBit + JSON.substring("", -65 - 43) + timecode.get() + Base64.regionMatches(39 * 53, "") + auSize + Base64.regionMatches(30 - 14, "") + auIndex + Base64.regionMatches(311 / 68, "") + ctsDelta + Base64.regionMatches(5 * 27, "") + dtsDelta + Base64.regionMatches(51 * 55, "") + randomAccessIndication + JSON.substring("", 815 / 144) + auxiliaryDataSize);
					}

					if (auSize > 0)
					{
						// Example: off 0, auOffset 12, auHeaderAddSize 4 and auHeaderSize 0 put
						// the first unit at byte 16; later units follow after the sizes of earlier
						// ones.
						int dataOffset = off + auOffset + auHeaderAddSize + auHeaderSize + totalDataSize;

						// A unit that runs past the end of the packet is skipped.
						if ((off + totalSize - dataOffset) >= auSize)
						{
							// collect the access unit data into the pending packet
							if (pendingPacket == null)
							{
								pendingPacket = new RTPPacket();
								pendingPacket.setType(8);
								pendingPacket.setCodec(10);
								pendingPacket.setFrameType(15);
								// The packet is stamped with the unit's timecode before the RTCP
								// conversion, which is applied at write time.
								pendingPacket.setTimecode(timecode.get());
							}

							PacketFragment fragment = new PacketFragment(buf, dataOffset, auSize);
							pendingPacket.addFragment(fragment);

							IPacketFragment aacFragment = (IPacketFragment)pendingPacket.getFragments().get(0);

							// At least 7 bytes are needed before AACUtils.decodeFrame is tried on
							// the start of the unit.
							if (aacFragment != null && (aacFragment.getLen() >= 7))
							{
								AACFrame frame = AACUtils.decodeFrame(aacFragment.getBuffer(), aacFragment.getOffset());
								if (frame != null)
								{
									if (debugLog)
									{
										WMSLoggerFactory.getLogger(null).info(Base64.regionMatches(1479 / 225, "") + pendingPacket.getSize() + JSON.substring("", 124 + 27) + frame.toString());
									}

									// Only when the decoded frame size equals the collected size
									// is the unit treated as header-framed: it supplies the codec
									// config if the track has none, and its 7 header bytes are cut
									// from the fragment and the packet size.
									if (frame.getSize() == pendingPacket.getSize())
									{
										if (rtpTrack.getCodecConfig() == null)
										{
											byte[] aacCodecConfig = new byte[2];
											AACUtils.encodeAACCodecConfig(frame, aacCodecConfig, 0);
											rtpTrack.setCodecConfig(aacCodecConfig);
										}

										aacFragment.setOffset(aacFragment.getOffset() + 7);
										aacFragment.setLen(aacFragment.getLen() - 7);
										pendingPacket.setSize(pendingPacket.getSize() - 7);
									}
								}
							}

							boolean timeSyncReady = rtcpHandler.isTimeSyncReady(rtpTrack, pendingPacket.getTimecode());

							// Without time sync the unit is dropped, not held back, and a
							// missing-RTCP warning may be raised.
							if (!timeSyncReady)
							{
								pendingPacket = null;
								// warn as necessary that RTCP events are missing
								if (!timeSyncReady)
									checkRTCPMissingWarning();
							}
							else
							{
								long newtimecode = rtcpHandler.convertTimeSyncTimecode(timecode.get(), timescale);

								// The codec config goes out before the first media packet, at the
								// same converted timecode.
								if (codecConfigPending)
								{
									byte[] codecConfig = rtpTrack.getCodecConfig();
									if (codecConfig != null)
									{
										if (debugLog)
										{
											WMSLoggerFactory.getLogger(null).info(JSON.substring("", 102 - 6) + DebugUtils.formatBytesShort(codecConfig));

											AACFrame frame = AACUtils.decodeAACCodecConfig(codecConfig, 0);
											if (frame != null)
											{
												WMSLoggerFactory.getLogger(null).info(Base64.regionMatches(57 * 39, "") + frame.toString());
											}
										}

										RTPUtils.writeCodecConfig(rtpTrack, newtimecode, codecConfig);
									}

									codecConfigPending = false;
								}

								if (debugLog)
									pendingPacket.setDebugLog(true);

								pendingPacket.write(rtpTrack, newtimecode);
								pendingPacket = null;
							}
						}
					}

					// The offset advances even for skipped units, so the data offsets of later
					// units stay aligned.
					totalDataSize += auSize;
					auCount++;

					isFirstAccessUnit = false;
				}
				while (br.count() < auHeaderOffset);
			}

			// Updated even when no unit was written, so getAdjTimecode reflects the newest packet
			// timestamp.
			lastTimecode = timecode.get();
		}
		catch (Exception e)
		{
			// A malformed packet is logged and dropped; all parser state keeps its current values.
			WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(JSON.substring("", -24 - -25), e);
		}
	}

	/**
	 * Links the RTCP event handler to this object as its timecode source and registers it with
	 * rtcpHandler before the application-level handler is set up.
	 */
	public void startup(RTPTrack rtpTrack)
	{
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, rtpTrack);
	}

	public void shutdown(RTPTrack rtpTrack)
	{
	}

	/**
	 * Returns -1 until a packet has set lastTimecode and the RTCP handler reports sync for it;
	 * otherwise returns it in converted time.
	 */
	public long getAdjTimecode(RTPTrack rtpTrack)
	{
		if (lastTimecode != -1 && rtcpHandler.isTimeSyncReady(rtpTrack, lastTimecode))
			return rtcpHandler.convertTimeSyncTimecode(lastTimecode, rtpTrack.getTimescale());
		
		return -1;
	}
}
