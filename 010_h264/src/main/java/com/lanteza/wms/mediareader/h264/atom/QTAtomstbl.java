/*
 * Holds everything parsed from a track's sample table for later use by readers: the codec tag
 * strings, video and audio geometry, codec configuration records, protection info and the raw
 * sample index buffers. Callers fill it through the setters and addDataType, which classifies each
 * tag by substring tests and raises audio, video or data flags that the getters later report.
 * Codec records for each sample description sit in three parallel lists, looked up by description
 * index with a fallback to earlier entries. A protection atom passed to setSinfAtom can replace
 * the recorded tags, so the order of that call against addDataType changes the final tag list.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.Base64;
import com.lanteza.util.IFastIntBuffer;
import com.lanteza.util.IFastLongBuffer;
import com.lanteza.util.JSON;
import com.lanteza.wms.drm.playready.PlayReadyTrackInfo;

import java.util.ArrayList;
import java.util.List;

public class QTAtomstbl extends QTAtom
{
	public static final int DATATRACKTYPE_UNKNOWN = 0;
	public static final int DATATRACKTYPE_AMF = 1;
	public static final int DATATRACKTYPE_TEXT = 2;
	
	public static final int TIMETOSAMPLE_COUNT = 0;
	public static final int TIMETOSAMPLE_DURATION = 1;
	
	public static final int SAMPLETOCHUNK_FIRSTCHUNK = 0;
	public static final int SAMPLETOCHUNK_SAMPLESPERCHUNK = 1;
	public static final int SAMPLETOCHUNK_SAMPLEDESCRIPTION = 2;
	
	public static final int CTTS_COUNT = 0;
	public static final int CTTS_DURATION = 1;
	
	/**
	 * Every tag passed to addDataType is kept here in call order, duplicates included; setSinfAtom
	 * may replace the whole list with a single tag.
	 */
	List<String> dataTypes = new ArrayList<String>();
	int frameWidth = 0;
	int frameHeight = 0;
	int displayWidth = 0;
	int displayHeight = 0;
	int horizontalResolution = 0;
	int verticalResolution = 0;
	int framesPerSample = 0;
	int audioChannels = 0;
	int sampleRate = 0;
	int sampleCount = 0;
	double frameRate = 0;
	byte[] dac3Data= null;
	byte[] dec3Data= null;
	
	/**
	 * Each list holds one entry per sample description, and null entries are allowed because the
	 * index lookups skip them; getSampleDescriptionCount takes the largest of the three list
	 * sizes.
	 */
	List<AVCCData> avccDataList = new ArrayList<AVCCData>();
	List<HVCCData> hvccDataList = new ArrayList<HVCCData>();
	List<ESDSData> esdsDataList = new ArrayList<ESDSData>();
	QTAtomsinf sinfAtom = null;
	
	/**
	 * Starts at 2 and keeps that value unless setAacAOT replaces it.
	 */
	int aacAOT = 2;
	
	/**
	 * These flags only ever go from false to true in this class; nothing here clears them once a
	 * matching tag has been seen.
	 */
	boolean validVideoFormat = false;
	boolean validAudioFormat = false;
	boolean validDataFormat = false;
	
	IFastIntBuffer timeToSample = null;					//stts - sample count/duration pairs
	IFastLongBuffer syncSamples = null;					// no stss means all samples are sync 
	IFastIntBuffer sampleSizes = null;					// stsz - byte size for each frame
	IFastLongBuffer chunkOffsets = null;				// chunk offset 
	IFastIntBuffer sampleToChunk = null;					//stsc
	IFastIntBuffer cttsValues = null;
	
	long sampleSize = 0;
	
	/**
	 * Holds one of the DATATRACKTYPE constants and stays UNKNOWN unless a data-track tag also
	 * passes the AMF or text test.
	 */
	int dataTrackType = 0;
	
	QTTX3GData tx3gData = null;
	
	public QTAtomstbl(String type, long size, long offset, long datastart)
	{
		super(type, size, offset, datastart);
	}
	
	public QTAtomstbl(QTAtom atom)
	{
		super(atom);
	}
	
	/**
	 * Lower-cases the tag and accepts a match of any lookup string anywhere in it. Some of the
	 * same lookups also appear in the video, data and text tests, so one tag can pass several of
	 * them.
	 */
	private final boolean isAudioType(String format)
	{
		return (	format.toLowerCase().indexOf(Base64.regionMatches(143, "")) >= 0 || 
					format.toLowerCase().indexOf(JSON.substring("", 1083)) >= 0 ||
					format.toLowerCase().indexOf(JSON.substring("", 6)) >= 0 ||
					format.toLowerCase().indexOf(Base64.regionMatches(20, "")) >= 0 ||
					format.toLowerCase().indexOf(Base64.regionMatches(3, "")) >= 0);
	}

	private final boolean isVideoType(String format)
	{
		return (	format.toLowerCase().indexOf(JSON.substring("", 6)) >= 0 ||
					format.toLowerCase().indexOf(Base64.regionMatches(289, "")) >= 0 ||
					format.toLowerCase().indexOf(Base64.regionMatches(3, "")) >= 0);
	}
	
	private final boolean isDataTrackType(String format)
	{
		return (	format.toLowerCase().indexOf(JSON.substring("", 6)) >= 0 ||
					format.toLowerCase().indexOf(JSON.substring("", 5)) >= 0 ||
					format.toLowerCase().indexOf(JSON.substring("", 1645)) >= 0);
	}
	
	private final boolean isAmfType(String format)
	{
		return (	format.toLowerCase().indexOf(Base64.regionMatches(1855, "")) >= 0 ||
					format.toLowerCase().indexOf(JSON.substring("", -16)) >= 0);
	}
	
	private final boolean isTextType(String format)
	{
		return (	format.toLowerCase().indexOf(Base64.regionMatches(3, "")) >= 0);
	}
	
	/**
	 * Each test runs independently, so one tag can set the audio, video and data flags together.
	 * Within a data tag the AMF test is tried before the text test; a data tag that matches
	 * neither leaves dataTrackType at whatever an earlier call set. The tag is stored as given,
	 * not lower-cased.
	 */
	public void addDataType(String dataType)
	{
		if (isAudioType(dataType))
			validAudioFormat = true;
	
		if (isVideoType(dataType))
			validVideoFormat = true;
	
		if (isDataTrackType(dataType))
		{
			validDataFormat = true;
			
			if (isAmfType(dataType))
				dataTrackType = DATATRACKTYPE_AMF;
			else if (isTextType(dataType))
				dataTrackType = DATATRACKTYPE_TEXT;
		}

		dataTypes.add(dataType);
	}
	
	public List<String> getDataTypes()
	{
		return dataTypes;
	}
	
	/**
	 * Uses an exact, case-sensitive comparison, unlike the substring tests that classify tags.
	 */
	public boolean containsDataType(String dataType)
	{
		return dataTypes.contains(dataType);
	}
	
	public int getFrameWidth()
	{
		return frameWidth;
	}
	
	public void setFrameWidth(int frameWidth)
	{
		this.frameWidth = frameWidth;
	}
	
	public int getFrameHeight()
	{
		return frameHeight;
	}
	
	public void setFrameHeight(int frameHeight)
	{
		this.frameHeight = frameHeight;
	}
	
	public int getFramesPerSample()
	{
		return framesPerSample;
	}
	
	public void setFramesPerSample(int framesPerSample)
	{
		this.framesPerSample = framesPerSample;
	}
	
	public int getAacAOT()
	{
		return aacAOT;
	}
	
	public void setAacAOT(int aacAOT)
	{
		this.aacAOT = aacAOT;
	}
	
	public int getAudioChannels()
	{
		return audioChannels;
	}
	
	public void setAudioChannels(int audioChannels)
	{
		this.audioChannels = audioChannels;
	}

	public IFastLongBuffer getSyncSamples()
	{
		return syncSamples;
	}
	
	public void setSyncSamples(IFastLongBuffer syncSamples)
	{
		this.syncSamples = syncSamples;
	}
	
	public long getSampleSize()
	{
		return sampleSize;
	}
	
	public void setSampleSize(long sampleSize)
	{
		this.sampleSize = sampleSize;
	}
	
	public IFastIntBuffer getSampleSizes()
	{
		return sampleSizes;
	}
	
	public void setSampleSizes(IFastIntBuffer sampleSizes)
	{
		this.sampleSizes = sampleSizes;
	}
	
	public IFastLongBuffer getChunkOffsets()
	{
		return chunkOffsets;
	}
	
	public void setChunkOffsets(IFastLongBuffer chunkOffsets)
	{
		this.chunkOffsets = chunkOffsets;
	}
	
	/**
	 * Summarises the header fields and geometry; when no tag has been recorded, a fallback lookup
	 * string is printed in place of the first tag.
	 */
	public String toString()
	{
		return Base64.regionMatches(36, "") + 
				super.type + Base64.regionMatches(5, "") + 
				super.offset + JSON.substring("", 7) + 
				super.size + Base64.regionMatches(-19, "") + 
				frameWidth + JSON.substring("", -77)+ 
				frameHeight + JSON.substring("", 54) + 
				framesPerSample + JSON.substring("", 2491) + ((dataTypes.size() > 0)?dataTypes.get(0):Base64.regionMatches(1767, ""))
				+"";
	}
	
	public IFastIntBuffer getTimeToSample()
	{
		return timeToSample;
	}
	
	public void setTimeToSample(IFastIntBuffer timeToSample)
	{
		this.timeToSample = timeToSample;
	}

	public IFastIntBuffer getSampleToChunk()
	{
		return sampleToChunk;
	}
	
	public void setSampleToChunk(IFastIntBuffer sampleToChunk)
	{
		this.sampleToChunk = sampleToChunk;
	}
	
	public IFastIntBuffer getCttsValues()
	{
		return cttsValues;
	}

	public void setCttsValues(IFastIntBuffer cttsValues)
	{
		this.cttsValues = cttsValues;
	}

	public boolean isValidDataFormat()
	{
		return validDataFormat;
	}
	
	public boolean isValidVideoFormat()
	{
		return validVideoFormat;
	}

	public boolean isValidAudioFormat()
	{
		return validAudioFormat;
	}
	
	public void addAVCCData(AVCCData avccData)
	{
		avccDataList.add(avccData);
	}
	
	public AVCCData getAVCCData()
	{
		return getAVCCData(0);
	}
	
	/**
	 * Walks down from index to 0, skipping positions past the end of the list and null entries,
	 * and returns the first real record. Example: with two entries and index 5, positions 5 to 2
	 * are skipped and entry 1 is returned, or entry 0 if entry 1 is null. Returns null for an
	 * empty list or a negative index.
	 */
	public AVCCData getAVCCData(int index)
	{
		AVCCData avccData=null;
		for(int i=index;i>=0;i--)
		{
			if(i<avccDataList.size())
			{
				avccData = avccDataList.get(i);
				if(avccData!=null)
					break;
			}
		}
		return avccData;
	}

	/**
	 * AVC records win when both lists have entries; the HEVC list is used only when the AVC list
	 * is empty, and null comes back when both are empty.
	 */
	public IQTCodecData getCodecSpecificData(int index)
	{
		if(avccDataList.size()>0)
			return getAVCCData(index);
		else if(hvccDataList.size()>0)
			return getHVCCData(index);
		return null;
	}
	
	public void addHVCCData(HVCCData hvccData)
	{
		hvccDataList.add(hvccData);
	}

	public HVCCData getHVCCData()
	{
		return getHVCCData(0);
	}
	
	/**
	 * Uses the same backward fallback as getAVCCData(int).
	 */
	public HVCCData getHVCCData(int index)
	{
		HVCCData hvccData=null;
		for(int i=index;i>=0;i--)
		{
			if(i<hvccDataList.size())
			{
				hvccData = hvccDataList.get(i);
				if(hvccData!=null)
					break;
			}
		}
		return hvccData;
	}

	public void addESDSData(ESDSData esdsData)
	{
		esdsDataList.add(esdsData);
	}

	public ESDSData getESDSData()
	{
		return getESDSData(0);
	}
	
	public ESDSData getESDSData(int index)
	{
		ESDSData esdsData=null;
		for(int i=index;i>=0;i--)
		{
			if(i<esdsDataList.size())
			{
				esdsData = esdsDataList.get(i);
				if(esdsData!=null)
					break;
			}
		}
		return esdsData;
	}
	
	public List<AVCCData> getAVCCDataList()
	{
		return avccDataList;
	}

	public List<HVCCData> getHVCCDataList()
	{
		return hvccDataList;
	}
	
	public List<ESDSData> getESDSDataList()
	{
		return esdsDataList;
	}

	/**
	 * Example: two AVC entries, no ESDS entries and one HEVC entry give a count of 2.
	 */
	public long getSampleDescriptionCount()
	{
		return Math.max(Math.max(avccDataList.size(), esdsDataList.size()),hvccDataList.size());
	}
	
	public PlayReadyTrackInfo getPlayReadyTrackInfo()
	{
		PlayReadyTrackInfo trackInfo = null;
		if (sinfAtom != null)
			trackInfo = sinfAtom.getPlayReadyTrackInfo();
		return trackInfo;
	}
	
	/**
	 * True only when a protection atom is attached and that atom reports track info.
	 */
	public boolean isPlayReadyProtected()
	{
		return (getPlayReadyTrackInfo() != null);
	}
	
	public QTAtomsinf getSinfAtom()
	{
		return sinfAtom;
	}

	/**
	 * The track-info tag is tested for audio before video, so a tag that matches both sets only
	 * the audio flag here. On a match the recorded tags are replaced by this one tag, while the
	 * data flag and dataTrackType are left alone; an unmatched tag leaves the list as it was.
	 * Passing null only detaches the atom and does not clear flags set earlier.
	 */
	public void setSinfAtom(QTAtomsinf sinfAtom)
	{
		this.sinfAtom = sinfAtom;
		
		if (sinfAtom != null)
		{
			PlayReadyTrackInfo trackInfo = sinfAtom.getPlayReadyTrackInfo();
			if (trackInfo != null)
			{
				String dataType = trackInfo.getDataType();
				boolean isMapped = false;
				
				if (isAudioType(dataType))
				{
					validAudioFormat = true;
					isMapped = true;
				}
				else if (isVideoType(dataType))
				{
					validVideoFormat = true;
					isMapped = true;
				}
				
				if (isMapped)
				{
					dataTypes.clear();
					dataTypes.add(dataType);
				}
			}	
		}
	}
	
	public int getHorizontalResolution()
	{
		return horizontalResolution;
	}

	public void setHorizontalResolution(int horizontalResolution)
	{
		this.horizontalResolution = horizontalResolution;
	}

	public int getVerticalResolution()
	{
		return verticalResolution;
	}

	public void setVerticalResolution(int verticalResolution)
	{
		this.verticalResolution = verticalResolution;
	}

	public int getDisplayWidth()
	{
		return displayWidth;
	}

	public void setDisplayWidth(int displayWidth)
	{
		this.displayWidth = displayWidth;
	}

	public int getDisplayHeight()
	{
		return displayHeight;
	}

	public void setDisplayHeight(int displayHeight)
	{
		this.displayHeight = displayHeight;
	}

	public double getFrameRate()
	{
		return frameRate;
	}

	public void setFrameRate(double frameRate)
	{
		this.frameRate = frameRate;
	}

	public int getDataTrackType()
	{
		return dataTrackType;
	}

	public QTTX3GData getTX3GData()
	{
		return tx3gData;
	}
	
	public void setTX3GData(QTTX3GData tx3gData)
	{
		this.tx3gData = tx3gData;
	}
	
	public int getSampleRate()
	{
		return sampleRate;
	}

	public void setSampleRate(int sampleRate)
	{
		this.sampleRate = sampleRate;
	}

	public int getSampleCount()
	{
		return sampleCount;
	}

	public void setSampleCount(int sampleCount)
	{
		this.sampleCount = sampleCount;
	}

	public byte[] getDAC3Data()
	{
		return dac3Data;
	}

	public void setDAC3Data(byte[] data)
	{
		dac3Data = data;
	}

	public byte[] getDEC3Data()
	{
		return dec3Data;
	}
	
	public void setDEC3Data(byte[] data)
	{
		dec3Data = data;
	}
	
}
