/*
 * Records Speex audio as mono at 16000 Hz when the packet payload passes validation, then adds the
 * config to the track with sample type 5.
 */
package com.lanteza.wms.mediawriter.h264.codecconfig;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.speex.SpeexUtils;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrack;
import com.lanteza.wms.mediawriter.h264.util.QTWriterUtils;

public class QTWriterCodecConfigSpeex extends QTWriterTrackCodecConfigAudio
{
	public QTWriterCodecConfigSpeex()
	{
	}
	
	/**
	 * The channel count and rate are constants, not read from the data; a packet that fails
	 * validation leaves the base-class values unchanged. Errors are logged, not thrown.
	 */
	public void extractAudioDataFromSpeexFrame(byte[] codecConfig)
	{
		try
		{
			if (SpeexUtils.validatePacket(codecConfig, 0, codecConfig.length))
			{
				setAudioChannelCount(1);
				setAudioSampleRate(16000);
				WMSLoggerFactory.getLogger(QTWriterCodecConfigSpeex.class).debug(Base64.regionMatches(89 - 73, "") + getAudioChannelCount() + Base64.regionMatches(57 * 63, "") + getAudioSampleRate());
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterCodecConfigSpeex.class).error(JSON.substring("", 17 * 3), e);
		}		
	}
	
	/**
	 * Strips a one-byte packet header. The config is added to the track even if validation failed.
	 * An empty packet throws inside the try and is only logged with the output path.
	 */
	public static void extractSpeexCodecInfoFromPacket(byte[] packetBytes, QTWriterContextTrack track)
	{
		try
		{
            int headerLength = 1;			
			byte[] codecConfigData = new byte[packetBytes.length-headerLength];
			System.arraycopy(packetBytes, headerLength, codecConfigData, 0, codecConfigData.length);
            QTWriterCodecConfigSpeex codecConfig = new QTWriterCodecConfigSpeex();
            codecConfig.extractAudioDataFromSpeexFrame(codecConfigData);
            track.addCodecConfig(codecConfig, true);
            track.setSampleType(5);
			
			WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.regionMatches(-9 - 21, "") + codecConfig.getAudioSampleRate() + Base64.regionMatches(29 - 28, "") + codecConfig.getAudioChannelCount());						
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.regionMatches(-40 - 40, "") + track.getContext().getOutPath() + JSON.substring("", 13 * 47), e);
		}		
	}	

}
