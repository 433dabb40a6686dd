/*
 * Public-field settings object that is filled in before the native call. The source fields
 * describe what is decoded and the video fields what is encoded; the defaults of -1 codecs and
 * zero sizes, rates and bitrate mean the value has not been set yet.
 */
package com.lanteza.wms.transcoder.model;

/**
 * What the native transcoder library needs to transcode the video of a VOD rendition
 * (vodTranscoderTranscodeFrames) or to produce its codec configuration (vodTranscoderGetCodecConfig):
 * the source video (codec id, codec configuration, display size, frame rate) and the output video
 * (codec id, encoder implementation, profile id, bitrate, frame size, fit mode and frame rate, key
 * frame interval, and the encoder parameters resolved from the destination's template).
 */
public class TranscoderNativeVODTranscoderSettings
{
	/**
	 * -1 means no codec has been chosen; videoCodec uses the same default.
	 */
	public int sourceVideoCodec = -1;
	public byte[] sourceVideoCodecConfig = null;
	public int sourceVideoWidth = 0;
	public int sourceVideoHeight = 0;
	public double sourceVideoFrameRate = 0.0;

	public int videoCodec = -1;
	public int videoImplementation = 0;
	public long videoProfile = 0;
	public int videoBitrate = 0;
	public long videoWidth = 0;
	public long videoHeight = 0;
	public int videoFitMode = 0;
	public long videoScaleMode = 0;
	public int videoFourcc = 0;
	public double videoFrameRate = 0.0;
	public int keyFrameInterval = 0;
	public boolean keyFrameIntervalFollowSource = true;
	/**
	 * Null until resolved; each entry carries its own settingIndex and dataType, so entries can
	 * come in any order.
	 */
	public TranscoderNativeParameterValue[] videoEncoderParameters = null;
}
