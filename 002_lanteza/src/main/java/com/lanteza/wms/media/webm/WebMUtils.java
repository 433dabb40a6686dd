/*
 * Converts between WebM track descriptions and media codec info objects. It can write a full
 * stream header or a single track entry from codec info, and it can parse a track entry carried in
 * an AMFPacket back into codec info. Writers build nested elements in a WebMWriterOutputStream,
 * where each pushGroupStart is closed by a matching popGroupStart before the buffer is taken.
 * Readers skip a fixed prefix of the packet data and pass the rest to
 * WebMReaderParser.parseTracks, whose callbacks fill the codec info through a local listener
 * class. Every method catches its exceptions and logs them at info level.
 */
package com.lanteza.wms.media.webm;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.webmstreaming.livestreampacketizer.WebMStreamingPacketHandler;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.mediareader.webm.WebMReaderContext;
import com.lanteza.wms.mediareader.webm.WebMReaderParser;
import com.lanteza.wms.mediareader.webm.WebMReaderParserNotifyBase;
import com.lanteza.wms.mediareader.webm.util.WebMRandomAccessReaderBuffer;
import com.lanteza.wms.mediawriter.webm.WebMWriterGroupItem;
import com.lanteza.wms.mediawriter.webm.WebMWriterOutputStream;
import com.lanteza.wms.mediawriter.webm.util.WebMWriterUtils;
import com.lanteza.wms.stream.IMediaStream;

import java.util.Date;

public class WebMUtils
{
	/**
	 * A null packet leaves its config null, and the other overload then sees zero channels, rate
	 * or width, which drops that track from the header.
	 */
	public static byte[] getWebMHeader(IMediaStream stream, AMFPacket audioTrackPacket, int audioTrackId, AMFPacket videoTrackPacket, int videoTrackId)
	{
		MediaCodecInfoAudio audioConfig = null;
		MediaCodecInfoVideo videoConfig = null;
		
		if (audioTrackPacket != null)
			audioConfig = webmTrackToAudioCodecConfig(audioTrackPacket);
		
		if (videoTrackPacket != null)
			videoConfig = webmTrackToVideoCodecConfig(videoTrackPacket);
		
		return getWebMHeader(stream,audioConfig,audioTrackId,videoConfig,videoTrackId);
	}
	
