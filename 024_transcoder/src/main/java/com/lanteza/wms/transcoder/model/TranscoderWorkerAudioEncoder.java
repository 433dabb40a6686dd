/*
 * Encodes decoded audio for one transcoder destination through a native encoder session, or
 * forwards source packets unchanged in pass-through mode. The output goes either to the session's
 * packet sorter or straight to the destination publisher. After init, setupEncoder creates the
 * native encoder, and initializeEncoder configures it once the channel count and sample rate are
 * known, storing header-derived private data on the session. Producers queue work with
 * addEncoderFrame or addPassThroughPacket under the shared session audio lock; run drains that
 * queue, encodes samples, sends codec configuration ahead of the first data frames and reports
 * each consumed decoded frame back to the decoder worker. Codec id 10 is handled as AAC and 9 as
 * Vorbis.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.webm.WebMUtils;
import com.lanteza.wms.stream.publish.Publisher;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Each instance serves one destination name: the queue, handle and flags below belong to that
 * destination, while the lock and native objects come from the shared transcoding session.
 */
public class TranscoderWorkerAudioEncoder extends TranscoderWorkerBase
{
	private String destinationName = null;
	private TranscoderStreamDestinationAudio destinationAudio = null;
	private TranscoderSessionAudio sessionAudio = null;
	private TranscoderSessionDestination sessionDestination = null;
	private TranscoderVideoFrameSize videoFrameSize = null;
	private TranscoderWorkerAudioDecoder audioDecoderWorker = null;
    /**
     * Native encoder handle, -1 until setupEncoder obtains one from audioEncoderAdd; it stays -1
     * for pass-through or disabled destinations and when the add fails.
     */
    private long encoderHandle = -1;
	/**
	 * Work items, each holding a decoded frame or a pass-through packet; touched only inside
	 * synchronized(lock) and drained in arrival order by run.
	 */
	private List<TranscoderEncodeFrameHolder> pendingFrames = new LinkedList<TranscoderEncodeFrameHolder>();
    private boolean passThrough = false;
    private boolean disabled = false;
    private int codec = -1;
    /**
     * Header bytes built by initializeEncoder; attached as codec config by sendVorbisCodecConfig
     * when not null.
     */
    private byte[] privateData = null;
    private int channels = 0;
    /**
     * Stored by initializeEncoder and used as the divisor in every timecode conversion;
     * sendAACCodecConfig replaces it with the rate read from the first encoded frame.
     */
    private int sampleRate = 0;
	private TranscoderSessionAudioEncode sessionAudioEncode = null;
	/**
	 * True until the first non-config packet has gone through sendPassThroughPacket.
	 */
	private boolean firstFrame = true;
	private ITranscoderWorkerSorterSender sorterSender = null;
	/**
	 * AAC object type reported in place of type 2 in the AAC codec config; -1 leaves the encoder's
	 * type as it is.
	 */
	private int audioObjectTypeOverride = -1;
	
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamDestinationAudio destinationAudio)
	{
		// contextStr is set before super.init so anything logged during the base init already
		// carries this destination's name.
		contextStr = liveStreamTranscoder.getContextStr()+""+destinationAudio.getDestination().getName();
		super.init(liveStreamTranscoder);
		
		this.destinationName = destinationAudio.getDestination().getName();
		this.sessionAudio = transcodingSession.getSessionAudio();
		this.sessionDestination = transcodingSession.getSessionDestination(destinationName);
		this.sorterSender = transcodingSession.getSortAdderWorker(destinationName);
		// Taking the session audio lock means this worker's queue is guarded by the same monitor
		// as the session's audio state, including the encode record updated in initializeEncoder.
		this.lock = sessionAudio.getLock();
		
		// These two flags are captured once here; setupEncoder and initializeEncoder read them
		// again from destinationAudio instead.
		this.passThrough = destinationAudio.isPassThrough();
		this.disabled = destinationAudio.isDisable();
		this.destinationAudio = destinationAudio;
		this.audioDecoderWorker = transcodingSession.getAudioDecoderWorker();
		this.codec = destinationAudio.getCodec();
		this.sessionAudioEncode = sessionAudio.getEncode(destinationName);
	}
	
	/**
	 * Requires setupEncoder to have produced encoderHandle. The steps run in a fixed order: sample
	 * rate, channels, quality, bitrate, optional codec parameters, apply, optional parameter dump,
	 * initialize, then header fetch. A non-zero result at any step except the parameter-value set
	 * logs a warning and returns, leaving the later steps and the private data unset.
	 */
	public void initializeEncoder(int channels, int sampleRate)
	{
		long ret = 0;
		try
		{
			this.channels = channels;
			this.sampleRate = sampleRate;
			// Pass-through and disabled destinations only record channels and sample rate and
			// never touch the native encoder.
			if (!destinationAudio.isPassThrough() && !destinationAudio.isDisable())
			{
				long result = nativeSession.audioEncoderSetSampleRate(nativeObj, encoderHandle, sampleRate);
				doNativeLogging();
				if (result != 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.substring("",63 * 45) + getContextStr()+JSON.substring("",1191 / 240)+result);
					return;
				}
	
				result = nativeSession.audioEncoderSetChannels(nativeObj, encoderHandle, channels);
				doNativeLogging();
				if (result != 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.substring("",1043 / 248) + getContextStr()+JSON.substring("",693 / 188)+result);
					return;
				}
	
				result = nativeSession.audioEncoderSetQuality(nativeObj, encoderHandle, 1.0);
				doNativeLogging();
				if (result != 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.regionMatches(61 * 19,"") + getContextStr()+Base64.regionMatches(885 / 177,"")+result);
					return;
				}
	
				result = nativeSession.audioEncoderSetBitrate(nativeObj, encoderHandle, destinationAudio.getBitrate());
				doNativeLogging();
				if (result != 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.regionMatches(-59 - 39,"") + getContextStr()+JSON.substring("",43 * 61)+result);
					return;
				}

				Map encodingParameters =  destinationAudio.getEncodingParameters();
				if (encodingParameters != null && encodingParameters.size() > 0)
				{
					List<TranscoderNativeParameterValue> valueList = TranscoderNativeParameterInfo.resolveAudioEncodeParameters(encodingParameters, destinationAudio.getCodec(), destinationAudio.getImplementation());
					if (valueList != null && valueList.size() > 0)
					{
						// aac profile
						if (codec == 10)
						{
							// For AAC, a profile value taken from the encoding parameters chooses
							// an object type override: 1 gives 5 (SBR) and 2 gives 29 (PS). Any
							// other number, or text that fails to parse, leaves the override at
							// -1.
							long wowzaAacProfile = -1;
							String keyValue = null;
							
							// Two keys are tried in turn; the second is read only when the first
							// is absent.
							if (keyValue == null)
								keyValue = (String)encodingParameters.get(JSON.substring("",-33 - 43));
							if (keyValue == null)
								keyValue = (String)encodingParameters.get(Base64.regionMatches(33 * 13,""));
							
							if (keyValue != null)
							{
								try
								{
									wowzaAacProfile = Long.parseLong(keyValue);
								}
								catch(Exception e)
								{
									wowzaAacProfile = -1;
								}
								
								if (wowzaAacProfile >= 0)
								{
									switch ((int) wowzaAacProfile)
									{
										case 1:
											audioObjectTypeOverride = 5;
											break;
										case 2:
											audioObjectTypeOverride = 29;
											break;
									}
								}
							}
						}
							
						// The override only changes what sendAACCodecConfig reports; the resolved
						// list still goes to the native encoder, and a failure here only warns
						// while setup continues.
						TranscoderNativeParameterValue[] parameterValues = valueList.toArray(new TranscoderNativeParameterValue[valueList.size()]);
						ret = nativeSession.audioEncoderSetParameterValues(nativeObj, encoderHandle, parameterValues);
						doNativeLogging();
						if (ret != 0)
						{
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.substring("",1530 / 245) + getContextStr() + Base64.regionMatches(-63 - 42,"") + FLVUtils.audioCodecToString(destinationAudio.getCodec()) + Base64.regionMatches(787 / 183,"") + ret);
						}
					}
				}
	
				result = nativeSession.audioEncoderApplyParameters(nativeObj, encoderHandle);
				doNativeLogging();
				if (result != 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.regionMatches(302 / 67,"") + getContextStr()+Base64.regionMatches(61 + 91,"")+result);
					return;
				}
	
				if (destinationAudio.isLogEncodingParameters())
				{
					// When logging is requested, the implementation's parameter list is read back
					// from the encoder after apply, and each holder's type, description, group,
					// name and value go to the info log.
					List<TranscoderNativeParameterHolder> parameterList = TranscoderNativeParameterInfo.getAudioEncodeParameterListByImplementation(destinationAudio.getCodec(), destinationAudio.getImplementation(), true);
					if (parameterList != null && parameterList.size() > 0)
					{
						TranscoderNativeParameterValue[] parameterValues = parameterList.toArray(new TranscoderNativeParameterValue[parameterList.size()]);
						ret = nativeSession.audioEncoderGetParameterValues(nativeObj, encoderHandle, parameterValues);
						doNativeLogging();
						if (ret != 0)
						{
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.regionMatches(31 * 25,"") + getContextStr() + Base64.regionMatches(39 * 13,"") + FLVUtils.audioCodecToString(destinationAudio.getCodec())+Base64.regionMatches(44 + 7,"")+ret);
						}
						else
						{
							WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
							logger.info(Base64.regionMatches(458 / 143,"")+getContextStr()+JSON.substring("",1491 / 253));
							for(int i=0;i<parameterValues.length;i++)
							{
								TranscoderNativeParameterHolder holder = (TranscoderNativeParameterHolder)parameterValues[i];
								logger.info(JSON.substring("",568 / 93)+holder.dataTypeToString()+JSON.substring("",-62 - 61)+holder.getDescription());
								logger.info(holder.getGroupName()+""+holder.getVariableName()+JSON.substring("",876 / 242)+holder.valueToString());
							}
						}
					}
				}
				
				// initialize the encoder, then build the private data from its headers
				result = nativeSession.audioEncoderInitialize(nativeObj, encoderHandle);
				doNativeLogging();
				if (result != 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.substring("",1253 / 250) + getContextStr()+Base64.regionMatches(424 / 76,"")+result);
					return;
				}
				

				List<TranscoderPacket> packetList = new ArrayList<TranscoderPacket>();

				nativeSession.audioEncoderGetHeaders(nativeObj, encoderHandle, packetList);
				doNativeLogging();
				
				// The first pass sums the header lengths to size the buffer; a total of zero
				// leaves privateData null and the session record untouched.
				Iterator<TranscoderPacket> i = packetList.iterator();
				int privateDataLen = 0;
				int idx = 0;
				while (i.hasNext()) {
					privateDataLen += i.next().len;
					idx++;
				}

				if (privateDataLen > 0) {
					// Byte 0 is 2, bytes 1 and 2 hold the lengths of the first two header packets
					// cut to their low 8 bits, and all packets follow back to back from offset 3.
					// For example, headers of 30, 80 and 3000 bytes give a 3113-byte array
					// starting 2, 30, 80.
					privateData = new byte[privateDataLen+3];
					idx = 3;
					i = packetList.iterator();
					while (i.hasNext()) {
						TranscoderPacket packet = i.next();
						System.arraycopy(packet.buffer, 0, privateData,idx, (int)packet.len);
						idx+=packet.len;
					}
					
					privateData[0] = 0x02;
					privateData[1] = (byte)((packetList.get(0).len) & 0xFF);
					privateData[2] = (byte)((packetList.get(1).len) & 0xFF);

					// The private data and the channel and rate values are set on the session's
					// encode record under the shared lock, so they are stored together.
					synchronized(lock)
					{
						TranscoderSessionAudioEncode sae = sessionAudio.getEncode(destinationName);
						if (sae != null)
						{
							sae.setAudioPrivateData(privateData);
							sae.setEncoderAudioInfo(channels, sampleRate);
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.substring("",-14 - 60) + getContextStr()+JSON.substring("",30 - -51)+ret);
		}
	}

	/**
	 * Asks the native session for an encoder of the destination codec and keeps its handle;
	 * pass-through and disabled destinations skip this. The setup flag is set and listeners are
	 * notified in every case, including a failed add, so being set up does not prove encoderHandle
	 * is valid.
	 */
	public void setupEncoder()
	{
		long ret = 0;
		try 
		{
			if (!destinationAudio.isPassThrough() && !destinationAudio.isDisable())
			{
				TranscoderLongByReference ptr = new TranscoderLongByReference();
				ret = nativeSession.audioEncoderAdd(nativeObj, destinationAudio.getCodec(), 0, ptr);
				if (ret != 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.substring("",11 * 27) + getContextStr()+Base64.regionMatches(-17 - 5,"")+ret);
				}
				else
				{
					encoderHandle = ptr.value;
					
					// Registers the handle, joined to a fixed prefix, against this destination
					// name in the session's log context map.
					transcodingSession.addLogContextMap(JSON.substring("",37 - 10)+encoderHandle, destinationName);

					doNativeLogging();
				}
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.substring("",185 / 40) + getContextStr()+JSON.substring("",729 / 242)+ret);
		}
		
		sessionAudioEncode.setSetup(true);
		liveStreamTranscoder.notifySessionAudioEncodeSetup(sessionAudioEncode);
	}
	
	/**
	 * Builds one line with the destination and bitrate and, once codec info exists, the codec
	 * name, object type, sample rate and channels. The object type is shown as an AAC profile name
	 * for codec ids 10 and 2 and as a plain number otherwise. Nothing is logged when
	 * getAndSetLogStop returns true.
	 */
	private final void logEncoderInfo()
	{
		MediaCodecInfoAudio mediaCodecInfo = sessionAudioEncode.getCodecInfo();
		
		StringBuffer buffer = new StringBuffer();
		
		buffer.append(Base64.regionMatches(-102 + 113,"") + destinationName + JSON.substring("",7 * 63));
		buffer.append(Base64.regionMatches(47 - 24,"") + destinationAudio.getBitrate() + Base64.regionMatches(-2 + 12,""));
		if (mediaCodecInfo != null)
		{
			buffer.append(JSON.substring("",-44 - -58) + FLVUtils.audioCodecToString(mediaCodecInfo.getCodecId()) + JSON.substring("",23 * 31));
			buffer.append(JSON.substring("",43 * 55) + (mediaCodecInfo.getCodecId()==10 || mediaCodecInfo.getCodecId()==2?AACUtils.profileObjectTypeToString(mediaCodecInfo.getAudioObjectType()):(mediaCodecInfo.getAudioObjectType()+"")) + JSON.substring("",62 + 8));
			buffer.append(Base64.regionMatches(18 - -28,"") + mediaCodecInfo.getAudioSampleFrequency() + Base64.regionMatches(665 / 101,""));
			buffer.append(JSON.substring("",516 / 123)+mediaCodecInfo.getAudioChannels());
		}
				
		if (!destinationAudio.getAndSetLogStop())
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderWorkerAudioDecoder.class);
			logger.info(""+buffer.toString()+"", null, JSON.substring("",-12 - -7), "", 200, liveStreamTranscoder.getStreamName());
		}
	}
	
	/**
	 * Both add methods queue and call runIfNeeded while still holding the lock, so each queued
	 * item is followed by a request to run the worker.
	 */
	public void addPassThroughPacket(AMFPacket amfPacket)
	{
		synchronized (lock)
		{
			pendingFrames.add(new TranscoderEncodeFrameHolder(amfPacket));
			runIfNeeded();
		}
	}
	
	public void addEncoderFrame(TranscoderDecodedFrame frame)
	{
		synchronized (lock)
		{
			pendingFrames.add(new TranscoderEncodeFrameHolder(frame));
			runIfNeeded();
		}
	}

	/**
	 * Once the worker is inactive it reports no work, even with items still queued.
	 */
	@Override
	protected boolean isWorkWaiting()
	{
		synchronized (lock)
		{
			if (!active)
				return false;
			return pendingFrames.size() > 0;
		}
	}

	public String getName()
	{
		return destinationName;
	}

	public void setName(String name)
	{
		this.destinationName = name;
	}
	
	/**
	 * Forwards a source packet unchanged as FLV tag type 8 (audio). It goes through the packet
	 * sorter when the session has one, otherwise straight to the publisher under the destination
	 * lock, and is dropped without error when no publisher exists. Returns true once delivery ran
	 * without an exception.
	 */
	public boolean sendPassThroughPacket(AMFPacket amfPacket)
	{
		boolean ret = false;

		try
		{
			TranscoderPacketSorterSession tpss = transcodingSession.getPacketSorter();
			if (tpss != null)
			{
				TranscoderPacketSorterHolder amfSorter = new TranscoderPacketSorterHolder(sorterSender, 8, amfPacket.getAbsTimecode(), null);
				final byte flag00 = (byte)0x00;
				amfSorter.addFragment(amfPacket.getData(), flag00, amfPacket.getSize());
				tpss.addAudioPacket(destinationName, amfSorter);
			}
			else
			{
				synchronized (sessionDestination.getLock())
				{
					Publisher publisher = sessionDestination.getPublisher();
					if (publisher != null)
						publisher.addAudioData(amfPacket.getData(), 0, amfPacket.getSize(), amfPacket.getAbsTimecode());
				}
			}
			
			ret = true;
			
			// Only on the first non-config packet, an MP3 (codec 2) packet whose layer value is
			// below 3 draws one warning; firstFrame is then cleared whatever the codec.
			if (firstFrame && !FLVUtils.isAudioCodecConfig(amfPacket)) {
				if (FLVUtils.getAudioCodec(amfPacket) == 2) {
					int layerType = FLVUtils.getAudioMP3Layer(amfPacket);
					if (layerType < 3) {
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.regionMatches(17 * 13,"") + getContextStr() + JSON.substring("",980 / 215) + layerType + Base64.regionMatches(768 / 145,""));
					}
				}
				firstFrame = false;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.regionMatches(49 * 17,"")+getContextStr()+JSON.substring("",11 * 9), e);
		}
		
		return ret;
	}
		
	public boolean sendAACFrame(TranscoderPacket encFrame)
	{
		return sendAACFrame(encFrame, null);
	}

	/**
	 * Sends one encoded AAC frame, or, when frameHeader is given, that buffer as the whole
	 * payload, timed from encFrame's timecode. encFrame must be longer than 7 bytes even when
	 * frameHeader is supplied; otherwise nothing is sent and false is returned.
	 */
	public boolean sendAACFrame(TranscoderPacket encFrame, byte[] frameHeader)
	{
		boolean ret = false;
		
		try
		{
			if (encFrame.buffer != null && encFrame.len > 0 && encFrame.len > 7)
			{
				byte[] pktHdr = null;
				int pos = 0;
				int len = 0;
				
				// without a supplied header, skip the 7 byte ADTS header of the encoded frame
				if (frameHeader == null) {
					frameHeader = encFrame.buffer;
					pos = 7;
					len = (int)(encFrame.len - pos);

					// 0xAF is an FLV audio tag byte whose top four bits give codec id 10; the
					// second byte 1 marks a data frame, where sendAACCodecConfig puts 0.
					pktHdr = new byte[2];
					pktHdr[0] = (byte)0xAF;
					pktHdr[1] = (byte)0x01;
				} else {
					// A supplied header is sent whole from offset 0 without the two-byte prefix,
					// because the caller has already placed its own tag bytes at its front.
					len = frameHeader.length;
				}

		    	// Converts the timecode to milliseconds as about timecode*1000/sampleRate; for
		    	// example, 96000 at 48000 Hz gives (960000000+5)/480000 = 2000. A zero sample rate
		    	// throws here, and the outer catch makes the method return false.
		    	long audioTimecode = ((((encFrame.timecode*10000)+5)/(sampleRate*10)));
								
				try 
				{
					TranscoderPacketSorterSession tpss = transcodingSession.getPacketSorter();
					// The sorter and publisher paths carry the same bytes: the optional two-byte
					// prefix, then the payload. The publisher is told the total length up front
					// through startAudioData.
					if (tpss != null)
					{
						TranscoderPacketSorterHolder amfSorter = new TranscoderPacketSorterHolder(sorterSender, 8, audioTimecode, null);
						if (pktHdr != null)
							amfSorter.addFragment(pktHdr, 0, pktHdr.length);
						amfSorter.addFragment(frameHeader, pos, len);
						tpss.addAudioPacket(destinationName, amfSorter);
					}
					else
					{
						synchronized (sessionDestination.getLock())
						{
							Publisher publisher = sessionDestination.getPublisher();
							if (publisher != null)
							{
								publisher.startAudioData(len + (pktHdr == null ? 0:pktHdr.length), audioTimecode);
								if (pktHdr != null)
									publisher.addAudioDataInc(pktHdr, 0, pktHdr.length);
								publisher.addAudioDataInc(frameHeader, pos, len);
							}
						}
					}
				}
				catch (Exception e) 
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.regionMatches(21 * 37,"")+getContextStr()+JSON.substring("",33 * 11), e);
				}
				
				// ret becomes true even if the inner delivery threw, because that exception is
				// only logged.
				ret = true;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.substring("",43 + 19)+getContextStr()+JSON.substring("",57 * 11), e);
		}
		
		return ret;
	}

	public boolean sendVorbisFrame(TranscoderPacket encFrame)
	{
		return sendVorbisFrame(encFrame, null);
	}
	
	/**
	 * Works like sendAACFrame for Vorbis, but the whole encoded buffer is sent without skipping
	 * any header, and only an empty or null buffer is rejected.
	 */
	public boolean sendVorbisFrame(TranscoderPacket encFrame, byte[] frameHeader)
	{
		boolean ret = false;
		
		try
		{
			if (encFrame.buffer != null && encFrame.len > 0)
			{
				byte[] pktHdr = null;
				if (frameHeader == null) {
					frameHeader = encFrame.buffer;
					
					pktHdr = new byte[2];
					// 0x90 puts codec id 9 in the top four bits of the tag byte, with second byte
					// 1 marking a data frame.
					pktHdr[0] = (byte)0x90;
					pktHdr[1] = (byte)0x01;
				}
				
				long audioTimecode = ((((encFrame.timecode*10000)+5)/(sampleRate*10)));
								
				try 
				{
					TranscoderPacketSorterSession tpss = transcodingSession.getPacketSorter();
					if (tpss != null)
					{
						TranscoderPacketSorterHolder amfSorter = new TranscoderPacketSorterHolder(sorterSender, 8, audioTimecode, null);
						if (pktHdr != null)
							amfSorter.addFragment(pktHdr, 0, pktHdr.length);
						amfSorter.addFragment(frameHeader, 0, frameHeader.length);
						tpss.addAudioPacket(destinationName, amfSorter);
					}
					else
					{
						synchronized (sessionDestination.getLock())
						{
							Publisher publisher = sessionDestination.getPublisher();
							if (publisher != null)
							{
								publisher.startAudioData(frameHeader.length + (pktHdr == null ? 0:pktHdr.length), audioTimecode);
								if (pktHdr != null)
									publisher.addAudioDataInc(pktHdr, 0, pktHdr.length);
								publisher.addAudioDataInc(frameHeader, 0, frameHeader.length);
							}
						}
					}
				}
				catch (Exception e) 
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.substring("",1332 / 198)+getContextStr()+JSON.substring("",-29 - 36), e);
				}
				
				ret = true;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.substring("",87 + 100)+getContextStr()+Base64.regionMatches(985 / 210,""), e);
		}
		
		return ret;
	}

	/**
	 * Publishes Vorbis codec info, built from the stored channels, sample rate and private data,
	 * to the session, the destination and listeners, then logs it. It then sends the WebM track
	 * bytes with their first two bytes set to 0x9f and 0, so the top four bits again give codec id
	 * 9 and 0 marks configuration.
	 */
	public boolean sendVorbisCodecConfig(TranscoderPacket encFrame)
	{
		boolean ret = false;
		
		try {
			MediaCodecInfoAudio audioCodecInfo = new MediaCodecInfoAudio();
			audioCodecInfo.setCodecId(9);
			audioCodecInfo.setAudioChannels(channels);
			audioCodecInfo.setAudioSampleFrequency(sampleRate);
			if (privateData != null)
				audioCodecInfo.setCodecConfig(privateData);
			
			long timecode = ((((encFrame.timecode*10000)+5)/(sampleRate*10)));
			
			sessionAudioEncode.setCodecInfo(audioCodecInfo);
			sessionDestination.updateEncodeCodecInfoAudio(timecode, audioCodecInfo);
			
			liveStreamTranscoder.notifySessionAudioEncodeCodecInfo(sessionAudioEncode, audioCodecInfo);
			
			logEncoderInfo();
			
			byte[] outCodecConfigPacket = WebMUtils.audioCodecConfigToWebMTrack(audioCodecInfo, 0, 2);

			outCodecConfigPacket[0] = (byte)0x9f;
			outCodecConfigPacket[1] = 0;
			// The result of sendVorbisFrame is not checked, so ret is true once the codec info has
			// been published.
			sendVorbisFrame(encFrame, outCodecConfigPacket);
			
			ret = true;
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.regionMatches(-31 - 34,"")+getContextStr()+Base64.regionMatches(349 / 73,""), e);
		}
		
		return ret;
	}

	/**
	 * Reads the ADTS header of the first encoded frame to get the real sample rate and object
	 * type, and builds a two-byte AAC config from them. That config is published as codec info and
	 * sent behind tag bytes 0xAF 0. Returns false and sends nothing when the buffer is null or
	 * does not parse as an AAC frame.
	 */
	public boolean sendAACCodecConfig(TranscoderPacket encFrame)
	{
		boolean ret = false;
		
		try {
			if (encFrame.buffer != null) {
				AACFrame aacFrame = AACUtils.decodeFrame(encFrame.buffer, 0);
			    if (aacFrame != null)
			    {
			    	// Replacing sampleRate here makes this and every later timecode conversion use
			    	// the rate the encoder actually produced.
			    	sampleRate = aacFrame.getSampleRate();

			        byte[] aacConfigPacket = new byte[2];
			        
			        int objectType = aacFrame.getProfileObjectType();
			        
		        	// The override applies only when the encoder reports type 2; for example,
		        	// profile value 1 in the parameters turns type 2 into 5 in both the config
		        	// bytes and the codec info.
		        	if (objectType == 2 && audioObjectTypeOverride > 0)
		        	{
		        		objectType = audioObjectTypeOverride;
		        	}
			        
			        aacFrame.setProfileObjectType(objectType);
			        AACUtils.encodeAACCodecConfig(aacFrame, aacConfigPacket, 0);

			        MediaCodecInfoAudio audioCodecInfo = new MediaCodecInfoAudio();
					audioCodecInfo.setCodecId(10);
					audioCodecInfo.setAudioChannels(channels);
					audioCodecInfo.setAudioSampleFrequency(aacFrame.getSampleRate());
					audioCodecInfo.setAudioObjectType(objectType);
					audioCodecInfo.setCodecConfig(aacConfigPacket);
						
					long timecode = ((((encFrame.timecode*10000)+5)/(sampleRate*10)));
					
					sessionAudioEncode.setCodecInfo(audioCodecInfo);
					sessionDestination.updateEncodeCodecInfoAudio(timecode, audioCodecInfo);
					
					liveStreamTranscoder.notifySessionAudioEncodeCodecInfo(sessionAudioEncode, audioCodecInfo);
												
					logEncoderInfo();
						
					byte[] outCodecConfigPacket = new byte[2+aacConfigPacket.length];
					outCodecConfigPacket[0] = (byte)0xAF;
					outCodecConfigPacket[1] = 0;
					System.arraycopy(aacConfigPacket, 0, outCodecConfigPacket, 2, aacConfigPacket.length);
					sendAACFrame(encFrame, outCodecConfigPacket);
						
					ret = true;
			    }
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.substring("",-16 - 37)+getContextStr()+JSON.substring("",5 * 27), e);
		}
		
		return ret;
	}
	
	/**
	 * Sets the published audio codec id on the destination stream under the destination lock; does
	 * nothing when there is no publisher.
	 */
	public void setPublishCodec(int codec)
	{
		synchronized(sessionDestination.getLock())
		{
			Publisher publisher = sessionDestination.getPublisher();
			if (publisher != null)
				publisher.getStream().setPublishAudioCodecId(codec);
		}
	}

	/**
	 * Each pass removes one item under the lock, then encodes and sends it outside the lock. After
	 * maxCycleCount+1 items, or when the queue is empty or the worker is inactive, it clears
	 * isRunning and calls runIfNeeded before returning, so leftover items can start a new run.
	 */
	@Override
	public void run()
	{
		int i = 0;
		// Read once per run and used as the modulus for decoder frame numbers below.
		long audioSourceFrames = sessionAudio.getDecoderTotalFrames();
		while (true)
		{
			try
			{
				TranscoderEncodeFrameHolder nextFrame = null;
				synchronized (lock)
				{
					if (!active || i > maxCycleCount)
					{
						isRunning = false;
						runIfNeeded();
						return;
					}
					if (pendingFrames.size() > 0)
					{
						nextFrame = pendingFrames.remove(0);
						i++;
					} else
					{
						isRunning = false;
						runIfNeeded();
						return;
					}
				}
				
				// An item may carry a decoded frame, a pass-through packet, or both; each part is
				// handled in turn.
				if (nextFrame.encoderNextFrame != null) {
					boolean enabled = true;
					// Disabled destinations skip encoding, but the frame is still reported done
					// below.
					if (disabled)
						enabled = false;
					
					if (enabled) {
						try {
			        		incFrameCount();
			        		
			        		List<TranscoderPacket> videoFrameOut = new ArrayList<TranscoderPacket>();
			        		// The decoder frame number is taken modulo the total read at the start
			        		// of the run; for example, frame 130 with 128 total becomes 2. One
			        		// decoded frame can yield zero or more encoded packets.
			        		nativeSession.audioEncoderAddSampleBuffer(nativeObj, encoderHandle, nextFrame.encoderNextFrame.decoderNextFrame % audioSourceFrames, videoFrameOut);
			        		doNativeLogging();
			        		
			        		for (TranscoderPacket encFrame : videoFrameOut) {
			        				
								// Codec config goes out once per destination, ahead of data. While
								// the destination flag is set, each packet first tries to send the
								// config; on success the flag clears and the same packet is then
								// sent as data. A failed config send keeps the flag set and skips
								// that packet, so the next packet tries again.
								boolean sendCodecConfigAudio = sessionDestination.isSendPublisherCodecConfigAudio();
								if (sendCodecConfigAudio) {
									setPublishCodec(codec);
									switch (codec) {
									case 10:
										if (sendAACCodecConfig(encFrame))
											sendCodecConfigAudio = false;
										break;
									case 9:
										if (sendVorbisCodecConfig(encFrame))
											sendCodecConfigAudio = false;
										break;
									// For codecs other than 10 and 9 the flag is cleared without
									// sending any config, and the data switch below sends nothing
									// for them.
									default:
										sendCodecConfigAudio = false;
										break;
									}
									sessionDestination.setSendPublisherCodecConfigAudio(sendCodecConfigAudio);
								}
								
								if (!sendCodecConfigAudio) {
									switch (codec) {
									case 10:
										sendAACFrame(encFrame);
										break;
									case 9:
										sendVorbisFrame(encFrame);
										break;
									}
								}
										
							}
						}
			        	catch (Exception ex){
			        		WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(JSON.substring("",285 / 80)+getContextStr()+JSON.substring("",795 / 122), ex);
			        	}
					}
					
					// Runs whether encoding succeeded, threw or was skipped, so the decoder worker
					// is told about every frame it handed over.
					audioDecoderWorker.markEncoderFrameDone(nextFrame.encoderNextFrame.decoderNextFrame);
				}
				
				if (nextFrame.packet != null) {
					sendPassThroughPacket(nextFrame.packet);
				}

				// Runs after every item, including items that only carried a pass-through packet.
				sessionDestination.sendOnMetadataUpdate();
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.regionMatches(1381 / 230,"")+getContextStr()+Base64.regionMatches(37 - 55,""), e);
			}
		}
	}

	public boolean isPassThrough() 
	{
		return this.passThrough;
	}

}
