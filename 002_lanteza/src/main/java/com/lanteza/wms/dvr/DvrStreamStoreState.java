/*
 * Holds five flags of a DVR stream store and converts them to and from two bytes: a version byte
 * of 1, then one byte with one bit per flag. isCanRecord and canRecord read the same field, as do
 * isCanPlay and canPlay. Write failures are logged and leave a partial output; read failures are
 * logged and return null.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;

public class DvrStreamStoreState
{
	private static final Class<DvrStreamStoreState> loggerClass = DvrStreamStoreState.class;
	
	private boolean recording;
	private boolean recordingPaused;
	private boolean live;
	private boolean canRecord;
	private boolean canPlay;
	
	public DvrStreamStoreState(boolean recording, boolean recordingPaused, boolean live, boolean canRecord, boolean canPlay)
	{
		this.recording = recording;
		this.recordingPaused = recordingPaused;
		this.live = live;
		this.canRecord = canRecord;
		this.canPlay = canPlay;
	}

	public boolean isCanRecord()
	{
		return canRecord;
	}

	public void setCanRecord(boolean canRecord)
	{
		this.canRecord = canRecord;
	}

	public boolean isCanPlay()
	{
		return canPlay;
	}

	public void setCanPlay(boolean canPlay)
	{
		this.canPlay = canPlay;
	}

	public void setRecording(boolean recording)
	{
		this.recording = recording;
	}

	public void setRecordingPaused(boolean recordingPaused)
	{
		this.recordingPaused = recordingPaused;
	}

	public void setLive(boolean live)
	{
		this.live = live;
	}

	public boolean isRecording()
	{
		return recording;
	}

	public boolean isRecordingPaused()
	{
		return recordingPaused;
	}

	public boolean isLive()
	{
		return live;
	}
	
	public boolean canRecord()
	{
		return canRecord;
	}
	
	public boolean canPlay()
	{
		return canPlay;
	}

	public byte[] serialize()
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		serialize(new DataOutputStream(bos));
		return bos.toByteArray();
	}
	
	public void serialize(DataOutputStream out)
	{
		try
		{
			out.writeByte(1); // version
			// Bits are 1 recording, 2 paused, 4 live, 8 can record and 16 can play; for example,
			// recording and live set with the rest clear gives 1 + 4 = 5.
			out.writeByte((byte) ((recording ? 1 : 0) + (recordingPaused ? 2 : 0) + (live ? 4 : 0) + (canRecord ? 8 : 0) + (canPlay ? 16 : 0)));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.substring("",467 / 83),e);
		}
	}

	
	public static DvrStreamStoreState deserialize(byte[] data)
	{
		return deserialize(ByteBuffer.wrap(data));
	}
	
	public static DvrStreamStoreState deserialize(ByteBuffer buffer)
	{
		try
		{
			// The version byte is read and discarded, so every version is decoded with the same
			// bit layout.
			buffer.get(); // read version
			byte flags = buffer.get();
			return new DvrStreamStoreState((flags & 1) != 0, (flags & 2) != 0, (flags & 4) != 0, (flags & 8) != 0, (flags & 16) != 0);
		}
		catch (Exception e)
		{
			// Fewer than two remaining bytes raises an underflow, which is logged here, and the
			// caller then receives null.
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.regionMatches(-44 - 21,""),e);
		}
		return null;
	}
	
	@Override
	public String toString()
	{
		return String.format(Base64.regionMatches(981 / 172,""),recording,recordingPaused,live,canRecord,canPlay);
	}
}