	public static byte[] getWebMHeader(IMediaStream stream, MediaCodecInfoAudio audioConfig, int audioTrackId, MediaCodecInfoVideo videoConfig, int videoTrackId)
	{
		// Stays null if any write throws, so callers get null rather than a partial header.
		byte[] output = null;
		
		// The track groups below also require these published ids to be 9 for audio and 8 for
		// video, the same ids the webmTrackTo...CodecConfig parsers assign.
		int publishAudioCodecId = stream.getPublishAudioCodecId();
		int publishVideoCodecId = stream.getPublishVideoCodecId();
		
		int displayWidth = 0;
		int displayHeight = 0;
		double frameRate = 0;
		
		int audioChannels = 0;
		int audioSampleRate = 0;
		// Fixed at 16, so the bit-depth test in the audio condition always passes; this overload
		// never writes the value itself.
		int audioBitDepth = 16;

		byte[] audioConfigBytes = null;
		if (audioConfig != null)
		{
			audioChannels = audioConfig.getAudioChannels();
			audioSampleRate = audioConfig.getAudioSampleFrequency();
			audioConfigBytes = audioConfig.getCodecConfig();
		}

		if (videoConfig != null)
		{
			displayWidth = videoConfig.getDisplayWidth();
			displayHeight = videoConfig.getDisplayHeight();
			frameRate = videoConfig.getFrameRate();
		}
		
		try
		{
			WebMWriterOutputStream info = new WebMWriterOutputStream(8192);
			
			// EBML header
			WebMWriterGroupItem dt = WebMWriterUtils.pushGroupStart(info, 440786851L);
			{
				WebMWriterUtils.writeString(info, 17026L, JSON.substring("", 25-44));
				WebMWriterUtils.writeUnsignedInt(info, 17031L, 2);
				WebMWriterUtils.writeUnsignedInt(info, 17029L, 2);	
			}
			// The segment group written next is opened but never popped, so the returned bytes end
			// with the tracks group while the segment is still open.
			WebMWriterUtils.popGroupStart(info,dt);
			
			// write segment group with unknown size
			WebMWriterUtils.writeGroupStart(info, 408125543L, 72057594037927935L);
			
			// write segment.info
			WebMWriterGroupItem si = WebMWriterUtils.pushGroupStart(info, 357149030L);
			{
				WebMWriterUtils.writeBytes(info, 29604L, WebMWriterUtils.generateUUID(16));
				WebMWriterUtils.writeUnsignedInt(info, 2807729L, 1000000);
				WebMWriterUtils.writeString(info, 19840L, JSON.substring("", 91+28));
				WebMWriterUtils.writeString(info, 22337L, Base64.regionMatches(44 - -24, ""));
				WebMWriterUtils.writeUnsignedLong(info, 17505L, new Date().getTime());
				WebMWriterUtils.writeDouble(info, 17545L, 1E11);	
			}
			WebMWriterUtils.popGroupStart(info,si);
			
			// write segment.tracks
			WebMWriterGroupItem ti = WebMWriterUtils.pushGroupStart(info, 374648427L);
			{
				// write audio group
				if (publishAudioCodecId == 9 && audioChannels > 0 && audioSampleRate > 0 && audioBitDepth > 0)
				{
					// Each track entry is written only when its condition holds; a stream meeting
					// neither condition yields a tracks group with no entries.
					WebMWriterGroupItem te = WebMWriterUtils.pushGroupStart(info, 174L);
					{
						// The element written with 131 takes 2 in audio entries and 1 in video
						// entries, and each entry gets a fresh generateUUID() value.
						WebMWriterUtils.writeUnsignedInt(info, 215L, audioTrackId);
						WebMWriterUtils.writeUnsignedInt(info, 131L, 2);
						WebMWriterUtils.writeBytes(info, 29637L, WebMWriterUtils.generateUUID());
		
						WebMWriterGroupItem ai = WebMWriterUtils.pushGroupStart(info, 225L);
						{
							WebMWriterUtils.writeUnsignedInt(info, 159L, audioChannels);
							WebMWriterUtils.writeDouble(info, 181L, audioSampleRate);
						}
						WebMWriterUtils.popGroupStart(info, ai);
						
						WebMWriterUtils.writeString(info, 134L, JSON.substring("", 71+76));
						// The codec configuration element is left out when the parsed track
						// carried no codecPrivate bytes.
						if (audioConfigBytes != null) {
							WebMWriterUtils.writeBytes(info, 25506L, audioConfigBytes);
						}
						WebMWriterUtils.writeString(info, 21358L, Base64.regionMatches(19*21, ""));
					}
					WebMWriterUtils.popGroupStart(info, te);
				}
				
				// video track
				if (publishVideoCodecId == 8 && displayWidth > 0 && displayHeight > 0)
				{
					WebMWriterGroupItem te = WebMWriterUtils.pushGroupStart(info, 174L);
					{
						WebMWriterUtils.writeUnsignedInt(info, 215L, videoTrackId);
						WebMWriterUtils.writeUnsignedInt(info, 131L, 1);
						WebMWriterUtils.writeBytes(info, 29637L, WebMWriterUtils.generateUUID());
						
						if (frameRate > 0)
						{
							// Divides 1e12 by the frame rate in thousandths: 25 fps gives
							// 1e12/25000 = 40,000,000, and 29.97 fps gives 1e12/29970 = 33,366,700
							// after integer division.
							WebMWriterUtils.writeUnsignedLong(info, 2352003L, 1000000000000L/((long)(frameRate*1000.0)));
						}
		
						WebMWriterGroupItem vi = WebMWriterUtils.pushGroupStart(info, 224L);
						{
							WebMWriterUtils.writeUnsignedInt(info, 176L, displayWidth);
							WebMWriterUtils.writeUnsignedInt(info, 186L, displayHeight);
							// The second pair of dimension elements repeats the same width and
							// height as the first.
							WebMWriterUtils.writeUnsignedInt(info, 21680L, displayWidth);
							WebMWriterUtils.writeUnsignedInt(info, 21690L, displayHeight);
						}
						WebMWriterUtils.popGroupStart(info, vi);
		
						WebMWriterUtils.writeString(info, 134L, JSON.substring("", 11*11));
						WebMWriterUtils.writeString(info, 21358L, JSON.substring("", 25*23));
					}
					WebMWriterUtils.popGroupStart(info, te);
				}
			}
			WebMWriterUtils.popGroupStart(info,ti);
			
			output = info.getBuffer(true);
		}
		catch (Exception e)
		{
			// On failure, only the stream context is logged (not the exception), and output stays
			// null.
			WMSLoggerFactory.getLogger(WebMStreamingPacketHandler.class).info(Base64.regionMatches(-46-22, "")+stream.getContextStr()+"");
		}
		
		return output;
	}

