/*
 * Sets an MP3 track's channel count and sample rate from the first frame header found in a packet,
 * using the JLayer buffered decoder helpers. The track is then given the config and marked with
 * sample type 2.
 */
package com.lanteza.wms.mediawriter.h264.codecconfig;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrack;
import com.lanteza.wms.mediawriter.h264.util.QTWriterUtils;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class QTWriterCodecConfigMP3 extends QTWriterTrackCodecConfigAudio
{
	public QTWriterCodecConfigMP3()
	{
	}
	
	/**
	 * syncHeader searches the bytes for a frame header; a result of 0 means none was found, and
	 * the base-class values are left unchanged. Errors are logged, not thrown.
	 */
	public void extractAudioDataFromMP3Frame(byte[] codecConfig)
	{
		try
		{
			MP3HeaderData mp3Data = new MP3HeaderData();
			int nCodecConfig = MP3BufferedDecoder.syncHeader((byte)0, codecConfig, mp3Data);
			if (nCodecConfig != 0)
			{
				MP3BufferedDecoder.decodeHeader(nCodecConfig, 0, mp3Data);
								
				// mode 3 is single channel
				int nChannels = mp3Data.h_mode == 0x03 ? 1 : 2;
				super.setAudioChannelCount(nChannels);
				int nSampleRate = MP3BufferedDecoder.frequency(mp3Data);
				super.setAudioSampleRate(nSampleRate);
				WMSLoggerFactory.getLogger(QTWriterCodecConfigMP3.class).debug(JSON.substring("", -2 - 52) + getAudioChannelCount() + JSON.substring("", 109 - 44) + getAudioSampleRate());
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterCodecConfigMP3.class).error(Base64.regionMatches(22 - 63, ""), e);
		}		
	}
	
	/**
	 * Drops a one-byte packet header before reading the frame. The config is added to the track
	 * even when no frame header was found. An empty packet makes a negative array size, which is
	 * caught and logged.
	 */
	public static void extractMP3CodecInfoFromPacket(byte[] packetBytes, QTWriterContextTrack track)
	{
		try
		{
            int headerLength = 1;			
			byte[] codecConfigData = new byte[packetBytes.length-headerLength];
			System.arraycopy(packetBytes, headerLength, codecConfigData, 0, codecConfigData.length);
            QTWriterCodecConfigMP3 codecConfig = new QTWriterCodecConfigMP3();
            codecConfig.extractAudioDataFromMP3Frame(codecConfigData);
            track.addCodecConfig(codecConfig, true);
            track.setSampleType(2);
			
			WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.regionMatches(80 + 105, "") + codecConfig.getAudioSampleRate() + JSON.substring("", 5 - -62) + codecConfig.getAudioChannelCount());						
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.regionMatches(45 * 55, "") + track.getContext().getOutPath() + Base64.regionMatches(63 * 35, ""), e);
		}		
	}	

}
