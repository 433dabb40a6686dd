/*
 * Ties one HTTP VOD session to the transcoder made for it and answers questions about its
 * renditions. The renditions list is built once from the template's enabled destinations, and the
 * session's indexing feeds in the source audio and video info. For each rendition whose video uses
 * codec id 7, getVideoTranscoderAVCCBytes borrows an encoder from the vhost's
 * TranscoderVODContext, asks it for the codec configuration and caches the AVCC bytes it yields. A
 * change of source video info clears that cache. shutdown stops the transcoder once and tells the
 * application.
 */
package com.lanteza.wms.transcoder.vod;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.rtp.depacketizer.RTPPacketCodecConfigInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.transcoder.model.LiveStreamTranscoder;
import com.lanteza.wms.transcoder.model.TranscoderNativeParameterInfo;
import com.lanteza.wms.transcoder.model.TranscoderNativeParameterValue;
import com.lanteza.wms.transcoder.model.TranscoderNativeVODTranscoderSettings;
import com.lanteza.wms.transcoder.model.TranscoderPacket;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestination;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationVideo;
import com.lanteza.wms.transcoder.model.TranscoderVideoFrameSizeHolder;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The transcoding of one VOD HTTP streaming session: the transcoder made for the played stream with
 * the application's transcoder template, its renditions (TranscoderVODDestination), what the
 * session's index learned about the source (codec info and bitrates), and the H.264 codec
 * configuration of each transcoded rendition, asked of the vhost's native VOD encoders.
 */
public class TranscoderVODSession
{
	/**
	 * Guards the renditions list, the source info and the AVCC cache; getLock hands the same
	 * object to callers.
	 */
	private Object lock = new Object();
	private IApplicationInstance appInstance = null;
	private IHTTPStreamerSession httpSession = null;
	private ILiveStreamTranscoder liveStreamTranscoder = null;
	private boolean isShutdown = false;

	private List<TranscoderVODDestination> vodDestinations = null;

	private int audioBitrate = 0;
	private int videoBitrate = 0;
	private MediaCodecInfoAudio codecInfoAudio = null;
	private MediaCodecInfoVideo codecInfoVideo = null;

	/**
	 * The keys are the TranscoderVODDestination objects themselves, which do not override equals,
	 * so only instances from getVODDestinations find an entry; that list is built once, so the
	 * same objects come back every time.
	 */
	private Map<TranscoderVODDestination, byte[]> videoAVCCBytes = new HashMap<TranscoderVODDestination, byte[]>();

	public TranscoderVODSession(IApplicationInstance appInstance, IHTTPStreamerSession httpSession, ILiveStreamTranscoder liveStreamTranscoder)
	{
		this.appInstance = appInstance;
		this.httpSession = httpSession;
		this.liveStreamTranscoder = liveStreamTranscoder;
	}

	public Object getLock()
	{
		return lock;
	}

	public ILiveStreamTranscoder getLiveStreamTranscoder()
	{
		return liveStreamTranscoder;
	}

	/**
	 * @return the renditions: the enabled destinations of the transcoder's template
	 */
	public List<TranscoderVODDestination> getVODDestinations()
	{
		synchronized(lock)
		{
			if (vodDestinations == null)
			{
				vodDestinations = new ArrayList<TranscoderVODDestination>();
				// Only the LiveStreamTranscoder implementation exposes its template's
				// destinations; with any other transcoder the list stays empty but is still kept,
				// so it is never rebuilt.
				if (liveStreamTranscoder instanceof LiveStreamTranscoder)
				{
					for (TranscoderStreamDestination destination : ((LiveStreamTranscoder)liveStreamTranscoder).getTranscodingStream().getDestinations())
					{
						if (destination != null && destination.isEnable())
							vodDestinations.add(new TranscoderVODDestination(this, destination));
					}
				}
			}
			// Callers get a copy, so changing the returned list does not touch the kept one; the
			// elements are the same shared objects.
			return new ArrayList<TranscoderVODDestination>(vodDestinations);
		}
	}