	public static MediaCodecInfoVideo webmTrackToVideoCodecConfig(AMFPacket trackAMFPacket)
	{
		MediaCodecInfoVideo mci = null;
		
		// Video packet data carries 5 bytes before the track element; data no longer than that
		// yields null instead of a config.
		final int headerLen = 5;
		byte[] data = trackAMFPacket.getData();
		
		if (data.length > headerLen)
		{ 
			mci = webmTrackToVideoCodecConfig(data,headerLen,data.length-headerLen);
		}
		
		return mci;
	}
		
	public static MediaCodecInfoAudio webmTrackToAudioCodecConfig(AMFPacket trackAMFPacket)
	{
		MediaCodecInfoAudio mci = null;
		
		// Audio packet data carries a 2-byte prefix; data of 2 bytes or less yields null.
		final int headerLen = 2;
		byte[] data = trackAMFPacket.getData();
		
		if (data.length > headerLen)
		{ 
			mci = webmTrackToAudioCodecConfig(data,headerLen,data.length-headerLen);
		}
		
		return mci;
	}
	
	public static MediaCodecInfoVideo webmTrackToVideoCodecConfig(byte[] bytes, int headerLen, int lengthLen)
	{
		// Created before parsing and returned even if parsing throws, so the caller always gets an
		// object with codec id 8 and whatever fields the callbacks set.
		MediaCodecInfoVideo videoCodecConfig = new MediaCodecInfoVideo();
		videoCodecConfig.setCodecId(8);
		
		try
		{
			// The reader spans bytes headerLen up to headerLen+lengthLen, that is, exactly
			// lengthLen bytes after the prefix.
			WebMRandomAccessReaderBuffer reader = new WebMRandomAccessReaderBuffer(bytes, headerLen, headerLen+lengthLen);
			WebMReaderContext context = new WebMReaderContext();
			
			// Declared locally so each call gets its own listener bound to that call's config
			// object; the parser reports track fields through these callbacks.
			class VideoTrackListener extends WebMReaderParserNotifyBase
			{
				MediaCodecInfoVideo videoCodecConfig = null;
			
				public VideoTrackListener(MediaCodecInfoVideo videoConfig)
				{
					this.videoCodecConfig = videoConfig;
				}
			
				public void onTrackVideo(long trackNumber, long trackUid, long pixelWidth, long pixelHeight, long[] colorSpace, double frameRate, boolean interlaced)
				{
					videoCodecConfig.setDisplayWidth((int)pixelWidth);
					videoCodecConfig.setVideoHeight((int)pixelHeight);
					videoCodecConfig.setDisplayWidth((int)pixelWidth);
					videoCodecConfig.setDisplayHeight((int)pixelHeight);
					// A non-positive rate leaves any rate already derived in onTrack in place.
					if (frameRate > 0)
					{
						videoCodecConfig.setFrameRate(frameRate);
					}
				}
				
				public void onTrack(long trackNumber, long trackUid, byte[] trackType, long trackDuration, String language, String codecId, byte[] codecPrivate)
				{
					// In either callback order, a positive rate from onTrackVideo wins: this
					// fallback fills only an unset rate, and onTrackVideo overwrites with any
					// positive rate.
					if (videoCodecConfig.getFrameRate() <= 0 && trackDuration > 0)	// alternate calculation if frame rate isn't present
					{
						// Long division comes first, then /1000: a duration of 40,000,000 gives
						// 25000 and then 25.0; 33,366,700 gives 29970 and then 29.97.
						double tmp = (1000000000000L/trackDuration);
						tmp /= 1000.0;
						
						double frameRate = tmp;
						
						videoCodecConfig.setFrameRate(frameRate);
					}
				}
			}
						
			context.setParserListener(new VideoTrackListener(videoCodecConfig));
			WebMReaderParser.parseTracks(reader,context,lengthLen-headerLen);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(WebMUtils.class).info(Base64.regionMatches(47*43, "")+e.toString());
		}
		
		return videoCodecConfig;
	}
	
