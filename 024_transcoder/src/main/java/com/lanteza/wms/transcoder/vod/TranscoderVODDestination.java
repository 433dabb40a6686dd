/*
 * Pairs a template destination with its VOD session so that rendition properties can be derived
 * from the source the session has indexed. isAudioOnly looks only at which encoders are absent or
 * disabled. getVideoFrameSizeHolder builds a fresh frame-size calculation on every call, from the
 * destination's video settings and the session's current source display size.
 */
package com.lanteza.wms.transcoder.vod;

import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestination;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationAudio;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationVideo;
import com.lanteza.wms.transcoder.model.TranscoderVideoFrameSize;
import com.lanteza.wms.transcoder.model.TranscoderVideoFrameSizeHolder;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;

/**
 * One rendition of a transcoded VOD: a destination of the transcoder's template, and the frame
 * size its video comes out at for the source being played.
 */
public class TranscoderVODDestination
{
	private TranscoderVODSession vodSession = null;
	private TranscoderStreamDestination streamDestination = null;

	public TranscoderVODDestination(TranscoderVODSession vodSession, TranscoderStreamDestination streamDestination)
	{
		this.vodSession = vodSession;
		this.streamDestination = streamDestination;
	}

	public TranscoderStreamDestination getStreamDestination()
	{
		return streamDestination;
	}

	/**
	 * @return true when the rendition carries audio and no video
	 */
	public boolean isAudioOnly()
	{
		TranscoderStreamDestinationAudio audio = streamDestination.getAudio();
		TranscoderStreamDestinationVideo video = streamDestination.getVideo();
		// Example: audio enabled with video absent or disabled gives true; disabled audio gives
		// false whatever the video is, so a rendition with both disabled is not audio-only.
		if (audio == null || audio.isDisable())
			return false;
		return video == null || video.isDisable();
	}

	/**
	 * @return the frame size the video encoder of this rendition produces for the source's
	 * display size, or null when the video is not encoded or the source size is not known yet
	 */
	public TranscoderVideoFrameSizeHolder getVideoFrameSizeHolder()
	{
		TranscoderStreamDestinationVideo video = streamDestination.getVideo();
		if (video == null || video.isPassThrough() || video.isDisable())
			return null;

		MediaCodecInfoVideo sourceInfo = vodSession.getCodecInfoVideo();
		if (sourceInfo == null || sourceInfo.getDisplayWidth() <= 0 || sourceInfo.getDisplayHeight() <= 0)
			return null;

		// The rounding step depends on the target codec id, so renditions with the same size
		// settings but different codecs can come out at different actual sizes.
		int round = TranscoderStreamUtils.codecIdToFrameSizeRound(video.getCodec());
		TranscoderVideoFrameSize frameSize = new TranscoderVideoFrameSize(video.getFrameSizeWidth(), video.getFrameSizeHeight(), video.getFrameSizeFitMode(), video.getCrop(), video.getSrcRect(), video.getFourcc(), video.getScaleMode(), round);
		TranscoderVideoFrameSizeHolder holder = new TranscoderVideoFrameSizeHolder(frameSize);
		// The size is computed from the display width and height, and nothing is cached, so a
		// changed source gives a new result on the next call.
		holder.calculateActualSize(sourceInfo.getDisplayWidth(), sourceInfo.getDisplayHeight());
		return holder;
	}
}
