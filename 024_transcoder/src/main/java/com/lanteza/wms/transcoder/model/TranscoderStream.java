/*
 * Holds one transcoder stream's configuration: a source, a map of named output destinations and a
 * set of name groups. Every access to the destinations map synchronizes on the map itself, and the
 * getters hand back copies, so callers can iterate without holding the lock. The four counting
 * methods check each destination's audio or video track to tell pass-through, disabled and real
 * encodes apart. init passes setup on to the name groups only for transcoder type 1, shutdown
 * always passes teardown on to them, and close does nothing.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TranscoderStream
{
    /**
     * The ${...} forms below are built by concatenating these names, so renaming one here changes
     * both forms.
     */
    public static final String STREAMNAME_PLACEHOLDERNAME = "SourceStreamName";
    public static final String AUDIOBITRATE_PLACEHOLDERNAME = "SourceAudioBitrate";
    public static final String VIDEOBITRATE_PLACEHOLDERNAME = "SourceVideoBitrate";
    public static final String STREAMNAME_PLACEHOLDER = "${" + STREAMNAME_PLACEHOLDERNAME + "}";
    public static final String AUDIOBITRATE_PLACEHOLDER = "${" + AUDIOBITRATE_PLACEHOLDERNAME + "}";
    public static final String VIDEOBITRATE_PLACEHOLDER = "${" + VIDEOBITRATE_PLACEHOLDERNAME + "}";
    /**
     * Sentinel codec values; TranscoderStreamDestination compares a track's getCodec() with them
     * to decide whether the track is pass-through or disabled.
     */
    public static final int TRANSCODING_PASSTHROUGH = -1;
    public static final int TRANSCODING_DISABLE = -2;
    
    public static final int ENCODING_IMPLEMENTATION_DEFAULT = 0;
    public static final int DECODING_IMPLEMENTATION_DEFAULT = 0;
    
    public static final int ENCODING_VIDEO_IMPLEMENTATION_DEFAULT = 0;
    public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC = 1;
    public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_NVIDIACUDA = 2;
    public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_OPENCL = 3;
    public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC2 = 4;
    public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_NVIDIACUDA2 = 5;
    public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_NVENC = 6;
    public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_X264 = 7;
    
    public static final int DECODING_VIDEO_IMPLEMENTATION_DEFAULT = 0;
    public static final int DECODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC = 1;
    
    public static final int ENCODING_AUDIO_IMPLEMENTATION_DEFAULT = 0;
    public static final int DECODING_AUDIO_IMPLEMENTATION_DEFAULT = 0;
    
    /**
     * Fit modes start at 1, so a 0 matches none of them.
     */
    public static final int FRAMESIZE_FITMODE_LETTERBOX = 1;
    public static final int FRAMESIZE_FITMODE_FITWIDTH = 2;
    public static final int FRAMESIZE_FITMODE_FITHEIGHT = 3;
    public static final int FRAMESIZE_FITMODE_CROP = 4;
    public static final int FRAMESIZE_FITMODE_STRETCH = 5;
    public static final int FRAMESIZE_FITMODE_MATCHSOURCE = 6;

    public static final int FOURCC_YV12 = 0x32315659;
    public static final int FOURCC_I420 = 0x30323449;
    public static final int FOURCC_NV12 = 0x3231564E;
    
    public static final int FOURCC_ARGB = 0x42475241;
    public static final int FOURCC_BGRA = 0x41524742;
    public static final int FOURCC_VUYA = 0x41595556;
    
    /**
     * From 256 upward each value sets its own bits, except MITCHELL, which equals NOTCH plus
     * CATMULL_ROM. B_SPLINE is 0, so it is chosen by leaving the other filter bits clear rather
     * than by setting a bit. BEST is 1, between NEIGHBOUR and BILINEAR.
     */
    public static final long SCALER_MODE_NEIGHBOUR = 0;
    public static final long SCALER_MODE_BILINEAR = 2;
    public static final long SCALER_MODE_POLYPHASE8 = 3;
    public static final long SCALER_MODE_BEST = 1;
    public static final long SCALER_MODE_INTERLACED = 256;
    public static final long SCALER_MODE_HOR_PIN_BEG = 4096;
    public static final long SCALER_MODE_HOR_PIN_END = 8192;
    public static final long SCALER_MODE_VERT_PIN_BEG = 16384;
    public static final long SCALER_MODE_VERT_PIN_END = 32768;
    public static final long SCALER_MODE_INP_ITU601 = 0x01000000;
    public static final long SCALER_MODE_INP_ITU709 = 0x02000000;   
    public static final long SCALER_MODE_OUT_ITU601 = 0x10000000;
    public static final long SCALER_MODE_OUT_ITU709 = 0x20000000;  
    public static final long SCALER_MODE_BICUBIC = 0x00100000;
    public static final long SCALER_MODE_B_SPLINE = 0x00000000;
    public static final long SCALER_MODE_NOTCH = 0x00200000;
    public static final long SCALER_MODE_CATMULL_ROM = 0x00400000;
    public static final long SCALER_MODE_MITCHELL = 0x00600000;
    
    /**
     * Created here and never reassigned in this class, so getSource returns this same object for
     * the life of the stream.
     */
    private TranscoderStreamSource source = new TranscoderStreamSource();
    /**
     * Keyed by destination name. Every read and write below synchronizes on this map. HashMap
     * iteration order is unspecified, so the counts do not depend on order but the order of
     * toString output does.
     */
    private Map<String, TranscoderStreamDestination> destinations = new HashMap<String, TranscoderStreamDestination>();
    private TranscoderStreamNameGroups nameGroups = new TranscoderStreamNameGroups();
    
    /**
     * Name groups are set up only when the transcoder reports type 1; for any other type they stay
     * as constructed. The second argument goes to the name groups unchanged.
     */
    public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream)
    {
    	if (liveStreamTranscoder.getTranscoderType() == 1)
    	{
    		nameGroups.init(liveStreamTranscoder, transcoderStream);
    	}
    }
    
    /**
     * True when no destinations exist, whatever the source holds. It reads the size without taking
     * the map lock.
     */
    public boolean isEmpty()
    {
    	return destinations.size() <= 0;
    }
    
    public void close(LiveStreamTranscoder liveStreamTranscoder)
    {
    	
    }
    
    /**
     * Unlike close, this releases the name groups. It is called regardless of transcoder type,
     * even if init skipped them.
     */
    public void shutdown(LiveStreamTranscoder liveStreamTranscoder)
    {
    	nameGroups.shutdown(liveStreamTranscoder);
    }
    
    /**
     * Destinations with no audio track are not counted, so this count plus the true-encode count
     * can be less than the number of destinations.
     */
    public int getCountOfPassThroughAudioEncodes()
    {
    	int count=0;
    	
    	synchronized (destinations)
    	{
			for (TranscoderStreamDestination destination : destinations.values())
			{
				TranscoderStreamDestinationAudio audioDestination = destination.getAudio();
				if(audioDestination != null && audioDestination.isPassThrough())
					count++;
			}
		}
    	
    	return count;
    }
    
    /**
     * A real encode is a present track that is neither pass-through nor disabled. For example,
     * destinations with audio pass-through, audio disabled, real audio and no audio give
     * pass-through 1 and true 1.
     */
    public int getCountOfTrueAudioEncodes()
    {
    	int count=0;
    	
    	synchronized (destinations)
    	{
			for (TranscoderStreamDestination destination : destinations.values())
			{
				TranscoderStreamDestinationAudio audioDestination = destination.getAudio();
				if(audioDestination == null)
					continue;
				
				if(audioDestination.isPassThrough())
					continue;
				
				if(audioDestination.isDisable())
					continue;
				
				count++;
			}
		}
    	
    	return count;
    }
    
    
    /**
     * Same rule as the audio pass-through count, applied to each destination's video track.
     */
    public int getCountOfPassThroughVideoEncodes()
    {
    	int count=0;
    	
    	synchronized (destinations)
    	{
			for (TranscoderStreamDestination destination : destinations.values())
			{
				TranscoderStreamDestinationVideo videoDestination = destination.getVideo();
				if(videoDestination != null && videoDestination.isPassThrough())
					count++;
			}
		}
    	
    	return count;
    }
    
    /**
     * Same filtering as the audio true-encode count: null, pass-through and disabled video tracks
     * are skipped.
     */
    public int getCountOfTrueVideoEncodes()
    {
    	int count=0;
    	
    	synchronized (destinations)
    	{
			for (TranscoderStreamDestination destination : destinations.values())
			{
				TranscoderStreamDestinationVideo videoDestination = destination.getVideo();
				if(videoDestination == null)
					continue;
				
				if(videoDestination.isPassThrough())
					continue;
				
				if(videoDestination.isDisable())
					continue;
				
				count++;
			}
		}
    	
    	return count;
    }
    

	public TranscoderStreamSource getSource()
	{
		return source;
	}

	/**
	 * An existing destination with the same name is silently replaced.
	 */
	public void putDestination(String destinationName, TranscoderStreamDestination destination)
	{
		synchronized (destinations)
		{
			destinations.put(destinationName, destination);
		}
	}

	public TranscoderStreamDestination getDestination(String destinationName)
	{
		synchronized (destinations)
		{
			return destinations.get(destinationName);
		}
	}
	
	/**
	 * Returns the removed destination, or null if no destination had that name.
	 */
	public TranscoderStreamDestination removeDestination(String destinationName)
	{
		synchronized (destinations)
		{
			return destinations.remove(destinationName);
		}
	}

	/**
	 * A snapshot: later puts and removes do not change the returned set, and changing the set does
	 * not touch the map.
	 */
	public Set<String> getDestinationNames()
	{
		Set<String> set = new HashSet<String>();
		synchronized (destinations)
		{
			set.addAll(destinations.keySet());
		}
		return set;
	}

	/**
	 * A snapshot list in the map's iteration order; the destination objects themselves are shared,
	 * not copied.
	 */
	public List<TranscoderStreamDestination> getDestinations()
	{
		List<TranscoderStreamDestination> list = new ArrayList<TranscoderStreamDestination>();
		synchronized (destinations)
		{
			list.addAll(destinations.values());
		}
		return list;
	}
	
	/**
	 * Wraps the source text in fixed fragments, adds each destination with a separator fragment
	 * before every one after the first, then closes with a brace.
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(Base64.regionMatches(787 / 195, ""));
		
		sb.append(JSON.substring("", 11 * 31)+source.toString()+Base64.regionMatches(-47 - 54, "90="));
		sb.append(Base64.regionMatches(47 - 45, ""));
		int count = 0;
		
		// Iterating over the copy from getDestinations means the map lock is not held while each
		// destination's toString runs.
		for(TranscoderStreamDestination tsd : getDestinations())
		{
			if(count > 0)
				sb.append(Base64.regionMatches(31 * 17, "#0"));
			
			sb.append(tsd.toString());
			
			count++;
		}
		sb.append("}");
		return sb.toString();
	}

	public TranscoderStreamNameGroups getNameGroups()
	{
		return nameGroups;
	}

}
