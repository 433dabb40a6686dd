/*
 * Describes one destination of a name group, whose name selects the matching destination in both
 * the transcoder stream configuration and the live session. Its rendition is filled with bitrate,
 * codec id string and frame size. Those come either from the configured encoder or, when the
 * configured codec is -1, from the session's source. isAudio and isVideo decide which tracks are
 * considered, and once checkRediness finds nothing missing it sets isAllReady so later calls
 * return at once.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.medialist.MediaListRendition;

public class TranscoderStreamNameGroupMember
{
	protected Object lock = new Object();
	protected String name = "";
	/**
	 * The same instance the group places in its media list segment, so values set here appear in
	 * the published list.
	 */
	protected MediaListRendition mediaListRendition = new MediaListRendition();
	protected boolean isVideo = true;
	protected boolean isAudio = true;
	protected boolean isAllReady = false;
	
	public Object getLock()
	{
		return lock;
	}

	public void setLock(Object lock)
	{
		this.lock = lock;
	}


	/**
	 * Returns -1 when audio is off, when either destination is missing or when no audio
	 * configuration exists. A configured -1 means the source codec is reported instead, so
	 * configuration -1 with a source codec of 10 returns 10.
	 */
	public int getAudioCodec(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcodingStream)
	{
		int audioCodec = -1;
		if (isAudio)
		{
			TranscoderStreamDestination streamDestination = transcodingStream.getDestination(name);
			TranscoderSession transcoderSession = liveStreamTranscoder.getTranscodingSession();
			TranscoderSessionDestination sessionDestination = transcoderSession.getSessionDestination(name);
			if (streamDestination != null && sessionDestination != null)
			{
				TranscoderStreamDestinationAudio audio = streamDestination.getAudio();
				if (audio != null)
				{
					audioCodec = audio.getCodec();
					if (audioCodec == -1)
						audioCodec = transcoderSession.getSourceAudioCodec();
				}
			}
		}
		return audioCodec;
	}

	/**
	 * Mirrors getAudioCodec for video, with the same -1 cases and the same fallback to the
	 * session's source codec.
	 */
	public int geVideoCodec(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcodingStream)
	{
		int videoCodec = -1;
		if (isVideo)
		{
			TranscoderStreamDestination streamDestination = transcodingStream.getDestination(name);
			TranscoderSession transcoderSession = liveStreamTranscoder.getTranscodingSession();
			TranscoderSessionDestination sessionDestination = transcoderSession.getSessionDestination(name);
			if (streamDestination != null && sessionDestination != null)
			{
				TranscoderStreamDestinationVideo video = streamDestination.getVideo();
				if (video != null)
				{
					videoCodec = video.getCodec();
					if (videoCodec == -1)
						videoCodec = transcoderSession.getSourceVideoCodec();
				}
			}
		}
		return videoCodec;
	}

	/**
	 * A missing stream or session destination returns without touching the rendition or the
	 * readiness flags, and the member stays not ready, so it is retried on the next call.
	 */
	public void checkRediness(TranscoderStreamNameGroupRediness rediness, LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcodingStream)
	{
		synchronized(lock)
		{
			if (this.isAllReady)
				return;
		}
		
		TranscoderStreamDestination streamDestination = transcodingStream.getDestination(name);
		TranscoderSession transcoderSession = liveStreamTranscoder.getTranscodingSession();
		TranscoderSessionDestination sessionDestination =transcoderSession.getSessionDestination(name);

		if (streamDestination == null || sessionDestination == null)
			return;
		
		// The rendition name joins the session destination's extension and stream name with no
		// separator.
		String streamName = sessionDestination.getDstStreamExt() +"" + sessionDestination.getDstStreamName();
		mediaListRendition.setName(streamName);

		boolean missingBitrate = false;
		boolean missingAudioCodecId = false;
		boolean missingVideoCodecId = false;
		boolean missingSize = false;
		
		if (streamDestination.isEnable() && isAudio)
		{
			TranscoderStreamDestinationAudio streamDestinationAudio = streamDestination.getAudio();
			if (streamDestinationAudio != null)
			{
				int codec = streamDestinationAudio.getCodec();
				// A configured -1 takes bitrate from the source when available. For source values
				// 10 and 2 the codec id comes from the session audio codec info, which may still
				// be absent. Other source values build the id from the codec number alone.
				if (codec == -1)
				{
					if (transcoderSession.isSourceAudioBitrateAvailable())
						mediaListRendition.setBitrateAudio((int)transcoderSession.getSourceAudioBitrate());
					else
						missingBitrate = true;

					int sourceCodecId = transcoderSession.getSourceAudioCodec();
					if (sourceCodecId != -1)
					{
						if (sourceCodecId == 10)
						{
							MediaCodecInfoAudio mediaCodecInfoAudio = transcoderSession.getSessionAudio().getCodecInfo();
							if (mediaCodecInfoAudio != null)
								mediaListRendition.setAudioCodecId(mediaCodecInfoAudio.toCodecsStr());
							else
								missingAudioCodecId = true;
						}
						else if (sourceCodecId == 2)
						{
							MediaCodecInfoAudio mediaCodecInfoAudio = transcoderSession.getSessionAudio().getCodecInfo();
							if (mediaCodecInfoAudio != null)
								mediaListRendition.setAudioCodecId(mediaCodecInfoAudio.toCodecsStr());
							else
								missingAudioCodecId = true;

						}
						else
						{
							MediaCodecInfoAudio mediaCodecInfoAudio = new MediaCodecInfoAudio();
							mediaCodecInfoAudio.setCodecId(sourceCodecId);
							mediaListRendition.setAudioCodecId(mediaCodecInfoAudio.toCodecsStr());
						}
					}
					else
						missingAudioCodecId = true;
				}
				else if (codec == 10 || codec == 9)
				{
					// For codecs 10 and 9 the id depends on this destination's encoder codec info,
					// which is flagged missing until the encoder exists and reports it.
					int bitrate = streamDestinationAudio.getBitrate();
					if (bitrate > 0)
						mediaListRendition.setBitrateAudio(bitrate);
					else
						missingBitrate = true;

					MediaCodecInfoAudio mediaCodecInfoAudio = null;

					TranscoderSessionAudioEncode transcodingSessionAudioEncode = transcoderSession.getSessionAudio().getEncode(name);
					if (transcodingSessionAudioEncode != null)
						mediaCodecInfoAudio = transcodingSessionAudioEncode.getCodecInfo();

					if (mediaCodecInfoAudio != null)
						mediaListRendition.setAudioCodecId(mediaCodecInfoAudio.toCodecsStr());
					else
						missingAudioCodecId = true;
				}
				else
				{
					// Any other configured codec builds its id from the number alone and takes
					// bitrate from configuration; zero or negative counts as missing.
					int bitrate = streamDestinationAudio.getBitrate();
					if (bitrate > 0)
						mediaListRendition.setBitrateAudio(bitrate);
					else
						missingBitrate = true;

					MediaCodecInfoAudio mediaCodecInfoAudio = new MediaCodecInfoAudio();
					mediaCodecInfoAudio.setCodecId(codec);
					mediaListRendition.setAudioCodecId(mediaCodecInfoAudio.toCodecsStr());
				}
			}
		}
		
		if (streamDestination.isEnable() && isVideo)
		{
			TranscoderStreamDestinationVideo streamDestinationVideo = streamDestination.getVideo();
			// Video enabled but unconfigured flags bitrate, codec id and size all missing, so the
			// member never becomes ready.
			if (streamDestinationVideo == null)
			{
				missingBitrate = true;
				missingVideoCodecId = true;
				missingSize = true;
			}
			else
			{
				int codec = streamDestinationVideo.getCodec();
				if (codec == -1)
				{
					if (transcoderSession.isSourceVideoBitrateAvailable())
						mediaListRendition.setBitrateVideo((int)transcoderSession.getSourceVideoBitrate());
					else
						missingBitrate = true;

					int sourceCodecId = transcoderSession.getSourceVideoCodec();
					if (sourceCodecId != -1)
					{
						// Size is known only from codec info; for other source codecs the id is
						// set but size is neither set nor flagged missing.
						if ((sourceCodecId == 7) || (sourceCodecId == 12))
						{
							MediaCodecInfoVideo mediaCodecInfoVideo = transcoderSession.getSessionVideo().getCodecInfo();
							if (mediaCodecInfoVideo != null)
							{
								mediaListRendition.setVideoCodecId(mediaCodecInfoVideo.toCodecsStr());
								mediaListRendition.setSize(mediaCodecInfoVideo.getDisplayWidth(), mediaCodecInfoVideo.getDisplayHeight());
							}
							else
							{
								missingVideoCodecId = true;
								missingSize = true;
							}
						}
						else
						{
							MediaCodecInfoVideo mediaCodecInfoVideo = new MediaCodecInfoVideo();
							mediaCodecInfoVideo.setCodecId(sourceCodecId);
							mediaListRendition.setVideoCodecId(mediaCodecInfoVideo.toCodecsStr());
						}
					}
					else
					{
						missingVideoCodecId = true;
						missingSize = true;
					}
				}
				else if ((codec == 7) || (codec == 12) || (codec == 8))
				{
					int bitrate = streamDestinationVideo.getBitrate();
					if (bitrate > 0)
					{
						mediaListRendition.setBitrateVideo(bitrate);
						
						int vbrMaxBitrateFactor = streamDestinationVideo.getVBRMaxBitrateFactor();
		    		
		    			// A factor of 100 or more sets a peak; bitrate 2000000 with factor 150
		    			// gives 3000000. Below 100 no peak is written.
		    			if(vbrMaxBitrateFactor >= 100)
		    			{
		    				int peakBitrate = (bitrate*vbrMaxBitrateFactor)/100;
		    				mediaListRendition.setBitrateVideoPeak(peakBitrate);
		    			}
		    			
					}
					else
						missingBitrate = true;
					
					MediaCodecInfoVideo mediaCodecInfoVideo = null;

					TranscoderSessionVideoEncode transcodingSessionVideoEncode = transcoderSession.getSessionVideo().getEncode(name);
					if (transcodingSessionVideoEncode != null)
						mediaCodecInfoVideo = transcodingSessionVideoEncode.getCodecInfo();
					
					if (mediaCodecInfoVideo != null)
					{
						mediaListRendition.setVideoCodecId(mediaCodecInfoVideo.toCodecsStr());
						mediaListRendition.setSize(mediaCodecInfoVideo.getDisplayWidth(), mediaCodecInfoVideo.getDisplayHeight());
					}
					else
					{
						missingVideoCodecId = true;
						missingSize = true;
					}
				}
				else
				{
					// Here size is neither set nor flagged missing, as in the matching source
					// branch.
					int bitrate = streamDestinationVideo.getBitrate();
					if (bitrate > 0)
						mediaListRendition.setBitrateVideo(bitrate);
					else
						missingBitrate = true;

					MediaCodecInfoVideo mediaCodecInfoVideo = new MediaCodecInfoVideo();
					mediaCodecInfoVideo.setCodecId(codec);
					mediaListRendition.setVideoCodecId(mediaCodecInfoVideo.toCodecsStr());
				}
			}
		}
		
		// Flags are only ever set to true, so one readiness object gathers gaps across all members
		// checked with it.
		if (missingBitrate || missingBitrate)
			rediness.bitrateMissing = true;
		if (missingAudioCodecId)
			rediness.audioCodecIdMissing = true;
		if (missingVideoCodecId)
			rediness.videoCodecIdMissing = true;
		if (missingSize)
			rediness.sizeMissing = true;

		// Values found so far are already written to the rendition even when the member is not yet
		// ready.
		synchronized(lock)
		{
			if (!missingBitrate && !missingAudioCodecId && !missingVideoCodecId && !missingSize && !missingBitrate)
				this.isAllReady = true;
		}
	}


	/**
	 * Replaces a fixed token in the member name with the given argument; when the name is null, a
	 * fixed prefix is put before the field first.
	 */
	public String getName(String name)
	{
		String destinationName = getName();
		if (destinationName == null)
			destinationName = Base64.regionMatches(556 / 83, "") + this.name;
		return destinationName.replace(Base64.regionMatches(21 * 45, ""),name);
	}

	public String getName()
	{
		synchronized(lock)
		{
			return name;
		}
	}

	public void setName(String name)
	{
		synchronized(lock)
		{
			this.name = name;
		}
	}

	/**
	 * Returns the shared instance, not a copy.
	 */
	public MediaListRendition getMediaListRendition()
	{
		synchronized(lock)
		{
			return mediaListRendition;
		}
	}
}
