/*
 * Defines the callbacks a transcoder action listener must implement. Every one takes the
 * LiveStreamTranscoder that fires it, so one listener can serve several transcoders. The callbacks
 * fall into groups: init and shutdown brackets, the stream reset, source bitrate figures, the
 * creation, init and setup of each session encode, codec info for encodes and decodes, and
 * registration of stream name groups. An implementer has to supply every method, even if some are
 * left empty.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderItem;

/**
 * Listener a module adds to a live stream transcoder (LiveStreamTranscoder.addActionListener) to
 * follow its start up, its session's encodes and what it learns about the source and the output.
 */
public interface ILiveStreamTranscoderActionNotify
{
	/**
	 * The only init callback that carries the stream and transcoder names, the application
	 * instance and the item; the other init callbacks take just the transcoder.
	 */
	public void onInitStart(LiveStreamTranscoder liveStreamTranscoder, String streamName, String transcoderName, IApplicationInstance appInstance, LiveStreamTranscoderItem liveStreamTranscoderItem);
	public void onInitBeforeLoadTemplate(LiveStreamTranscoder liveStreamTranscoder);
	public void onInitAfterLoadTemplate(LiveStreamTranscoder liveStreamTranscoder);
	public void onInitStop(LiveStreamTranscoder liveStreamTranscoder);
	public void onShutdownStart(LiveStreamTranscoder liveStreamTranscoder);
	public void onShutdownStop(LiveStreamTranscoder liveStreamTranscoder);
	public void onResetStream(LiveStreamTranscoder liveStreamTranscoder);

	/**
	 * Source bitrates come as one long per track kind, video and audio, with no encode argument.
	 */
	public void onCalculateSourceVideoBitrate(LiveStreamTranscoder liveStreamTranscoder, long bitrate);
	public void onCalculateSourceAudioBitrate(LiveStreamTranscoder liveStreamTranscoder, long bitrate);

	/**
	 * Called with a session destination as it is created.
	 */
	public void onSessionDestinationCreate(LiveStreamTranscoder liveStreamTranscoder, TranscoderSessionDestination sessionDestination);

	/**
	 * Create and init have one method each for video, audio and data; setup has only video and
	 * audio.
	 */
	public void onSessionVideoEncodeCreate(LiveStreamTranscoder liveStreamTranscoder, TranscoderSessionVideoEncode sessionVideoEncode);
	public void onSessionAudioEncodeCreate(LiveStreamTranscoder liveStreamTranscoder, TranscoderSessionAudioEncode sessionAudioEncode);
	public void onSessionDataEncodeCreate(LiveStreamTranscoder liveStreamTranscoder, TranscoderSessionDataEncode sessionDataEncode);

	public void onSessionVideoEncodeInit(LiveStreamTranscoder liveStreamTranscoder, TranscoderSessionVideoEncode sessionVideoEncode);
	public void onSessionAudioEncodeInit(LiveStreamTranscoder liveStreamTranscoder, TranscoderSessionAudioEncode sessionAudioEncode);
	public void onSessionDataEncodeInit(LiveStreamTranscoder liveStreamTranscoder, TranscoderSessionDataEncode sessionDataEncode);

	public void onSessionVideoEncodeSetup(LiveStreamTranscoder liveStreamTranscoder, TranscoderSessionVideoEncode sessionVideoEncode);
	public void onSessionAudioEncodeSetup(LiveStreamTranscoder liveStreamTranscoder, TranscoderSessionAudioEncode sessionAudioEncode);

	/**
	 * Encode codec info comes with the encode it belongs to; decode codec info comes with the
	 * transcoder alone.
	 */
	public void onSessionVideoEncodeCodecInfo(LiveStreamTranscoder liveStreamTranscoder, TranscoderSessionVideoEncode sessionVideoEncode, MediaCodecInfoVideo codecInfoVideo);
	public void onSessionAudioEncodeCodecInfo(LiveStreamTranscoder liveStreamTranscoder, TranscoderSessionAudioEncode sessionAudioEncode, MediaCodecInfoAudio codecInfoAudio);

	public void onSessionVideoDecodeCodecInfo(LiveStreamTranscoder liveStreamTranscoder, MediaCodecInfoVideo codecInfoVideo);
	public void onSessionAudioDecodeCodecInfo(LiveStreamTranscoder liveStreamTranscoder, MediaCodecInfoAudio codecInfoAudio);

	/**
	 * Called once per stream name group registered or unregistered, with that group.
	 */
	public void onRegisterStreamNameGroup(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamNameGroup streamNameGroup);
	public void onUnregisterStreamNameGroup(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamNameGroup streamNameGroup);
}