	/**
	 * Lets the HTTP streaming session index the renditions once its source has been indexed.
	 */
	public void index(IHTTPStreamerApplicationContext appContext, String key)
	{
		// Builds the renditions list first, so it exists before the streaming session indexes the
		// renditions.
		getVODDestinations();
		if (httpSession instanceof HTTPStreamerSessionBase)
			((HTTPStreamerSessionBase)httpSession).indexTranscoderVOD(appContext, key);
	}

	public void setSourceAudioInfo(MediaCodecInfoAudio codecInfoAudio, int audioBitrate)
	{
		synchronized(lock)
		{
			this.codecInfoAudio = codecInfoAudio;
			this.audioBitrate = audioBitrate;
		}
	}

	public void setSourceVideoInfo(MediaCodecInfoVideo codecInfoVideo, int videoBitrate)
	{
		synchronized(lock)
		{
			// The cached AVCC bytes depend on the source video, so any change clears them; equals
			// decides what counts as a change, and the first call always clears.
			if (this.codecInfoVideo == null || !this.codecInfoVideo.equals(codecInfoVideo))
				videoAVCCBytes.clear();
			this.codecInfoVideo = codecInfoVideo;
			this.videoBitrate = videoBitrate;
		}
	}

	public int getAudioBitrate()
	{
		synchronized(lock)
		{
			return audioBitrate;
		}
	}

