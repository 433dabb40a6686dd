/*
 * Records where a fragment's sample encryption entries lie in a file, and decodes one sample's
 * entry from them on request. The setters fill the fields. readSampleInfo then reads all size
 * bytes at filePos and walks the entries in order. It has to, because entries vary in length when
 * sub-samples are present, so the n-th one can only be found by skipping the ones before it. The
 * sub-sample flag adds a 2-byte count and 6-byte pairs to every entry. The key id goes into the
 * returned entry only when localKeyId is set.
 */
package com.lanteza.wms.drm.playready;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * Where one fragment's PIFF sample encryption box (uuid A2394F52-5A9B-4F14-A244-6C427C648DF4)
 * keeps its sample entries in the file, with the algorithm, IV size and key id that apply to them
 * (the box's own or, without its override flag, the track's).
 */
public class PlayReadySampleIndex
{
	/**
	 * Bit masks tested against flags; isSubSamples tests the second one.
	 */
	public static final int FLAG_OVERRIDE_TRACK_ENCRYPTION = 0x000001;
	public static final int FLAG_SUBSAMPLE_ENCRYPTION = 0x000002;

	private int flags = 0;
	private int algorithmID = PlayReadyKeyInfo.ALGORITHMID_NONE;
	private int ivSize = 0;
	private byte[] keyID = null;
	private boolean localKeyId = false;
	/**
	 * -1 means the position is not known, and readSampleInfo then returns null.
	 */
	private long filePos = -1;
	private int size = 0;

	public PlayReadySampleIndex()
	{
	}

	public int getFlags()
	{
		return flags;
	}

	public void setFlags(int flags)
	{
		this.flags = flags;
	}

	public boolean isSubSamples()
	{
		return (flags & FLAG_SUBSAMPLE_ENCRYPTION) == FLAG_SUBSAMPLE_ENCRYPTION;
	}

	public int getAlgorithmID()
	{
		return algorithmID;
	}

	public void setAlgorithmID(int algorithmID)
	{
		this.algorithmID = algorithmID;
	}

	public int getIvSize()
	{
		return ivSize;
	}

	public void setIvSize(int ivSize)
	{
		this.ivSize = ivSize;
	}

	public byte[] getKeyID()
	{
		return keyID;
	}

	public void setKeyID(byte[] keyID)
	{
		this.keyID = keyID;
	}

	public void setLocalKeyId(boolean localKeyId)
	{
		this.localKeyId = localKeyId;
	}

	/**
	 * File position of the first sample entry (after the box's sample count).
	 */
	public long getFilePos()
	{
		return filePos;
	}

	public void setFilePos(long filePos)
	{
		this.filePos = filePos;
	}

	/**
	 * Size in bytes of all sample entries.
	 */
	public int getSize()
	{
		return size;
	}

	public void setSize(int size)
	{
		this.size = size;
	}

	/**
	 * Reads the entry of the sampleNumber-th sample (0 based) of the fragment from the file;
	 * null when the entries end before it or can't be read.
	 */
	public PlayReadySampleInfo readSampleInfo(IRandomAccessReader reader, int sampleNumber)
	{
		// A missing precondition gives null rather than an exception.
		if (reader == null || filePos < 0 || size <= 0 || sampleNumber < 0)
			return null;

		try
		{
			byte[] data = new byte[size];
			// Locks the shared reader so that seek and read act as one step; another thread
			// seeking between them would make this read the wrong bytes.
			synchronized (reader)
			{
				reader.seek(filePos);
				reader.readFully(data, 0, size);
			}

			int pos = 0;
			// The loop has no upper bound: it ends by returning the entry when i reaches
			// sampleNumber, or null when the bytes run out. Example: ivSize 8, no sub-samples and
			// sampleNumber 2 read IVs at 0, 8 and 16, which needs size >= 24.
			for (int i = 0; ; i++)
			{
				if (pos + ivSize > size)
					return null;
				byte[] iv = null;
				if (ivSize > 0)
				{
					iv = new byte[ivSize];
					System.arraycopy(data, pos, iv, 0, ivSize);
				}
				pos += ivSize;

				// An entry object is built only for the wanted sample; earlier entries are only
				// skipped over.
				PlayReadySampleInfo sampleInfo = (i == sampleNumber) ? new PlayReadySampleInfo(algorithmID, localKeyId ? keyID : null, iv) : null;
				if (isSubSamples())
				{
					if (pos + 2 > size)
						return null;
					// The sub-sample count is a 2-byte field, and each pair after it takes 6
					// bytes: 2 for clear bytes and 4 for encrypted bytes.
					int count = BufferUtils.byteArrayToInt(data, pos, 2);
					pos += 2;
					// Checks that the whole pair list fits before reading any of it.
					if (pos + (6 * count) > size)
						return null;
					for (int s = 0; s < count; s++)
					{
						if (sampleInfo != null)
							sampleInfo.addSubSample(BufferUtils.byteArrayToInt(data, pos, 2), BufferUtils.byteArrayToInt(data, pos + 2, 4));
						pos += 6;
					}
				}
				// For any earlier sample the loop goes on to the next entry.
				if (sampleInfo != null)
					return sampleInfo;
			}
		}
		catch (Exception e)
		{
			// A read failure is logged and reported as null, the same as a short buffer.
			WMSLoggerFactory.getLogger(PlayReadySampleIndex.class).error("PlayReadySampleIndex.readSampleInfo: ", e);
		}
		return null;
	}

	@Override
	public String toString()
	{
		return "{PlayReadySampleIndex: flags: " + flags + " algorithm: " + PlayReadyUtils.algorithmIdToString(algorithmID) + " ivSize: " + ivSize + " filePos: " + filePos + " size: " + size + "}";
	}
}