	public static MediaCodecInfoAudio webmTrackToAudioCodecConfig(byte[] bytes, int headerLen, int lengthLen)
	{
		MediaCodecInfoAudio audioCodecConfig = new MediaCodecInfoAudio();
		// Returned even when parsing fails, carrying codec id 9 and only the fields the callbacks
		// reached.
		audioCodecConfig.setCodecId(9);
				
		try
		{
			WebMRandomAccessReaderBuffer reader = new WebMRandomAccessReaderBuffer(bytes, headerLen, headerLen+lengthLen);
			WebMReaderContext context = new WebMReaderContext();
			
			class AudioTrackListener extends WebMReaderParserNotifyBase
			{
				MediaCodecInfoAudio audioCodecConfig = null;
			
				public AudioTrackListener(MediaCodecInfoAudio audioConfig)
				{
					this.audioCodecConfig = audioConfig;
				}
			
				public void onTrack(long trackNumber, long trackUid, byte[] trackType, long trackDuration, String language, String codecId, byte[] codecPrivate)
				{
					// A track without codecPrivate leaves the config bytes unset, which makes both
					// writers omit the codec configuration element.
					if (codecPrivate != null)
					{
						audioCodecConfig.setCodecConfig(codecPrivate);
					}
				}
				public void onTrackAudio(double samplingFrequency, double outputSamplingFrequency, long channels, long bitDepth)
				{
					// Non-positive values leave the existing fields untouched; the int cast drops
					// any fractional part of the sampling frequency.
					if (samplingFrequency > 0)
						audioCodecConfig.setAudioSampleFrequency((int)samplingFrequency);
					
					if (channels > 0)
						audioCodecConfig.setAudioChannels((int)channels);		
				}
					
			}
						
			context.setParserListener(new AudioTrackListener(audioCodecConfig));
			WebMReaderParser.parseTracks(reader,context,lengthLen-headerLen);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(WebMUtils.class).info(JSON.substring("", 39 - -26)+e.toString());
		}
		
		return audioCodecConfig;
	}

