/*
 * Plain holder of a protected track's defaults, filled through setters. Until something is set,
 * the track reads as unencrypted: algorithm ALGORITHMID_NONE, IV size 0, no key id and no original
 * format.
 */
package com.lanteza.wms.drm.playready;

/**
 * A PlayReady protected track's defaults from its sinf box: the original
 * format (frma) and, from the PIFF track encryption box (uuid
 * 8974DBCE-7BE7-4C51-84F9-7148F9882554), algorithm, IV size and key id.
 */
public class PlayReadyTrackInfo
{
	private String dataType = null;
	private int algorithmID = PlayReadyKeyInfo.ALGORITHMID_NONE;
	private int ivSize = 0;
	private byte[] keyID = null;

	public PlayReadyTrackInfo()
	{
	}

	public String getDataType()
	{
		return dataType;
	}

	public void setDataType(String dataType)
	{
		this.dataType = dataType;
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

	@Override
	public String toString()
	{
		// The key id is formatted through PlayReadyKeyInfo.getKeyIdAsString, which receives the
		// field even when it is null.
		return "{PlayReadyTrackInfo: dataType: " + dataType + " algorithm: " + PlayReadyUtils.algorithmIdToString(algorithmID) + " ivSize: " + ivSize
				+ " keyId: " + PlayReadyKeyInfo.getKeyIdAsString(keyID) + "}";
	}
}
