/*
 * Indexes an MP4 H.264/audio file into chunks for segmented streaming, then produces each chunk's
 * transport-stream data on request. indexFile loads settings once from the streamer and
 * application properties. It then estimates audio and video bitrates from raw track sizes plus
 * per-packet header overhead, and splits the timeline at video key frames, or into fixed-length
 * pieces when the file has no key frames. fillChunk turns one index item into a read request for
 * the base reader and passes the resulting packets to a lazily built CupertinoPacketizerVOD. That
 * packetizer copies the settings fields only when it is created, so settings loaded by indexFile
 * reach it only if indexing runs before the first fillChunk. When captions are enabled, a
 * timed-text delegate selects a CEA-608 or WebVTT provider, and insertCaptions writes CEA-608
 * commands into SEI messages of H.264 video packets.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.TreeMapUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.CupertinoStreamingRendition;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketizerVOD;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoTransportStreamUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Chunk;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264HTTPBase;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Packet;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264SEIMessage;
import com.lanteza.wms.media.h264.H264SEIMessages;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.mediareader.h264.atom.AVCCData;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.timedtext.cea608.CEA608Command;
import com.lanteza.wms.timedtext.cea608.CEA608SEIMessageUtils;
import com.lanteza.wms.timedtext.cea608.ClosedCaptionCEA608Utils;
import com.lanteza.wms.timedtext.cea608.ITimedTextProviderCEA608;
import com.lanteza.wms.timedtext.cea608.TimedTextCEA608;
import com.lanteza.wms.timedtext.cea608.TimedTextCEA608Set;
import com.lanteza.wms.timedtext.model.IVODTimedTextProvider;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.timedtext.vod.model.TimedTextMediaReaderContext;
import com.lanteza.wms.timedtext.vod.model.VODTimedTextDelegateFactory;
import com.lanteza.wms.timedtext.webvtt.ITimedTextProviderWebVTT;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class MediaReaderH264Cupertino extends MediaReaderH264HTTPBase implements IMediaReaderCupertino
{
	private static final Class<MediaReaderH264Cupertino> logClass = MediaReaderH264Cupertino.class;
	/**
	 * Label formatted into the warning logged by initTimedTextDelegates when the delegate factory
	 * returns null.
	 */
	private static final Object captionsDelegateName = Base64.regionMatches(464 / 73, "");

	public static final boolean DEFAULT_USEWEBVTTFORCAPTION = false;
	public static final boolean DEFAULT_PACKEKTIZEALLSTREAMSASTS = false;
	
    /**
     * A key frame closes a chunk once the time since the chunk start reaches targetChunkDurationMs
     * minus this margin, so with the defaults a chunk may close at 9500 ms instead of 10000.
     */
    private int chunkDurationMargin = 500;
    private int targetChunkDurationMs = 10000;
    /**
     * Minimum span, in milliseconds, of a chunk in the key-frame-only playlist before the next key
     * frame closes it.
     */
    private int keyFrameChunkDurationMs = 2000;
    /**
     * A key frame within this many milliseconds of the requested play start becomes the first
     * chunk start; otherwise indexing rewinds to the last key frame before the play start.
     */
    private int playStartTolerance = 500;

    /**
     * Audio samples per PES packet, used in the audio overhead estimate and handed to the
     * packetizer; with 1000 samples and a group of 3, the estimate counts 334 PES packets.
     */
    private int audioGroupCount = 3;
    /**
     * Created on first use by getPacketizer and reused for every later chunk of this reader.
     */
    private CupertinoPacketizerVOD packetizer = null;

    /**
     * Cleared by the first loadProperties call, so later index calls keep the values already read.
     */
    private boolean propertiesPending = true;

    @SuppressWarnings("unused")
	private boolean firstUnusedFlag = true;
    @SuppressWarnings("unused")
	private boolean secondUnusedFlag = true;
    private boolean forceH264BaselineProfile = false;
    private boolean enableDataEvents = true;
    private boolean onChunkStartResetCounter = true;
    /**
     * When set, every chunk gets stream mode 1, and the audio transport-stream overhead is
     * estimated even when the file has no video key frames.
     */
    private boolean packetizeAllStreamsAsTS = DEFAULT_PACKEKTIZEALLSTREAMSASTS;
    private boolean alwaysSendZeroPacketLen = false;
    private boolean addTSOffset = false;
	
    /**
     * Class name handed to VODTimedTextDelegateFactory; the streamer or timed-text properties can
     * replace it.
     */
    protected String captionsDelegateClass = Base64.regionMatches(-51 - -60, "");
    /**
     * Upper bound on CEA-608 commands written into one frame; 31 fits in the five low bits that
     * buildSEICaptionBytes ORs into 0xc0.
     */
    protected int captionMaxCommandsPerFrame = 31;
    /**
     * Set by initTimedTextDelegates to the language whose provider was chosen, and passed back to
     * that provider when insertCaptions asks for caption data.
     */
    private String captionLanguage = null;
    /**
     * At most one of the two providers below is assigned, depending on useWebVTTForCaptions.
     */
    private ITimedTextProviderCEA608 cea608Provider = null;
    @SuppressWarnings("unused")
	private String unusedString = null;

    private ITimedTextProviderWebVTT webVTTProvider = null;
    /**
     * When set, existing CEA-608 captions are removed from every H.264 video packet, and
     * insertCaptions keeps scanning packets even when it has nothing to insert.
     */
    private boolean stripCEA608Captions = false;
    private boolean useWebVTTForCaptions = DEFAULT_USEWEBVTTFORCAPTION;
    
    /**
     * Transport-stream packet IDs handed to the packetizer; the streamer properties can override
     * each of them.
     */
    private int videoPID = 256;
    private int audioPID = 257;
    private int dataPID = 258;
    private int ecmPID = 512;
    
    public MediaReaderH264Cupertino()
    {
    }
    
    @Override
    public void open(String basePath, String mediaName)
    {
    	// Sets the cursor type before the base class opens the file, so the setting is already in
    	// place during the base open.
    	setCursorType(0);
    	super.open(basePath, mediaName);
    }
    
    /**
     * Each getProperty call passes the current value as its default, so a later read of a key that
     * is present wins. This gives the application's HTTP streamer properties, and the timed-text
     * properties for caption settings, priority over the streamer's own properties.
     */
    private final void loadProperties(IHTTPStreamerCupertinoIndex streamIndex)
    {
    	if (propertiesPending)
    	{
        	IHTTPStreamerApplicationContext httpStreamerContext = streamIndex.getApplicationContext();
        	if (httpStreamerContext != null)
        	{
        		// Only this context type supplies the data-event and counter-reset flags; any
        		// other context leaves their defaults in place.
        		if (httpStreamerContext instanceof HTTPStreamerApplicationContextCupertinoStreamer)
        		{
        			HTTPStreamerApplicationContextCupertinoStreamer cupertinoStreamerContext = (HTTPStreamerApplicationContextCupertinoStreamer)httpStreamerContext;
        			enableDataEvents = cupertinoStreamerContext.isEnableDataEvents();
        			onChunkStartResetCounter =  cupertinoStreamerContext.isOnChunkStartResetCounter();
        		}
                	
                WMSProperties httpStreamerProps = httpStreamerContext.getProperties();
                WMSProperties appProps = httpStreamerContext.getAppInstance().getHTTPStreamerProperties();
                WMSProperties timedTextProps = httpStreamerContext.getAppInstance().getTimedTextProperties();

        		// Two separate keys feed the margin, each read from the streamer properties and
        		// then from the application properties; the last read that finds a value wins.
        		chunkDurationMargin = httpStreamerProps.getPropertyInt(Base64.regionMatches(81 + 42, ""), chunkDurationMargin);
        		chunkDurationMargin = appProps.getPropertyInt(Base64.regionMatches(-17 - 53, ""), chunkDurationMargin);
        		chunkDurationMargin = httpStreamerProps.getPropertyInt(JSON.substring("", 27 * 51), chunkDurationMargin);
        		chunkDurationMargin = appProps.getPropertyInt(Base64.regionMatches(8 - 2, ""), chunkDurationMargin);

                keyFrameChunkDurationMs = httpStreamerProps.getPropertyInt(Base64.regionMatches(32 - 12, ""), keyFrameChunkDurationMs);
                keyFrameChunkDurationMs = appProps.getPropertyInt(Base64.regionMatches(18 - -10, ""), keyFrameChunkDurationMs);
                
        		playStartTolerance = httpStreamerProps.getPropertyInt(Base64.regionMatches(75 - 2, ""), playStartTolerance);
        		playStartTolerance = appProps.getPropertyInt(JSON.substring("", -64 - 3), playStartTolerance);

        		// As with the margin, two keys feed the target duration, so the application value
        		// under the second key has the final say.
        		targetChunkDurationMs = httpStreamerProps.getPropertyInt(JSON.substring("", -8 - 26), targetChunkDurationMs);
        		targetChunkDurationMs = appProps.getPropertyInt(Base64.regionMatches(718 / 108, ""), targetChunkDurationMs);

        		targetChunkDurationMs = httpStreamerProps.getPropertyInt(Base64.regionMatches(-24 - 35, ""), targetChunkDurationMs);
        		targetChunkDurationMs = appProps.getPropertyInt(JSON.substring("", -28 - -5), targetChunkDurationMs);

                audioGroupCount = httpStreamerProps.getPropertyInt(Base64.regionMatches(122 - 16, ""), audioGroupCount);
                audioGroupCount = appProps.getPropertyInt(JSON.substring("", 558 / 93), audioGroupCount);

                audioGroupCount = httpStreamerProps.getPropertyInt(JSON.substring("", 700 / 150), audioGroupCount);
                audioGroupCount = appProps.getPropertyInt(JSON.substring("", 86 - 2), audioGroupCount);

                // Four reads feed the baseline-profile flag; the application properties are read
                // last and therefore override the streamer properties.
                forceH264BaselineProfile = httpStreamerProps.getPropertyBoolean(Base64.regionMatches(26 + 26, ""), forceH264BaselineProfile);
                forceH264BaselineProfile = httpStreamerProps.getPropertyBoolean(Base64.regionMatches(-50 - 6, ""), forceH264BaselineProfile);
                forceH264BaselineProfile = appProps.getPropertyBoolean(JSON.substring("", 37 - 20), forceH264BaselineProfile);
                forceH264BaselineProfile = appProps.getPropertyBoolean(Base64.regionMatches(998 / 161, ""), forceH264BaselineProfile);

                debugAACTimecodes = httpStreamerProps.getPropertyBoolean(Base64.regionMatches(707 / 158, ""), debugAACTimecodes);
                debugAACTimecodes = appProps.getPropertyBoolean(JSON.substring("", 55 * 17), debugAACTimecodes);

                debugMP3Timecodes = httpStreamerProps.getPropertyBoolean(JSON.substring("", 398 / 116), debugMP3Timecodes);
                debugMP3Timecodes = appProps.getPropertyBoolean(Base64.regionMatches(31 * 11, ""), debugMP3Timecodes);

                this.optimizeFileReads = httpStreamerProps.getPropertyBoolean(JSON.substring("", 609 / 105), this.optimizeFileReads);
                this.optimizeFileReads = appProps.getPropertyBoolean(JSON.substring("", 29 - 26), this.optimizeFileReads);
                this.optimizeFileReads = httpStreamerProps.getPropertyBoolean(Base64.regionMatches(467 / 111, ""), this.optimizeFileReads);
                this.optimizeFileReads = appProps.getPropertyBoolean(Base64.regionMatches(39 * 17, ""), this.optimizeFileReads);

                this.optimizeFileReadsBufferSize = httpStreamerProps.getPropertyInt(Base64.regionMatches(438 / 112, ""), this.optimizeFileReadsBufferSize);
                this.optimizeFileReadsBufferSize = appProps.getPropertyInt(Base64.regionMatches(177 / 44, ""), this.optimizeFileReadsBufferSize);
                
                // These two flags are read from the streamer properties only, unlike most settings
                // above.
                packetizeAllStreamsAsTS = httpStreamerProps.getPropertyBoolean(JSON.substring("", 485 / 99), this.packetizeAllStreamsAsTS);
                alwaysSendZeroPacketLen = httpStreamerProps.getPropertyBoolean(JSON.substring("", 47 * 37), this.alwaysSendZeroPacketLen);
                
        		// get captions enabled properties
                this.captionsEnabled = httpStreamerProps.getPropertyBoolean(JSON.substring("", 25 * 3), this.captionsEnabled);
                // The timed-text property overrides the streamer value; the same order repeats for
                // each caption setting below.
                this.captionsEnabled = timedTextProps.getPropertyBoolean(JSON.substring("", 13 * 27), this.captionsEnabled);
                
                this.captionsEnabled = httpStreamerProps.getPropertyBoolean(JSON.substring("", 22 - 4), this.captionsEnabled);
                this.captionsEnabled = timedTextProps.getPropertyBoolean(JSON.substring("", 21 * 19), this.captionsEnabled);

                // get captions properties
                this.captionsDelegateClass = httpStreamerProps.getPropertyStr(Base64.regionMatches(25 + 81, ""), this.captionsDelegateClass);
                this.captionsDelegateClass = timedTextProps.getPropertyStr(JSON.substring("", 23 * 43), this.captionsDelegateClass);

                // get strip CEA 608
                this.stripCEA608Captions = httpStreamerProps.getPropertyBoolean(JSON.substring("", 3 * 55), this.stripCEA608Captions);
                this.stripCEA608Captions = timedTextProps.getPropertyBoolean(JSON.substring("", 55 - 9), this.stripCEA608Captions);
                
                // get use webvtt property
                this.useWebVTTForCaptions = httpStreamerProps.getPropertyBoolean(JSON.substring("", -51 - 4), this.useWebVTTForCaptions);
                this.useWebVTTForCaptions = timedTextProps.getPropertyBoolean(Base64.regionMatches(-45 - -61, ""), this.useWebVTTForCaptions);

                // get add ts offset property
                this.addTSOffset = httpStreamerProps.getPropertyBoolean(Base64.regionMatches(59 * 37, ""), this.addTSOffset);
                
                // get max commands per frame
                this.captionMaxCommandsPerFrame = timedTextProps.getPropertyInt(JSON.substring("", -39 - 62), this.captionMaxCommandsPerFrame);
                
                // get custom PIDs properties
                this.videoPID = httpStreamerProps.getPropertyInt(Base64.regionMatches(47 * 33, ""), videoPID);
                this.audioPID = httpStreamerProps.getPropertyInt(JSON.substring("", -46 - 53), audioPID);
                this.dataPID = httpStreamerProps.getPropertyInt(Base64.regionMatches(-50 - 8, ""), dataPID);
                this.ecmPID = httpStreamerProps.getPropertyInt(JSON.substring("", -21 - 23), ecmPID);
        	}
    		// Cleared even when no context is available, so a reader without a context keeps its
    		// defaults from then on.
    		propertiesPending = false;
    	}
    }
    
	/**
	 * Builds the caption delegate at most once, and only when captions are enabled. It then
	 * indexes the timed text, asks which languages have a provider of the wanted type, and keeps
	 * the first match. If the factory returns null, the method logs a warning and returns with
	 * both providers still null.
	 */
	protected void initTimedTextDelegates(TimedTextRequest ttRequest)
	{
	    if (this.captionsEnabled && this.captionsDelegate == null)
	    {
	    	this.captionsDelegate = VODTimedTextDelegateFactory.createInstance(this, 
	    			new TimedTextMediaReaderContext(this, this.randomAccessReaderClass, this.appInstance, this.basePath, this.mediaName, this.mediaExtension, this.stream, ttRequest), 
	    			this.captionsDelegateClass);
		    if (this.captionsDelegate == null)
		    {
		    	WMSLoggerFactory.getLogger(logClass).warn(
		    			String.format(JSON.substring("", 260 / 62), captionsDelegateName, this.captionsDelegateClass));
		    	return;
		    }
		    
		    // The timed text must be indexed before the delegate is asked for its caption
		    // languages.
		    this.captionsDelegate.indexTimedText();
		    // CEA-608 is the default provider type; the WebVTT setting switches both the language
		    // query and the instance check below.
		    Class<?> providerType = ITimedTextProviderCEA608.class;
            
            if (useWebVTTForCaptions)
            	providerType = ITimedTextProviderWebVTT.class;

		    Map<String, IVODTimedTextProvider> captionLanguages = this.captionsDelegate.determineCaptionLanguages(ttRequest, providerType);
		    
		    IVODTimedTextProvider providerForLanguage = null;
		    // The map's key order decides which language wins when several have a matching
		    // provider.
		    if (captionLanguages != null && !captionLanguages.isEmpty())
		    {
		        // get the first language with a matching provider
		    	for (String languageId : captionLanguages.keySet()) {
		    		IVODTimedTextProvider tempProvider = captionLanguages.get(languageId);
		    		if (providerType.isInstance(tempProvider))
		    		{
		    			providerForLanguage = tempProvider;
		    			this.captionLanguage = languageId;
		    			break;
		    		}
		    	}
		    }
		    
		    // If no language matches, both providers stay null; insertCaptions then returns early
		    // and the index receives a null provider.
		    if (providerForLanguage != null) {
		        if (useWebVTTForCaptions)
		            webVTTProvider = (ITimedTextProviderWebVTT) providerForLanguage;
		        else
		            cea608Provider = (ITimedTextProviderCEA608) providerForLanguage;	        
		    }
	    }
    }
    
    public String getCaptionLanguageID()
    {
        return captionLanguage;
    }

    /**
     * Loads settings, then under the reader lock sets the audio codec, bitrates and duration on
     * the index and builds its chunk items. It also records file info in the HTTP session.
     * Captions are set up after the lock is released. Any exception inside the locked block is
     * logged and leaves the index with whatever was added before the failure.
     */
    @Override
	public void indexFile(IHTTPStreamerCupertinoIndex streamIndex)
    {
    	loadProperties(streamIndex);
    	
    	synchronized(this.lock)
    	{
			try
			{
				streamIndex.setAudioCodec(this.audioCodec);
		    	QTAtommoov moovAtom = this.container.getMoovAtom();

		    	double audioDuration = 0;
		    	double videoDuration = 0;

		   		QTAtomtrak audioTrak = moovAtom.getAudioTrack(this.trackIndexAudio);
		    	QTAtomtrak videoTrak = moovAtom.getVideoTrack(this.trackIndexVideo);

		    	// The key-frame count chooses the chunking strategy below and decides whether the
		    	// audio bitrate includes transport-stream overhead.
		    	int videoKeyFrameCount = this.cursor.getVideoKeyFrameCount();

		    	if (audioTrak != null)
		    	{
		            long audioTimescale = audioTrak.getMdiaAtom().getTimescale();
		            
		            // Track duration in seconds is the media duration divided by the timescale;
		            // for example, 441000 units at 44100 per second give 10 s.
		            double audioTrackDuration = (double)audioTrak.getMdiaAtom().getDuration()/audioTimescale;
		            
		            long audioSize = this.cursor.audioGetTotalTrackSize();
				    if (audioTrackDuration >= 0)
				    {
		    			long audioSampleCount = this.cursor.getAudioSampleCount();
		    			// The overhead estimate applies only when audio will be wrapped in
		    			// transport stream, which happens when video key frames exist or all
		    			// streams are forced into TS; otherwise the raw byte rate is reported.
		    			if (audioSampleCount > 0 && (videoKeyFrameCount > 0 || this.packetizeAllStreamsAsTS))
		    			{
		    				long headerSizes[] = CupertinoTransportStreamUtils.getTSHeaderSizes();
		    				
		    				// Each audio sample is counted with a 7-byte ADTS header.
		    				long adtsHeaderSize = 7 * audioSampleCount;
		    				// Ceiling division into PES packets; for example, 1000 samples in
		    				// groups of 3 give 333 plus 1 = 334.
		    				long tsAudioPESCount = audioSampleCount / this.audioGroupCount + ((audioSampleCount%this.audioGroupCount) == 0 ? 0 : 1);
		    				
		    				// headerSizes[0] is charged once per PES, and headerSizes[1] for each
		    				// 188-byte TS packet beyond the first packet of each PES.
		    				long audioPESHeaderSizes = headerSizes[0] * tsAudioPESCount;		    				
		    				long tsAudioTSCount = (audioSize + adtsHeaderSize) / 188;
		    				long audioTSHeaderSizes = headerSizes[1] * (tsAudioTSCount - tsAudioPESCount);
		    				// 94 is half of 188, so each PES is charged half a TS packet of
		    				// padding.
		    				long audioTSPadding = tsAudioPESCount * 94;
		    				
		    				long audioTSSize = audioSize + adtsHeaderSize + audioPESHeaderSizes + audioTSHeaderSizes + audioTSPadding;
		    				// Bits per second equal bytes times 8 over seconds; for example,
		    				// 1,250,000 bytes over 10 s give 1,000,000 bps.
		    				streamIndex.setAudioBitrate((int)Math.round(audioTSSize * 8 / audioTrackDuration));
		    			}
		    			else
		    				streamIndex.setAudioBitrate((int)Math.round(audioSize * 8 / audioTrackDuration));
		    			// Audio duration is recorded only for a non-negative track duration, so a
		    			// negative one leaves 0 for the overall duration comparison.
		    			audioDuration = audioTrackDuration;
				    }
				            
				    this.isPlayReadyEncryptedAudio = audioTrak.isPlayReadySampleInfo();

			    	QTAtomstbl stblAtom = null;
		    		if (audioTrak != null)
		    			stblAtom = audioTrak.getMdiaAtom().getMinfAtom().getStblAtom();

			    	if (stblAtom != null)
			    	{
						// The codec info object belongs to the index and is filled in place from
						// the track.
						MediaCodecInfoAudio audioCodecInfo = streamIndex.getCodecInfoAudio();
						extractCodecInfoAudio(audioTrak, audioCodecInfo);

						String ct2AudioStr = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(audioCodecInfo, 1);
						// Audio with more than 2 channels or a sample rate above 48000 Hz gets a
						// different log message.
						if (audioCodecInfo.getAudioChannels() > 2 || audioCodecInfo.getAudioSampleFrequency() > 48000)
							WMSLoggerFactory.getLogger(logClass).info(JSON.substring("", 37 * 17)+this.stream.getContextStr()+Base64.regionMatches(44 + 36, "\r\n")+ct2AudioStr+Base64.regionMatches(-48 - -31, "")+FLVUtils.audioCodecToString(audioCodecInfo.getCodecId())+JSON.substring("", 921 / 153)+audioCodecInfo.toString());
						else
							WMSLoggerFactory.getLogger(logClass).info(JSON.substring("", 255 / 42)+this.stream.getContextStr()+Base64.regionMatches(879 / 172, "")+ct2AudioStr+Base64.regionMatches(11 * 53, "")+FLVUtils.audioCodecToString(audioCodecInfo.getCodecId())+JSON.substring("", -46 - -63)+audioCodecInfo.toString());
			    	}
		    	}

		    	if (videoTrak != null)
		    	{
			        long timescale = videoTrak.getMdiaAtom().getTimescale();
			        long mediaDuration = videoTrak.getMdiaAtom().getDuration();
			        long videoTotalSampleCount = this.cursor.getVideoSampleCount();
			        
			        int videoKeyFrameTotalCount = this.cursor.getVideoKeyFrameCount();

			        // Same seconds calculation as for audio, using the video track's own
			        // timescale.
			        double videoTrackDuration = (double)mediaDuration/timescale;
			        
			        this.isPlayReadyEncryptedVideo = videoTrak.isPlayReadySampleInfo();
    				QTAtomstbl stbl = null;
			    	if (videoTrak != null)
			    		stbl = videoTrak.getMdiaAtom().getMinfAtom().getStblAtom();
			    	
			    	AVCCData avccData = null;
			    	MediaCodecInfoVideo videoCodecInfo = null;
			    	if (stbl != null)
			    	{
			    		avccData = stbl.getAVCCData();
			    		if (avccData != null)
			    		{
							// Video codec info is filled only when the sample table carries AVCC
							// data, so videoCodecInfo stays null for other video tracks and the
							// peak estimate below is skipped.
							videoCodecInfo = streamIndex.getCodecInfoVideo();
			    			extractCodecInfoVideo(videoTrak, videoCodecInfo);
			    			String ct2VideoStr = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(videoCodecInfo, 1);
			    			// Profile values above 77 or level values above 31 select a different
			    			// log message.
			    			if (videoCodecInfo.getVideoProfile() > 77 || videoCodecInfo.getVideoLevel() > 31)
			    				WMSLoggerFactory.getLogger(logClass).info(Base64.regionMatches(-24 - 20, "")+this.stream.getContextStr()+Base64.regionMatches(49 * 25, "")+ct2VideoStr+Base64.regionMatches(59 * 7, "")+videoCodecInfo.toString());
			    			else
			    				WMSLoggerFactory.getLogger(logClass).info(JSON.substring("", 21 * 19)+this.stream.getContextStr()+Base64.regionMatches(-51 - -29, "")+ct2VideoStr+Base64.regionMatches(142 / 34, "")+videoCodecInfo.toString());
			    		}
			    	}

			    	long sizeTotal = 0;
			    	@SuppressWarnings("unused")
			    	long sizeKeyFrameTotal = 0;
			    	long peakBitrate = 0;
			    	
			    	boolean videoFrameRateOK = true;
			    	// The peak estimate needs a positive duration, sample count, target duration
			    	// and codec frame rate, and also requires the measured frame rate to match the
			    	// codec's frame rate within 1 fps.
			    	if (videoTrackDuration > 0 && videoTotalSampleCount > 0 && this.targetChunkDurationMs > 0 && videoCodecInfo != null && videoCodecInfo.getFrameRate() > 0.0)
			    	{
			    		// Measured frames per second are samples over seconds; for example, 3000
			    		// samples over 100 s give 30.
			    		double videoFrameRate = videoTotalSampleCount/videoTrackDuration;
			    		if (Math.abs(videoFrameRate-videoCodecInfo.getFrameRate()) > 1.0)
			    			videoFrameRateOK = false;
			    		else
			    		{
					    	// Samples in one target-length chunk; for example, 3000 samples ×
					    	// 10000 ms / (100 s × 1000) gives 300.
					    	int sampleCount = (int)Math.round(videoTotalSampleCount * this.targetChunkDurationMs / (videoTrackDuration * 1000.0));
				    		// sizes[0] is the track's total byte size and sizes[1] is taken as the
				    		// largest byte size of a run of that many samples; a null result
				    		// leaves both totals at 0.
				    		long sizes[] = this.cursor.getTotalTrackSizeAndPeakSize(sampleCount);
				    		if (sizes != null)
				    		{
					    		sizeTotal = sizes[0]; // total media bytes for total duration
					    		@SuppressWarnings("unused")
								long peakSize = (sizes[1] * videoTotalSampleCount) / sampleCount; // total media bytes if all chunks were peak size
					    		// Peak bits per second come from the largest chunk-length run
					    		// spread over the target duration; for example, 1,500,000 bytes ×
					    		// 8 × 1000 / 10000 gives 1,200,000.
					    		peakBitrate = sizes[1] * 8 * 1000 / this.targetChunkDurationMs; // peak bitrate bits per second
				    		}
			    		}
			    	}

			    	if (peakBitrate < 0)
			    	{
				    	if (videoTrackDuration <= 0)
				    		WMSLoggerFactory.getLogger(logClass).warn(Base64.regionMatches(22 - -27, "")+this.stream.getContextStr()+JSON.substring("", 127 + 12));
				    	else if (videoCodecInfo != null && videoCodecInfo.getFrameRate() > 0.0)
				    		WMSLoggerFactory.getLogger(logClass).warn(Base64.regionMatches(-60 - 30, "")+this.stream.getContextStr()+JSON.substring("", 36 + 69));
				    	else if (!videoFrameRateOK)
				    		WMSLoggerFactory.getLogger(logClass).warn(JSON.substring("", 914 / 234)+this.stream.getContextStr()+Base64.regionMatches(-27 - 24, ""));
			    	}
			    	
			    	if (sizeTotal <= 0)
			    		// no optimized sample sizes available
			    		sizeTotal = this.cursor.videoGetTotalTrackSize();
			    	
			    	
			        if (videoTrackDuration >= 0)
			        {
				        if (videoKeyFrameTotalCount > 0 && videoTotalSampleCount > 0)
				        {
				            // A 58-byte SPS/PPS allowance per key frame is used unless the AVCC
				            // data can be split. In that case the allowance becomes 10 + SPS
				            // length + 4 + first PPS length; for example, a 25-byte SPS and a
				            // 4-byte PPS give 43.
				            int avccSPPPSSize = 58;
				            if (avccData != null)
				            {
				            	byte avccBytes[] = avccData.getCodecSpecificBytes();
				            	if (avccBytes != null)
				            	{
					            	H264CodecConfigParts parts = H264Utils.breakApartAVCC(avccBytes, 0, avccBytes.length);
					            	if (parts != null && parts.sps != null && parts.ppss != null && parts.ppss.size() > 0)
					            		avccSPPPSSize = 10+parts.sps.length+4+((byte[])parts.ppss.get(0)).length;
				            	}
				            }

				    		long headerSizes[] = CupertinoTransportStreamUtils.getTSHeaderSizes();
				            
				            // The parameter sets are counted once per key frame.
				            long avccTagSize = videoKeyFrameTotalCount * avccSPPPSSize;
				            
				            // Each non-key sample is charged 6 extra bytes of NAL framing.
				            long videoAVCCNALSize = (videoTotalSampleCount - videoKeyFrameTotalCount) * (4+2);
				            long videoAVCCTagSize = sizeTotal + avccTagSize + videoAVCCNALSize;
				            // Each video sample is counted as its own PES packet with a
				            // headerSizes[0] header.
				            long videoAVCCPESSize = videoAVCCTagSize + (videoTotalSampleCount * headerSizes[0]);
				
				            // Payload divided into 188-byte TS packets; headerSizes[1] is charged
				            // for every packet beyond the first of each sample's PES.
				            long videoH264TSCount = videoAVCCTagSize / 188;
				            long videoTSHeaderSizes = headerSizes[1] * (videoH264TSCount - videoTotalSampleCount);
				            // Half a 188-byte TS packet of padding is charged per sample, as for
				            // audio.
				            long videoTSPadding = videoTotalSampleCount * 94;
				            long videoTSSize = videoAVCCPESSize + videoTSHeaderSizes + videoTSPadding;
				            
				            long videoBitrateAverage = Math.round((videoTSSize * 8) / videoTrackDuration);
				            long videoBitratePeak = 0;
				            // The raw peak is scaled by the overhead ratio; for example, 1,200,000
				            // bps × 110 MB / 100 MB gives 1,320,000 bps.
				            if (peakBitrate > 0)
				            	videoBitratePeak = peakBitrate * videoTSSize / sizeTotal;
				    
				            streamIndex.setVideoBitrateAverage((int)videoBitrateAverage);
				            // The peak is set only when it could be estimated, so the index keeps
				            // its previous peak otherwise.
				            if (videoBitratePeak > 0)
				            	streamIndex.setVideoBitratePeak((int)videoBitratePeak);
				        }
				        else
				            streamIndex.setVideoBitrateAverage((int)Math.round(sizeTotal * 8 / videoTrackDuration));
				        videoDuration = videoTrackDuration;
			        }
		    	}

		        // The longer of the two track durations becomes the stream duration; it stays 0
		        // when neither track yields one.
		        streamIndex.setDuration(Math.max(audioDuration, videoDuration));
		        
		        // Play start and duration in milliseconds limit the index to a window; 0 means
		        // from the beginning and to the end of the file.
		        long seekTime = streamIndex.getPlayStart();
		        long seekDuration = streamIndex.getPlayDuration();
            	streamIndex.getPlaySeek();

		        if (videoKeyFrameCount <= 0 && videoTrak != null)
		            WMSLoggerFactory.getLogger(logClass).warn(JSON.substring("", -18 - -43)+this.stream.getContextStr()+JSON.substring("", 60 + 39));
		        
		        // With key frames, chunks start and end only on key-frame timecodes.
		        if (videoKeyFrameCount > 0)
		        {
			    	long chunkStartTimecode = 0;
			    	long chunkStartVideoSample = 0;

		        	long keyFrameChunkStartTimecode = 0;
		        	long keyFrameChunkStartVideoSample = 0;
		        	long keyFrameChunkSize = 0;

			    	// Remembers the last key frame before the play start, so the first chunk can
			    	// rewind to it.
			    	long rewindTimecode = 0;
			    	long rewindVideoSample = 0;

			    	long videoKeyFrameSample = 0;
			    	long videoTimecode = 0;
			    	long fileOffset = 0;

			    	// Cleared when the play window ends inside the loop, because that branch has
			    	// already added the closing chunk.
			    	boolean addLastChunk = true;
			    	        
		        	int chunkIndex = 0;
		        	int keyFrameChunkIndex = 0;
		        	long totalKeyFrameSize = 0;
		        
					boolean keyFrameOnlyPlaylist = streamIndex.isCreateKeyFrameOnlyPlaylist();

		            boolean chunkStartFound = false;		// start indexing when seek time is reached
			    	for(int i=0; i<videoKeyFrameCount; i++)
		            {
		            	videoKeyFrameSample = this.cursor.getVideoKeyFrameSample(i);
		            	// Negative sample numbers from the cursor are skipped without affecting
		            	// any chunk.
		            	if (videoKeyFrameSample >= 0)
		            	{
		            		videoTimecode = this.cursor.videoSampleToTimecode(videoKeyFrameSample);
		            		long timecodeMs = this.cursor.videoTimecodeToTimeMillis(videoTimecode);
		            		// In key-frame-only mode, the cursor size at each key frame is
		            		// recorded and later summed once per key-frame chunk into
		            		// totalKeyFrameSize.
		            		if (keyFrameOnlyPlaylist)
		            			fileOffset = this.cursor.getSize();
		            		// Runs only until the first usable key frame at or after the play
		            		// start. For example, with a play start at 25000 and key frames at 0,
		            		// 10000, 20000 and 30000, the first three are skipped and 20000 is
		            		// remembered. At 30000 the gap of 5000 exceeds the 500 ms tolerance,
		            		// so the first chunk starts at 20000; a key frame at 25300 would start
		            		// it directly.
		            		if (!chunkStartFound && seekTime > 0)
			            	{
			            		if (timecodeMs < seekTime)
			            		{
				            		rewindTimecode = timecodeMs;
				            		rewindVideoSample = videoKeyFrameSample;
			            			continue;
			            		}
			            		else if (Math.abs(timecodeMs-seekTime) < this.playStartTolerance)
			            		{
			            			chunkStartTimecode = timecodeMs;
			            			chunkStartVideoSample = videoKeyFrameSample;
			            			keyFrameChunkStartTimecode = timecodeMs;
			            			keyFrameChunkStartVideoSample = videoKeyFrameSample;
			            			keyFrameChunkSize = fileOffset;
			            		}
			            		else
			            		{
			            			chunkStartTimecode = rewindTimecode;
			            			chunkStartVideoSample = rewindVideoSample;
			            			keyFrameChunkStartTimecode = rewindTimecode;
			            			keyFrameChunkStartVideoSample = rewindVideoSample;
			            			keyFrameChunkSize = fileOffset;
			            		}
			            	}
			            	
		            		// Set on every pass so that the start search above runs only once.
		            		chunkStartFound = true;

		            		// True once a key frame reaches the end of the play window; for
		            		// example, with a start at 20000 and a duration of 30000, a key frame
		            		// at 50000 ends indexing.
		            		boolean endOfSeekRange = (seekDuration > 0 && timecodeMs >= (seekTime + seekDuration));
		            		
		            		if (endOfSeekRange)
		            		{
				                HTTPStreamerCupertinoIndexItemH264 indexItem = new HTTPStreamerCupertinoIndexItemH264();
				                indexItem.setIndex(chunkIndex++);
				                indexItem.setStartTimecode(chunkStartTimecode);
				                // The window-ending chunk stops at the window end, capped at the
				                // file duration.
				                indexItem.setStopTimecode(Math.min(seekTime + seekDuration, this.duration));
				                indexItem.setStartVideoSample(chunkStartVideoSample);
				                // A last sample of -2 marks a chunk cut by the play window, -1
				                // marks the trailing chunk that runs to the end, and any other
				                // value is the closing key frame's sample.
				                indexItem.setLastVideoSample(-2);
				                streamIndex.addIndexItem(indexItem);

				                if (keyFrameOnlyPlaylist)
				                {
				                	HTTPStreamerCupertinoIndexItemH264 keyFrameIndexItem = new HTTPStreamerCupertinoIndexItemH264();
				                	keyFrameIndexItem.setIndex(keyFrameChunkIndex++);
				                	keyFrameIndexItem.setStartTimecode(keyFrameChunkStartTimecode);
				                	keyFrameIndexItem.setStopTimecode(Math.min(seekTime + seekDuration, this.duration));
				                	keyFrameIndexItem.setStartVideoSample(keyFrameChunkStartVideoSample);
				                	keyFrameIndexItem.setLastVideoSample(-2);
				                	streamIndex.addIndexKeyFrameItem(keyFrameIndexItem);
				                	totalKeyFrameSize += keyFrameChunkSize;
				                }

			                	addLastChunk = false;
			                	break;
		            		}
		            		
		            		boolean createChunk = false;
		                    // With a target of 10000 and a margin of 500, a key frame at 9600
		                    // after a chunk start at 0 closes the chunk [0, 9600] and starts the
		                    // next chunk there.
		                    if ((timecodeMs - chunkStartTimecode) >= (this.targetChunkDurationMs - this.chunkDurationMargin))
		                    	createChunk = true;

			                if (createChunk)
			                {
				                HTTPStreamerCupertinoIndexItemH264 indexItem = new HTTPStreamerCupertinoIndexItemH264();
				                indexItem.setIndex(chunkIndex++);
				                indexItem.setStartTimecode(chunkStartTimecode);
		                		indexItem.setStopTimecode(timecodeMs);
				                indexItem.setStartVideoSample(chunkStartVideoSample);
				                indexItem.setLastVideoSample(videoKeyFrameSample);
				                streamIndex.addIndexItem(indexItem);

				            	chunkStartTimecode = timecodeMs;
				                chunkStartVideoSample = videoKeyFrameSample;
			                }
			            	
			            	// Key-frame-only chunks are cut independently of the normal chunks,
			            	// using their own start, their own minimum span and the recorded size.
			            	if (keyFrameOnlyPlaylist && (timecodeMs - keyFrameChunkStartTimecode) >= this.keyFrameChunkDurationMs)
			            	{
			            		HTTPStreamerCupertinoIndexItemH264 indexItem = new HTTPStreamerCupertinoIndexItemH264();
			            		indexItem.setIndex(keyFrameChunkIndex++);
			            		indexItem.setStartTimecode(keyFrameChunkStartTimecode);
			            		indexItem.setStopTimecode(timecodeMs);
			            		indexItem.setStartVideoSample(keyFrameChunkStartVideoSample);
			            		indexItem.setLastVideoSample(videoKeyFrameSample);
			            		
			            		streamIndex.addIndexKeyFrameItem(indexItem);
			            		totalKeyFrameSize += keyFrameChunkSize;
			            		
			            		keyFrameChunkStartTimecode = timecodeMs;
				            	keyFrameChunkStartVideoSample = videoKeyFrameSample;
			            		keyFrameChunkSize = fileOffset;
			            	}
		            	}
		            }
			    	
			    	// The trailing chunk runs from the last cut to the end of the play window, or
			    	// to the file duration when no window length was given.
			    	if (addLastChunk && videoKeyFrameCount > 0)
			    	{
		                HTTPStreamerCupertinoIndexItemH264 indexItem = new HTTPStreamerCupertinoIndexItemH264();
		                indexItem.setIndex(chunkIndex++);
		                indexItem.setStartTimecode(chunkStartTimecode);
	                	if (seekDuration > 0)
	                		indexItem.setStopTimecode(Math.min(seekTime + seekDuration, this.duration));
	                	else
	                		indexItem.setStopTimecode(this.duration);
		                indexItem.setStartVideoSample(chunkStartVideoSample);
		                indexItem.setLastVideoSample(-1);
		                streamIndex.addIndexItem(indexItem);
			    		
			            if (keyFrameOnlyPlaylist)
			            {
			            	HTTPStreamerCupertinoIndexItemH264 keyFrameIndexItem = new HTTPStreamerCupertinoIndexItemH264();
			            	keyFrameIndexItem.setIndex(keyFrameChunkIndex++);
			            	keyFrameIndexItem.setStartTimecode(keyFrameChunkStartTimecode);
			            	if (seekDuration > 0)
			            		keyFrameIndexItem.setStopTimecode(Math.min(seekTime + seekDuration, this.duration));
			            	else
		                		keyFrameIndexItem.setStopTimecode(this.duration);
			            	keyFrameIndexItem.setStartVideoSample(keyFrameChunkStartVideoSample);
			            	keyFrameIndexItem.setLastVideoSample(-1);
		            		totalKeyFrameSize += keyFrameChunkSize;
			            	
			            	streamIndex.addIndexKeyFrameItem(keyFrameIndexItem);
			            }
			    	}

					// The key-frame-only bitrate is the summed recorded size in bits over the
					// video duration, and is set only when that sum is positive.
					if (keyFrameOnlyPlaylist && totalKeyFrameSize > 0)
					{
						long keyFrameOnlyBitrate = Math.round((totalKeyFrameSize * 8) / videoDuration);
						streamIndex.setKeyFrameOnlyBitrate((int)keyFrameOnlyBitrate);
					}
			    }
			    else
			    {
		        	// fake index if no key frames found
			    	int streamMode = 3;
			    	// Stream mode depends on the audio codec: codec 1 gives 4, codec 2 gives 2,
			    	// and codec 10 or any other value gives 3. Forcing all streams into TS
			    	// overrides this with 1.
			    	switch(this.audioCodec)
			    	{
			    		case 1:
			    			streamMode = 4;
			    			break;
			    		case 2:
			    			streamMode = 2;
			    			break;
			    		case 10:
			    			streamMode = 3;
			    			break;
			    		default:
			    			break;
			    	}
			    	
			    	if (this.packetizeAllStreamsAsTS)
			    		streamMode = 1;
			    	
				    streamIndex.setStreamMode(streamMode);

			    	// Without key frames, the window is cut into fixed target-length pieces; for
			    	// example, a duration of 25000 with a target of 10000 gives [0,10000],
			    	// [10000,20000] and [20000,25000].
			    	long chunkStartTimecode = 0;
			    	
        			if (seekTime > 0) 
        				chunkStartTimecode = seekTime;
        			
        			boolean createChunk = true;
        			int chunkIndex = 0;
        			
        			long seekTimecode = this.duration;
        			if (seekDuration > 0)
        				seekTimecode = Math.min(this.duration, seekTime + seekDuration);
        			
	                while (createChunk)
	                {
	        			long chunkDuration = this.targetChunkDurationMs;
	                	// The last piece is shortened so that it ends exactly at the window end.
	                	if (chunkStartTimecode + chunkDuration > seekTimecode)
	                		chunkDuration = seekTimecode - chunkStartTimecode;
	                	
	                	// A zero or negative length, such as a play start at or past the window
	                	// end, stops the loop, possibly before any item is added.
	                	if (chunkDuration > 0)
	                	{
			                HTTPStreamerCupertinoIndexItemH264 indexItem = new HTTPStreamerCupertinoIndexItemH264();
			                indexItem.setIndex(chunkIndex++);
			                indexItem.setStartTimecode(chunkStartTimecode);
	
			                indexItem.setStopTimecode(chunkStartTimecode + chunkDuration);
	
			                // -1 for both samples marks a chunk that has no video sample range.
			                indexItem.setStartVideoSample(-1);
			                indexItem.setLastVideoSample(-1);
			                streamIndex.addIndexItem(indexItem);
	
			                chunkStartTimecode += chunkDuration;
	                	}
	                	else
	                		break;
	                	
		                if (chunkStartTimecode >= seekTimecode)
		                	createChunk = false;
	                }
			    }
			    
	            IHTTPStreamerSession httpSession = streamIndex.getHttpStreamerSession();
	            if (httpSession != null)
	            {
	            	// File info carries the byte length and the duration converted from
	            	// milliseconds to seconds.
	            	HTTPStreamerFileInfo finfo = new HTTPStreamerFileInfo(streamIndex.getStreamName(), this.length, (double)this.duration/1000.0);
	            	httpSession.putFileInfo(streamIndex.getStreamName(), finfo);
	            }
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(JSON.substring("", 43 * 39), e);
			}
		}

        // Runs on each index call, outside the lock; the delegate is built only the first time,
        // and only the provider matching the WebVTT setting is handed to the index, possibly null.
        if (this.captionsEnabled)
        {
        	this.captionRequest = streamIndex.getCaptionRequest();
        	this.initTimedTextDelegates(streamIndex.getCaptionRequest());
        	if (useWebVTTForCaptions)
        		streamIndex.setWebVTTCaptionProvider(webVTTProvider);
        	else
        		streamIndex.setCEA608CaptionProvider(cea608Provider);
        }
    }
    
	/**
	 * Builds the packetizer on first call from the current field values and calls init before
	 * returning it. Later changes to these fields do not reach an existing packetizer.
	 */
	private final CupertinoPacketizerVOD getPacketizer()
	{
		if (packetizer == null)
		{
			packetizer = new CupertinoPacketizerVOD();
			packetizer.setAudioGroupCount(audioGroupCount);
			packetizer.setForceH264BaselineProfile(forceH264BaselineProfile);
			packetizer.setEnableDataEvents(enableDataEvents);
			packetizer.setOnChunkStartResetCounter(onChunkStartResetCounter);
			packetizer.setPacketizeAllStreamsAsTS(packetizeAllStreamsAsTS);
			packetizer.setAddTSOffset(addTSOffset);
			
			packetizer.setVideoPID(videoPID);
			packetizer.setAudioPID(audioPID);
			packetizer.setDataPID(dataPID);
			packetizer.setECMPID(ecmPID);
			
			packetizer.setAlwaysSendZeroPacketLen(alwaysSendZeroPacketLen);
			
			packetizer.init();
	
			// Logs the forced baseline setting once, when the packetizer is created.
			if (forceH264BaselineProfile)
			{
				WMSLoggerFactory.getLogger(logClass).info(
						Base64.regionMatches(110 + 42, "")+appInstance.getContextStr()+
						""+mediaName+JSON.substring("", 188 / 35));
			}
		}
		return packetizer;
	}
    
    /**
     * Converts one index item into a read request, lets the base reader collect the packets, and
     * wraps each packet with its alternate timecode. The packets then go to the packetizer
     * together with the codecs that fit the rendition. All of this runs under the reader lock; any
     * exception marks the chunk as failed.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public void fillChunk(HTTPStreamerApplicationContextCupertinoStreamer appCupertinoStreamerContext, IHTTPStreamerCupertinoIndex streamIndex, IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunkEntry, CupertinoStreamingRendition playbackType, long targetBitrate, ID3Frames timedMetadata, ID3Frames metadata, ICupertinoEncryptor encryptor, boolean isTSEncryptionIV32bits)
    {
    	synchronized(this.lock)
    	{
	        try
	        {
	            CupertinoPacketizerVOD packetizer = getPacketizer();
	            IHTTPStreamerSession httpSesion = streamIndex.getHttpStreamerSession();
	            MediaReaderH264Chunk h264Chunk = new MediaReaderH264Chunk();
	            h264Chunk.timecodeStart = indexItem.getStartTimecode();
	            // Duration is stop minus start, both in milliseconds, taken from the index item.
	            h264Chunk.timecodeDuration = indexItem.getStopTimecode() - h264Chunk.timecodeStart;
	            // The item must be an HTTPStreamerCupertinoIndexItemH264, as indexFile creates;
	            // any other type throws, and the catch below marks the chunk as failed.
	            h264Chunk.sampleVideoStart = ((HTTPStreamerCupertinoIndexItemH264) indexItem).getStartVideoSample();
	            h264Chunk.sampleVideoStop = ((HTTPStreamerCupertinoIndexItemH264) indexItem).getLastVideoSample();
	            // Checks run in order: audio-only drops video, video-only drops audio, and
	            // key-frame-only keeps video without audio and restricts it to key frames.
	            if (playbackType.isAudioOnly())
	            	h264Chunk.includeVideo = false;
	            else if (playbackType.isVideoOnly())
	            	h264Chunk.includeAudio = false;
	            else if (playbackType.isKeyFrameOnly()) {
	            	h264Chunk.includeVideo = true;
	            	h264Chunk.includeAudio = false;
	            	h264Chunk.keyFrameOnly = true;
	            }
	            h264Chunk.chunkDurationTarget = this.targetChunkDurationMs;
	            h264Chunk.bitrate = (int)targetBitrate;

	            // The base reader fills h264Chunk.packets and h264Chunk.successful according to
	            // the fields set above.
	            fillChunk(httpSesion, h264Chunk);

	            // A failed read marks the chunk, but whatever packets were collected are still
	            // handed to the packetizer.
	            if (!h264Chunk.successful)
		    		chunkEntry.setFillSuccessful(false);

	            List<MediaReaderH264Packet> h264Packets = (List<MediaReaderH264Packet>)(List)h264Chunk.packets;
	            
	            List<CupertinoPacketHolder> packetList = new ArrayList<CupertinoPacketHolder>();
	            long timecodeStart = -1;
	            long tempCode = 0;
	            
	            for(MediaReaderH264Packet h264Packet : h264Packets)
	            {
	            	tempCode = h264Packet.getTimecodeAlt();
	            	if (timecodeStart < 0)
	            		timecodeStart = tempCode;
	            	// Each packet is passed with its alternate timecode, not its absolute
	            	// timecode.
	            	packetList.add(new CupertinoPacketHolder(h264Packet.getPacket(), tempCode));
	            }
	            
	            chunkEntry.setStartTimecode(h264Chunk.timecodeStart);
	            chunkEntry.setDuration(h264Chunk.timecodeDuration);
	            
	            // Key-frame-only renditions pass -1 as the audio codec, so the packetizer receives
	            // no audio codec for them.
	            int chunkAudioCodec = playbackType.isKeyFrameOnly() ? -1 : audioCodec;

	            // True unless the rendition is audio-only or the chunk has a negative start
	            // sample, as the fixed-length chunks built without key frames do; when true, the
	            // video codec is passed.
	            boolean videoOnly = playbackType.isAudioOnly() || h264Chunk.sampleVideoStart < 0 ? false : true;
	            if (videoOnly)
	            	packetizer.fillChunk(appCupertinoStreamerContext, streamIndex, indexItem, playbackType, chunkEntry, packetList, videoCodec, (playbackType.isKeyFrameOnly() ? -1 : audioCodec), timedMetadata, metadata, encryptor, isTSEncryptionIV32bits);
	            else
	            {
	    	    	// Same mapping as the one used in indexFile, so the chunk's stream mode
	    	    	// matches the mode recorded in the index.
	    	    	int streamMode = 3;
	    	    	switch(this.audioCodec)
	    	    	{
	    	    		case 1:
	    	    			streamMode = 4;
	    	    			break;
	    	    		case 2:
	    	    			streamMode = 2;
	    	    			break;
	    	    		case 10:
	    	    			streamMode = 3;
	    	    			break;
	    	    		default:
	    	    			break;
	    	    	}
	    	    	
	    	    	if (this.packetizeAllStreamsAsTS)
	    	    		streamMode = 1;
	    	    	
	            	chunkEntry.setStreamMode(streamMode);
	            	// On this path -1 is passed as the video codec, so only audio is packaged.
	            	packetizer.fillChunk(appCupertinoStreamerContext, streamIndex, indexItem, playbackType, chunkEntry, packetList, -1, chunkAudioCodec, timedMetadata, metadata, encryptor, isTSEncryptionIV32bits);
	            }
	        }
	        catch (Exception e)
	        {
	            // The error is logged and the chunk is marked as failed instead of being rethrown.
	            WMSLoggerFactory.getLogger(logClass).error(JSON.substring("", 33 * 29), e);
	            if (chunkEntry != null)
		    		chunkEntry.setFillSuccessful(false);
	        }
    	}
    }
    
    public boolean isOnChunkStartResetCounter()
    {
    	return onChunkStartResetCounter;
    }

    /**
     * A change made after the packetizer exists does not reach it, because getPacketizer copies
     * this flag only when it creates the packetizer.
     */
    public void setOnChunkStartResetCounter(boolean onChunkStartResetCounter)
    {
        this.onChunkStartResetCounter = onChunkStartResetCounter;
    }

	/**
	 * Needs both a delegate and a CEA-608 provider. It fetches captions for the chunk's time span,
	 * moves the last caption earlier if needed, and then walks the packets. Each non-disposable
	 * H.264 video frame receives up to the per-frame cap of the current caption's commands in a
	 * new SEI message, and changed SEI data is written back into the packet.
	 */
	protected void insertCaptions(List<MediaReaderH264Packet> packets, MediaReaderH264Chunk chunk)
	{
	    if (captionsDelegate == null)
	    	return;
	    
	    if (cea608Provider == null)
	    	return;
	    
	    long chunkTimecodeStart = chunk.timecodeStart;
		long chunkTimecodeEndMin = chunk.timecodeStart + chunk.timecodeDuration;
		
		TreeMap<Long, TimedTextCEA608> captions = new TreeMap<Long, TimedTextCEA608>();
	    TimedTextCEA608Set cea608Set = cea608Provider.getCEA608Data(captionLanguage, chunkTimecodeStart, chunkTimecodeEndMin);
	    if (cea608Set != null)
	    	captions.putAll(cea608Set.getCEA608TimedText());
	    
	    // Returns without touching packets when there is nothing to insert and nothing to strip.
	    if (!stripCEA608Captions && captions.isEmpty())
	    	return;
	    
	    realignCaptionTimecodes(packets, captionMaxCommandsPerFrame, captions);

		int seiMsgPayloadType = 4;
	    TimedTextCEA608 currentCEA608Data = null;
	    int currentCEA608CommandOffset = 0;
	    
		for(MediaReaderH264Packet packet : packets)
		{
			// Once every caption has been written out and stripping is off, the remaining packets
			// are left untouched.
			if (!stripCEA608Captions && (currentCEA608Data == null && captions.isEmpty()))
				break;

			AMFPacket amfPacket = packet.getPacket();
			
			// Packets with fewer than 2 bytes are skipped, because their type and second byte are
			// read below.
			if (amfPacket == null || amfPacket.getSize() < 2)
				continue;

			int amfPacketType = amfPacket.getType();
			int amfPacketByte1 = amfPacket.getSecondByte();
			// video packet (type 9) with H.264 codec (7)
			if (amfPacketType == 9 && videoCodec == 7 && amfPacketByte1 != 0 /* sequence header */)
			{
				int frameType = getH264FrameType(amfPacket);
		        
				// Packets whose SEI messages cannot be extracted are skipped without any change.
				H264SEIMessages seiMessages = H264SEIMessages.extractSEIMessages(amfPacket, nalUnitLen);
		        if (seiMessages == null)
		            continue;
		        
            	// Stripping also applies to disposable frames and runs before the new caption is
            	// added, so only captions from this reader remain.
            	if (stripCEA608Captions)
            		CEA608SEIMessageUtils.removeCEA608Captions(seiMessages);
		        
            	// frame type 3 is a disposable inter frame
            	if (frameType != 3)
            	{
		            long timecode = amfPacket.getAbsTimecode();
		            
		            // A caption starts on the first frame strictly later than its timecode key;
		            // for a key of 1000, a frame at 1000 waits and the next frame at 1033 starts
		            // it.
		            if (currentCEA608Data == null && captions.size() > 0)
		            {
		                Long captionKey = captions.firstKey();
		                if (timecode > captionKey)
		                {
		                    // move to the next in the list
		                	currentCEA608Data = captions.remove(captionKey);
		                	currentCEA608CommandOffset = 0;
		                }
		            }

		            if (currentCEA608Data != null)
		            {
		                // Long captions are spread over several frames; for example, 70 commands
		                // with a cap of 31 go out as 31, 31 and then 8.
		                int commandCount = currentCEA608Data.getCEA608Commands().length - currentCEA608CommandOffset;
		                if (commandCount > captionMaxCommandsPerFrame)
		                	commandCount = captionMaxCommandsPerFrame;
		                
	                	byte seiMsgData[] = buildSEICaptionBytes(currentCEA608Data.getCEA608Commands(), currentCEA608CommandOffset, commandCount);
	                	if (seiMsgData != null)
	                	{
	                		currentCEA608CommandOffset += commandCount;
		                    seiMessages.setModified(true);
		                    H264SEIMessage seiMessage = new H264SEIMessage(seiMsgPayloadType, seiMsgData, 0, seiMsgData.length);
		                    seiMessages.addMessage(seiMessage);
	                	}
	                	
	                	// Once all commands are written, the current caption is cleared, so the
	                	// next caption can start on a later frame.
	                	if (currentCEA608CommandOffset >= currentCEA608Data.getCEA608Commands().length)
	                	{
	                		currentCEA608Data = null;
	                		currentCEA608CommandOffset = 0;
	                	}
		            }
            	}
		        
	        	// Only packets whose SEI messages changed are rewritten.
	        	if (seiMessages.isModified())
	        		seiMessages.injectSEIMessages(amfPacket, nalUnitLen);
			}
		}
	    
	}
	
	/**
	 * Shift the captions based on the number of commands per frame. This will realign the captions because some captions
	 * contain too many commands to inject in the specified number of frames.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private final void realignCaptionTimecodes(List<MediaReaderH264Packet> packets, int maxCommandsPerFrame, TreeMap<Long, TimedTextCEA608> captions)
	{
		// Works on the last caption only. It needs ceil(commands / cap) non-disposable video
		// frames, and walks the packets backwards until that many are counted. The timecode of the
		// frame where the count is reached becomes the new key. Captions keyed from that timecode
		// through the old key are removed, and the last caption is reinserted under the new key;
		// if too few frames exist, nothing moves.
		if (captions.isEmpty())
			return;
		
		Long key = captions.lastKey();
		TimedTextCEA608 data = captions.get(key);
		int totalCommands = data.getCEA608Commands().length;
		// For example, 70 commands with a cap of 31 give ceil(2.26) = 3 frames needed.
		int totalVideoPacketsNeeded = (int) Math.ceil((1.0*totalCommands)/maxCommandsPerFrame);

		// scan packets from the end till we find we have enough video packets
		long newKeyTimecode = (Long)key;
		int packetCount = packets.size();
		while (--packetCount >= 0)
		{
			MediaReaderH264Packet packet = packets.get(packetCount);
			AMFPacket amfPacket = packet.getPacket();
			
			if (amfPacket.getSize() >= 2)
			{
				int amfPacketType = amfPacket.getType();
				int amfPacketByte1 = amfPacket.getSecondByte();
				if (amfPacket != null && amfPacketType == 9 && videoCodec == 7 && amfPacketByte1 != 0 /* sequence header */)
				{
					int frameType = getH264FrameType(amfPacket);
					if (frameType != 3)
						totalVideoPacketsNeeded--;
				}
			}
			
			// Checked after each packet, so the packet that brings the count to zero supplies the
			// new timecode.
			if (totalVideoPacketsNeeded == 0)
			{
				newKeyTimecode = amfPacket.getAbsTimecode();
				break;
			}
		}
		
		// The caption is only ever moved earlier, never later.
		if (newKeyTimecode < key)
		{
			// Keys are collected from the sub-map first and removed in a separate loop, and both
			// ends of the range are included.
			Set<Long> removeSet = (Set<Long>)(Set)TreeMapUtils.subMapCopy(captions, newKeyTimecode, true, key, true).keySet();
			for(Long removeKey : removeSet)
				captions.remove(removeKey);
			captions.put(newKeyTimecode, data);
		}
	}
	
	/**
	 * Returns the FLV video frame type; for inter frames (type 2) it reads the actual type from
	 * the H.264 NAL units, which can give 3 for a disposable frame.
	 */
	private final int getH264FrameType(AMFPacket amfPacket)
	{
        int frameType = FLVUtils.getVideoFrameType(amfPacket);
        
        // for inter frames (type 2) read the actual frame type from the H.264 payload
        if (frameType == 2 && amfPacket.getSize() > 5)
        {
        	byte videoPayload[] = amfPacket.getData();
        	// Offset 5 skips the FLV AVC video tag header: frame type and codec byte, packet type
        	// byte, and 3 bytes of composition time.
        	frameType = H264Utils.extractFrameType(videoPayload, 5, videoPayload.length-5, nalUnitLen);
        }
        return frameType;
	}
	
	/**
	 * Builds the payload as the SEI start code, three header bytes, three bytes per command and
	 * one trailing byte; for example, 2 commands give start-code length + 3 + 6 + 1 bytes.
	 */
	private final byte[] buildSEICaptionBytes(CEA608Command[] cea608Commands, int commandOffset, int totalCommands)
	{
		byte[] seiMsgData = new byte[ClosedCaptionCEA608Utils.SEI_STARTCODE.length + /* tag+ext+count */ 3 + totalCommands * 3 + /* markerbits+trailingbits */ 1]; 
		int offset = 0;
		System.arraycopy(ClosedCaptionCEA608Utils.SEI_STARTCODE, 0, seiMsgData, offset, ClosedCaptionCEA608Utils.SEI_STARTCODE.length);
		offset += ClosedCaptionCEA608Utils.SEI_STARTCODE.length;
		
		seiMsgData[offset++] = 3;
		// The command count goes into the five low bits under 0xc0, so counts above 31 would
		// change the upper bits.
		seiMsgData[offset++] = (byte)(0xc0 | totalCommands); // cc count
		seiMsgData[offset++] = (byte)0xff;

		for(int i=0; i<totalCommands; i++)
		{
			// cc data
			seiMsgData[offset++] = (byte)0xfc;
			// Each 16-bit command is written high byte first, and each byte passes through
			// calcParity.
			seiMsgData[offset++] = ClosedCaptionCEA608Utils.calcParity((byte)((cea608Commands[commandOffset+i].command >> 8) & 0xff));
			seiMsgData[offset++] = ClosedCaptionCEA608Utils.calcParity((byte)(cea608Commands[commandOffset+i].command & 0xff));
		}

		// trailing padding & markerbits
		seiMsgData[offset++] = (byte)0xff;
		
		return seiMsgData;
	}

}