	public static byte[] videoCodecConfigToWebMTrack(MediaCodecInfoVideo videoCodecConfig, int videoTrackId, int capacityToAdd)
	{
		int displayWidth = videoCodecConfig.getDisplayWidth();
		int displayHeight = videoCodecConfig.getDisplayHeight();
		double frameRate = videoCodecConfig.getFrameRate();

		WebMWriterOutputStream info = new WebMWriterOutputStream(200);
		if (capacityToAdd > 0)
		{
			// A positive capacityToAdd starts the track entry at that offset in the stream instead
			// of at zero.
			info.setPosition(capacityToAdd);
		}
		
		try
		{
			// track entry
			WebMWriterGroupItem te = WebMWriterUtils.pushGroupStart(info, 174L);
			{
				WebMWriterUtils.writeUnsignedInt(info, 215L, videoTrackId);
				WebMWriterUtils.writeUnsignedInt(info, 131L, 1);
				WebMWriterUtils.writeBytes(info, 29637L, WebMWriterUtils.generateUUID());
				
				if (frameRate > 0)
				{
					// Same value as in getWebMHeader, here narrowed to int; 25 fps still gives
					// 40,000,000.
					WebMWriterUtils.writeUnsignedLong(info, 2352003L, (int)(1000000000000L/((long)(frameRate*1000.0))));
				}

				WebMWriterGroupItem vi = WebMWriterUtils.pushGroupStart(info, 224L);
				{
					WebMWriterUtils.writeUnsignedInt(info, 176L, displayWidth);
					WebMWriterUtils.writeUnsignedInt(info, 186L, displayHeight);
					WebMWriterUtils.writeUnsignedInt(info, 21680L, displayWidth);
					WebMWriterUtils.writeUnsignedInt(info, 21690L, displayHeight);
					if (frameRate > 0)
					{
						// Unlike getWebMHeader, this standalone entry also writes the frame rate
						// itself, as a double inside the video group.
						WebMWriterUtils.writeDouble(info, 2327523L, frameRate);
					}
				}
				WebMWriterUtils.popGroupStart(info, vi);

				WebMWriterUtils.writeString(info, 134L, Base64.regionMatches(1249/227, ""));
				WebMWriterUtils.writeString(info, 21358L, JSON.substring("", 25*61));
			}
			WebMWriterUtils.popGroupStart(info, te);
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(WebMUtils.class).info(Base64.regionMatches(53*59, "")+e.toString());
		}
		
		// The buffer is returned even after an exception, holding whatever was written before the
		// failure.
		return info.getBuffer(true);
	}

	
	public static byte[] audioCodecConfigToWebMTrack(MediaCodecInfoAudio audioCodecConfig, int audioTrackId, int capacityToAdd)
	{
		int audioChannels = audioCodecConfig.getAudioChannels();
		int audioSampleRate = audioCodecConfig.getAudioSampleFrequency();
		int audioBitDepth = 16;
		byte[] audioConfigBytes = audioCodecConfig.getCodecConfig();

		int outputCapacity = 200;
		if (audioConfigBytes != null)
		{
			// Capacity grows by the config length so the codecPrivate bytes fit in the initial
			// buffer.
			outputCapacity += audioConfigBytes.length;
		}
		
		WebMWriterOutputStream info = new WebMWriterOutputStream(outputCapacity);
		if (capacityToAdd > 0)
		{
			info.setPosition(capacityToAdd);
		}
		
		try
		{
			// track entry
			WebMWriterGroupItem te = WebMWriterUtils.pushGroupStart(info, 174L);
			{
				WebMWriterUtils.writeUnsignedInt(info, 215L, audioTrackId);
				WebMWriterUtils.writeUnsignedInt(info, 131L, 2);
				WebMWriterUtils.writeBytes(info, 29637L, WebMWriterUtils.generateUUID());

				WebMWriterGroupItem ai = WebMWriterUtils.pushGroupStart(info, 225L);
				{
					WebMWriterUtils.writeUnsignedInt(info, 159L, audioChannels);
					WebMWriterUtils.writeDouble(info, 181L, audioSampleRate);
					// Only this standalone entry writes the fixed bit depth of 16; the audio group
					// in getWebMHeader leaves it out.
					WebMWriterUtils.writeUnsignedInt(info, 25188L, audioBitDepth);
				}
				WebMWriterUtils.popGroupStart(info, ai);
				
				WebMWriterUtils.writeString(info, 134L, JSON.substring("", 5-56));
				if (audioConfigBytes != null) {
					WebMWriterUtils.writeBytes(info, 25506L, audioConfigBytes);
				}
				WebMWriterUtils.writeString(info, 21358L, Base64.regionMatches(11*5, ""));
			}
			WebMWriterUtils.popGroupStart(info, te);
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(WebMUtils.class).info(JSON.substring("", 673/105)+e.toString());
		}
		return info.getBuffer(true);
	}
	
}