	public int getVideoBitrate()
	{
		synchronized(lock)
		{
			return videoBitrate;
		}
	}

	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		synchronized(lock)
		{
			return codecInfoAudio;
		}
	}

	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		synchronized(lock)
		{
			return codecInfoVideo;
		}
	}

	/**
	 * @return the native VOD encoder settings for the video of a transcoded rendition, or null when
	 * its video is not transcoded or the source is not known yet
	 */
	private final TranscoderNativeVODTranscoderSettings getVideoTranscoderSettings(TranscoderVODDestination vodDestination)
	{
		TranscoderStreamDestinationVideo video = vodDestination.getStreamDestination().getVideo();
		if (video == null || video.isPassThrough() || video.isDisable())
			return null;

		MediaCodecInfoVideo sourceInfo = getCodecInfoVideo();
		TranscoderVideoFrameSizeHolder frameSizeHolder = vodDestination.getVideoFrameSizeHolder();
		if (sourceInfo == null || frameSizeHolder == null)
			return null;

		double sourceFrameRate = sourceInfo.getFrameRate();
		// When the codec info has no frame rate, the transcoder's own source stream frame rate is
		// used instead.
		if (sourceFrameRate <= 0.0 && liveStreamTranscoder instanceof LiveStreamTranscoder)
			sourceFrameRate = ((LiveStreamTranscoder)liveStreamTranscoder).getSourceStreamFrameRate();
		double frameRate = sourceFrameRate;
		// Example: a 30 fps source with a skip count of 1 is encoded at 15 fps, and with 2 at 10
		// fps; sourceVideoFrameRate still carries the unchanged 30.
		if (video.getSkipFrameCount() > 0)
			frameRate = frameRate / (video.getSkipFrameCount() + 1);

		TranscoderNativeVODTranscoderSettings settings = new TranscoderNativeVODTranscoderSettings();
		settings.sourceVideoCodec = sourceInfo.getCodecId();
		settings.sourceVideoCodecConfig = sourceInfo.getCodecConfig();
		settings.sourceVideoWidth = sourceInfo.getDisplayWidth();
		settings.sourceVideoHeight = sourceInfo.getDisplayHeight();
		settings.sourceVideoFrameRate = sourceFrameRate;

		settings.videoCodec = video.getCodec();
		settings.videoImplementation = video.getImplementation();
		settings.videoProfile = TranscoderStreamUtils.videoProfileToId(video.getProfile());
		settings.videoBitrate = video.getBitrate();
		settings.videoWidth = frameSizeHolder.getActualWidth();
		settings.videoHeight = frameSizeHolder.getActualHeight();
		settings.videoFitMode = video.getFrameSizeFitMode();
		settings.videoScaleMode = video.getScaleMode();
		settings.videoFourcc = video.getFourcc();
		settings.videoFrameRate = frameRate;
		settings.keyFrameInterval = video.getKeyFrameIntervalInterval();
		settings.keyFrameIntervalFollowSource = video.isKeyFrameIntervalFollowSource();

		Map<String, String> encodingParameters = video.getEncodingParameters();
		if (encodingParameters != null && encodingParameters.size() > 0)
		{
			// Configured encoder parameters are resolved for this codec and implementation; an
			// empty result leaves videoEncoderParameters as the settings object had it.
			List<TranscoderNativeParameterValue> values = TranscoderNativeParameterInfo.resolveVideoEncodeParameters(encodingParameters, video.getCodec(), video.getImplementation());
			if (values != null && values.size() > 0)
				settings.videoEncoderParameters = values.toArray(new TranscoderNativeParameterValue[values.size()]);
		}
		return settings;
	}

	/**
	 * Only a VHost exposes the VOD encoder pool; any other IVHost, or no application, gives null,
	 * and then no codec configuration is produced.
	 */
	private final TranscoderVODContext getVODContext()
	{
		IVHost vhost = appInstance == null ? null : appInstance.getVHost();
		if (vhost instanceof VHost)
			return ((VHost)vhost).getTranscoderVODContext();
		return null;
	}

	/**
	 * @return the H.264 codec configuration (AVCC) the native VOD encoder produces for a
	 * transcoded rendition, or null when it is not available
	 */
	public byte[] getVideoTranscoderAVCCBytes(TranscoderVODDestination vodDestination)
	{
		// The cache check holds the lock only briefly and the encoder call below runs without it,
		// so two threads may both compute the bytes, and the later put wins.
		synchronized(lock)
		{
			byte[] avccBytes = videoAVCCBytes.get(vodDestination);
			if (avccBytes != null)
				return avccBytes;
		}

		TranscoderNativeVODTranscoderSettings settings = getVideoTranscoderSettings(vodDestination);
		// Only codec id 7 is asked of the encoder; every other video codec returns null here, as
		// do settings that could not be built.
		if (settings == null || settings.videoCodec != 7)
			return null;

		TranscoderVODContext vodContext = getVODContext();
		if (vodContext == null)
			return null;

		// Null once the pool has been shut down.
		TranscoderVODEncoder encoder = vodContext.acquireEncoder();
		if (encoder == null)
			return null;

		byte[] avccBytes = null;
		try
		{
			TranscoderPacket configPacket = new TranscoderPacket();
			long result = encoder.getVideoCodecConfig(settings, configPacket);
			// A non-zero result or an empty packet is logged as a warning with its result code; a
			// packet that parses without an SPS or PPS gives null with no log.
			if (result == 0 && configPacket.buffer != null && configPacket.len > 0)
			{
				// the encoder hands back its SPS and PPS NAL units
				RTPPacketCodecConfigInfo configInfo = H264Utils.extractCodecConfigFromFrame(configPacket.buffer, 0, (int)configPacket.len);
				if (configInfo != null && configInfo.sps != null && configInfo.ppss != null)
					avccBytes = H264Utils.codecConfigInfoToAVCC(configInfo);
			}
			else
				WMSLoggerFactory.getLogger(TranscoderVODSession.class).warn("TranscoderVODSession.getVideoTranscoderAVCCBytes[" + httpSession.getStreamName() + "/" + vodDestination.getStreamDestination().getName() + "]: no codec config: " + result);
		}
		finally
		{
			// This runs even if parsing throws, so the borrowed encoder is released in every case.
			encoder.release();
		}

		// Only successes are cached, so a failed attempt is tried again on the next call.
		if (avccBytes != null)
		{
			synchronized(lock)
			{
				videoAVCCBytes.put(vodDestination, avccBytes);
			}
		}
		return avccBytes;
	}

	public void shutdown(IMediaStream stream)
	{
		ILiveStreamTranscoder transcoder = null;
		synchronized(lock)
		{
			// A second call returns here, so the transcoder is shut down and reported destroyed at
			// most once.
			if (isShutdown)
				return;
			isShutdown = true;
			transcoder = liveStreamTranscoder;
		}

		// The transcoder shutdown and the notification run outside the lock.
		if (transcoder != null)
		{
			transcoder.shutdown(stream);
			if (appInstance != null)
				appInstance.notifyLiveStreamTranscoderDestroy(transcoder, stream);
		}
	}
}
