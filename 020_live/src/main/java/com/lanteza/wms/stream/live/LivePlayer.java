/*
 * Delivers a live stream's queued AMF packets to one playing client, a batch per call to play.
 * When the requested play length is zero, playKeyFrame sends only the newest key frame and then
 * stops. Otherwise playAll and playAllInternal resume after the last sequence number examined, can
 * wait for the queue to fill, pick a start point, and throttle video and audio by how far the
 * client lags. They then write audio, video and data packets with rebased timecodes. A
 * LivePlayerSwitch stored by switchName is resolved inside playAllInternal and completed by
 * playAll, which continues on the new stream in the same call. Per-client state such as lastSeq,
 * firstPacketTC and the sendFirst flags lives across calls under the lock and is cleared by
 * resetInternal.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientResponseTracker;
import com.lanteza.wms.client.ClientWriteListener;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.util.StreamUtils;
import com.lanteza.wms.vhost.StreamItem;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class LivePlayer implements ILivePlayer {
	/**
	 * Baselines for the per-packet timecode log, one set per media type. For each of the first 30
	 * packets of a type, the wall time and output timecode are overwritten. Later packets are
	 * logged against the values left by the 30th.
	 */
	private class PacketTimecodeDebug {
		long videoTime = -1;
		long videoFirstTC = -1;
		long videoLastTC = -1;
		int videoCount = 0;
		
		long audioTime = -1;
		long audioFirstTC = -1;
		long audioLastTC = -1;
		int audioCount = 0;
		
		long lastPacketTime = -1;
	}
	
	/**
	 * Spans of source timecodes written in one playAllInternal call. Each is stored on the
	 * client's pending write tracker and read back later to estimate how much of that batch the
	 * client has received.
	 */
	protected class LiveTracker {
		public long totalLen = 0L;
		public long firstTC = -1L;
		public long lastTC = -1L;
		public long trackerSeq = 0L;

		public LiveTracker() {
			// Sequence numbers come from the player-wide counter, so a later tracker always has a
			// larger number than an earlier one; trackers numbered below trackerStartSeq are
			// ignored by the throttling step.
			trackerSeq = ++trackerSeqSource;
		}
	}

	protected long trackerSeqSource = 0L;

	protected IMediaStreamPlay stream = null;
	protected byte[] workBuffer = null;
	protected boolean isDebugLog = false;
	
	/**
	 * Sequence number of the last packet examined, sent or skipped; -1 means none. The next call
	 * starts at the packet after it.
	 */
	protected long lastSeq = -1;
	protected long lastAudioTC = -1;
	protected long lastVideoTC = -1;
	protected long lastDataTC = -1;
	protected long lastTC = -1;
	/**
	 * Absolute timecode of the first packet that passed the filters. Output timecodes are measured
	 * from it unless sendOriginalTimecodes is set.
	 */
	protected long firstPacketTC = -1;

	protected boolean isEnhancedSeekCapable = false;
	protected boolean isBurstCapable = false;
	
	/**
	 * Stays true until the start-up block in playAllInternal or playKeyFrame has run; it also
	 * gates the buffer-fill wait and instant-on prefetch.
	 */
	protected boolean sendFirstKeyFrame = true;
	protected boolean checkStreamProperties = true;
	protected boolean sendFirstVideoFrame = true;
	protected boolean sendFirstAudioFrame = true;
	protected boolean sentPlayStart = false;
	/**
	 * Set after each play start so that a later play start first emits a play stop.
	 */
	protected boolean sendPlayStop = false;
	protected boolean sendPlaySwitch = false;
	protected long lastSendTime = -1;

	/**
	 * While true, video packets are dropped until a key frame arrives. It is set on reset, on a
	 * detected gap in sequence numbers, on video being turned back on, and whenever only key
	 * frames or nothing pass the filter.
	 */
	protected boolean waitForKeyFrame = true;
	
	/**
	 * Lag estimate from the last throttling step in milliseconds, exposed by
	 * getLastTimecodeOffset.
	 */
	protected long lastTCOffset = 0;
	/**
	 * Video frame-type mask in force on the previous call. Bit 0 is key frames, bit 1 inter frames
	 * and bit 2 disposable frames, so 7 passes all.
	 */
	protected int lastTCFilter = 7;
	protected LiveTracker lastSentLiveTracker = null;
	/**
	 * Time span of media already buffered ahead at start; it is subtracted from the lag so that a
	 * deliberate instant-on buffer is not counted as falling behind.
	 */
	protected long trackerBufferTime = 0;
	protected long trackerStartSeq = -1;

	protected boolean sendStreamNotFound = true;
	
	/**
	 * When true, nothing is sent before the first key frame until the queue spans the buffer time,
	 * capped by maximumLiveLatency.
	 */
	protected boolean waitForBufferFill = true;
	protected boolean waitForBufferKeyFrame = false;
	protected long waitForBufferFillStarTime = -1;
	protected int maximumLiveLatency = 8000;
	protected boolean disableLowBandwidthThrottling = false;

	protected boolean instantOn = false;
	protected int instantOnBufferTime = 0;

	/**
	 * Lag thresholds in milliseconds. Past behindDropDFrames, disposable frames are dropped; past
	 * behindDropPFrames, only key frames pass; past behindDropKFrames, no video passes; past
	 * behindDropAudio, audio is skipped.
	 */
	protected int behindDropDFrames = 500;
	protected int behindDropPFrames = 1500;
	protected int behindDropKFrames = 3000;
	protected int behindDropAudio = 3000;

	protected boolean lastReceiveAudio = true;
	protected boolean lastReceiveVideo = true;
	protected int lastReceiveVideoFPS = -1;
	
	/**
	 * A playLen of zero selects key-frame-only play. A positive value stops play once the output
	 * timecode reaches it. The default -1 never stops.
	 */
	protected double playStart = 0;
	protected double playLen = -1;
	protected int playTransition = 0;
	protected boolean playlistEnd = false;
	protected boolean bufferEmptyOnce = false;
    /**
     * Guards the playback state; setLock lets several objects share one monitor.
     */
    protected Object lock = new Object();
    
	/**
	 * Pending stream switch requested by switchName; it is cleared by playAll once the switch
	 * point is reached.
	 */
	protected AtomicReference<LivePlayerSwitch> liveSwitch = new AtomicReference<LivePlayerSwitch>(null);

	protected boolean sendOriginalTimecodes = false;
	/**
	 * packetsSent counts every packet written. startPacketsSent snapshots it at the start of a
	 * call, so a difference means the call wrote something and the burst markers are due.
	 */
	protected int packetsSent = 0;
	protected int startPacketsSent = 0;
	
	protected boolean referenceWrite = true;
	/**
	 * Ring of the last eight counted packet sizes. Together with the running total and count it
	 * gives the average that decides referenceWrite.
	 */
	protected int[] avgPacketSizes = new int[8];
	protected long avgPacketSizeCount = 0;
	protected long avgPacketSizeTotal = 0;
	protected int referenceWritePacketSizeThreshold = 500;

	private boolean burstCheckEnabled = true;
	
	private PacketTimecodeDebug timecodeDebug = null;
	
	
	public LivePlayer(IMediaStreamPlay stream) {
		this.stream = stream;
	}

	public Object getLock() {
		return lock;
	}

	public void setLock(Object lock) {
		this.lock = lock;
	}

	/**
	 * True only when the playing stream has a client and that client's version test returns a
	 * non-negative result.
	 */
	protected boolean isEnhancedSeekCapable(IMediaStream mediaStream) {
		IClient client = mediaStream.getClient();
		if (client != null)
			return client.testFlashVersion(new int[]{}) >= 0;
		return false;
	}

	/**
	 * Same test as isEnhancedSeekCapable; its result is stored only when burstCheckEnabled is set.
	 */
	protected boolean isBurstCapable(IMediaStream mediaStream) {
		IClient client = mediaStream.getClient();
		if (client != null)
			return client.testFlashVersion(new int[]{}) >= 0;
		return false;
	}
	
	protected void sendBurstStart(OutputStream outputStream, IMediaStream mediaStream) {
		// Nothing is written unless the client was found burst capable on the last property check.
		if (isBurstCapable) {
			byte[] burstObj = mediaStream.getBurstStartStop(true);
			try {
				// For protocol 4 the marker goes through the session's wrapWrite. Other streams
				// get the raw bytes. A failed write is ignored and playback continues.
				if (IFasterByteArrayOutputStream.getProtocol(outputStream) == 4) {
					IFasterByteArrayOutputStream.getWOWZSession(outputStream).wrapWrite(outputStream, burstObj, 0, burstObj.length);
				}
				else {
					outputStream.write(burstObj);
				}
			}
			catch (Exception e) {
			}

		}
	}

	/**
	 * Counterpart of sendBurstStart; callers invoke it only when at least one packet was written
	 * since startPacketsSent was captured.
	 */
	protected void sendBurstEnd(OutputStream outputStream, IMediaStream mediaStream) {
		if (isBurstCapable) {
			byte[] burstObj = mediaStream.getBurstStartStop(false);
			try {
				if (IFasterByteArrayOutputStream.getProtocol(outputStream) == 4) {
					IFasterByteArrayOutputStream.getWOWZSession(outputStream).wrapWrite(outputStream, burstObj, 0, burstObj.length);
				}
				else {
					outputStream.write(burstObj);
				}
			}
			catch (Exception e) {
			}
		}
	}
	
	/**
	 * The first packet written after the snapshot in startPacketsSent is preceded by a burst start
	 * marker. Every packet bumps packetsSent and is handed to StreamUtils with the current
	 * referenceWrite choice. The return value is the byte count written.
	 */
	protected int packetOutput(OutputStream outputStream, IMediaStream mediaStream, AMFPacket packet, long timecode, AMFObj targetObj, byte[] outBuff, int chunkSize) {
		if (startPacketsSent == packetsSent)
			sendBurstStart(outputStream, mediaStream);
		
		packetsSent++;
		return StreamUtils.packetOutput(outputStream, mediaStream, packet, timecode, targetObj, outBuff, chunkSize, referenceWrite);
	}

	/**
	 * Writes a transition sequence at one timecode: an empty audio packet, an end-of-sequence for
	 * H.264/H.265 video, play status 1, a play start, a second empty audio packet, optional
	 * metadata, then seekStart between optional seek command frames, then seekEnd. It returns the
	 * total bytes written and adds audio and video counts to sentLen.
	 */
	protected int doSwitch(IMediaStream mediaStream, OutputStream outputStream, AMFObj aobj, AMFObj vobj, AMFObj dobj, long[] sentLen, long timecode, byte firstByte, AMFPacket metaData, AMFPacket seekEnd, AMFPacket seekStart) {
		int totalLen = 0;
		
		int videoCodec = -1;

		// The client must be a Client, because the chunk size comes from it; the shared work
		// buffer is grown to at least that size before any write.
		int chunkSize = ((Client)mediaStream.getClient()).getSendChunkSize();
		checkWorkBuffer(chunkSize);

		AMFPacket aStartPacket = new AMFPacket(8, mediaStream.getSrc(), 0);
		if (aStartPacket != null) {
			sentLen[0] += 0;
			sentLen[1] += 1;
			totalLen += packetOutput(outputStream, mediaStream, aStartPacket, timecode, aobj, workBuffer, chunkSize);
			aobj.setNew(true);
		}
		
		AMFPacket vStartPacket = null;
		// The low nibble of an FLV video tag's first byte is the codec id, for example 0x17 gives
		// 7.
		videoCodec = firstByte & 0xf;
		if (videoCodec == 7 || videoCodec == 12) {
			vStartPacket = new AMFPacket(9, mediaStream.getSrc(), 5);
			if (vStartPacket != null) {
				byte[] pData = new byte[5];
				pData[0] = (byte) (0x10 + (byte) (firstByte & 0xf)); // keyframe
				pData[1] = 0x02; // end sequence
				pData[2] = 0x00;
				pData[3] = 0x00;
				pData[4] = 0x00;
				vStartPacket.addData(pData, 0, pData.length);
			}
		}
		
		if (vStartPacket != null) {
			sentLen[2] += vStartPacket.getSize();
			sentLen[3] += 1;
			totalLen += packetOutput(outputStream, mediaStream, vStartPacket, timecode, vobj, workBuffer, chunkSize);
			vobj.setNew(true);
		}

		// Play status is sent with code 1 here; playKeyFrame and the play-length stop use code 2.
		totalLen += mediaStream.sendPlayStatus(outputStream, timecode, 1, 0, 0);
		
		totalLen += mediaStream.sendPlayStart(outputStream, mediaStream.getName(), true, true, timecode, null);

		if (aStartPacket != null) {
			sentLen[0] += 0;
			sentLen[1] += 1;
			totalLen += packetOutput(outputStream, mediaStream, aStartPacket, timecode, aobj, workBuffer, chunkSize);
			aobj.setNew(true);
		}

		// Metadata is preceded by a type-18 response carrying one fixed key and value, then
		// written on the data channel.
		if (metaData != null) {
			ResponseFunction response = new ResponseFunction(mediaStream.getClient(),mediaStream.getRespAMFDataObj());
			response.createSeekMessage(JSON.substring("", 570 / 129));
			response.setSrc(mediaStream.getSrc());
			response.setType(18);
			response.setTimecode(timecode);
			AMFDataObj body = new AMFDataObj();
			body.put(JSON.substring("", 598 / 125), new AMFDataItem(JSON.substring("", 33 * 3)));
			response.addBody(body);
			
			totalLen += response.write(outputStream, true, chunkSize);
			totalLen += packetOutput(outputStream, mediaStream, metaData, timecode, dobj, workBuffer, chunkSize);
		}

		if (seekStart != null) {
			// Only the codec nibble of seekStart's first byte is used to build the end-of-sequence
			// and seek command frames.
			byte pData = (byte)seekStart.getFirstByte();

			AMFPacket seek10start = null;
			videoCodec = pData & 0xf;
			if (videoCodec == 7 || videoCodec == 12) {
				seek10start = new AMFPacket(9, mediaStream.getSrc(), 5);
				if (seek10start != null) {
					byte[] temp = new byte[5];
					temp[0] = (byte) (0x10 + (byte) (pData & 0xf)); // keyframe
					temp[1] = 0x02; // end sequence
					temp[2] = 0x00;
					temp[3] = 0x00;
					temp[4] = 0x00;
					seek10start.addData(temp, 0, temp.length);
				}
			}

			// The seek command frames wrap the end-of-sequence and seekStart only when the client
			// supports enhanced seek and the codec is 7 or 12.
			if (isEnhancedSeekCapable && seek10start != null) {
				totalLen += packetOutput(outputStream, mediaStream, getEnhanceSeekPacket(mediaStream, pData, true), timecode, vobj, workBuffer, chunkSize);
			}
		
			if (seek10start != null) {
				sentLen[2] += seek10start.getSize();
				sentLen[3] += 1;
				totalLen += packetOutput(outputStream, mediaStream, seek10start, timecode, vobj, workBuffer, chunkSize);
			}
			
			// seekStart itself is always written when present, whatever the codec.
			sentLen[2] += seekStart.getSize();
			sentLen[3] += 1;
			totalLen += packetOutput(outputStream, mediaStream, seekStart, timecode, vobj, workBuffer, chunkSize);

			if (isEnhancedSeekCapable && seek10start != null) {
				totalLen += packetOutput(outputStream, mediaStream, getEnhanceSeekPacket(mediaStream, pData, false), timecode, vobj, workBuffer, chunkSize);
			}
			
			if (seekEnd != null) {
				totalLen += packetOutput(outputStream, mediaStream, seekEnd, timecode, vobj, workBuffer, chunkSize);
			}
		}

		return totalLen;
	}
	
	/**
	 * Reads the tuning fields from the parent stream's properties, passing each field's current
	 * value as the default. The debug flag is read first, because it can also turn on timecode
	 * logging.
	 */
	public void init(IMediaStream mediaStream, MediaStreamMap streamMap) {
		WMSProperties vhostProps = this.stream.getParent().getProperties();
		isDebugLog = WMSLoggerFactory.getLogger(LivePlayer.class).isDebugEnabled();
		
		if (vhostProps != null) {
			disableLowBandwidthThrottling = vhostProps.getPropertyBoolean(JSON.substring("", 106 + 117), disableLowBandwidthThrottling);
			instantOn = vhostProps.getPropertyBoolean(JSON.substring("", -60 - 29), instantOn);
			instantOnBufferTime = vhostProps.getPropertyInt(Base64.regionMatches(28 - 53, ""), instantOnBufferTime);
			waitForBufferFill = vhostProps.getPropertyBoolean(JSON.substring("", 68 + 38), waitForBufferFill);
			waitForBufferKeyFrame = vhostProps.getPropertyBoolean(JSON.substring("", 888 / 204), waitForBufferKeyFrame);

			behindDropDFrames = vhostProps.getPropertyInt(Base64.regionMatches(2 + 64, ""), behindDropDFrames);
			behindDropPFrames = vhostProps.getPropertyInt(JSON.substring("", 43 * 13), behindDropPFrames);
			behindDropKFrames = vhostProps.getPropertyInt(JSON.substring("", -63 - 17), behindDropKFrames);

			// Audio dropping defaults to the key-frame drop threshold just read, unless its own
			// property overrides it.
			behindDropAudio = behindDropKFrames;
			behindDropAudio = vhostProps.getPropertyInt(Base64.regionMatches(-18 - 62, ""), behindDropAudio);

			maximumLiveLatency = vhostProps.getPropertyInt(JSON.substring("", 19 * 7), maximumLiveLatency);
			
			sendOriginalTimecodes = vhostProps.getPropertyBoolean(JSON.substring("", 543 / 89), sendOriginalTimecodes);
			
			referenceWritePacketSizeThreshold = vhostProps.getPropertyInt(Base64.regionMatches(94 + 71, ""), referenceWritePacketSizeThreshold);
			
			referenceWrite = vhostProps.getPropertyBoolean(Base64.regionMatches(-49 - -30, ""), referenceWrite);
			burstCheckEnabled = vhostProps.getPropertyBoolean(Base64.regionMatches(-41 - -50, ""), burstCheckEnabled);
			
			// Timecode logging is enabled either by a property or by debug logging; when debug is
			// on, lines go out at debug level, otherwise at info.
			if (vhostProps.getPropertyBoolean(JSON.substring("", 1029 / 223), false) || isDebugLog)
				timecodeDebug = new PacketTimecodeDebug();
		}
		
	}

	/**
	 * Maps bits 4 and 5 of the first byte to frame type 1, 2 or 3 and tests the matching mask bit.
	 * For example 0x27 gives type 2 and bit 1: mask 3 passes it, mask 1 does not.
	 */
	protected boolean testVideoFrame(int videoFrameMask, int firstByte) {
		int frameType = (firstByte & 0x30) >> 4;
		return ((videoFrameMask & (1 << (frameType-1))) != 0);
	}
	
	/**
	 * Grows the work buffer only; a smaller request keeps the larger array.
	 */
	protected void checkWorkBuffer(int size) {
		boolean doNew = false;
		if (workBuffer == null)
			doNew = true;
		else if (workBuffer.length < size)
			doNew = true;
		
		if (doNew)
			workBuffer = new byte[size];
	}

	/**
	 * Builds a two-byte video command frame: frame type 5 with the codec nibble of pData, then 0
	 * when notifyt19 is true and 1 when it is false. Callers put the true form before a start key
	 * frame and the false form after it.
	 */
	protected AMFPacket getEnhanceSeekPacket(IMediaStream mediaStream, int pData, boolean notifyt19) {
		AMFPacket seek10start = new AMFPacket(9, mediaStream.getSrc(), 2);
		byte[] temp = new byte[2];
		temp[0] = (byte) (0x50 | (byte) (pData & 0xf));
		temp[1] = (byte)(notifyt19?0x00:0x01);
		seek10start.addData(temp, 0, temp.length);
		return seek10start;
	}
	
	/**
	 * Key-frame-only play, chosen when playLen is 0. It sends a play start if needed, then
	 * metadata, codec config and the newest key frame, then an empty audio packet, an
	 * end-of-sequence for codecs 7 and 12, play status 2 and a play stop. After that it sets
	 * playlistEnd so later calls return 0 until a reset.
	 */
	protected int playKeyFrame(IMediaStream mediaStream, OutputStream outputStream, AMFObj aobj,	AMFObj vobj,	AMFObj dobj, long[] sentLen) {
		int totalLen = 0;

		if (!stream.getParent().isOpen())
			return 0;

		if (playlistEnd)
			return 0;
		
		// Snapshot for the burst markers; this is taken before the lock, so a burst start comes
		// only from the first packetOutput below.
		startPacketsSent = packetsSent;
		
		synchronized (lock) {
			int chunkSize = ((Client)stream.getParent().getClient()).getSendChunkSize();
			checkWorkBuffer(chunkSize);
		
			// Capabilities are rechecked on every key-frame play, unlike playAllInternal, which
			// checks once per reset.
			isEnhancedSeekCapable = isEnhancedSeekCapable(stream.getParent());
			if (burstCheckEnabled)
				isBurstCapable = isBurstCapable(stream.getParent());

			// With no key frame in the stream, nothing is sent and playlistEnd stays false, so the
			// next call tries again.
			AMFPacket vPacket = getLastKeyFrame(mediaStream);
			if (vPacket != null) {
				long timecode = 0;

				int videoCodec = FLVUtils.getVideoCodec(vPacket.getFirstByte());

				// The play start reports firstPacketTC, which is still -1 unless an earlier
				// playAllInternal set it. Marking the three channel objects new happens with every
				// fresh start.
				if (!sentPlayStart) {
					if (sendPlayStop) {
						totalLen += stream.getParent().sendPlayStop(outputStream, timecode, stream.getParent().getName());
						sendPlayStop = false;
					}
					
					totalLen += stream.getParent().sendLivePlayStart(outputStream, stream.getParent().getName(), timecode, firstPacketTC);
					
					sentPlayStart = true;
					sendPlayStop = true;
					
					stream.getParent().setSendPlayStopLogEvent(true);
					
					WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches(313 / 53, ""), new Long(0));
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream.getParent(), Base64.regionMatches(-33 - 34, ""), "", 200, stream.getParent().getName());
					stream.getParent().notifyActionPlay(stream.getParent().getName(), playStart, playLen, playTransition);

					dobj.setNew(true);
					aobj.setNew(true);
					vobj.setNew(true);
				}

				// The start-up block runs once per reset; all packets in it are written at
				// timecode 0.
				if (sendFirstKeyFrame) {
					IMediaStreamMetaDataProvider metaDataProvider = mediaStream.getMetaDataProvider();
					if (metaDataProvider != null) {
						List<AMFPacket> dataPackets = new ArrayList<AMFPacket>();
						metaDataProvider.onStreamStart(dataPackets, 0);
						if (dataPackets.size() > 0) {
							
							ResponseFunction response = new ResponseFunction(stream.getParent().getClient(),stream.getParent().getRespAMFDataObj());
							response.createSeekMessage(Base64.regionMatches(88 + 82, ""));
							response.setSrc(stream.getParent().getSrc());
							response.setType(18);
							response.setTimecode(timecode);
							AMFDataObj body = new AMFDataObj();
							body.put(Base64.regionMatches(15 * 13, ""), new AMFDataItem(Base64.regionMatches(1656 / 242, "")));
							response.addBody(body);
							
							totalLen += response.write(outputStream, true, chunkSize);

							for(AMFPacket dataPacket : dataPackets)
								totalLen += packetOutput(outputStream, stream.getParent(), dataPacket, timecode, dobj, workBuffer, chunkSize);
						}
					}
					
					boolean isFirstVideoFrame = false;
					
					if (sendFirstVideoFrame) {
						// The config packet is looked up at the key frame's absolute timecode; if
						// none exists, only the key frame is sent.
						AMFPacket configPacket = mediaStream.getVideoCodecConfigPacket(vPacket.getAbsTimecode());
						if (configPacket != null)
							totalLen += packetOutput(outputStream, stream.getParent(), configPacket, timecode, vobj, workBuffer, chunkSize);
						sendFirstVideoFrame = false;
						isFirstVideoFrame = true;
					}

					// The seek command frames are sent only around the first video frame after a
					// reset and only to clients with enhanced seek.
					if (isFirstVideoFrame && isEnhancedSeekCapable) {
						totalLen += packetOutput(outputStream, stream.getParent(), getEnhanceSeekPacket(stream.getParent(), vPacket.getFirstByte(), true), timecode, vobj, workBuffer, chunkSize);
					}

					sentLen[2] += vPacket.getSize();
					sentLen[3] += 1;

					totalLen += packetOutput(outputStream, stream.getParent(), vPacket, timecode, vobj, workBuffer, chunkSize);

					if (isFirstVideoFrame && isEnhancedSeekCapable) {
						totalLen += packetOutput(outputStream, stream.getParent(), getEnhanceSeekPacket(stream.getParent(), vPacket.getFirstByte(), false), timecode, vobj, workBuffer, chunkSize);
					}
					
					// A zero-length audio packet is written on the audio channel; it counts one
					// audio packet and no bytes.
					AMFPacket aPacket = new AMFPacket(8, mediaStream.getSrc(), 0);
					if (aPacket != null) {
						sentLen[0] += 0;
						sentLen[1] += 1;
						totalLen += packetOutput(outputStream, stream.getParent(), aPacket, timecode, aobj, workBuffer, chunkSize);
						aobj.setNew(true);
					}

					if (videoCodec == 7 || videoCodec == 12) {
						AMFPacket tempPacket = new AMFPacket(9, mediaStream.getSrc(), 5);
						if (tempPacket != null) {
							sentLen[2] += 5;
							sentLen[3] += 1;
							byte[] temp = new byte[5];
							temp[0] = 0x17; // keyframe, avc
							temp[1] = 0x02; // end sequence
							temp[2] = 0x00;
							temp[3] = 0x00;
							temp[4] = 0x00;
							tempPacket.addData(temp, 0, temp.length);
							totalLen += packetOutput(outputStream, stream.getParent(), tempPacket, timecode, vobj, workBuffer, chunkSize);
						}
					}

					// The stop log event and stop notification fire once; the flag is cleared
					// first so a later reset does not repeat them.
					if (stream.getParent().isSendPlayStopLogEvent()) {
						stream.getParent().setSendPlayStopLogEvent(false);
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream.getParent(), JSON.substring("", -10 - -54), "", 200, stream.getParent().getName());
						stream.getParent().notifyActionStop();
					}
					
					totalLen += stream.getParent().sendPlayStatus(outputStream, timecode, 2, 0, 0);
	
					totalLen += stream.getParent().sendPlayStop(outputStream, timecode, stream.getParent().getName());
					sendPlayStop = false;

					sendFirstKeyFrame = false;
				}

				// Set whenever a key frame was found, even if the start-up block had already run,
				// so play becomes a no-op until reset.
				playlistEnd = true;
			}


		}

		// The end marker is sent only if this call wrote at least one packet.
		if (startPacketsSent != packetsSent)
			sendBurstEnd(outputStream, stream.getParent());
		
		return totalLen;
	}

	/**
	 * Hooks over the stream queue accessors; subclasses can override them to change where packets
	 * come from.
	 */
	protected List getPlayPackets(IMediaStream mediaStream) {
		return mediaStream.getPlayPackets();
	}
	
	protected AMFPacket getLastKeyFrame(IMediaStream mediaStream) {
		return mediaStream.getLastKeyFrame();
	}

	protected AMFPacket getLastPacket(IMediaStream mediaStream) {
		return mediaStream.getLastPacket();
	}

	/**
	 * Scans backwards for the newest audio (index 0) and video (index 1) absolute timecodes,
	 * stopping once both are found. A missing type stays -1; for example, a queue of video at 100
	 * and 140 with audio at 120 gives [120, 140].
	 */
	protected long[] getLastPacketTimecodes(List<AMFPacket> packets) {
		long[] ret = new long[2];
		ret[0] = -1;
		ret[1] = -1;
		
		for(int i=packets.size()-1; i >= 0; i--) {
			AMFPacket packet = packets.get(i);
			int packetType = packet.getType();
			long packetTC = packet.getAbsTimecode();

			switch(packetType) {
				case 8:
					if (ret[0] == -1)
						ret[0] = packetTC;
					break;
				case 9:
					if (ret[1] == -1)
						ret[1] = packetTC;
					break;
			}
			
			if (ret[0] >= 0 && ret[1] >= 0)
				break;
		}
		
		return ret;
	}
	
	/**
	 * Plays the current stream and, if that call reached a pending switch point, renames the
	 * player's stream to the switch target and plays the new stream in the same call. It ends with
	 * one burst end marker if anything was written.
	 */
	protected int playAll(IMediaStream mediaStream, OutputStream outputStream, AMFObj aobj, AMFObj vobj,	AMFObj dobj, long[] sentLen) {
		int totalLen = 0;

		startPacketsSent = packetsSent;
		
		totalLen += playAllInternal(mediaStream, outputStream, aobj, vobj, dobj, sentLen);
	
		IMediaStream nextStream = null;
		
		LivePlayerSwitch playerSwitch = liveSwitch.get();
		// switchTimecodeFound is set by playAllInternal when a video packet reaches the switch
		// target; until then the old stream keeps playing.
		if (playerSwitch != null && playerSwitch.switchTimecodeFound) {
			sendPlaySwitch = true;
			sendFirstAudioFrame = true;
			sendFirstVideoFrame = true;
			// Resuming from one before the target key frame makes the next stream's loop start
			// exactly on that key frame. The sendFirst flags force fresh config packets, and
			// sendPlaySwitch makes the first packet announce the switch.
			lastSeq = playerSwitch.switchVideoKeyFrameSeq;
			((MediaStream)stream.getParent()).setJustName(playerSwitch.getName());
			nextStream = stream.getParent().getStreams().getStream(stream.getParent().getName());
			stream.getParent().getPlayer().switchPlay();
			liveSwitch.set(null);
		}
		
		if (nextStream != null)
			totalLen += playAllInternal(nextStream, outputStream, aobj, vobj, dobj, sentLen);
		
		if (startPacketsSent != packetsSent)
			sendBurstEnd(outputStream, stream.getParent());
		
		return totalLen;
	}
	
	/**
	 * Sends one batch. It reads the client settings, finds the start position from lastSeq,
	 * optionally waits for the buffer or prefetches for instant-on, and estimates client lag from
	 * the previous tracker to pick a frame filter. It then advances any pending switch and writes
	 * the qualifying packets. Finally it updates the packet-size average and stores a LiveTracker
	 * for the next call's lag estimate. It returns the bytes written.
	 */
	protected int playAllInternal(IMediaStream mediaStream, OutputStream outputStream, AMFObj aobj, AMFObj vobj,	AMFObj dobj, long[] sentLen) {
		int totalLen = 0;

		if (!stream.getParent().isOpen())
			return 0;
		
		if (playlistEnd)
			return 0;
		
		int frameFilter = 7;
		
		boolean receiveAudio;
		boolean receiveVideo;
		int receiveVideoFPS;

		// The three receive settings are read together under the stream's monitor, so one batch
		// uses a consistent set.
		synchronized (stream.getParent()) {
			receiveAudio = stream.getParent().isReceiveAudio();
			receiveVideo = stream.getParent().isReceiveVideo();
			receiveVideoFPS = stream.getParent().getReceiveVideoFPS();
		}

		long currentTime = System.currentTimeMillis();
		// Logs the wall-clock gap between successive calls, 0 for the first.
		if (timecodeDebug != null) {
			long packetDelta = 0;
			if (timecodeDebug.lastPacketTime >= 0)
				packetDelta = currentTime - timecodeDebug.lastPacketTime;
			timecodeDebug.lastPacketTime = currentTime;
			
			String logStr = JSON.substring("", 15 * 23)+stream.getParent().getContextStr()+JSON.substring("", -43 - -24)+packetDelta;
			if (isDebugLog)
				WMSLoggerFactory.getLogger(null).debug(logStr);
			else
				WMSLoggerFactory.getLogger(null).info(logStr);
		}
		
		synchronized (lock) {
			LivePlayerSwitch playerSwitch = liveSwitch.get();

			List playPackets = getPlayPackets(mediaStream);
			AMFPacket lastKeyFrame = mediaStream.getLastKeyFrame();
			
			// Runs once after each reset. It caches the client capabilities, and a client
			// reporting live repeater capabilities switches to original timecodes.
			if (checkStreamProperties) {
				isEnhancedSeekCapable = isEnhancedSeekCapable(stream.getParent());
				if (burstCheckEnabled)
					isBurstCapable = isBurstCapable(stream.getParent());
				
				IClient client = stream.getParent().getClient();
				if (client != null) {
	    			if (client.getLiveRepeaterCapabilities() > 0) 
	    				sendOriginalTimecodes = true;
				}

				checkStreamProperties = false;
			}

			Client wClient = (Client) stream.getParent().getClient();
			int chunkSize = wClient.getSendChunkSize();
			
			boolean skipAudio = false;
			long deltaTC = 0;
			AMFPacket deliveryKeyFrame = null;

			LiveTracker liveTracker = null;
			ClientWriteListener clientLoadTracker = wClient.getWriteListener();
			// The key combines a fixed prefix with the stream's source id, so trackers stored on
			// the same client write listener by different streams stay apart.
			String trackerKey = JSON.substring("", 17 * 63) + stream.getParent().getSrc();

			int playPacketCnt = playPackets.size();
			// Any break sendPackets below leaves this whole if/else without sending anything. The
			// packet-size average, debug log and tracker steps after it still run.
			sendPackets:
			if (playPacketCnt==0) {
				// Remembers that the queue was empty once; afterwards, when buffer filling is off,
				// playback simply continues from lastSeq instead of doing the instant-on prefetch.
				bufferEmptyOnce = true;
			}
			else {
				AMFPacket firstPacket = (AMFPacket)playPackets.get(0);
				// wait until the buffer holds enough media before starting to play
				if (waitForBufferFill && sendFirstKeyFrame) {
					boolean firstkeyFrameCheck = true;
					
					// The wait is the client's buffer time capped by maximumLiveLatency. For
					// example, a 3000 ms buffer with the 8000 ms cap waits until the queue spans
					// 3000 ms; a queue from 100000 to 101500 sends nothing yet.
					long maxBufferTime = Math.min(stream.getParent().getBufferTime(), maximumLiveLatency);
					
					// The first waiting call only records the start time. Once the wait has lasted
					// longer than maxBufferTime, the span check is skipped, unless
					// waitForBufferKeyFrame insists on waiting.
					if (waitForBufferFillStarTime == -1)
						waitForBufferFillStarTime = currentTime;
					else if (currentTime-waitForBufferFillStarTime > maxBufferTime && !waitForBufferKeyFrame) {
						firstkeyFrameCheck = false;
					}
					
					if (firstkeyFrameCheck && maxBufferTime > 0) {
						long lastTC = ((AMFPacket)playPackets.get(playPacketCnt - 1)).getAbsTimecode();
						long firstTC = firstPacket.getAbsTimecode();
						if (lastTC - firstTC < maxBufferTime)
							break sendPackets;
						
						// With no key frame yet, a queue holding more than two video packets also
						// holds play back, so start-up waits for a key frame.
						if (waitForBufferKeyFrame && lastKeyFrame == null) {
							int videoFrameCnt = 0;
							for(int i=0; i<playPacketCnt; i++) {
								AMFPacket tmpPacket = (AMFPacket)playPackets.get(i);
								if (tmpPacket.getType() != 9)
									continue;
								videoFrameCnt++;
								if (videoFrameCnt > 2)
									break;
							}
							
							if (videoFrameCnt > 2)
								break sendPackets;
						}
					}
				}

				long firstPacketSeq = firstPacket.getSeq();
				
				// prefetch packet
				int packetPos = 0;
				// The position is relative to the queue's first sequence number. For example,
				// first seq 500 and lastSeq 520 give position 21. A lastSeq older than the queue
				// gives a negative value, which is clamped to 0.
				if (lastSeq == -1) {
					packetPos = 0;
				}
				else {
					packetPos = (int)(lastSeq-firstPacketSeq+1);
				}

				if (packetPos < 0)
					packetPos = 0;

				// If everything queued has already been examined, the block is skipped and lastSeq
				// is left unchanged.
				if (packetPos<playPacketCnt) {
					if (bufferEmptyOnce && !waitForBufferFill) {
						// continue live from last seek position 
					}
					else if (instantOn && sendFirstKeyFrame) {
						long lastTC = -1;
						int prefetchPosKey = playPacketCnt-1;
						packetPos = -1;
						
						trackerBufferTime = 0;
						
						long instantBufferTime = stream.getParent().getBufferTime();
						
						prefetch:
						for(int i=prefetchPosKey; i >= 0; i--) {
							AMFPacket tmpPacket = (AMFPacket)playPackets.get(i);
							int type = tmpPacket.getType();
							
							switch(type) {
								case 8:
								case 9:
									long tmpTC = tmpPacket.getAbsTimecode();
									if (lastTC == -1) {
										// The newest audio or video timecode becomes the
										// reference. For example, with 60000 as newest and a 2000
										// ms buffer, the first packet at 57900 gives a span of
										// 2100, which exceeds 2000 and sets packetPos to that
										// packet.
										lastTC = tmpTC;
									}
									else {
										if (packetPos == -1)
											trackerBufferTime = lastTC - tmpTC;
										
										if (packetPos == -1 && (lastTC - tmpTC > instantBufferTime)) {
											packetPos = i;
										}
									}
									
									if (type == 9) {
										boolean isKeyFrame = FLVUtils.isVideoKeyFrame(tmpPacket);

										// With enhanced seek, the walk continues past packetPos to
										// the next older key frame, and further while
										// instantOnBufferTime is positive and not yet covered.
										// That key frame becomes the delivery key frame sent
										// first.
										if (isEnhancedSeekCapable) {
											if (packetPos != -1 && isKeyFrame) {
												deliveryKeyFrame = tmpPacket;
												
												// instantOnBufferTime is disabled if not positive
												if (instantOnBufferTime <= 0 || lastTC - tmpTC >= instantOnBufferTime)
													break prefetch;
											}
										}
										else if (isKeyFrame) {
											// Without enhanced seek, each key frame passed
											// overwrites the choice, so the one nearest packetPos,
											// at or after it, is kept when the walk stops.
											deliveryKeyFrame = tmpPacket;
										}

									}
									
									// without enhanced seek stop at the buffer time position
									if (!isEnhancedSeekCapable && packetPos != -1)
										break prefetch;
									break;
							}
						}
						
						// If the queue never spans the buffer time, playback starts at the oldest
						// packet.
						if (packetPos < 0)
							packetPos = 0;
					}

					if (packetPos == 0 && lastSeq != -1) {
						if (((AMFPacket)playPackets.get(packetPos)).getSeq() != lastSeq+1) {
							// packets were missed, resume on a key frame
							waitForKeyFrame = true;
						}
					}

					// The last tracker on the client's write listener reports how many bytes of an
					// earlier batch were sent; only trackers created since the current start key
					// frame are used.
					ClientResponseTracker lastTracker = clientLoadTracker.getLastTracker();
					LiveTracker cliTracker = lastTracker == null?null:(LiveTracker)lastTracker.getInfo(trackerKey);
					if (cliTracker != null) {
						if (lastSentLiveTracker != null && cliTracker.trackerSeq >= trackerStartSeq) {
							long cliSent = lastTracker.getSent();
							long cliTotal = lastTracker.getSize();

							// The client's position is interpolated linearly within that batch.
							// For example, firstTC 10000, lastTC 10400 and 10000 of 40000 bytes
							// sent give clientTC 10100. With lastSentLiveTracker.lastTC 12000 and
							// no buffer time, deltaTC is 1900.
							long slope = (cliTracker.lastTC - cliTracker.firstTC);
							long clientTC = cliTracker.firstTC + (slope*cliSent/cliTotal);
							
							deltaTC = lastSentLiveTracker.lastTC - clientTC - trackerBufferTime;

							// Using the defaults, 1900 ms of lag exceeds 1500, so only key frames
							// pass; audio is still sent, because 1900 does not exceed 3000.
							if (!disableLowBandwidthThrottling) {
								if (deltaTC > behindDropAudio)
									skipAudio = true;
		
								if (deltaTC > behindDropKFrames)
									frameFilter = 0;
								else if (deltaTC > behindDropPFrames)
									frameFilter = 1;
								else if (deltaTC > behindDropDFrames)
									frameFilter = 3;
							}
							
							// A debug line is logged only when the frame filter changes from the
							// previous call.
							if (lastTCFilter != frameFilter)
								WMSLoggerFactory.getLogger(LivePlayer.class).debug(JSON.substring("", 385 / 76) + trackerKey + Base64.regionMatches(805 / 121, "") + lastTCFilter + "" + frameFilter + Base64.regionMatches(-57 - -42, "") + deltaTC + Base64.regionMatches(63 * 25, "") + lastSentLiveTracker.lastTC + JSON.substring("", -66 - -2) + cliTracker.lastTC + JSON.substring("", 535 / 101) + trackerBufferTime + Base64.regionMatches(35 * 31, "") + lastTC);
							lastTCFilter = frameFilter;
							
						}
					}

					lastTCOffset = deltaTC;

					// A requested video rate of -2 drops disposable frames and -3 keeps only key
					// frames, but these never loosen a stricter filter already chosen from lag.
					if (receiveVideoFPS < -1) {
						if (receiveVideoFPS == -2) {
							if (frameFilter == 7) {
								frameFilter = 3;
							}
						}
						else if (receiveVideoFPS == -3) {
							if (frameFilter == 7 || frameFilter == 3) {
								frameFilter = 1;
								waitForKeyFrame = true;
							}
						}
					}
					
					// Switch offsets within 300 ms of zero are treated as already aligned.
					int switchMinClearTime = 300;
					
					if (playerSwitch != null) {
						IMediaStream switchStream = stream.getParent().getStreams().getStream(playerSwitch.getName());
						List nextPlayPackets = null;
						if (switchStream != null)
							nextPlayPackets = switchStream.getPlayPackets();
						
						// switchMode -1 means the offset has not been decided yet. Transition 12
						// forces mode 1 but leaves nextTCOffset at 0.
						if (playerSwitch.switchMode == -1) {
							if (playerSwitch.getPlayerTransition() == 12) 
								playerSwitch.switchMode = 1;
							
							long nextTCOffset = 0;
							
							if (playerSwitch.switchMode == -1) {
								int switchMode = 1;
								
								if (nextPlayPackets != null && nextPlayPackets.size() > 0) {
									long[] tcPlay = getLastPacketTimecodes(playPackets);
									long[] tcNext = getLastPacketTimecodes(nextPlayPackets);
									
									long tcAudioPlay=-1, tcAudioNext=-1, tcVideoPlay=-1, tcVideoNext=-1;
									boolean tcAudFound = false;
									boolean tcVidFound = false;
									
									// Offsets come from the newest audio and video timecodes of
									// both queues. For example, audio 50000 against 50200 and
									// video 49980 against 50250 give spans 200 and 270, so the
									// audio offset of 200 is chosen; that is within 300, so mode 0
									// clears it to zero.
									if (tcPlay[0] >= 0 && tcNext[0] >= 0) {
										tcAudioPlay = tcPlay[0];
										tcAudioNext = tcNext[0];
										tcAudFound = true;
										nextTCOffset = tcAudioNext - tcAudioPlay;
									}

									if (tcPlay[1] >= 0 && tcNext[1] >= 0) {
										tcVideoPlay = tcPlay[1];
										tcVideoNext = tcNext[1];
										tcVidFound = true;
										nextTCOffset = tcVideoNext - tcVideoPlay;
									}
									
									if (tcAudFound && tcVidFound) {
										long aspan = Math.abs(tcAudioNext - tcAudioPlay);
										long vspan  = Math.abs(tcVideoNext - tcVideoPlay);
										if (vspan < aspan)
											nextTCOffset = tcVideoNext - tcVideoPlay;
										else
											nextTCOffset = tcAudioNext - tcAudioPlay;
									}
									else if (tcVidFound) {
										nextTCOffset = tcVideoNext - tcVideoPlay;
									}
									else {
										nextTCOffset = tcAudioNext - tcAudioPlay;
									}

									// if within switchMinClearTime ms then just let it play out
									if (Math.abs(nextTCOffset) <= switchMinClearTime)
										switchMode = 0;
								}
								
								playerSwitch.switchMode = switchMode;
							}
							
							switch(playerSwitch.switchMode) {
								case 0:
									playerSwitch.switchTimecodeOffset = 0;
									break;
								case 1:
									playerSwitch.switchTimecodeOffset = nextTCOffset;
									break;
								default:
									break;
							}
						}
						
						// Picks where to start scanning the new stream. maxClearTS is the larger
						// of the audio and video spans still unsent from the current queue.
						if (playerSwitch.lastSeq == -1 && nextPlayPackets != null) {
							int nextPlayPacketLen = nextPlayPackets.size();
							
							if (nextPlayPacketLen > 0) {
								// compute the audio and video time span of the remaining packet queue
								
								long lastAudioTCFrom = -1;
								long lastAudioTCTo = -1;
								long lastVideoTCFrom = -1;
								long lastVideoTCTo = -1;
								
								for(int i=packetPos; i < playPacketCnt; i++) {
									AMFPacket packet = (AMFPacket)playPackets.get(i);
									
									int type = packet.getType();
									long tc = packet.getAbsTimecode();

									switch(type) {
										case 8:
											if (lastAudioTCFrom == -1) 
												lastAudioTCFrom = tc;
											lastAudioTCTo = tc;
											break;
										case 9:
											if (lastVideoTCFrom == -1) 
												lastVideoTCFrom = tc;
											lastVideoTCTo = tc;
											break;
									}
									
								}
								
								long maxClearTS = Math.max(lastVideoTCTo - lastVideoTCFrom, lastAudioTCTo - lastAudioTCFrom);
								
								// find the first timecode which is maxClearTS before the end timestamp
								
								lastAudioTCFrom = -1;
								lastAudioTCTo = -1;
								lastVideoTCFrom = -1;
								lastVideoTCTo = -1;
								int switchPos = -1;

								// Walks the new queue backwards until a packet lies maxClearTS or
								// more behind the newest of its type. Setting i to -1 ends the for
								// loop, because the inner break leaves only the switch.
								for(int i=nextPlayPacketLen-1; i >= 0; i--) {
									AMFPacket packet = (AMFPacket)nextPlayPackets.get(i);
									
									int type = packet.getType();
									long tc = packet.getAbsTimecode();
				
									switch(type) {
										case 8:
											if (lastAudioTCFrom == -1) 
												lastAudioTCFrom = tc;
											else if (lastAudioTCFrom - tc >= maxClearTS) {
												switchPos = i;
												i = -1;
												break;
											}
											
											lastAudioTCTo = tc;
											break;
										case 9:
											if (lastVideoTCFrom == -1) 
												lastVideoTCFrom = tc;
											else if (lastVideoTCFrom - tc >= maxClearTS) {
												switchPos = i;
												i = -1;
												break;
											}
											
											lastVideoTCTo = tc;
											break;
									}
									
								}
								
								// If the new queue is shorter than maxClearTS, scanning starts
								// from its oldest packet.
								if (switchPos < 0)
									switchPos = 0;
								
								playerSwitch.lastSeq = ((AMFPacket)nextPlayPackets.get(switchPos)).getSeq();
							}			
						}

						// Scans forward from after playerSwitch.lastSeq for key frames, advancing
						// lastSeq to the last packet seen so a later call resumes there. Each key
						// frame found overwrites the previous one, so the newest key frame in
						// range sets the switch point.
						if (playerSwitch.lastSeq >= 0 && playerSwitch.switchVideoKeyFrameSeq < 0 && nextPlayPackets != null) {
							int nextPlayPacketLen = nextPlayPackets.size();
							
							if (nextPlayPacketLen > 0) {
								long nextFirstPacketSeq = ((AMFPacket)nextPlayPackets.get(0)).getSeq();
								
								// prefetch packet
								int startPos = 0;
								if (playerSwitch.lastSeq == -1) {
									startPos = 0;
								}
								else {
									startPos = (int)(playerSwitch.lastSeq-nextFirstPacketSeq+1);
								}

								if (startPos < 0)
									startPos = 0;
								
								if (startPos < nextPlayPacketLen) {
									
									for(int i=startPos; i < nextPlayPacketLen; i++) {
										AMFPacket packet = (AMFPacket)nextPlayPackets.get(i);
										
										long tmpSeq = packet.getSeq();
										int type = packet.getType();
										playerSwitch.lastSeq =  tmpSeq;

										if (type == 9 && FLVUtils.isVideoKeyFrame(packet)) {
											long tc = packet.getAbsTimecode();
											
											// The stored sequence is one before the key frame,
											// matching how lastSeq is used to resume. The target
											// is its timecode shifted by the chosen offset into
											// the old stream's timeline.
											playerSwitch.switchVideoKeyFrameSeq = tmpSeq - 1;
											playerSwitch.switchTimecodeTarget = tc + playerSwitch.switchTimecodeOffset;
										}
									}
								}
							}			
						}
					}
					
					
					// Turning video back on after start-up waits for a key frame; turning it off
					// only records the change.
					if (!sendFirstKeyFrame) {
						if (lastReceiveVideo != receiveVideo) {
							if (receiveVideo)
								waitForKeyFrame = true;
							lastReceiveVideo = receiveVideo;
						}
					}

					checkWorkBuffer(chunkSize);

					long lastPacketSeq = -1;
					
					// Main send loop. Each packet gets an output timecode and a channel object, or
					// is skipped and left with no channel object, which sends nothing. Skipped
					// packets still advance lastSeq.
					for(int i=packetPos; i < playPacketCnt; i++) {
						AMFPacket packet = (AMFPacket)playPackets.get(i);
						AMFObj targetObj = null;
						long tc = packet.getAbsTimecode();
						
						long outTCTime = 0;
						
						int type = packet.getType();
						int packetSize = 0;

						// Once a video packet of the old stream reaches the switch target, the
						// loop stops before sending it; playAll then moves to the new stream.
						if (playerSwitch != null) {
							if (type == 9 && 
									playerSwitch.switchVideoKeyFrameSeq >= 0 &&
									(tc >= playerSwitch.switchTimecodeTarget && !playerSwitch.switchTimecodeFound)
							) {
								playerSwitch.switchTimecodeFound = true;
							}
							
							if (playerSwitch.switchTimecodeFound)
								break;
						}
						
						
						switch(type) {
							case 8:
								if (!receiveAudio || skipAudio)
									break;
								
								// The first qualifying packet of any type fixes firstPacketTC, so
								// output starts at 0. For example, a source at 90500 maps the next
								// packet at 90540 to 40.
								if (firstPacketTC == -1) {
									outTCTime = 0;
									firstPacketTC = tc;
								}
								else {
									outTCTime = (long)(tc - firstPacketTC);
								}
								
								if (sendOriginalTimecodes)
									outTCTime = tc;

								// Audio that would get a negative output timecode, from before
								// firstPacketTC, is skipped.
								if (outTCTime < 0)
									break;

								targetObj = aobj;
								lastTC = outTCTime;
								lastAudioTC = outTCTime;

								packetSize = packet.getSize();
								
								sentLen[0] += packetSize;
								sentLen[1] += 1;
								
								break;

							case 9:
								// without video only H.264/H.265 packets pass, truncated to their header
								int firstbyte = packet.getFirstByte();
								int videoCodec = FLVUtils.getVideoCodec(firstbyte);
								// With video off, packets of other codecs are skipped entirely,
								// and H.264/H.265 ones continue through the filter and key-frame
								// wait.
								if (!receiveVideo) {
									if (videoCodec != 7 && videoCodec != 12) {
										break;
									}
								}
							
								// skip slow packet if necessary
								boolean frameFilterTest = (frameFilter == 7);
								
								if (!frameFilterTest)
									frameFilterTest = testVideoFrame(frameFilter, firstbyte);
								
								if (frameFilterTest) {	
									// Non-key frames are dropped while waiting; these are not
									// counted in sentLen at all.
									if (waitForKeyFrame) {
										if (!FLVUtils.isVideoKeyFrame(packet)) {
											break;
										}
										else {
											WMSLoggerFactory.getLogger(LivePlayer.class).debug(Base64.regionMatches(1055 / 157, ""));
											waitForKeyFrame = false;
										}
									}
									
									if (firstPacketTC == -1) {
										outTCTime = 0;
										firstPacketTC = tc;
									}
									else {
										outTCTime = (long)(tc - firstPacketTC);
									}

									if (sendOriginalTimecodes)
										outTCTime = tc;

									if (outTCTime < 0)
										break;
									
									targetObj = vobj;
									lastTC = outTCTime;
									lastVideoTC = outTCTime;
									
									// With video off, the passing H.264/H.265 packet is replaced
									// by a clone truncated to at most 5 bytes, so only its header
									// goes out.
									if (!receiveVideo) {
										if (videoCodec == 7 || videoCodec == 12) {
											int clipSize = Math.min(packet.getSize(), 5);
											packet = packet.clone();
											packet.truncatePacket(clipSize);
										}
									}
									
									packetSize = packet.getSize();
									
									sentLen[2] += packetSize;
									sentLen[3] += 1;
								}
								else {
									packetSize = packet.getSize();
									sentLen[6] += packetSize;
									sentLen[7] += 1;

								}
								
								break;

							// Data packets are types 15 and 18; a negative output timecode is
							// clamped to 0, so they are never skipped.
							case 15:
							case 18:
								if (firstPacketTC == -1) {
									outTCTime = 0;
									firstPacketTC = tc;
								}
								else {
									outTCTime = (long)(tc - firstPacketTC);
								}

								if (sendOriginalTimecodes)
									outTCTime = tc;

								if (outTCTime < 0)
									outTCTime = 0;
								
								targetObj = dobj;
								lastTC = outTCTime;
								lastDataTC = outTCTime;
								
								sentLen[4] += packet.getSize();
								sentLen[5] += 1;

								break;
								
							// Other packet types are only logged and not sent.
							default:
								WMSLoggerFactory.getLogger(MediaStreamLivePlay.class).info(Base64.regionMatches(58 - 26, "")+ packet.getType());
								break;
						}
						
						// Replaces the oldest of the eight ring entries. For example, the ninth
						// counted packet overwrites slot 0 and the running total swaps its size.
						if (packetSize > 0) {
							avgPacketSizeTotal -= avgPacketSizes[(int)(avgPacketSizeCount % avgPacketSizes.length)];
							avgPacketSizeTotal += packetSize;
							avgPacketSizes[(int)(avgPacketSizeCount % avgPacketSizes.length)] = packetSize; 
							avgPacketSizeCount++;
						}
						
						if (targetObj != null) {
							// Play start comes just before the first packet actually sent, and it
							// carries that packet's output timecode. Unless original timecodes are
							// sent, it also carries the source timecode used as zero.
							if (!sentPlayStart) {
								if (sendPlayStop) {
									totalLen += stream.getParent().sendPlayStop(outputStream, outTCTime, stream.getParent().getName());
									sendPlayStop = false;
								}
								
								totalLen += stream.getParent().sendLivePlayStart(outputStream, stream.getParent().getName(), outTCTime, sendOriginalTimecodes?0:firstPacketTC);
								
								sentPlayStart = true;
								sendPlayStop = true;
								
								stream.getParent().setSendPlayStopLogEvent(true);
								WMSLoggerFactory.putGlobalLogValue(JSON.substring("", 37 * 21), new Long(0));
								WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream.getParent(), Base64.regionMatches(55 * 37, ""), "", 200, stream.getParent().getName());
								stream.getParent().notifyActionPlay(stream.getParent().getName(), playStart, playLen, playTransition);

								dobj.setNew(true);
								aobj.setNew(true);
								vobj.setNew(true);
							}
							
							// After a switch, the first packet of the new stream is preceded by a
							// play-switch notice and its metadata packets.
							if (sendPlaySwitch) {
								sendPlaySwitch = false;
								totalLen += stream.getParent().sendLivePlaySwitch(outputStream, mediaStream.getName(), outTCTime);
								
								IMediaStreamMetaDataProvider metaDataProvider = mediaStream.getMetaDataProvider();
								List<AMFPacket> dataPackets = new ArrayList<AMFPacket>();
								metaDataProvider.onStreamStart(dataPackets, packet.getAbsTimecode());
								if (dataPackets.size() > 0) {
									for(AMFPacket dataPacket : dataPackets)
										totalLen += packetOutput(outputStream, stream.getParent(), dataPacket, outTCTime, dobj, workBuffer, chunkSize);
								}
							}
							
							// One tracker per call, spanning the source timecodes of every packet
							// given a channel object.
							if (liveTracker == null) {
								liveTracker = new LiveTracker();
								liveTracker.firstTC = tc;
							}
							liveTracker.lastTC = tc;

							boolean isFirstVideoFrame = false;
							// The start-up block runs before the first sent packet. It writes
							// metadata, then the start key frame: the instant-on choice, or
							// otherwise the stream's last key frame. None is sent when video is
							// off.
							if (sendFirstKeyFrame) {
								IMediaStreamMetaDataProvider metaDataProvider = mediaStream.getMetaDataProvider();
								if (metaDataProvider != null) {
									List<AMFPacket> dataPackets = new ArrayList<AMFPacket>();
									metaDataProvider.onStreamStart(dataPackets, packet.getAbsTimecode());
									if (dataPackets.size() > 0) {
										ResponseFunction response = new ResponseFunction(stream.getParent().getClient(),stream.getParent().getRespAMFDataObj());
										response.createSeekMessage(Base64.regionMatches(39 - -45, ""));
										response.setSrc(stream.getParent().getSrc());
										response.setType(18);
										response.setTimecode(outTCTime);
										AMFDataObj body = new AMFDataObj();
										body.put(Base64.regionMatches(37 * 33, ""), new AMFDataItem(Base64.regionMatches(416 / 127, "")));
										response.addBody(body);
										
										totalLen += response.write(outputStream, true, chunkSize);
										
										for(AMFPacket dataPacket : dataPackets) {
											totalLen += packetOutput(outputStream, stream.getParent(), dataPacket, outTCTime, dobj, workBuffer, chunkSize);
										}
									}
									
								}
								
								// true if the key frame was picked by the instant-on prefetch
								boolean isDeliveryKeyFrame = true;

								// deliveryKeyFrame is non-null only when instant-on prefetch ran
								// on this call.
								AMFPacket firstVPacket = deliveryKeyFrame;
								if (firstVPacket == null) {
									firstVPacket = getLastKeyFrame(mediaStream);
									isDeliveryKeyFrame = false;
								}
								
								if (!receiveVideo)
									firstVPacket = null;
									
								
								if (firstVPacket != null) {

									// When the config packet goes out here, isFirstVideoFrame is
									// set, so the enhanced seek frames wrap the start key frame.
									if (sendFirstVideoFrame) {
										AMFPacket configPacket = mediaStream.getVideoCodecConfigPacket(firstVPacket.getAbsTimecode());
										if (configPacket != null)
											totalLen += packetOutput(outputStream, stream.getParent(), configPacket, outTCTime, targetObj, workBuffer, chunkSize);
										sendFirstVideoFrame = false;
										isFirstVideoFrame = true;
									}

									if (isFirstVideoFrame && isEnhancedSeekCapable) {
										totalLen += packetOutput(outputStream, stream.getParent(), getEnhanceSeekPacket(stream.getParent(), firstVPacket.getFirstByte(), true), outTCTime, targetObj, workBuffer, chunkSize);
									}

									// send the starting key frame
									sentLen[2] += firstVPacket.getSize();
									sentLen[3] += 1;

									totalLen += packetOutput(outputStream, stream.getParent(), firstVPacket, outTCTime, vobj, workBuffer, chunkSize);

									vobj.setNew(true);

									int fpkVideoCodec = FLVUtils.getVideoCodec(firstVPacket);
									// Only when the key frame came from the prefetch, the video
									// frames after it up to the current packet are resent. For
									// example, first seq 1000 and key frame seq 1010 give
									// packetPosKey 11, so indices 11 to i-1 are resent.
									if (isEnhancedSeekCapable) {
										int packetPosKey = (int)(firstVPacket.getSeq()-firstPacketSeq+1);
										if (isDeliveryKeyFrame)
											waitForKeyFrame = false;
										
										// resend the video frames between the key frame and the current packet
										if (isDeliveryKeyFrame && packetPosKey >= 0 && packetPosKey < playPacketCnt) {
											for(int vi=packetPosKey; vi<i; vi++) {
												AMFPacket tP = (AMFPacket)playPackets.get(vi);

												if (tP.getType() != 9)
													continue;
											
												// For other codecs or short packets, disposable
												// frames are skipped. H.264/H.265 frames are cloned
												// and their 24-bit composition offset at bytes 2 to
												// 4 is shifted by their distance from the current
												// packet, since all are sent at its timecode. For
												// example, 59800 against 60000 turns an offset of 40
												// into -160.
												if ((fpkVideoCodec != 7 && fpkVideoCodec != 12) || tP.getSize() < 5) {
													if (FLVUtils.getFrameType(tP.getFirstByte()) == 3)
														continue;
												}
												else {
													tP = tP.clone(true);
													byte[] tmpByte = tP.getData();
													long adelta = tP.getAbsTimecode() - packet.getAbsTimecode();
													BufferUtils.intToByteArray((int)(FLVUtils.getVideoTimecodeOffset(tmpByte) + adelta), tmpByte, 2, 3);
												}
												
												sentLen[2] += tP.getSize();
												sentLen[3] += 1;
												totalLen += packetOutput(outputStream, stream.getParent(), tP, outTCTime, vobj, workBuffer, chunkSize);
											}
										}
									}

									if (isFirstVideoFrame && isEnhancedSeekCapable) {
										totalLen += packetOutput(outputStream, stream.getParent(), getEnhanceSeekPacket(stream.getParent(), firstVPacket.getFirstByte(), false), outTCTime, targetObj, workBuffer, chunkSize);
									}
									
									isFirstVideoFrame = false;
								}
								
								// Lag estimates now ignore any tracker created before this one.
								trackerStartSeq = liveTracker.trackerSeq;
								
								sendFirstKeyFrame = false;
								
								// save configuration we used when this stream started playing
								lastReceiveAudio = receiveAudio;
								lastReceiveVideo = receiveVideo;
								lastReceiveVideoFPS = receiveVideoFPS;
							}
							else if (lastReceiveAudio != receiveAudio) {
								if (receiveAudio) {
									totalLen += stream.getParent().sendLivePlaySeek(outputStream, stream.getParent().getName(), outTCTime);
								}
								
								AMFPacket aStartPacket = new AMFPacket(8, mediaStream.getSrc(), 0);
								if (aStartPacket != null) {
									sentLen[0] += 0;
									sentLen[1] += 1;
									totalLen += packetOutput(outputStream, stream.getParent(), aStartPacket, outTCTime, aobj, workBuffer, chunkSize);
								}
								lastReceiveAudio = receiveAudio;
							}


							// At start or after a switch, the first audio packet is preceded by an
							// empty audio packet and the audio config. The first video packet is
							// preceded by the video config, unless the start-up block already sent
							// it.
							if (sendFirstAudioFrame || sendFirstVideoFrame) {
								
								if (type == 8 && sendFirstAudioFrame) {
									AMFPacket aStartPacket = new AMFPacket(8, mediaStream.getSrc(), 0);
									if (aStartPacket != null) {
										sentLen[0] += 0;
										sentLen[1] += 1;
										totalLen += packetOutput(outputStream, stream.getParent(), aStartPacket, outTCTime, aobj, workBuffer, chunkSize);
										aobj.setNew(true);
									}
									
									AMFPacket configPacket = mediaStream.getAudioCodecConfigPacket(packet.getAbsTimecode());
									if (configPacket != null)
										totalLen += packetOutput(outputStream, stream.getParent(), configPacket, outTCTime, targetObj, workBuffer, chunkSize);

									sendFirstAudioFrame = false;
								}
								else if (type == 9 && sendFirstVideoFrame) {
									AMFPacket configPacket = mediaStream.getVideoCodecConfigPacket(packet.getAbsTimecode());
									if (configPacket != null)
										totalLen += packetOutput(outputStream, stream.getParent(), configPacket, outTCTime, targetObj, workBuffer, chunkSize);
									sendFirstVideoFrame = false;
									isFirstVideoFrame = true;
								}
							}
							
							if (timecodeDebug != null) {
								long ts = System.currentTimeMillis();
								
								if (type == 8) {
									if (timecodeDebug.audioCount < 30) {
										timecodeDebug.audioTime = ts;
										timecodeDebug.audioFirstTC = outTCTime;
										timecodeDebug.audioCount++;
										timecodeDebug.audioLastTC = outTCTime;
									}
									else {
										String fbstr = StringUtils.intToHexStr(packet.getFirstByte()&0xFF, 2);
										String ssize = StringUtils.intToStr(packet.getSize(), 5);
										// udelta is the wall time this packet should have been
										// sent, going by the baseline and timecode progress, minus
										// now. Positive means ahead of real time; a space is
										// prefixed to positive values.
										long udelta = (timecodeDebug.audioTime+(outTCTime - timecodeDebug.audioFirstTC)) - ts;
										String userDeltaStr = udelta+"";
										if (udelta > 0)
											userDeltaStr = " "+udelta;
										long lastDelta = (outTCTime - timecodeDebug.audioLastTC);

										String logStr = JSON.substring("", 9 * 59)+stream.getParent().getContextStr()+Base64.regionMatches(56 - 12, "")+fbstr+JSON.substring("", 19 * 17)+ssize+JSON.substring("", 27 + 13)+outTCTime+""+
												lastDelta+""+
												ts+""+
												userDeltaStr;
										
										if (isDebugLog)
											WMSLoggerFactory.getLogger(null).debug(logStr);
										else
											WMSLoggerFactory.getLogger(null).info(logStr);

										timecodeDebug.audioLastTC = outTCTime;
									}
								}
								else if (type == 9) {
									if (timecodeDebug.videoCount < 30) {
										timecodeDebug.videoTime = ts;
										timecodeDebug.videoFirstTC = outTCTime;
										timecodeDebug.videoLastTC = outTCTime;
										timecodeDebug.videoCount++;
									}
									else {
										String fbstr = StringUtils.intToHexStr(packet.getFirstByte()&0xFF, 2);
										String ssize = StringUtils.intToStr(packet.getSize(), 5);
										long udelta = (timecodeDebug.videoTime+(outTCTime - timecodeDebug.videoFirstTC)) - ts;
										String userDeltaStr = udelta+"";
										if (udelta > 0)
											userDeltaStr = " "+udelta;
										long lastDelta = (outTCTime - timecodeDebug.videoLastTC);
										
										String logStr = JSON.substring("", -9 - -40)+stream.getParent().getContextStr()+JSON.substring("", 45 * 13)+fbstr+Base64.regionMatches(1402 / 209, "")+ssize+Base64.regionMatches(7 * 25, "")+outTCTime+""+
												lastDelta+""+
												ts+""+
												userDeltaStr;
										
										if (isDebugLog)
											WMSLoggerFactory.getLogger(null).debug(logStr);
										else
											WMSLoggerFactory.getLogger(null).info(logStr);

										timecodeDebug.videoLastTC = outTCTime;
									}
									
								}
								
								
							}
							
							// The seek command frames surround a packet only when its own config
							// was just sent and the client supports enhanced seek.
							if (isFirstVideoFrame && isEnhancedSeekCapable)
								totalLen += packetOutput(outputStream, stream.getParent(), getEnhanceSeekPacket(stream.getParent(), packet.getFirstByte(), true), outTCTime, targetObj, workBuffer, chunkSize);

							// send out packet
							totalLen += packetOutput(outputStream, stream.getParent(), packet, outTCTime, targetObj, workBuffer, chunkSize);
							
							if (isFirstVideoFrame && isEnhancedSeekCapable)
								totalLen += packetOutput(outputStream, stream.getParent(), getEnhanceSeekPacket(stream.getParent(), packet.getFirstByte(), false), outTCTime, targetObj, workBuffer, chunkSize);
							
						}
						
						// Recorded for every examined packet, sent or skipped, so the next call
						// starts after it.
						lastPacketSeq = packet.getSeq();

						// With a positive play length, the first examined packet whose output
						// timecode reaches it ends play with status 2 and a stop. For example,
						// playLen 30000.4 stops at 30000.
						if (playLen > 0 && outTCTime >= Math.round(playLen)) {
							if (stream.getParent().isSendPlayStopLogEvent()) {
								stream.getParent().setSendPlayStopLogEvent(false);
								WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream.getParent(), Base64.regionMatches(33 * 19, ""), "", 200, stream.getParent().getName());
								stream.getParent().notifyActionStop();
							}

							totalLen += stream.getParent().sendPlayStatus(outputStream, outTCTime, 2, 0, 0);
							totalLen += stream.getParent().sendPlayStop(outputStream, outTCTime, stream.getParent().getName());
							playlistEnd = true;
							break;
						}
		
					}
					

					if (frameFilter == 0 || frameFilter == 1) {
						// always reset when not delivering I or P frames
						waitForKeyFrame = true;
					}
					
					// lastSeq stays unchanged only if the loop broke on the first packet.
					if (lastPacketSeq != -1)
						lastSeq = lastPacketSeq;
				}

			}
			
			long avgPacketSize = 0;
			
			// The average is used only after more than 16 packets have been counted. For example,
			// eight recent sizes totalling 4800 give 600, and with the default threshold of 500
			// reference writes stay on.
			if (avgPacketSizeCount > avgPacketSizes.length << 1) {
				avgPacketSize = avgPacketSizeTotal / avgPacketSizes.length;
				if (referenceWritePacketSizeThreshold > 0)
					referenceWrite = (avgPacketSize >= referenceWritePacketSizeThreshold);
			}
			
			if (isDebugLog) {
				long ts = System.currentTimeMillis();
				long sendDelta = lastSendTime == -1 ? 0:( ts - lastSendTime);
				lastSendTime = ts;
				
				WMSLoggerFactory.getLogger(LivePlayer.class).debug(JSON.substring("", 48 + 52)+stream.getParent().getClientId()+Base64.regionMatches(3 - -46, "")+totalLen+""+avgPacketSize+JSON.substring("", 122 + 114)+frameFilter+JSON.substring("", 35 * 7)+sendDelta+Base64.regionMatches(112 + 46, "")+deltaTC+Base64.regionMatches(1068 / 184, "")+referenceWrite);
			}
			// The tracker is stored only if a packet was sent; it becomes the reference for the
			// next call's lag estimate.
			if (liveTracker != null) {
				liveTracker.totalLen = totalLen;
				lastSentLiveTracker = liveTracker;
				clientLoadTracker.getPendingTracker().putInfo(trackerKey, liveTracker);
			}
		}
		
		return totalLen;
	}


	/**
	 * A play length of zero selects key-frame-only play; any other value plays the live queue.
	 */
	public int play(IMediaStream mediaStream, OutputStream outputStream, AMFObj aobj,	AMFObj vobj,	AMFObj dobj,	long[] sentLen) {
		if (playLen == 0)
			return playKeyFrame(mediaStream, outputStream, aobj, vobj, dobj, sentLen);
		return playAll(mediaStream, outputStream, aobj, vobj, dobj, sentLen);
	}

	/**
	 * Looks up the stream by the current name on each call, so a rename by a switch takes effect
	 * on the next call.
	 */
	public int play(OutputStream outputStream, AMFObj aobj, AMFObj vobj, AMFObj dobj, long[] sentLen) {
		int totalLen = 0;
		if (!stream.getParent().isOpen())
			return 0;
		IMediaStream mediaStream = stream.getParent().getStreams().getStream(stream.getParent().getName());
		if (mediaStream != null)
			totalLen += play(mediaStream, outputStream, aobj, vobj, dobj, sentLen);
		return totalLen;
	}

	public boolean play(IMediaStream mediaStream) {
		if (!stream.getParent().isOpen()) 
			return false;
		return true;
	}

	/**
	 * The stream-not-found notice is sent at most once until the next reset, which sets
	 * sendStreamNotFound again.
	 */
	public boolean play() {
		IMediaStream mediaStream = stream.getParent().getStreams().getStream(stream.getParent().getName());
		if (mediaStream == null && sendStreamNotFound) {
			stream.getParent().sendStreamNotFound(stream.getParent().getName());
		}
		sendStreamNotFound = false;
		return mediaStream != null;
	}
	
	public void startPlay() {
	}

	/**
	 * Clearing lastSeq makes the next call start from the queue's beginning, or from the
	 * instant-on point.
	 */
	public void close() {
	    synchronized(lock) {
	        lastSeq = -1;
	    }
	}
	
	/**
	 * Returns the player to its pre-start state under the lock; a pending switch is dropped. When
	 * lookupLastSeq is true, lastSeq is set to the newest queued packet, so play resumes only with
	 * packets arriving afterwards.
	 */
	protected void resetInternal(boolean reSeek, boolean lookupLastSeq) {
	    synchronized(lock) {
	    	lastSeq = -1;
	    	lastAudioTC = -1;
	    	lastVideoTC = -1;
	    	lastDataTC = -1;
	    	lastTC = -1;
	    	firstPacketTC = -1;
	    	sendFirstKeyFrame = true;
	    	checkStreamProperties = true;
	    	sendFirstVideoFrame = true;
	    	sendFirstAudioFrame = true;
	    	sentPlayStart = false;
	    	lastSendTime = -1;
	    	waitForKeyFrame = true;
	    	lastTCOffset = 0;
	    	lastSentLiveTracker = null;
	    	trackerStartSeq = -1;
	    	trackerBufferTime = 0;
	    	lastReceiveAudio = true;
	    	lastReceiveVideo = true;
	    	lastReceiveVideoFPS = -1;
	    	playlistEnd = false;
	    	bufferEmptyOnce = false;
	    	sendStreamNotFound = true;
	    	waitForBufferFillStarTime = -1;
	    	liveSwitch.set(null);
	    	sendPlaySwitch = false;
	    	
	    	// continue after the last packet currently in the queue
	    	if (lookupLastSeq) {
		    	IMediaStream mediaStream = stream.getParent().getStreams().getStream(stream.getParent().getName());
		    	if (mediaStream != null) {
		    		AMFPacket packet = getLastPacket(mediaStream);
		    	        if (packet != null) {
		    	        	lastSeq = packet.getSeq();
		    	        }
		    	}
			}
	    }
	}

	/**
	 * Fires the pending stop log event with the last output timecode, then resets without looking
	 * up the queue's last packet.
	 */
	public void resetNoLookup() {
		if (stream.getParent().isSendPlayStopLogEvent()) {
			stream.getParent().setSendPlayStopLogEvent(false);
			WMSLoggerFactory.putGlobalLogValue(JSON.substring("", 75 + 63), new Long(lastTC));
			WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream.getParent(), Base64.regionMatches(76 + 53, ""), "", 200, stream.getParent().getName());
			stream.getParent().notifyActionStop();
		}

		resetInternal(true, false);
	}
	
	/**
	 * Same stop logging as resetNoLookup, but resets with the last-sequence lookup.
	 */
	public void reset(boolean reSeek) {
		if (stream.getParent().isSendPlayStopLogEvent()) {
			stream.getParent().setSendPlayStopLogEvent(false);
			WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches(-17 - 23, ""), new Long(lastTC));
			WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream.getParent(), JSON.substring("", 108 + 52), "", 200, stream.getParent().getName());
			stream.getParent().notifyActionStop();
		}
		
		resetInternal(reSeek, true);
	}
	
	public void shutdown() {
	}

	public void updateLoggingValues() {
		// lastTC is -1 before anything is sent; it is reported as 0 and written only when the
		// global value checked is not yet set.
		long fixedTC = lastTC < 0 ? 0 : lastTC; 
		if (!WMSLoggerFactory.isGlobalLogValueSet(JSON.substring("", -18 - 36)))
			WMSLoggerFactory.putGlobalLogValue(JSON.substring("", 57 - -12), new Long(fixedTC));
	}

	public double length() {
		return 0;
	}

	public long size() {
		return 0;
	}

	public void pause(int paused, long position) {

	}

	public void pauseRaw(int paused, long position) {

	}

	public void seek(int position) {

	}

	public void setBufferTime(int msTime) {
	}

	/**
	 * Only the play range and transition are kept; playLen picks the play mode in play and sets
	 * the stop point.
	 */
	public void setName(String name, String arg1, String arg2, String arg3, double playStart, double playLen, int transitionMode) {
		this.playStart = playStart;
		this.playLen = playLen;
		this.playTransition = transitionMode;
	}

	public void stopName(String name, String arg1, String arg2, String arg3, double playStart, double playLen, int transitionMode) {
	}

	/**
	 * If the stream type's definition enables the mapping property, the target name is mapped
	 * through the media-caster name mapping. The request is then stored for playAllInternal to
	 * schedule on later calls.
	 */
	public void switchName(String name, String arg1, String arg2, String arg3, double playStart, double playLen, int transitionMode) {
		IMediaStream mediaStream = stream.getParent();
		IApplicationInstance appInstance = mediaStream.getStreams().getAppInstance();
		String streamType = stream.getParent().getStreamType();
		boolean mapMediaCasterName = false;
		
		StreamItem streamDef = appInstance.getVHost().getStreamTypes().getStreamDef(streamType);
		if (streamDef != null)
			mapMediaCasterName = streamDef.getProperties().getPropertyBoolean(Base64.regionMatches(16 - -8, ""), mapMediaCasterName);
		
		if (mapMediaCasterName)
			name = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, mediaStream.getClient(), name);
		
		liveSwitch.set(new LivePlayerSwitch(name, arg1, transitionMode));
	}

	public long getLastSentAudioTC() {
		return lastAudioTC;
	}

	public long getLastSentDataTC() {
		return lastDataTC;
	}

	public long getLastSentVideoTC() {
		return lastVideoTC;
	}

	public long getLastTimecodeOffset() {
		return lastTCOffset;
	}

	public int getLastVideoFilter() {
		return lastTCFilter;
	}

	public void interruptPlay() {
	}

	public void switchPlay() {
	}
}
