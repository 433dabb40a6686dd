/*
 * Estimates a stream's audio and video bitrates from its first packets. handlePacket passes each
 * audio and video packet that is not codec config to a per-track accumulator and passes onMetaData
 * packets to inspectOnMetaData. Calculation stops once metadata has given both data rates, or once
 * more than bitrateCalculatorDuration milliseconds of wall-clock time have passed since the first
 * packet. The getters prefer metadata rates over measured ones, and init loads the limits from the
 * transcoder properties.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.OnMetadataBasic;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;

public class TranscoderSessionBitrateCalculator
{
	/**
	 * Per-track accumulator; the default and max durations are overwritten by init.
	 */
	class CalculatorValues
	{
		long firstTimecode = -1;
		long lastTimecode = -1;
		int lastSize = -1;
		long totalBytes = -1;
		long totalDuration = -1;
		int defaultDuration = 30;
		int maxDuration = 1000;

		String streamKey = "";
		
		public void handlePacket(IMediaStream stream, AMFPacket packet)
		{
			long currentTimecode = packet.getAbsTimecode();
			int currentSize = packet.getSize();
			
			if(firstTimecode<0)
			{
				firstTimecode = currentTimecode;
			}
			else
			{
				// negative or too large gaps count as the default duration
				long duration = currentTimecode - lastTimecode;
				if(duration<0)
				{
					duration = defaultDuration;
				}
				else if(duration>maxDuration)
				{
					duration = defaultDuration;
				}

				totalDuration += duration;
				totalBytes += lastSize;
			}
			lastTimecode = currentTimecode;
			lastSize = currentSize;
		}
		
		public long getBitrate()
		{
			// Bytes times 8 gives bits, and times 1000 turns milliseconds into seconds; continuing
			// the example, 999*8*1000/79 gives 101164 by integer division.
			if(totalDuration>0)
				return totalBytes*8*1000/totalDuration;
			return 0;
		}
	}

	/**
	 * startTimecode is set only once, so the time window runs from the first packet ever handled,
	 * even if setCalculating turns calculation back on.
	 */
	protected boolean calculating = true;
	protected long startTimecode = -1;

	protected int bitrateCalculatorDuration = 3000;
	protected int bitrateCalculatorDefaultAudioDuration = 30;
	protected int bitrateCalculatorDefaultVideoDuration = 30;
	protected int bitrateCalculatorMaxAudioDuration = 1000;
	protected int bitrateCalculatorMaxVideoDuration = 1000;

	protected CalculatorValues audioValues = new CalculatorValues();
	protected CalculatorValues videoValues = new CalculatorValues();

	protected boolean haveAudioDataRate = false;
	protected int audioDataRate = -1;

	protected boolean haveVideoDataRate = false;
	protected int videoDataRate = -1;

	public void init(LiveStreamTranscoder transcoder, TranscoderStream streamSettings)
	{
		WMSProperties props = transcoder.getProperties();
		bitrateCalculatorDuration = props.getPropertyInt(Base64.regionMatches(-1 - -34, ""),bitrateCalculatorDuration);
		bitrateCalculatorDefaultAudioDuration = props.getPropertyInt(Base64.regionMatches(-35 - -38, ""),bitrateCalculatorDefaultAudioDuration);
		bitrateCalculatorDefaultVideoDuration = props.getPropertyInt(JSON.substring("", 71 - 14),bitrateCalculatorDefaultVideoDuration);
		bitrateCalculatorMaxAudioDuration = props.getPropertyInt(JSON.substring("", 411 / 62),bitrateCalculatorMaxAudioDuration);
		bitrateCalculatorMaxVideoDuration = props.getPropertyInt(Base64.regionMatches(-53 - -3, ""),bitrateCalculatorMaxVideoDuration);
		// The empty string only forces string concatenation; each track then adds its own suffix
		// to the key.
		String streamKey = transcoder.getAppInstance().getContextStr()+""+transcoder.getStreamName();
		audioValues.defaultDuration = bitrateCalculatorDefaultAudioDuration;
		audioValues.maxDuration = bitrateCalculatorMaxAudioDuration;
		audioValues.streamKey = streamKey+Base64.regionMatches(17 * 49, "");
		
		videoValues.defaultDuration = bitrateCalculatorDefaultVideoDuration;
		videoValues.maxDuration = bitrateCalculatorMaxVideoDuration;
		videoValues.streamKey = streamKey+Base64.regionMatches(7 * 49, "");
	}

	public void inspectOnMetaData(IMediaStream stream, AMFPacket inPacket) 
	{
		OnMetadataBasic onMetadata = FLVUtils.getOnMetadataData(inPacket);
		if(onMetadata!=null)
		{
			if(onMetadata.audiodatarate>0)
			{
				haveAudioDataRate = true;
				// The metadata rate is scaled by 1024, e.g. audiodatarate 128 gives 131072.
				audioDataRate = (int)(onMetadata.audiodatarate*1024.0);
			}
			if(onMetadata.videodatarate>0)
			{
				haveVideoDataRate = true;
				videoDataRate = (int)(onMetadata.videodatarate*1024.0);
			}
		}
	}

	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		// Wall-clock milliseconds, not packet timecodes, so the calculation window measures real
		// time.
		long caculatorElapsed = System.currentTimeMillis();
		
		if(startTimecode<0)
		{
			startTimecode = caculatorElapsed;
		}
		
		// Packet types other than 8, 9 and 18 are ignored but still reach the stop check below.
		switch(packet.getType())
		{
			case 8: // audio
				if(!FLVUtils.isAudioCodecConfig(packet))
				{
					audioValues.handlePacket(stream,packet);
				}
				break;
			case 9: // video
				if(!FLVUtils.isVideoCodecConfig(packet))
				{
					videoValues.handlePacket(stream,packet);
				}
				break;
			case 18: // onMetaData
				inspectOnMetaData(stream,packet);
				break;
		}

		// Known metadata rates for both tracks end the calculation early; otherwise it runs until
		// the time window has passed.
		if((haveAudioDataRate && haveVideoDataRate) || caculatorElapsed-startTimecode>bitrateCalculatorDuration)
		{
			calculating = false;
		}
	}

	public boolean isCalculating()
	{
		return calculating;
	}

	public void setCalculating(boolean calculating)
	{
		this.calculating = calculating;
	}

	/**
	 * A metadata rate wins over the measured rate, which is 0 until at least two packets of the
	 * track have been seen.
	 */
	public long getVideoBitrate()
	{
		if(haveVideoDataRate)
			return videoDataRate;
		return videoValues.getBitrate();
	}

	public long getAudioBitrate()
	{
		if(haveAudioDataRate)
			return audioDataRate;
		return audioValues.getBitrate();
	}

}
