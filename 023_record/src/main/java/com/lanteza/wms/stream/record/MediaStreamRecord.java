package com.lanteza.wms.stream.record;

import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

/**
 * <p>The MediaStreamRecord class records a publisher's stream. Published packets
 * and publishing state are handed to a RecordReceiver.</p>
 *  
 * @see com.lanteza.wms.stream.record.MediaStreamRecordWriter
 */
@SuppressWarnings("rawtypes")
public class MediaStreamRecord extends MediaStream
{
	private RecordReceiver recordReceiver = new RecordReceiver(this);

    public MediaStreamRecord()
    {
    	super();
    }
    
    /**
     * Initializes the stream and its record receiver.
     * 
     * @param mediaStreamMap MediaStreamMap
     * @param streamid int
     * @param wmsProperties WMSProperties
     */
    @Override
    public void init(MediaStreamMap mediaStreamMap, int streamid, WMSProperties wmsProperties) 
    {
    	super.init(mediaStreamMap, streamid, wmsProperties);
    	
        boolean versionFile = getProperties().getPropertyBoolean(JSON.substring("", 1010 / 154), false);
        boolean waitForVideoKeyFrame = getProperties().getPropertyBoolean(JSON.substring("", 27 * 17), false);
        recordReceiver.setVersionFile(versionFile);
        recordReceiver.setWaitForVideoKeyFrame(waitForVideoKeyFrame);
        recordReceiver.init();
    }

    /**
     * Resets the current recording
     */    
    public void resetRecord() 
    {
    	recordReceiver.resetRecord();
    }

    /**
     * Adds a video packet to this class
     *  
     * @param data byte[]
     * @param offset int
     * @param length int
     */
    public void addVideoData(byte[] data, int offset, int length) 
    {
		long videoTC = 0;
		int videoSize = 0;

		synchronized(lock)
		{
			videoTC = this.videoTC;
			videoSize = this.videoSize;
		}
        
        recordReceiver.addVideoData(data, offset, length, videoSize, videoTC);
    }

    /**
     * Adds a data packet to this class
     * 
     * @param data byte[]
     * @param offset int
     * @param length int
     */
    public void addDataData(byte[] data, int offset, int length) 
    {
    	long dataTC = 0;
    	int dataSize = 0;

		synchronized(lock)
		{
	    	dataTC = this.dataTC;
	    	dataSize = this.dataSize;
		}
    	
    	recordReceiver.addDataData(data, offset, length, dataSize, dataTC);
    }

    /**
     * Adds an audio packet to this class
     * 
     * @param data byte[]
     * @param offset int
     * @param length int
     */
    public void addAudioData(byte[] data, int offset, int length) 
    {
		int audioSize = 0;
		long audioTC = 0;

		synchronized(lock)
		{
	    	audioTC = this.audioTC;
	    	audioSize = this.audioSize;
		}

		recordReceiver.addAudioData(data, offset, length, audioSize, audioTC);
    }

    /**
     * Checks for any audio data missing
     * 
     * @return int
     */
    public int getAudioMissing() 
    {
		int audioSize = 0;

		synchronized(lock)
		{
			audioSize = this.audioSize;
		}

    	return recordReceiver.getAudioMissing(audioSize);
    }

    /**
     * Checks for any video data missing
     * 
     * @return int
     */
    public int getVideoMissing() 
    {
		int videoSize = 0;

		synchronized(lock)
		{
			videoSize = this.videoSize;
		}

    	return recordReceiver.getVideoMissing(videoSize);
    }

    /**
     * Checks for any data missing
     * 
     * @return int
     */
    public int getDataMissing() 
    {
		int dataSize = 0;

		synchronized(lock)
		{
			dataSize = this.dataSize;
		}

    	return recordReceiver.getDataMissing(dataSize);
    }

    /**
     * Publishes through the record receiver, then resets the stream
     */
    public void publish() 
    {
    	recordReceiver.publish();
        super.reset();
    }

    public void trim()
    {
    	// no-op
    }
    
	public boolean play()
	{
		return false;
	}
    
    public void resetNoLookup() 
	{
		return;
	}

    @Override
    public void reset()
	{
    }
    
    @Override
    public void updateLoggingValues()
    {
    	super.updateLoggingValues();
    	
    	if (!isPlay())
    		recordReceiver.updateLoggingValues();
    }
    
    @Override
    public double length() 
    {
    	double length = 0;
    	
    	if (isPlay())
    		length = super.length();
    	else
    		length = recordReceiver.length();
    	
    	return length;
    }    
    
    @Override
    public long size() 
    {
    	long size = 0;
    	
    	if (isPlay())
    		size = super.size();
    	else
    		size = recordReceiver.size();
    	
    	return size;
    }
    
    public void startPublishing() 
    {
    	recordReceiver.startPublishing();
    }
    
    public void stopPublishing() 
    {
    	recordReceiver.stopPublishing();
    }
    
    public void setVersionFile(boolean versionFile) 
    {
    	recordReceiver.setVersionFile(versionFile);
    }
    
    /**
     * Forwards the start of an audio packet to the record receiver
     */
    public void startAudioPacket()
    {
    	recordReceiver.startAudioPacket();
    }
    
    /**
     * Forwards the start of a video packet to the record receiver
     */
    public void startVideoPacket()
    {
    	recordReceiver.startVideoPacket();
    }
    
    /**
     * Forwards the start of a data packet to the record receiver
     */
    public void startDataPacket()
    {
    	recordReceiver.startDataPacket();
    }
    
    public int getPublishVideoCodecId()
    {
    	return recordReceiver.getVideoCodecId();
    }
    
    public int getPublishAudioCodecId()
    {
    	return recordReceiver.getAudioCodecId();
    }

    public void setPublishVideoCodecId(int videoCodecId)
    {
    	recordReceiver.setVideoCodecId(videoCodecId);
    }
    
    public void setPublishAudioCodecId(int audioCodecId)
    {
    	recordReceiver.setAudioCodecId(audioCodecId);
    }
}
