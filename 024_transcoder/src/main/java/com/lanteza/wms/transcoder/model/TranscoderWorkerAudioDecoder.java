/*
 * Decodes the audio of one live transcoding session with a native decoder and hands each decoded
 * frame, by its frame number, to the audio encoder workers. Packets enter through handlePacket
 * into the shared sessionAudio queue. run drains that queue under the shared lock and calls
 * processPacket outside it. processPacket publishes codec info from config or early packets,
 * creates the native decoder and sets up the encoders, decodes a first frame to learn the real
 * sample rate and channel count, then decodes each later packet into a frame slot. Pass-through
 * encoders get the raw packets instead, and init must be called before anything else because it
 * binds the lock and sessionAudio.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.ac3.AC3Frame;
import com.lanteza.wms.media.ac3.AC3Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.speex.SpeexUtils;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class TranscoderWorkerAudioDecoder extends TranscoderWorkerBase
{
    /**
     * Source whose setLogStop is switched on once createDecoder has logged the decoder summary.
     */
    private TranscoderStreamSourceAudio streamSourceAudio = null;
    private TranscoderWorkerAudioEncoder audioEncoder = null;
    private TranscoderSessionAudio sessionAudio = null;
    /**
     * Cleared once createDecoder returns, even though createDecoder reports native failures only
     * by logging; only a failed codec-config decode leaves it set so a later config packet
     * retries.
     */
    private boolean decoderPending = true;
    /**
     * Cleared after the first codec-info packet has had setupEncoder called on every encoder
     * worker; together with decoderPending it gates frame decoding.
     */
    private boolean encoderPending = true;
    /**
     * Set false by createDecoder when an MP3 layer 3 stream has an unsupported sample rate; it is
     * never set back, so decoding stays off for this worker.
     */
    private boolean sampleRateValid = true;
    /**
     * MP3 decoder implementation, taken from the layer in the stream header; the starting value 3
     * triggers the sample-rate check if no header has been parsed.
     */
    private int mp3DecoderImplementation = 3;
    /**
     * Stays -1 until an MP3 header is parsed, and -1 fails isSupportedSampleRate.
     */
    private int mp3SampleRate = -1;
    /**
     * Counts packets rejected by validatePacket; it drives the throttled warning in processPacket.
     */
    private long skippedFrameCount = 0;
    
    public TranscoderWorkerAudioDecoder()
    {    	
    }

    /**
     * contextStr is set before super.init, and sessionAudio is read from transcodingSession only
     * after super.init; the lock comes from sessionAudio, so this worker and the session share one
     * monitor.
     */
    public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamSourceAudio streamSourceAudio)
    {
    	contextStr = liveStreamTranscoder.getContextStr();
        super.init(liveStreamTranscoder);
        this.sessionAudio = transcodingSession.getSessionAudio();
        this.lock = sessionAudio.getLock();
        this.streamSourceAudio = streamSourceAudio;
    }
    
    /**
     * Two native steps: create buffers for getDecoderTotalFrames frames, then allocate them for
     * the given frame size, channels and rate. A failed create skips the allocate, and exceptions
     * are logged, not thrown.
     */
    private final void allocateDecoderBuffers(int audioCodec, int audioChannelCount, int audioSampleFrequency)
    {
        try
        {
        	long result = 0;
            
            result = nativeSession.audioDecoderBuffersCreate(nativeObj, sessionAudio.getDecoderTotalFrames());
        	doNativeLogging();
            if (result != 0L)
            {
                WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.regionMatches(-24 - 58, "") + getContextStr() + JSON.substring("", 27 * 61) + result);   
                return;
            }
        	
        	
        	// Frame size by codec: codecs 1, 2, 7, 8 and 11 use 2048, codec 10 and any other codec
        	// 1024; MP3 (2), for example, ends up with 2048.
        	long audioFrameSize = 1024;
        	switch (audioCodec)
        	{
	        	case 1:
	                audioFrameSize = 2 * 1024;
	                break;
	            case 2:
	                audioFrameSize = 2 * 1024;
	            	break;
	            case 7:
	            case 8:
	                audioFrameSize = 2 * 1024;
	            	break;
	            case 10:
	                audioFrameSize = 1024;
	            	break;
	            case 11:
	                audioFrameSize = 2 * 1024;
	                break;
        	}
        	
        	
            // Failure here is only logged, since no step follows it.
            result = nativeSession.audioDecoderBuffersAllocate(nativeObj, audioFrameSize, audioChannelCount, audioSampleFrequency);
        	doNativeLogging();
            if (result != 0L)
                WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.substring("", 32 - -22) + getContextStr() + Base64.regionMatches(34 + 81, "") + result);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(TranscoderWorkerAudioDecoder.class).error(JSON.substring("", 1333 / 232) + getContextStr() + Base64.regionMatches(580 / 138, ""), e);
        }
    }

    /**
     * Only 32000, 44100 and 48000 pass; a 22050 Hz MP3 layer 3 stream fails here and disables
     * decoding through sampleRateValid.
     */
    final boolean isSupportedSampleRate(int sampleRate)
    {
        if (sampleRate == 32000 || sampleRate == 44100 || sampleRate == 48000)
            return true;
        return false;
    }

    /**
     * Runs native create, apply parameters and initialize in that order, stopping at the first
     * nonzero result. On success it logs a codec summary built from the session's codec info.
     */
    private final void createDecoder(int audioCodec)
    {
        try
        {
        	long result = 0;
            // The configured implementation applies to all codecs except MP3, which overrides it
            // just below.
            int implementation = liveStreamTranscoder.getDecoderAudioImplementation(audioCodec);
            
            // MP3 uses the layer detected from the stream header as its implementation
            if (audioCodec == 2)
    		{
                implementation = mp3DecoderImplementation;
                // Fires both for a real layer 3 stream at an unsupported rate and when no MP3
                // header was parsed, since mp3SampleRate is then -1.
                if (mp3DecoderImplementation == 3 && !isSupportedSampleRate(mp3SampleRate))
        		{
	    			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.substring("", 1126 / 162)+getContextStr()+JSON.substring("", -14 - -64)+mp3SampleRate+Base64.regionMatches(611 / 91, ""));
	    			sampleRateValid = false;
	    			return;
        		}
    		}
            
            
            result = nativeSession.audioDecoderCreate(nativeObj, audioCodec, implementation);
        	doNativeLogging();
            if (result != 0L)
            {
                WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.substring("", 43 * 59) + getContextStr() + Base64.regionMatches(27 * 9, "") + result);
                return;
            }
            
            
            result = nativeSession.audioDecoderApplyParameters(nativeObj);
        	doNativeLogging();
            if (result != 0L)
            {
                WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.substring("", 51 * 57) + getContextStr() + Base64.regionMatches(-28 - -29, "") + result);
                return;
            }
            
            result = nativeSession.audioDecoderInitialize(nativeObj);
        	doNativeLogging();
            if (result != 0L)
            {
                WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.regionMatches(276 / 44, "") + getContextStr() + Base64.regionMatches(14 - 8, "") + result);
                return;
            }
            

            // When no codec info is set, the logged message is empty, but setLogStop still runs.
            MediaCodecInfoAudio codecInfo = sessionAudio.getCodecInfo();
            StringBuffer sb = new StringBuffer();

            if (codecInfo != null)
            {
                sb.append(Base64.regionMatches(434 / 127, "") + FLVUtils.audioCodecToString(codecInfo.getCodecId()) + JSON.substring("", 786 / 229));
                // The object type is printed as an AAC profile name for codecs 10 and 2, and as a
                // plain number for the rest.
                sb.append(JSON.substring("", 33 * 23) + (codecInfo.getCodecId() == 10 || codecInfo.getCodecId() == 2 ? AACUtils.profileObjectTypeToString(codecInfo.getAudioObjectType()) : codecInfo.getAudioObjectType() + "")
                        + Base64.regionMatches(825 / 173, ""));
                sb.append(JSON.substring("", 622 / 194) + codecInfo.getAudioSampleFrequency() + Base64.regionMatches(27 * 39, ""));
                sb.append(Base64.regionMatches(21 * 25, "") + codecInfo.getAudioChannels());
            }

            WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(sb.toString(), null, JSON.substring("", 7 + 42), "", 200, liveStreamTranscoder.getStreamName());
            streamSourceAudio.setLogStop(true);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(TranscoderWorkerAudioDecoder.class).error(JSON.substring("", 337 / 91) + getContextStr() + Base64.regionMatches(63 * 15, ""), e);
        }
    }

    /**
     * Reads active and the session queue state under the lock, so both are seen consistently with
     * handlePacket and run.
     */
    @Override
    protected boolean isWorkWaiting()
    {
        synchronized (lock)
        {
            if (!active)
                return false;
            return sessionAudio.isDecoderWorkWaiting();
        }
    }
    
    /**
     * Queueing and the runIfNeeded decision happen under one lock hold, so they cannot interleave
     * with run's exit check.
     */
    public void handlePacket(IMediaStream stream, AMFPacket amfPacket)
    {
		synchronized(lock)
		{
			sessionAudio.addPacket(new TranscoderAMFPacketHolder(amfPacket));
			runIfNeeded();
		}
    }
    
    /**
     * Called when an encoder finishes a decoder frame; updating the session can make
     * getDecoderNextFrame return a frame again, so runIfNeeded follows under the same lock.
     */
    public void markEncoderFrameDone(long decoderFrameNumber)
    {
		synchronized(lock)
		{
			sessionAudio.markEncoderFrameDone(decoderFrameNumber);
			runIfNeeded();
		}
    }

    /**
     * Advances the session's current decoder frame and rechecks whether the worker must run, both
     * under the lock.
     */
    public void incDecoderCurrentFrame()
    {
		synchronized(lock)
		{
			sessionAudio.incDecoderCurrentFrame();
			runIfNeeded();
		}
    }
    
    /**
     * Each pass checks state and pops one packet under the lock, then decodes outside it, so
     * producers are not blocked during native calls. The loop ends when inactive, when the cycle
     * cap is passed, when no decoder frame is free, or when the queue is empty. Exiting clears
     * isRunning and calls runIfNeeded while still holding the lock.
     */
    @Override
    public void run()
    {
        // Counts processed packets in this run; the test is packetCount > maxCycleCount, so with a
        // cap of 100 at most 101 packets are handled before the run exits.
        int packetCount = 0;
        long decoderNextFrame = -1;

        while (true)
        {
            try
            {
                AMFPacket amfPacket = null;
                boolean bDoneOnExit = false;
                boolean bProcessPacket = true;

                synchronized(lock)
                {
                    if (!active || packetCount > maxCycleCount)
                        bDoneOnExit = true;

                    if (!bDoneOnExit)
                    {
                        // Read before popping: a negative value ends the run without taking the
                        // packet, so it stays queued.
                        decoderNextFrame = sessionAudio.getDecoderNextFrame();
                        if (decoderNextFrame < 0)
                        {
                            bDoneOnExit = true;
                        }
                        else
                        {
                            TranscoderAMFPacketHolder holder = sessionAudio.popPacket();
                            if(holder!=null)
                            {
                            	amfPacket = holder.packet;
                            	// decoder filter 255 lets only codec config packets through
                            	if (amfPacket != null && !FLVUtils.isAudioCodecConfig(amfPacket) && sessionAudio.getDecoderFilter() == 255)
                                    bProcessPacket = false;
                            	
                            	if (bProcessPacket)
                            		packetCount++;
                            }
                            else
                            	bDoneOnExit = true;
                        }
                    }

                    if(bDoneOnExit)
                    {
                        isRunning = false;
                        runIfNeeded();
                        return;
                    }
                }

                if (bProcessPacket)
    				processPacket(amfPacket, decoderNextFrame);
            }
            catch (Exception e)
            {
                // processPacket catches its own exceptions, so this mainly covers the locked
                // section; the loop keeps going after logging.
                WMSLoggerFactory.getLogger(TranscoderWorkerAudioDecoder.class).error(Base64.regionMatches(47 + 41, "")+getContextStr() + JSON.substring("", 876 / 164), e);                                
            }
        }
    }
    
    /**
     * Only Speex (11) packets are checked; every other codec is treated as valid.
     */
    private final boolean validatePacket(int audioCodec, byte [] audioBuffer, int offset, int lengthInBytes, long timecode)
    {
    	boolean valid = true;
    	switch(audioCodec)
    	{
    	case 11:
    		valid = SpeexUtils.validatePacket(audioBuffer, offset, lengthInBytes);
    		break;
    	}
    	return valid;
    }
        
    /**
     * Publishes codec info, sets up decoder and encoders once, decodes the first frame, then
     * decodes each packet and queues the result to the non-pass-through encoders.
     */
    @SuppressWarnings("unchecked")
	private final void processPacket(AMFPacket amfPacket, long decoderNextFrame)
    {
        try
        {
        	long result = 0;
            // Number of decoder frame slots; the slot is decoderNextFrame % audioTotalFrames, so
            // frame 17 with 8 slots lands in slot 1. A zero total would throw in that modulo, and
            // the catch below would log it.
            long audioTotalFrames = sessionAudio.getDecoderTotalFrames();
            List<TranscoderWorkerAudioEncoder> encoderWorkers = transcodingSession.getAudioEncoderWorkers();
            boolean bProcessPacket = true;
            
            // only audio packets (type 8) are handled
            if (amfPacket == null || amfPacket.getType() != 8)
            	return;
            
            // With pass-through encoders, the raw packet goes to each of them before any decoding.
            if (sessionAudio.getPassThroughCount()>0)
            {
            	int activeEncoderCount = 0;

            	for (TranscoderWorkerAudioEncoder e : encoderWorkers)
            	{
            		if (e.isPassThrough())
            			e.addPassThroughPacket(amfPacket);
            		else
            			activeEncoderCount++;
            	}
            	
            	// If every encoder is pass-through, the frame counts as sent and finished at once.
            	// Codec detection below still runs, but the method returns before setup and
            	// decoding.
            	if (activeEncoderCount == 0)
            	{
                    synchronized(lock)
                    {
						sessionAudio.incDecoderSentFrames();
	                    sessionAudio.markEncoderAllFramesDone();
	                    bProcessPacket = false;
                    }
            	}
            }

            boolean bCodecConfig = FLVUtils.isAudioCodecConfig(amfPacket);

            int offset = 0;
            byte[] audioBuffer = amfPacket.getData();
            int audioBufferSize = amfPacket.getSize();

            // Two bytes or fewer is only a tag header, with no payload to inspect or decode.
            if (audioBufferSize <= 2)
                return;

            long audioTimecode = amfPacket.getAbsTimecode();

            boolean isCodecConfig = false;
            // The codec id comes from the first tag byte.
            int audioCodec = FLVUtils.getAudioCodec(audioBuffer[offset]);

            // AAC carries an extra packet-type byte, so its payload starts at offset 2; every
            // other codec's payload starts at 1.
            if (audioCodec == 10)
                offset += 2;
            else
                offset += 1;

            if (bCodecConfig)
            {
                isCodecConfig = true;

                // Only AAC config is parsed here; a config packet of another codec still sets
                // isCodecConfig without publishing new codec info.
                if (audioCodec == 10)
                {
                    AACFrame frame = AACUtils.decodeAACCodecConfig(audioBuffer, offset);
                    if (frame != null)
                    {
                        // Copies the config bytes that follow the header into the published codec
                        // info.
                        byte[] codecConfig = new byte[amfPacket.getSize() - offset];
                        System.arraycopy(audioBuffer, offset, codecConfig, 0, codecConfig.length);

                        MediaCodecInfoAudio codecInfo = new MediaCodecInfoAudio();
                        codecInfo.setCodecId(10);
                        codecInfo.setAudioObjectType(frame.getProfileObjectType());
                        codecInfo.setAudioSamplesPerFrame(frame.getSampleCount());
                        codecInfo.setAudioChannels(frame.getChannels());
                        codecInfo.setAudioSampleFrequency(frame.getSampleRate());
                        codecInfo.setCodecConfig(codecConfig);
                        sessionAudio.setCodecInfo(codecInfo);

                        liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(codecInfo);
                    }
                }
            }
            else if (decoderPending || encoderPending)
            {
                if (audioCodec == 1)
                {
                	// Fewer than 8 payload bytes, or a header that does not parse, drops the
                	// packet.
                	if (amfPacket.getSize() < (offset + 8))
                		return;
                	
                	byte[] audioBufferLocal = amfPacket.getData();
        			AC3Frame frame = AC3Utils.decodeAC3Frame(audioBufferLocal, offset, amfPacket.getSize() - offset);
        			if (frame == null)
        				return;
        			
                    MediaCodecInfoAudio codecInfo = new MediaCodecInfoAudio();

                    codecInfo.setCodecId(1);
                    codecInfo.setAudioObjectType(0);
                    codecInfo.setAudioSamplesPerFrame(frame.getSamplesPerFrame());
                    codecInfo.setAudioChannels(frame.getChannels());
                    codecInfo.setAudioSampleFrequency(frame.getSampleRate());
                    codecInfo.setCodecConfig(AC3Utils.getCodecConfig(frame));
                    
                    sessionAudio.setCodecInfo(codecInfo);
                    
                    liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(codecInfo);
                    isCodecConfig = true;
                }
                else if (audioCodec == 2)
        		{
                	// The MP3 header is read from the 4 bytes at index 1, right after the tag
                	// byte, so at least 5 bytes are needed.
                	if (amfPacket.getSize() < 5)
                		return;
        			
            		byte[] mp3FrameBytes = new byte[4];
                    MP3HeaderData mp3Header = new MP3HeaderData();

                    System.arraycopy(amfPacket.getData(), 1, mp3FrameBytes, 0, 4);

                    // A result of 0 means no frame sync was found, and the packet is dropped.
                    int headerCode = MP3BufferedDecoder.syncHeader((byte)0, mp3FrameBytes, mp3Header);
                    if (headerCode == 0)
                    	return;
                    
                    MP3BufferedDecoder.decodeHeader(headerCode, 0, mp3Header);

                    // Mode 3 gives one channel; every other mode, known or not, gives two.
                    int channelCount = mp3Header.h_mode == 0 ? 2 : mp3Header.h_mode == 1 ? 2 : mp3Header.h_mode == 2 ? 2 : mp3Header.h_mode == 3 ? 1 : 2;

                    MediaCodecInfoAudio codecInfo = new MediaCodecInfoAudio();

                    codecInfo.setCodecId(2);
                    codecInfo.setAudioObjectType(MP3Utils.layerToObjectType(mp3Header.h_layer));
                    codecInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(mp3Header));
                    codecInfo.setAudioChannels(channelCount);
                    codecInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(mp3Header));
                    
                    // Kept for createDecoder, which uses the layer as its implementation and
                    // checks the rate for layer 3.
                    mp3DecoderImplementation = mp3Header.h_layer;
                    mp3SampleRate = MP3BufferedDecoder.frequency(mp3Header);
                    
                    sessionAudio.setCodecInfo(codecInfo);

                    liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(codecInfo);
                    isCodecConfig = true;
        		}
                else if(audioCodec == 7 || audioCodec == 8)
                {
                    // Defaults to 8000 Hz mono; when the stream has an RTP audio track, the track
                    // timescale replaces the rate, while the channel count stays 1.
                    int sampleRate = 8000;
                    int channels = 1;
                    
                    String streamName = liveStreamTranscoder.getStreamName();
                    if (streamName != null)
                    {
                        IMediaStream stream = liveStreamTranscoder.getAppInstance().getStreams().getStream(streamName);
                        if (stream != null)
                        {
                        	RTPStream rtpStream = stream.getRTPStream();
                        	if (rtpStream != null)
                        	{
	                        	RTPTrack rtpTrack = rtpStream.getAudioTrack();
	                            if (rtpTrack != null)
	                            	sampleRate = rtpTrack.getTimescale();
                        	}
                        }
                    }
                    
                    MediaCodecInfoAudio codecInfo = new MediaCodecInfoAudio();

	                codecInfo.setCodecId(audioCodec);
                    codecInfo.setAudioObjectType(0);
                    codecInfo.setAudioSamplesPerFrame(1024);
                    codecInfo.setAudioChannels(channels);
                    codecInfo.setAudioSampleFrequency(sampleRate);
                    
                    sessionAudio.setCodecInfo(codecInfo);
                    
                    liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(codecInfo);
                    isCodecConfig = true;
                }
                else if (audioCodec == 11)
        		{
                	// Speex info is fixed: 16000 Hz, mono, 320 samples per frame, object type 1.
                	MediaCodecInfoAudio codecInfo = new MediaCodecInfoAudio();
                	
                	codecInfo.setCodecId(11);
                	codecInfo.setAudioObjectType(1);
                	codecInfo.setAudioSamplesPerFrame(320);
                	codecInfo.setAudioChannels(1);
                	codecInfo.setAudioSampleFrequency(16000);
                	
                	sessionAudio.setCodecInfo(codecInfo);
                	
                    liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(codecInfo);
                    isCodecConfig = true;
        		}
            }
            

            // Reached only in the all-pass-through case, after any codec info has been published.
            if (!bProcessPacket)
            	return;
            	

            // The decoder is created only when there are encoders, but the encoders are set up
            // once regardless, so with no encoders encoderPending clears while decoderPending
            // stays set.
            if (isCodecConfig)
            {
                if (sessionAudio.getEncoderCount() > 0)
                {
                    if (decoderPending)
                    {
                        createDecoder(audioCodec);
                        
                        // On a failed config decode, return leaves decoderPending set, so the next
                        // codec-info packet calls createDecoder again.
                        if (bCodecConfig)
                        {
                            result = nativeSession.audioDecoderDecodeCodecConfig(nativeObj, audioBuffer, offset, audioBufferSize - offset);
                        	doNativeLogging();
                            if (result!=0L)
                            {
                                WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.substring("", 26 - -20) + getContextStr() + JSON.substring("", 33 * 17) + result);
                                return;
                            }
                        }
                        
                        decoderPending = false;
                    }
                }
                    
                if (encoderPending)
                {
                    for (TranscoderWorkerAudioEncoder w : encoderWorkers)
                        w.setupEncoder();

                    encoderPending = false;
                }
            }

            
            // Only media packets are decoded, and only after setup, with a valid sample rate and
            // at least one encoder.
            if (!bCodecConfig && !decoderPending && !encoderPending && sampleRateValid && (sessionAudio.getEncoderCount() > 0))
            {
                long audioDecoderIsFirstFrameDecoded = 0;

                // Until the native decoder reports a decoded first frame, each packet is offered
                // to decodeFirstFrame instead.
                audioDecoderIsFirstFrameDecoded = nativeSession.audioDecoderIsFirstFrameDecoded(nativeObj);
	        	doNativeLogging();
	            if (audioDecoderIsFirstFrameDecoded == 0L)
	            {
	                result = 0;
                    
                    
                    // Codecs 7 and 8 get a built 9-byte block instead of packet data: a 1 in byte
                    // 0, the 4-byte sample rate at bytes 1 to 4, and the 4-byte channel count at
                    // bytes 5 to 8.
                    if (audioCodec == 7 || audioCodec == 8)
                    {   
                        byte[] frameBytes = new byte[9];
                        int sampleRate = 8000;
                        int channelCount = 1;
                        
                        String streamName = liveStreamTranscoder.getStreamName();
                        if (streamName != null)
                        {
                            IMediaStream stream = liveStreamTranscoder.getAppInstance().getStreams().getStream(streamName);
                            if (stream != null)
                            {
                            	RTPStream rtpStream = stream.getRTPStream();
                            	if (rtpStream != null)
                            	{
    	                        	RTPTrack rtpTrack = rtpStream.getAudioTrack();
    	                            if (rtpTrack != null)
    	                            	sampleRate = rtpTrack.getTimescale();
                            	}
                            }
                        }
                        
                        // first frame holds a flag byte, the sample rate and the channel count
                        int destPos = 0;
                        frameBytes[destPos++] = 1;
    
                        BufferUtils.intToByteArray(sampleRate, frameBytes, destPos, 4);
                        destPos += 4;
    
                        BufferUtils.intToByteArray(channelCount, frameBytes, destPos, 4);
                        
                        
                        result = nativeSession.audioDecoderDecodeFirstFrame(nativeObj, frameBytes, 0, frameBytes.length);
                    }
                    else
                    { 
                    	result = nativeSession.audioDecoderDecodeFirstFrame(nativeObj, audioBuffer, offset, audioBufferSize - offset);
                    }
                    doNativeLogging();
                    
                    
	                if (result != 0L)
	                {
	                    WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.substring("", 43 * 59) + getContextStr() + JSON.substring("", 385 / 85) + result);
	                    return;
	                }

                    // If still not decoded, this packet is used up and the next packet tries
                    // again.
                    audioDecoderIsFirstFrameDecoded = nativeSession.audioDecoderIsFirstFrameDecoded(nativeObj);
                    
                	
                	if (audioDecoderIsFirstFrameDecoded == 0L)
                        return;

                    
                    // The rate and channel count reported by the native decoder, not the published
                    // codec info, initialize the encoders and size the decoder buffers.
                    TranscoderLongByReference longByReference = new TranscoderLongByReference();
                    nativeSession.audioDecoderGetSampleRate(nativeObj, longByReference);
                	doNativeLogging();
                	int audioSampleFrequency = (int)longByReference.value;

                	longByReference = new TranscoderLongByReference();
                    nativeSession.audioDecoderGetChannels(nativeObj, longByReference);
                	doNativeLogging();
	                int audioChannelCount = (int)longByReference.value;

	                for (TranscoderWorkerAudioEncoder w : encoderWorkers)
	                    w.initializeEncoder(audioChannelCount, audioSampleFrequency);

	                allocateDecoderBuffers(audioCodec, audioChannelCount, audioSampleFrequency);
	                // Records the decoded format in the session once the encoders and buffers are
	                // prepared.
	                sessionAudio.setDecoderAudioInfo(audioChannelCount, audioSampleFrequency);
	            }

	            // The packet that completed the first frame falls through and is decoded as a
	            // normal frame too.
	            if (audioDecoderIsFirstFrameDecoded != 0)
	            {
	            	result = 0;
	            	if (validatePacket(audioCodec, audioBuffer, offset, audioBufferSize - offset, audioTimecode))
	            	{
		            	result = nativeSession.audioDecoderDecodeFrame(nativeObj, audioBuffer, offset, audioBufferSize - offset, audioTimecode, decoderNextFrame % audioTotalFrames);
	            	}
	            	else
	            	{
	            		// A rejected packet leaves result at 0, so it still counts as sent and is
	            		// queued to encoders. The warning fires at counts 0, 250, 500 and so on,
	            		// and prints 1, 251, 501.
	            		if (skippedFrameCount % 250 == 0)
		            		WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.substring("", 69 + 27) + getContextStr() + FLVUtils.audioCodecToString(audioCodec) + Base64.regionMatches(63 + 4, "") + (skippedFrameCount+1));
	            		skippedFrameCount++;
	            	}
                    	
                    
                	doNativeLogging();
                    if (result != 0L)
                    {
                        WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.substring("", 467 / 127) + getContextStr() + Base64.regionMatches(102 - 32, "") + result);
                    	return;
                    }

                    // Under the lock, the frame counts as sent and is queued to each
                    // non-pass-through encoder. The session then records how many encoders got it,
                    // so 3 encoders with 1 pass-through give a count of 2.
                    synchronized(lock)
                    {
                    	sessionAudio.incDecoderSentFrames();
	                    
	                    int activeEncoderCount = 0;
	                    for (TranscoderWorkerAudioEncoder w : encoderWorkers)
	                    {
	                        if (w.isPassThrough())
	                        	continue;
	                        
	                        activeEncoderCount++;
	                        
	                        TranscoderDecodedFrame encoderFrame = new TranscoderDecodedFrame();
	                        encoderFrame.decoderNextFrame = decoderNextFrame;
	                        w.addEncoderFrame(encoderFrame);
	                    }
	
	                    if (activeEncoderCount > 0)
	                        sessionAudio.addEncoderFrameCounter(decoderNextFrame, activeEncoderCount);
                    }
                }
            }
        }
        catch (Exception e)
        {
            // Any exception is logged and the packet is dropped; the run loop goes on with the
            // next one.
            WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.substring("", 7 * 17) + getContextStr() + Base64.regionMatches(-15 - -63, ""), e);            
        }
    }

}
