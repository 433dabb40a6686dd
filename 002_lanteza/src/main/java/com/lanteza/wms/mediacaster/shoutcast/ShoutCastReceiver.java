/*
 * Pulls an audio stream with interleaved text metadata over an IoSession, decodes it, and
 * republishes its MP3 or AAC frames and metadata as a live IMediaStream. init applies settings,
 * creates and publishes a clientless output stream, then resolveSource parses the source URL and
 * schedules a Reconnector on the vhost thread pool, which opens the session through
 * connectSession. Bytes arriving in onData go to a ShoutCastDecoder, whose FrameReceiver callbacks
 * turn sample counts into timecodes and write audio and data packets, all under the shared lock.
 * Header and metadata packets are kept so MetaDataProvider can hand them to players that join
 * later. doWatchdog tracks packet sequence numbers and forces a reconnect when nothing new arrives
 * within streamTimeout; sessionClosed and resetConnection also reconnect, and reconnectPending
 * keeps at most one Reconnector pending.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.mediacaster.IMediaCasterDataReceiver;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterConnection;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamReceiver;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.VHost;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

public class ShoutCastReceiver extends MediaCaster implements IMediaCasterDataReceiver, IShoutCastMetaDataListener
{	
	private static final Class logClass = ShoutCastReceiver.class;

	public static final int DEFAULT_SHOUTCASTMP3GROUPCOUNT = 1;
	public static final int DEFAULT_SHOUTCASTAACGROUPCOUNT = 1;
	public static final String DEFAULT_CHARACTERENCODING = "";
	public static final boolean DEFAULT_SETTIMECODESBASEDONSYSTEMCLOCK = false;
	/**
	 * Masks the wall-clock milliseconds down to their low 40 bits when timecodesFromSystemClock is
	 * on, so the first timecode is a large but bounded value.
	 */
	public static final long SYSTEMCLOCK_TIMECODEMASK = 0xffffffffffL;

	/**
	 * Gives a player that starts playing the stored header packet plus the newest metadata packet
	 * at or before the player's start time. It also prunes old metadata, so the list does not grow
	 * for the life of the stream.
	 */
	class MetaDataProvider implements IMediaStreamMetaDataProvider
	{
		@Override
		public void onStreamStart(List packets, long absTime)
		{
			AMFPacket headerPacket = ShoutCastReceiver.this.headerPacket.get();
			if (headerPacket != null)
				packets.add(headerPacket);

			AMFPacket lastMetaDataPacket = null;
			long lastMetaDataPacketTime = -1;
			synchronized(lock)
			{
				// The scan assumes metaPackets is in ascending timecode order, which holds as long
				// as packets are appended in timecode order. It stops at the first later packet;
				// for example, with packets at 0, 5000 and 9000 and absTime 7000, it picks 5000
				// and breaks at 9000.
				for(AMFPacket packet : metaPackets)
				{
					if (absTime >= packet.getAbsTimecode())
					{
						lastMetaDataPacket = packet;
						lastMetaDataPacketTime = packet.getAbsTimecode();
					}
					else
					    break;
				}
				
				if (lastMetaDataPacket != null)
				{
					packets.add(lastMetaDataPacket);
					Iterator i = metaPackets.iterator();
					// keep 10 minutes worth of MetaData packets
					long ttl = 600000;
					// Walks from the oldest packet and drops those more than ttl older than
					// absTime, stopping at the packet just chosen or the first one still inside
					// ttl. For example, with absTime 700000 and packets at 50000 and 120000, the
					// first is 650000 old and is removed, and the second is 580000 old and stops
					// the loop.
					while(i.hasNext())
					{
						AMFPacket packet = (AMFPacket)i.next();
						
						long diff = absTime - packet.getAbsTimecode();
						if (packet.getAbsTimecode() == lastMetaDataPacketTime || diff <= ttl)
							break;
						i.remove();
					}
				}
			}
		}
	}

	/**
	 * Remembers the MP3/AAC format of the last frame put in the packet buffer, so a format change
	 * can flush the earlier group first. -1 means not yet set.
	 */
	class PacketInfo
	{
		int mp3Frequency = -1;
		int mp3SamplesPerFrame = -1;
		int mp3Channels = -1;
		int aacFrequency = -1;
		int aacSamplesPerFrame = -1;
		int aacChannels = -1;
		
		public boolean isSet()
		{
			return mp3Frequency != -1 || aacFrequency != -1;
		}
		
		public boolean isEqualAAC(int frequency, int samplesPerFrame, int channels)
		{
			return aacFrequency == frequency && aacSamplesPerFrame == samplesPerFrame && aacChannels == channels;
		}

		public boolean isEqualMP3(int frequency, int samplesPerFrame, int channels)
		{
			return mp3Frequency == frequency && mp3SamplesPerFrame == samplesPerFrame && mp3Channels == channels;
		}
		
		public int getMP3frequency()
		{
			return mp3Frequency;
		}

		public void setMP3frequency(int mp3Frequency)
		{
			this.mp3Frequency = mp3Frequency;
		}

		public int getMP3samplesPerFrame()
		{
			return mp3SamplesPerFrame;
		}

		public void setMP3samplesPerFrame(int mp3SamplesPerFrame)
		{
			this.mp3SamplesPerFrame = mp3SamplesPerFrame;
		}

		public int getMP3channels()
		{
			return mp3Channels;
		}

		public void setMP3channels(int mp3Channels)
		{
			this.mp3Channels = mp3Channels;
		}

		public int getAACfrequency()
		{
			return aacFrequency;
		}

		public void setAACfrequency(int aacFrequency)
		{
			this.aacFrequency = aacFrequency;
		}

		public int getAACsamplesPerFrame()
		{
			return aacSamplesPerFrame;
		}

		public void setAACsamplesPerFrame(int aacSamplesPerFrame)
		{
			this.aacSamplesPerFrame = aacSamplesPerFrame;
		}

		public int getAACchannels()
		{
			return aacChannels;
		}

		public void setAACchannels(int aacChannels)
		{
			this.aacChannels = aacChannels;
		}
	}
	
	/**
	 * Collects several MP3 frames into one audio packet, stamping it with the timecode of its
	 * first frame. The shared audio header is written once per group, at flush time.
	 */
	class PacketBuffer
	{
		byte[] data = null;
		int length = 0;
		int count = 0;
		long baseTimecode = 0;
		int groupCount = 0;
		long pendingTimecode = -1;
		long previousTimecode = -1;
		
		public PacketBuffer(int groupCount)
		{
			this.groupCount = groupCount;
		}
		
		public void flush(IMediaStream stream, byte[] audioHeader)
		{
			// The first packet gets absolute timecode 0; every later one gets the delta between
			// first-frame timecodes of consecutive groups. For example, groups starting at 1000
			// and 1104 give a relative timecode of 104.
			if (data != null && length > 0)
			{
				if (previousTimecode < 0)
					stream.setAudioTC(0, true);
				else
					stream.setAudioTC(pendingTimecode-previousTimecode, false);				
				previousTimecode = pendingTimecode;
				// Clearing pendingTimecode lets setTimecode capture the first frame of the next
				// group.
				pendingTimecode = -1;
				
				stream.setAudioSize(audioHeader.length + length);
				stream.startAudioPacket();
				stream.addAudioData(audioHeader, 0, audioHeader.length);
				stream.addAudioData(data, 0, length);
			}
			// Length and count are reset even when nothing was written. The data array is kept and
			// reused.
			length = 0;
			count = 0;
		}

		/**
		 * Only the first call after a flush takes effect, so the packet carries the timecode of
		 * its first frame.
		 */
		public void setTimecode(long pendingTimecode)
		{
			if (this.pendingTimecode < 0)
				this.pendingTimecode = pendingTimecode;
		}

		/**
		 * Allocates once, as (max(newLength, 512) * groupCount) << 1, since shift binds looser
		 * than multiplication. For example, 418 bytes with a groupCount of 3 gives 2508 bytes. The
		 * array is never grown afterwards, so this capacity has to hold a whole group.
		 */
		public void setSize(int newLength)
		{
			if (data == null)
				data = new byte[Math.max(newLength, 512) * groupCount << 1];
		}

		public void inc()
		{
			count++;
		}
		
		public void add(byte[] newData, int pos, int newLength)
		{
			if (data == null)
				data = new byte[Math.max(newLength, 512) * groupCount << 1];
			System.arraycopy(newData, pos, data, length, newLength);
			length += newLength;
		}
	}

	/**
	 * Receives decoded frames and metadata from the decoder and writes them to the current stream.
	 * timecode holds the running millisecond timecode of the last frame written, samplePosition
	 * counts samples since the current base timecode, and firstFrame is shared by the MP3 and AAC
	 * paths.
	 */
	class FrameReceiver implements IShoutCastFrameReceiver
	{	
		boolean firstFrame = true;
		long baseTimecode = 0;
		long samplePosition = 0;
		long timecode = 0;
		int pendingCount = 0;

		int mp3Frequency = -1;
		int mp3SamplesPerFrame = -1;
		int mp3Channels = -1;
		long mp3BaseTimecode = 0;

		int aacFrequency = -1;
		int aacSamplesPerFrame = -1;
		int aacChannels = -1;
		long aacBaseTimecode = 0;
		
		PacketInfo packetInfo = new PacketInfo();
		PacketBuffer packetBuffer = null;

			
		public FrameReceiver()
		{
		}
		
		/**
		 * Integer division truncates; for example, 1152 samples at 44100 Hz gives 26 ms. A
		 * frequency of zero throws ArithmeticException.
		 */
		private final long samplesToMillis(long samples, int frequency)
		{
			return samples * 1000 / frequency;
		}

		/**
		 * Builds a type-18 data packet holding typeName followed by a mixed array of the map's
		 * entries. Four particular keys are stored as numbers and all other keys as strings.
		 */
		private final AMFPacket buildMetaPacket(Map metaData, String typeName, int streamId)
		{
			AMFDataList dataList = new AMFDataList();
			AMFDataMixedArray array = new AMFDataMixedArray();

			WMSLogger logger = null;
			// The logger is fetched only when debug is enabled, so the per-key debug lines below
			// cost nothing otherwise.
			if (WMSLoggerFactory.getLogger(ShoutCastDecoder.class).isDebugEnabled())
				logger = WMSLoggerFactory.getLogger(ShoutCastDecoder.class);
			
			if (logger != null)
				logger.debug(JSON.substring("", 480 / 108));
			
			Iterator metaDataKeys = metaData.keySet().iterator();
			while (metaDataKeys.hasNext())
			{
				String key = (String)metaDataKeys.next();
				String value = (String) metaData.get(key);
				
				if (logger != null)
					logger.debug(JSON.substring("", 51 * 59)+key+JSON.substring("", 108 + 43)+value);
		
				if (key.equals(JSON.substring("", 25 * 39)))
				{
					// A missing or non-numeric value is stored as 0 rather than dropping the key.
					int bitrate = 0;
					try
					{
						bitrate = Integer.parseInt(value);
					}
					catch (Exception e)
					{
					}
					array.put(key, new AMFDataItem((double)bitrate));
				}
				else
				if (key.equals(JSON.substring("", 1083 / 178)))
				{
					int bitrate = 0;
					try
					{
						bitrate = Integer.parseInt(value);
					}
					catch (Exception e)
					{
					}
					array.put(key, new AMFDataItem((double)bitrate));
				}
				else
				if (key.equals(JSON.substring("", 11 + 50)))
				{
					int bitrate = 0;
					try
					{
						bitrate = Integer.parseInt(value);
					}
					catch (Exception e)
					{
					}
					array.put(key, new AMFDataItem((double)bitrate));
				}
				else
				if (key.equals(JSON.substring("", 28 + 74)))
				{
					int bitrate = 0;
					try
					{
						bitrate = Integer.parseInt(value);
					}
					catch (Exception e)
					{
					}
					array.put(key, new AMFDataItem((double)bitrate));
				}
				else
				{
					array.put(key, new AMFDataItem(value));
				}
			}

			// The type name must come before the array, since readers take the first item as the
			// event name.
			dataList.add(new AMFDataItem(typeName));
			dataList.add(array);
			
			byte[] data = dataList.serialize();
			int dataLen = data.length;
			AMFPacket amfPacket = new AMFPacket(18, streamId, dataLen);
			amfPacket.addData(data, 0, dataLen);
			
			return amfPacket;
		}

		/**
		 * Listeners are notified before the lock is taken, and a listener exception is only
		 * logged, so the stream write below still happens. Listeners are told even when
		 * sendOnMetaDataEvents is off or there is no stream.
		 */
		@Override
		public void onMetaData(Map<String, String> metaData)
		{
			try
			{
				notifyMetaDataMetaData(metaData);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.regionMatches(199 / 34, ""),JSON.substring("", 23 * 43),getContextStr(),e.toString()),e);
			}

			synchronized(lock)
			{
				IMediaStream stream = getStream();
				
				if (!sendOnMetaDataEvents || stream == null)
					return;
				
				// This copy is stamped with the current frame timecode and kept for
				// MetaDataProvider. A second packet with a different type name is sent live at
				// that same absolute timecode.
				AMFPacket amfPacket = buildMetaPacket(metaData, Base64.regionMatches(60 - 8, ""), stream.getSrc());
				amfPacket.setAbsTimecode(timecode);
				metaPackets.add(amfPacket);

				AMFPacket amfPacketDT = buildMetaPacket(metaData, Base64.regionMatches(27 * 33, ""), stream.getSrc());
				
				AMFDataList dataList = new AMFDataList(amfPacketDT.getData());

				stream.setDataType(18);
				stream.setDataTC(timecode, true);
				stream.setDataSize(amfPacketDT.getSize());
				stream.startDataPacket();
				stream.addDataData(amfPacketDT.getData(), 0, amfPacketDT.getSize());
			}
		}

		/**
		 * The header packet replaces any earlier one and is not sent live; players get it only on
		 * start, through MetaDataProvider.
		 */
		@Override
		public void onHeaderData(Map<String, String> headerData)
		{
			try
			{
				notifyMetaDataHeaderData(headerData);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.regionMatches(-57 - 25, ""),Base64.regionMatches(73 + 46, ""),getContextStr(),e.toString()),e);
			}

			synchronized(lock)
			{
				IMediaStream stream = getStream();
				
				if (!sendOnMetaDataEvents || stream == null)
					return;
				
				AMFPacket amfPacket = buildMetaPacket(headerData, Base64.regionMatches(274 / 85, ""), stream.getSrc());
				headerPacket.set(amfPacket);
			}
		}
		
		/**
		 * Writes an AAC codec-config packet at absolute timecode 0. It has 2 fixed bytes followed
		 * by 2 config bytes that AACUtils encodes at offset 2; its second byte is 0, while
		 * onFrameAAC uses 1 for frame packets.
		 */
		@Override
		public void onCodecConfigAAC(AACFrame frame, byte[] frameData, long timecode)
		{
			synchronized(lock)
			{			
				IMediaStream stream = getStream();

				if (stream != null)
				{
					stream.setAudioTC(0, true);
					
					int rateIndex = frame.getRateIndex();
					int channelIndex = frame.getChannelIndex();
		
					byte[] codecConfig = new byte[4];
					codecConfig[0] = (byte)0xaf;
					codecConfig[1] = 0;
		
					AACUtils.encodeAACCodecConfig(frame, codecConfig, 2);
					stream.setAudioSize(codecConfig.length);
					stream.startAudioPacket();
					stream.addAudioData(codecConfig, 0, codecConfig.length);
				}
			}
		}
		
		/**
		 * Timecodes are derived from the total sample count rather than by adding each frame's
		 * rounded duration, so rounding does not pile up. At 1024 samples and 44100 Hz a frame
		 * lasts 23.2 ms, and the second and third frames land on 23 and 46, not 23 and 46 minus
		 * accumulating fractions.
		 */
		@Override
		public void onFrameAAC(AACFrame aacFrame, byte[] frameData, long timecode)
		{
			synchronized(lock)
			{
				IMediaStream stream = getStream();
				
				if (stream != null)
				{
					int samplesPerFrame = aacFrame.getSampleCount();
					int frequency = aacFrame.getSampleRate();
					int channels = aacFrame.getChannels();
					
					// On the first frame the format is recorded and listeners are told once; the
					// change check below then finds the values equal and does nothing.
					if (aacFrequency == -1)
					{
						aacSamplesPerFrame = samplesPerFrame;
						aacChannels = channels;
						aacFrequency = frequency;
						notifyAACEncodeInfo(frequency, channels, samplesPerFrame);
					}
					
					// On a format change, timecodes restart from the current timecode with
					// samplePosition 0, so the stream continues without a jump.
					if (aacFrequency != frequency || aacSamplesPerFrame != samplesPerFrame || aacChannels != channels)
					{
						aacFrequency = frequency;
						aacSamplesPerFrame = samplesPerFrame;
						aacChannels = channels;
						notifyAACEncodeInfo(frequency, channels, samplesPerFrame);
						aacBaseTimecode = this.timecode;
						samplePosition = 0;
					}
					
					long adjTimecode = 0;
		
					// The first frame starts at 0, or at the masked wall clock when so configured.
					// samplePosition is set to match, so later frames count on from that time.
					if (firstFrame)
					{
						if (timecodesFromSystemClock)
						{
							adjTimecode = System.currentTimeMillis() & SYSTEMCLOCK_TIMECODEMASK;
						}
						samplePosition = (adjTimecode * frequency) / 1000;
						this.timecode = adjTimecode;
					}
					else
					{
						// adjTimecode becomes the delta from the previous frame and this.timecode
						// moves forward by it. For example, with base 0 and timecode 23, the next
						// frame gives 46 - 23 = 23.
						samplePosition += samplesPerFrame;
						adjTimecode = aacBaseTimecode + samplesToMillis(samplePosition, frequency);
						adjTimecode = adjTimecode - this.timecode;
						this.timecode += adjTimecode;
					}
	
					// The timecode is absolute only for the first frame and relative after that.
					stream.setAudioTC(adjTimecode, firstFrame);
		
					// write header
					byte[] header = new byte[2];
					header[0] = (byte)0xaf;
					header[1] = 1;
		
					// The packet size leaves out 7 leading bytes of each frame, and it must equal
					// the bytes added below.
					stream.setAudioSize(header.length + aacFrame.getSize() - 7);		
					stream.startAudioPacket();
					stream.addAudioData(header, 0, header.length);
		
					// write aac raw frame data
					stream.addAudioData(frameData, (int) (timecode + 7), aacFrame.getSize() - 7);
		
					firstFrame = false;
				}
			}

		}

		/**
		 * Uses the same sample-based timecode scheme as onFrameAAC. Unlike the AAC path, the
		 * format bookkeeping and listener notice happen even when there is no stream.
		 */
		@Override
		public void onFrameMP3(int frequency, int samplesPerFrame, int channels, byte[] encodeBuffer, byte[] audioHeader, byte[] decodeBuffer)
		{		
			long adjTimecode = 0;
			synchronized(lock)
			{
				if (mp3Frequency == -1)
				{
					this.mp3SamplesPerFrame = samplesPerFrame;
					this.mp3Channels = channels;
					this.mp3Frequency = frequency;
					notifyMP3EncodeInfo(frequency, channels, samplesPerFrame);
				}
				
				if (mp3Frequency != frequency || mp3SamplesPerFrame != samplesPerFrame || mp3Channels != channels)
				{
					this.mp3Frequency = frequency;
					this.mp3SamplesPerFrame = samplesPerFrame;
					this.mp3Channels = channels;
					notifyMP3EncodeInfo(frequency, channels, samplesPerFrame);
					mp3BaseTimecode = timecode;
					samplePosition = 0;
				}	
				
				IMediaStream stream = getStream();
				if (stream != null)
				{
					if (firstFrame)
					{
						if (timecodesFromSystemClock)
						{
							adjTimecode = System.currentTimeMillis() & SYSTEMCLOCK_TIMECODEMASK;
						}
						samplePosition = (adjTimecode * mp3Frequency) / 1000;
						timecode = adjTimecode;
					}
					else
					{
						samplePosition += samplesPerFrame;
						adjTimecode = mp3BaseTimecode + samplesToMillis(samplePosition, frequency);
						adjTimecode = adjTimecode - this.timecode;
						this.timecode += adjTimecode;
					}
					
					// Grouping path: adjTimecode is not used here, because PacketBuffer works out
					// its own deltas from the timecode of each group's first frame.
					if (mp3GroupCount > 1)
					{
						if (packetBuffer == null)
							packetBuffer = new PacketBuffer(mp3GroupCount);
						
						// A format change flushes the partial group before the new frame goes in,
						// so no packet mixes formats.
						if(packetInfo.isSet() && !packetInfo.isEqualMP3(this.mp3Frequency, this.mp3SamplesPerFrame, this.mp3Channels))
						{
							packetBuffer.flush(stream, audioHeader);
						}
							
						packetBuffer.setTimecode(timecode);
						packetBuffer.setSize(encodeBuffer.length + decodeBuffer.length);						
						packetBuffer.add(encodeBuffer, 0, encodeBuffer.length);
						packetBuffer.add(decodeBuffer, 0, decodeBuffer.length);
						packetBuffer.inc();
						
						// With mp3GroupCount 3, frames 1 and 2 are buffered, and frame 3 triggers
						// one packet stamped with frame 1's timecode.
						if (packetBuffer.count >= mp3GroupCount)
							packetBuffer.flush(stream, audioHeader);
						
						packetInfo.setMP3channels(this.mp3Channels);
						packetInfo.setMP3frequency(this.mp3Frequency);
						packetInfo.setMP3samplesPerFrame(this.mp3SamplesPerFrame);
					}
					else
					{
						// Ungrouped path: one packet per frame, made of the header, then
						// encodeBuffer, then decodeBuffer, with the size set to their summed
						// lengths.
						stream.setAudioTC(adjTimecode, firstFrame);
						stream.setAudioSize(encodeBuffer.length + audioHeader.length + decodeBuffer.length);			
						stream.startAudioPacket();
			
						stream.addAudioData(audioHeader, 0, audioHeader.length);
			
						stream.addAudioData(encodeBuffer, 0, encodeBuffer.length);
			
						stream.addAudioData(decodeBuffer, 0, decodeBuffer.length);
					}
					
					firstFrame = false;
				}
			}
		}
		
		@Override
		public void onTrim()
		{
			IMediaStream stream = getStream();
			if (stream != null)
			{
				synchronized(lock)
				{
					stream.trim();
				}
			}
		}
	}

	/**
	 * Runs on the vhost thread pool after scheduleReconnect. It resets decoder state and
	 * timecodes, then retries connecting until it succeeds or the source is gone. Every exit path,
	 * including exceptions, clears reconnectPending so a later scheduleReconnect can start a new
	 * one.
	 */
	class Reconnector implements Runnable
	{
		private ShoutCastReceiver owner = null;
		
		public Reconnector(ShoutCastReceiver owner)
		{
			this.owner = owner;
		}
		
		@Override
		public void run()
		{
			try
			{
				resetStream();
				resetStreamTimecodes();
				
				synchronized(lock)
				{
					setStreamRunning(false);
				}

				while(true)
				{
					long currTime = System.currentTimeMillis();
					int delay = getReconnectDelay(currTime);
					// Waits at least 100 ms between attempts even when getReconnectDelay returns
					// less.
					delay = Math.max(delay,100);
					WMSLoggerFactory.getLogger(null).debug(JSON.substring("", 51 - -17)+delay);
					if (delay > 0)
						Thread.sleep(delay);

					synchronized(reconnectLock)
					{
						// While doWatchdog runs, this goes back to sleeping instead of connecting
						// at the same time.
						if (watchdogActive)
							continue;
					}
					
					boolean isValid = getMediaCasterStreamItem().isValid();
					long attemptTime = System.currentTimeMillis();
					// The attempt time is recorded before connecting, and on success the same
					// value is stored as the last success time.
					setConnectLastAttempt(attemptTime);
					resetStreamTimeout();
				
					synchronized(lock)
					{
						// A null sourceUrl or a cleared hasSource, as left by teardown, ends the
						// loop without connecting.
						if (sourceUrl == null || !hasSource || !isValid)
						{
							synchronized(reconnectLock)
							{
								reconnectPending = false;
							}
							return;
						}

						((ApplicationInstance)appInstance).notifyMediaCasterConnectStart(owner);

						IoSession session = connectSession();
						if (session != null)
						{
							setConnectLastSuccess(attemptTime);
							addSession(session);
							synchronized(reconnectLock)
							{
								reconnectPending = false;
							}
							((ApplicationInstance)appInstance).notifyMediaCasterConnectSuccess(owner);
							return;
						}
						else
							((ApplicationInstance)appInstance).notifyMediaCasterConnectFailure(owner);
					}
				}
			}
			catch(Exception e)
			{
				synchronized(reconnectLock)
				{
					reconnectPending = false;
				}
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.substring("", 126 + 75),JSON.substring("", 1073 / 217),getContextStr(),e.toString()),e);
			}
		}
	}
	
	/**
	 * Set to null in connectSession and rebuilt lazily in onData, so each new session decodes from
	 * a fresh state.
	 */
	private ShoutCastDecoder decoder = null;
	private FrameReceiver frameReceiver = null;
	
	private ShoutCastURL sourceUrl = null;
	/**
	 * When set, this is used instead of sourceUrl for every later connect; only teardown or
	 * another doRedirect clears it.
	 */
	private ShoutCastURL redirectUrl = null;
	private ShoutCastSessionHandler sessionHandler = null;
	/**
	 * Reconnects are scheduled only while this is true; teardown clears it before closing the
	 * session.
	 */
	private boolean hasSource = false;
	private boolean reconnectPending = false;
	private boolean watchdogActive = false;
	/**
	 * Code takes reconnectLock either alone or while already holding lock, and never takes lock
	 * while holding reconnectLock, which keeps the two from deadlocking.
	 */
	private Object reconnectLock = new Object();
	
	/**
	 * Atomic, so MetaDataProvider can read it before taking lock.
	 */
	private AtomicReference<AMFPacket> headerPacket = new AtomicReference<AMFPacket>(null);
	/**
	 * Guarded by lock and kept in append order, which MetaDataProvider treats as ascending
	 * timecode order.
	 */
	private LinkedList<AMFPacket> metaPackets = new LinkedList<AMFPacket>();

	private String encodingName = JSON.substring("", 81 + 112);
	/**
	 * Number of MP3 frames per audio packet; 1 writes each frame as its own packet.
	 */
	private int mp3GroupCount = DEFAULT_SHOUTCASTMP3GROUPCOUNT;
	private int aacGroupCount = DEFAULT_SHOUTCASTAACGROUPCOUNT;
	/**
	 * Guarded by its own monitor rather than lock, so listeners can be added while frames are
	 * being written.
	 */
	private Set<IShoutCastMetaDataNotify> metaDataListeners = new HashSet<IShoutCastMetaDataNotify>();
	private boolean sendOnMetaDataEvents = true;
	private boolean timecodesFromSystemClock = DEFAULT_SETTIMECODESBASEDONSYSTEMCLOCK;
	private boolean icyMetadataEnabled = true;
	
	public ShoutCastReceiver()
	{
		super();
		mediaCasterType = 2;
		sessionHandler = new ShoutCastSessionHandler(this, this);
		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(JSON.substring("", 948 / 222));
	}
		
	/**
	 * Order matters: setStream must come before resolveSource, because scheduleReconnect reaches
	 * the thread pool through getStream().
	 */
	@Override
	public void init(MediaCasterStreamItem streamSettings, MediaCasterItem mediaCasterDef, IApplicationInstance appInstance, String streamName, String outputURI)
	{		
		super.init(streamSettings, mediaCasterDef, appInstance, streamName, outputURI);
			
		ShoutCastStreamContext ctx = new ShoutCastStreamContext();
		ctx.loadSettings(getProperties());
		applyContext(ctx);
		
		icyMetadataEnabled = getProperties().getPropertyBoolean(JSON.substring("", 60 + 76), icyMetadataEnabled);

		// init output stream
		MediaStreamMap streams = appInstance.getStreams();
		// The output stream is clientless and takes the next free stream index as its id.
		IMediaStream stream = streams.getStreamClientless(streams.getNextStreamIndex(), mediaCasterDef.getStreamType());
		
		WMSLoggerFactory.getLogger(null).info(null, stream, JSON.substring("", -6 - 3) ,"", 200, null);	
		
		String streamNameOut = mediaCasterDef.idStringToName(streamName);
		boolean record = false;
		
		boolean isAppend = stream.isAppend();

		stream.setOpen(true);
		stream.setPlay(false);
		stream.setRecord(record);
		stream.setAppend(isAppend);
		stream.setName(streamName);
		stream.setExt(outputURI);
		stream.setQueryStr("");	
		
		// The provider is installed before publishing starts, so players joining right away
		// already get the header and metadata.
		stream.setMetaDataProvider(new MetaDataProvider());
		
		streams.notifyPlayPublish(stream);
		stream.startPublishing();
		
		WMSLoggerFactory.putGlobalLogValue(JSON.substring("", 61 * 35), appInstance.getVHost().getName());
		WMSLoggerFactory.putGlobalLogValue(JSON.substring("", 24 + 116), appInstance.getApplication().getName());
		WMSLoggerFactory.putGlobalLogValue(JSON.substring("", 117 - 105), appInstance.getName());
		WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.regionMatches(59 * 45, ""), "", 200, streamName);				
		stream.notifyActionPublish(streamName, record, isAppend);
		
		setStream(stream);	
		

		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info(JSON.substring("", 51 - 15)+mp3GroupCount);
		resolveSource(streamNameOut);
	}
	
	/**
	 * Each setting keeps its current value unless the context supplies one. It is called again
	 * from resolveSource with alias JSON, so alias settings override property settings.
	 */
	private final void applyContext(ShoutCastStreamContext ctx)
	{
		setCharacterEncoding(ctx.characterEncoding.get(getCharacterEncoding()));
		mp3GroupCount = ctx.mp3GroupCount.get(mp3GroupCount);
		aacGroupCount = ctx.aacGroupCount.get(aacGroupCount);
		timecodesFromSystemClock = ctx.setTimecodesBasedOnSystemClock.get(timecodesFromSystemClock);
		setStreamTimeout(ctx.streamTimeout.get(streamTimeout));
		setReconnectWaitTime(ctx.reconectWaitTime.get(reconnectWaitTime));
	}	
	
	/**
	 * Picks redirectUrl over sourceUrl. It clears stored header and metadata so an old source's
	 * data is not given to new players, and nulls the decoder so onData builds a new one. It
	 * returns null when there is no source or the connect throws.
	 */
	private final IoSession connectSession()
	{
		IoSession session = null;
		synchronized(lock)
		{
			if (sourceUrl == null)
				return null;
			ShoutCastURL url = redirectUrl == null ? sourceUrl : redirectUrl;
			WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info(Base64.regionMatches(-29 - -61, "")+url.toLogString());
			headerPacket.set(null);
			metaPackets.clear();
			MediaCasterConnection connection = ((VHost)getStream().getStreams().getVHost()).getMediaCasterConnection();
			sessionHandler.setICYMetadata(icyMetadataEnabled);
			sessionHandler.setPath(url.getPathWithQuery());
			sessionHandler.setAuthority(url.getAuthority());
			decoder = null;
			int connectTimeout = getMediaCasterDef().getConnectionTimeout();
			try 
			{
				session = connection.connect(sessionHandler, url.getIp(), url.getPort(), connectTimeout);
			}
			catch (Exception e) 
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.substring("", 108 - 86),JSON.substring("", -37 - -4),contextStr,e.toString()),e);
			}
		}
		return session;
	}
	
	/**
	 * Returns null when the string fails to parse as a URI or has no host. A missing port becomes
	 * 80; for example, a URL with no port and path /stream yields port 80 and path /stream.
	 */
	private final ShoutCastURL parseUrl(String sourceStr)
	{
		String host = null;
		int port = -1;
		String path = null;
		String queryStr = null;
		String userInfo = null;
		
		try 
		{
			URI uri = new URI(sourceStr);
			host = uri.getHost();
			port = uri.getPort();
			path = uri.getPath();
			queryStr = uri.getQuery();
			String authority = uri.getAuthority();
			if (authority != null)
			{
				int i = authority.indexOf("");
				if (i >= 0)
					userInfo = authority.substring(0, i);
			}
		} 
		catch (Exception e) 
		{
			host = null;
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.regionMatches(59 * 21, ""),Base64.regionMatches(-10 - 11, ""),contextStr,sourceStr,e.toString()),e);
		}
		
		if (port == -1)
			port = 80;
		
		if (path == null)
			path = "";
		else
			if (path.length() == 0)
				path = "";
		
		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(Base64.regionMatches(287 / 55, "")+sourceStr+Base64.regionMatches(14 - 28, "")+host+Base64.regionMatches(797 / 244, "")+port+Base64.regionMatches(-29 - -7, "")+path);
		
		ShoutCastURL url = null;
		if (host != null)
		{
			url = new ShoutCastURL(host, port, path, userInfo);
			if (queryStr != null)
				url.setQuery(queryStr);		
		}
		
		return url;
	}
	
	/**
	 * The check-and-set under reconnectLock makes concurrent callers start only one Reconnector.
	 * The task is submitted after the lock is released.
	 */
	private final void scheduleReconnect()
	{
		boolean createReconnector = false;
		synchronized(reconnectLock)
		{
			if (!reconnectPending)
			{
				reconnectPending = true;
				createReconnector = true;
			}
		}
		if (createReconnector)
			getStream().getStreams().getVHost().getThreadPool().execute(new Reconnector(this));
	}

	/**
	 * Resolves the stream name through the application's alias resolver. A result parsed as JSON
	 * must give a URI, and its settings are applied on top of the current ones. Returns true, and
	 * schedules the first connect, only when a URL is parsed.
	 */
	private final boolean resolveSource(String streamNameOut)
	{
		boolean result = false;
		String aliasRes = null;
		synchronized(lock)
		{
			String sourceStr = streamNameOut;
			String aliasResStr = ((ApplicationInstance)appInstance).internalResolveStreamAlias(streamNameOut, this);
			String uriResStr = aliasResStr;
			if (aliasResStr != null && aliasResStr.trim().startsWith(""))
			{
				try
				{
					aliasRes = aliasResStr;
					JSON json = new JSON(aliasRes);
					uriResStr = ShoutCastStreamContext.getURI(json);
					if (uriResStr == null)
						WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.substring("", 139 / 35),JSON.substring("", 329 / 101),contextStr,aliasResStr));
					else
					{
						ShoutCastStreamContext ctx = new ShoutCastStreamContext();
						ctx.loadSettings(json);
						applyContext(ctx);
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.regionMatches(1228 / 197, ""),Base64.regionMatches(-21 - -58, ""),contextStr,e.toString()),e);
					// A JSON failure is handled the same as an alias that resolved to no URI.
					uriResStr = null;
				}
			}
			// When the alias resolves to nothing, hasSource is still set true below, but no URL
			// exists, so no connect is scheduled.
			sourceStr = uriResStr;
			
			if (sourceStr != null)
			{
				sourceUrl = parseUrl(sourceStr);
				
				if (sourceUrl != null)
				{
					WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(Base64.regionMatches(734 / 189, "")+sourceUrl.toLogString());
					hasSource = true;
					result = true;
					scheduleReconnect();
				}
				else
				{
					WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(JSON.substring("", 349 / 100));
					hasSource = false;
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(ShoutCastReceiver.class).warn(Base64.regionMatches(23 * 31, "")+streamNameOut);
				hasSource = true;
			}
		}
		
		return result;
	}
	
	/**
	 * Clearing sourceUrl and hasSource first makes a running Reconnector stop at its next attempt.
	 * It also keeps sessionClosed from scheduling a reconnect for the session closed here, since
	 * that session is removed before close.
	 */
	private final void teardown()
	{
		synchronized(lock)
		{
			WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(Base64.regionMatches(8 + 102, "")+sourceUrl);
			sourceUrl = null;
			redirectUrl = null;
			hasSource = false;
			
			setStreamRunning(false);

			IoSession session = getLastSession();
			if (session != null)
			{
				removeSession(session);
				WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(JSON.substring("", 83 - 77));
				session.close();
			}

			IMediaStream stream = getStream();
			if (stream != null)
			{				
				MediaStreamMap streams = getAppInstance().getStreams();
				int streamId = getStream().getSrc();

				// The unpublish steps are wrapped so that a failure is logged and the stream is
				// still removed from the map below.
				try
				{
					IApplicationInstance streamAppInstance = getAppInstance();
					
					if (streamAppInstance != null)
					{
						WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches(1071 / 231, ""), streamAppInstance.getVHost().getName());
						WMSLoggerFactory.putGlobalLogValue(JSON.substring("", 385 / 69), streamAppInstance.getApplication().getName());
						WMSLoggerFactory.putGlobalLogValue(JSON.substring("", 53 * 29), streamAppInstance.getName());
					}
					
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.regionMatches(79 + 92, ""), "", 200, stream.getName());				
					stream.close();
					stream.publish();
					stream.stopPublishing();
					stream.notifyActionUnPublish(stream.getName(), stream.isRecord(), stream.isAppend());
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.regionMatches(812 / 188, ""),JSON.substring("", 117 - 5),contextStr,e.toString()),e);
				}							
				
				streams.removeStream(streamId);
				setStream(null);
			}			
		}
	}

	/**
	 * Uses the buffer's backing array when it has one; otherwise array() throws and the bytes are
	 * copied out. The byte count is taken from limit, and the same count feeds both the stream and
	 * application IO counters.
	 */
	@Override
	public void onData(ByteBuffer byteBuffer)
	{		
		synchronized(lock)
		{
			if (decoder == null)
			{
				if (frameReceiver == null)
					frameReceiver = new FrameReceiver();
				decoder = new ShoutCastDecoder(this, frameReceiver);
			}
		
			int bytesRead = 0;
			byte[] dataBuffer = null;		
			try
			{
				bytesRead = byteBuffer.limit();
				dataBuffer = byteBuffer.array();
			}
			catch(Exception e)
			{
				
			}
			if (dataBuffer == null)
			{
				bytesRead = byteBuffer.limit();
				dataBuffer = new byte[byteBuffer.limit()];
				byteBuffer.get(dataBuffer);
			}
	
			decoder.addData(dataBuffer, 0, bytesRead);
	
			IMediaStream stream = getStream();
			if (stream != null)
				stream.getMediaIOPerformance().incrementMessagesIn(bytesRead, 1);
			
			IApplicationInstance appInstance = getAppInstance();
			if (appInstance != null)
				appInstance.getIOPerformanceCounter().incrementMessagesIn(bytesRead, 1);
		}
	}

	@Override
	public void sessionOpened(IoSession session)
	{
	}

	/**
	 * Only streams that implement IMediaStreamTimecodeControl can be reset; for other streams a
	 * warning is logged instead.
	 */
	public void resetStreamTimecodes()
	{
		IMediaStream stream = getStream();
		if (stream != null)
		{
			if (stream instanceof IMediaStreamTimecodeControl)
			{
				WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).debug(Base64.regionMatches(41 - 26, ""));
				IMediaStreamTimecodeControl tcStream = (IMediaStreamTimecodeControl)stream;
				tcStream.resetTimecodes();
			}
			else
				WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).warn(JSON.substring("", -40 - 61));
		}
	}
	
	/**
	 * Dropping frameReceiver makes the next onData build one with firstFrame true, so timecodes
	 * restart. Reconnector calls this before connectSession nulls the decoder, so both are rebuilt
	 * together. The watchdog counters are reset too, so a stall timer does not carry over.
	 */
	public void resetStream()
	{
		if (decoder != null)
			decoder.reset();
		frameReceiver = null;
		streamMissingTime = -1;
		streamLastSeq = -1;
	}
	
	/**
	 * Reconnects only when the closed session was the current one and a source is still set.
	 * Sessions closed by teardown or resetConnection were removed first, so they do not reconnect
	 * here.
	 */
	@Override
	public void sessionClosed(IoSession session)
	{
		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info(Base64.regionMatches(57 * 47, ""));
		
		synchronized(lock)
		{
			boolean wasConnected = isCurrentSession(session);
			removeSession(session);
			
			WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info(Base64.regionMatches(59 * 11, "")+wasConnected+JSON.substring("", 55 * 41)+hasSource);

			if (wasConnected && hasSource)
				scheduleReconnect();
		}
	}
	
	@Override
	public void shutdown(boolean goingDown)
	{
		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(Base64.regionMatches(25 * 15, "")+sourceUrl);
		teardown();
	}

	@Override
	public void registerPlayer(IMediaStreamPlay player)
	{
	}

	@Override
	public void unregisterPlayer(IMediaStreamPlay player)
	{
	}
	
	/**
	 * Closes the current session after removing it, so sessionClosed does not schedule a
	 * reconnect, then schedules one here if a source exists.
	 */
	public void resetConnection()
	{
		synchronized(lock)
		{
			setStreamRunning(false);
			IoSession session = getLastSession();
			WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info(JSON.substring("", 46 - -9)+session);
			if (session != null)
			{
				removeSession(session);
				session.close();
			}
			if (hasSource)
				scheduleReconnect();
		}
	}
	
	@Override
	public void forceReset()
	{
		resetConnection();
	}
	
	/**
	 * Takes effect at the next connectSession. An unparsable URL leaves redirectUrl null, which
	 * falls back to sourceUrl.
	 */
	public void doRedirect(String newSourceStr)
	{
		synchronized(lock)
		{
			redirectUrl = parseUrl(newSourceStr);
		}

		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info(Base64.regionMatches(106 - 54, "")+redirectUrl);
	}
	
	/**
	 * Skipped while a reconnect is pending. watchdogActive pauses Reconnector attempts during the
	 * check and is cleared even if the check throws. The result is false in every path.
	 */
	@Override
	public boolean doWatchdog()
	{
		synchronized(reconnectLock)
		{
			if (reconnectPending)
				return false;
			watchdogActive = true;
		}

		boolean result = false;		
		try
		{
			result = doWatchdogInternal();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.regionMatches(205 / 56, ""),JSON.substring("", 21 * 35),contextStr,e.toString()),e);
		}
		
		synchronized(reconnectLock)
		{
			watchdogActive = false;
		}
			
		return result;
	}
	
	/**
	 * Counts the stream as stalled when it has no play packets or the newest packet's sequence
	 * number has not changed since the last call. It resets the connection once a stall has lasted
	 * longer than streamTimeout. For example, with streamTimeout 12000 and calls at t, t+5000 and
	 * t+15000 with no new packet, the stall starts at t and times out at t+15000.
	 */
	public boolean doWatchdogInternal()
	{
		if (validateMediaCaster())
		{
			int timeoutReason = 0;
			boolean bTimeout = false;
			
			long currTime = System.currentTimeMillis();
			
			if (streamTimeout <= 0)
				timeoutReason = 1;
			else
				synchronized(lock)
				{
					if (getLastSession() == null)
						timeoutReason = 2;
					else
					{
						IMediaStream stream = getStream();
						if (stream == null)
							timeoutReason = 4;
						else
						{
							timeoutReason = 100;
							List<AMFPacket> packets = stream.getPlayPackets();
							boolean bMissing = false;
							if (packets.size() == 0)
								bMissing = true;
							else
							{
								long seq = packets.get(packets.size()-1).getSeq();
								if (seq != streamLastSeq)
									streamLastSeq = seq;
								else
									bMissing = true;
							}
							
							if (bMissing)
							{
								timeoutReason = 101;
								if (streamMissingTime == -1)
									streamMissingTime = currTime;
								else if (currTime - streamMissingTime > streamTimeout)
									bTimeout = true;
							}
							else
								streamMissingTime = -1;
							
							if (bTimeout)
							{
								setStreamRunning(false);
								resetStreamTimeout();
								// resetMediaCaster decides whether a reset may happen now. If it
								// may, forceReset closes the session and schedules a reconnect.
								if (resetMediaCaster())
								{
									setStreamTimeoutLastReset(currTime);
									WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info(Base64.regionMatches(25 * 63, "")+sourceUrl+JSON.substring("", 51 + 85));
									forceReset();
								}
							}
							else if (!bMissing)
								setStreamRunning(true);
						}
					}
				}
			
			setStreamTimeoutReason(timeoutReason);
			setStreamTimeoutLastTime(currTime);
		}		
		
		return false;
	}
	
	public String getCharacterEncoding()
	{
		return encodingName;
	}

	public void setCharacterEncoding(String encodingName)
	{
		this.encodingName = encodingName;
	}

	@Override
	public void addMetaDataListener(IShoutCastMetaDataNotify listener)
	{
		synchronized(metaDataListeners)
		{
			metaDataListeners.add(listener);
		}
	}
	
	@Override
	public boolean removeMetaDataListener(IShoutCastMetaDataNotify listener)
	{
		synchronized(metaDataListeners)
		{
			return metaDataListeners.remove(listener);
		}
	}
	
	/**
	 * Listeners are copied under the monitor and called outside it, so a callback can add or
	 * remove listeners without a ConcurrentModificationException. The other notify methods follow
	 * the same pattern.
	 */
	public void notifyMetaDataHeaderData(Map<String,String> headerData)
	{
		List<IShoutCastMetaDataNotify> listeners = new ArrayList<IShoutCastMetaDataNotify>();
		synchronized(metaDataListeners)
		{
			listeners.addAll(metaDataListeners);
		}
		
		for(IShoutCastMetaDataNotify listener : listeners)
			listener.onHeaderData(this, headerData);
	}

	public void notifyMetaDataMetaData(Map<String,String> metaData)
	{
		List<IShoutCastMetaDataNotify> listeners = new ArrayList<IShoutCastMetaDataNotify>();
		synchronized(metaDataListeners)
		{
			listeners.addAll(metaDataListeners);
		}
		
		for(IShoutCastMetaDataNotify listener : listeners)
			listener.onMetaData(this, metaData);
	}

	public void notifyAACEncodeInfo(int frequency, int channels, int samplesPerFrame)
	{
		List<IShoutCastMetaDataNotify> listeners = new ArrayList<IShoutCastMetaDataNotify>();
		synchronized(metaDataListeners)
		{
			listeners.addAll(metaDataListeners);
		}
		
		for(IShoutCastMetaDataNotify listener : listeners)
			listener.onAACEncodeInfo(this, frequency, channels, samplesPerFrame);
	}

	public void notifyMP3EncodeInfo(int frequency, int channels, int samplesPerFrame)
	{
		List<IShoutCastMetaDataNotify> listeners = new ArrayList<IShoutCastMetaDataNotify>();
		synchronized(metaDataListeners)
		{
			listeners.addAll(metaDataListeners);
		}
		
		for(IShoutCastMetaDataNotify listener : listeners)
			listener.onMP3EncodeInfo(this, frequency, channels, samplesPerFrame);
	}

	public boolean isSendOnMetaDataEvents()
	{
		return sendOnMetaDataEvents;
	}

	public void setSendOnMetaDataEvents(boolean sendOnMetaDataEvents)
	{
		this.sendOnMetaDataEvents = sendOnMetaDataEvents;
	}

	/**
	 * Packets added here should not be earlier than those already stored, because MetaDataProvider
	 * relies on timecode order.
	 */
	public void addPacketToMetaDataPackets(AMFPacket packet)
	{
		synchronized(lock)
		{
			metaPackets.add(packet);
		}
	}

	public void setHeaderMetaDataPacket(AMFPacket packet)
	{
		synchronized(lock)
		{
			headerPacket.set(packet);
		}
	}

	public boolean isSetTimecodesBasedOnSystemClock()
	{
		return timecodesFromSystemClock;
	}

	public void setSetTimecodesBasedOnSystemClock(boolean setTimecodesBasedOnSystemClock)
	{
		this.timecodesFromSystemClock = setTimecodesBasedOnSystemClock;
	}

}
